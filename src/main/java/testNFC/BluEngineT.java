package testNFC;

import prineNo.ApduException;
import prineNo.BLCommands;
import prineNo.BluEngine;
import prineNo.Util;

import java.util.List;
import java.util.Optional;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * Card-based counterpart of BluEngine: it keeps only the first terminal and leaves the card to the
 * caller, so each read works on the card it is given.
 */
public class BluEngineT {

    /**
     * Bytes read per extended read, as in BLCommands.
     */
    private static final int CHUNK = 246;
    /**
     * The recorded packs start here (LoggerNFC.POSITION_OF_FIRST_PACKAGES); a short read stops
     * before them.
     */
    private static final int START_OF_RECORDED_DATA = 1280;

    /**
     * cardConnect needs this to be non-null; check getTerminal first.
     */
    private CardTerminal terminal = null;

    /**
     * Takes the first terminal; with no reader, or no smart card service, the terminal stays null.
     */
    public BluEngineT() {
        try {
            List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().list();
            if (!terminals.isEmpty()) {
                terminal = terminals.get(0);
            }
        } catch (CardException e) {
            System.out.println("No terminals detected [BluEngineT]: " + e.getMessage());
        }
    }

    public CardTerminal getTerminal() {
        return terminal;
    }

    /**
     * Empty when there is no card on the reader or it cannot be connected.
     */
    public Optional<Card> cardConnect() {
        try {
            // "*" lets the terminal pick any protocol the card offers.
            return Optional.of(terminal.connect("*"));
        } catch (CardException e) {
            return Optional.empty();
        }
    }

    /**
     * Same read as BLCommands.readMemoryInTotal: the system file, then the whole NDEF file whose size
     * the system file gives.
     */
    public Optional<BLCommands.NfcRawData> readMemoryInTotal(Card card) throws CardException, ApduException {
        // With MAX_VALUE, the min in readMemory always takes the size the card reports.
        return readMemory(card, Integer.MAX_VALUE);
    }

    /**
     * Reads the NDEF file only up to the recorded packs: the AAR, general data and last period,
     * without the measurements.
     */
    public Optional<BLCommands.NfcRawData> readMemoryShort(Card card) throws CardException, ApduException {
        return readMemory(card, START_OF_RECORDED_DATA);
    }

    private Optional<BLCommands.NfcRawData> readMemory(Card card, int maxLength) throws CardException, ApduException {
        CardChannel channel = card.getBasicChannel();
        // The Type 4 application must be selected before its files. Each file select then applies
        // to the reads that follow it.
        transmit(channel, BluEngine.selectNfcT4Application);
        transmit(channel, BluEngine.selectSystemFile);
        // READ BINARY of 18 bytes from offset 0, enough to reach the size bytes.
        byte[] systemFileData = transmit(channel, new byte[]{0x00, (byte) 0xB0, 0x00, 0x00, 18});
        // A shorter answer would not contain the size bytes at 15..16.
        if (systemFileData.length < 18) return Optional.empty();
        // Bytes 15..16 of the system file hold the NDEF memory size.
        byte[] memorySize = new byte[4];
        // The upper two bytes stay zero.
        System.arraycopy(systemFileData, 15, memorySize, 2, 2);
        transmit(channel, BluEngine.selectNDEFfile);

        // A size of 0 sends no reads. Example: a short read of 1280 bytes takes five reads of 246
        // bytes and one of 50.
        byte[] ndefFileData = new byte[Math.min(Util.bytes2int(memorySize), maxLength)];
        for (int i = 0; i < ndefFileData.length; i += CHUNK) {
            int length = Math.min(CHUNK, ndefFileData.length - i);
            // Extended read: P1-P2 carry the offset, Le the number of bytes.
            byte[] temp = transmit(channel, new byte[]{(byte) 0xA2, (byte) 0xB0, (byte) (i >> 8), (byte) i, (byte) length});
            System.arraycopy(temp, 0, ndefFileData, i, length);
        }
        return Optional.of(new BLCommands.NfcRawData(systemFileData, ndefFileData, 0));
    }

    private byte[] transmit(CardChannel channel, byte[] command) throws CardException, ApduException {
        ResponseAPDU response = channel.transmit(new CommandAPDU(command));
        // Any status other than 90 00 throws, so callers never get data from a failed command.
        if (response.getSW1() != 0x90 || response.getSW2() != 0x00) {
            throw new ApduException(response);
        }
        return response.getData();
    }
}
