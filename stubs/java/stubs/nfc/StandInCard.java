// Stand-in for the logger's NFC tag as a card on the reader (a device: plain stand-in): an NFC Forum
// Type 4 tag of the ST M24SR kind (ISO 14443-4, T=1) with the NDEF Tag Application and its three
// files: system file E101, capability container E103 and NDEF file 0001 (see LoggerTag for their
// content). It answers the APDUs prineNo.BluEngine sends:
//   00 A4 04 00 07 D2760000850101 00   select the NDEF Tag Application
//   00 A4 00 0C 02 <file id>           select a file (after the application)
//   00 B0 <offset> <Le>                ReadBinary of the selected file
//   A2 B0 <offset> <Le>                ExtendedReadBinary (ST) of the selected file
//   00 D6 <offset> <Lc> <data>         UpdateBinary; only the NDEF file is writable
//   A2 D6 00 1E 00                     SendInterrupt (ST), system file selected: the logger then runs
//                                      the command written at the start of the NDEF file
// with 9000, or the status words of the tag: 6A82 (no such application/file, or none selected),
// 6A86 (offset/P1-P2), 6282 (end of file before Le bytes, with the bytes up to the end), 6700 (length),
// 6A84 (write past the end), 6982 (system file and CC are read-only), 6981 (interrupt with another
// file selected), 6581 (the logger could not store the change), 6D00 (INS), 6E00 (CLA).
package stubs.nfc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

final class StandInCard extends Card {

    /** ATR a PC/SC reader builds for an ISO 14443-4 type A card without historical bytes */
    private static final byte[] ATR_BYTES = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    private static final byte[] NDEF_TAG_APPLICATION = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
    /** M24SR: at most 246 data bytes in one command or response */
    private static final int MAX_DATA = 0xF6;

    private static final int NO_FILE = 0;
    private static final int SYSTEM_FILE = 0xE101;
    private static final int CC_FILE = 0xE103;
    private static final int NDEF_FILE = 0x0001;

    private final StandInTerminal terminal;
    private final LoggerTag tag;
    private final Channel basicChannel = new Channel();
    private volatile boolean valid = true;

    private boolean applicationSelected = false;
    private int selectedFile = NO_FILE;

    StandInCard(StandInTerminal terminal, LoggerTag tag) {
        this.terminal = terminal;
        this.tag = tag;
    }

    boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }

    @Override
    public ATR getATR() {
        return new ATR(ATR_BYTES);
    }

    @Override
    public String getProtocol() {
        return "T=1";
    }

    @Override
    public CardChannel getBasicChannel() {
        checkConnected();
        return basicChannel;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        checkConnected();
        throw new CardException("Logical channels are not supported by the tag");
    }

    @Override
    public void beginExclusive() throws CardException {
        checkConnected();
    }

    @Override
    public void endExclusive() throws CardException {
        checkConnected();
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        checkConnected();
        throw new CardException("Control commands are not supported by the reader");
    }

    @Override
    public void disconnect(boolean reset) throws CardException {
        valid = false;
    }

    private void checkConnected() {
        if (!valid) {
            throw new IllegalStateException("Card has been disconnected");
        }
    }

    private ResponseAPDU transmit(CommandAPDU command) throws CardException {
        if (command == null) {
            throw new NullPointerException("command");
        }
        checkConnected();
        synchronized (terminal.lock()) {
            terminal.checkTag(this);
            return new ResponseAPDU(process(command));
        }
    }

    private byte[] process(CommandAPDU command) {
        int cla = command.getCLA();
        int ins = command.getINS();
        if (cla != 0x00 && cla != 0xA2) {
            return status(0x6E00);
        }
        switch (ins) {
            case 0xA4:
                return cla == 0x00 ? select(command) : status(0x6D00);
            case 0xB0:
                return read(command);
            case 0xD6:
                return cla == 0x00 ? update(command) : sendInterrupt(command);
            default:
                return status(0x6D00);
        }
    }

    private byte[] select(CommandAPDU command) {
        byte[] data = command.getData();
        if (command.getP1() == 0x04 && command.getP2() == 0x00) {
            if (!Arrays.equals(data, NDEF_TAG_APPLICATION)) {
                return status(0x6A82);
            }
            applicationSelected = true;
            selectedFile = NO_FILE;
            return status(0x9000);
        }
        if (command.getP1() != 0x00 || command.getP2() != 0x0C) {
            return status(0x6A86);
        }
        if (data.length != 2) {
            return status(0x6700);
        }
        int fileId = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        if (!applicationSelected || (fileId != SYSTEM_FILE && fileId != CC_FILE && fileId != NDEF_FILE)) {
            return status(0x6A82);
        }
        selectedFile = fileId;
        return status(0x9000);
    }

    private byte[] read(CommandAPDU command) {
        byte[] file = selectedFileContent();
        if (file == null) {
            return status(0x6A82);
        }
        if ((command.getP1() & 0x80) != 0) {
            return status(0x6A86);
        }
        int offset = (command.getP1() << 8) | command.getP2();
        int length = command.getNe();
        if (length == 0 || length > MAX_DATA) {
            return status(0x6700);
        }
        if (offset > file.length) {
            return status(0x6A86);
        }
        int available = Math.min(length, file.length - offset);
        byte[] response = Arrays.copyOf(Arrays.copyOfRange(file, offset, offset + available), available + 2);
        int sw = available < length ? 0x6282 : 0x9000;
        response[available] = (byte) (sw >> 8);
        response[available + 1] = (byte) sw;
        return response;
    }

    private byte[] update(CommandAPDU command) {
        if (selectedFileContent() == null) {
            return status(0x6A82);
        }
        if (selectedFile != NDEF_FILE) {
            return status(0x6982);
        }
        if ((command.getP1() & 0x80) != 0) {
            return status(0x6A86);
        }
        int offset = (command.getP1() << 8) | command.getP2();
        byte[] data = command.getData();
        if (data.length == 0 || data.length > MAX_DATA) {
            return status(0x6700);
        }
        if (offset + data.length > tag.ndefFile().length) {
            return status(0x6A84);
        }
        try {
            tag.write(offset, data);
        } catch (IOException e) {
            e.printStackTrace();
            return status(0x6581);
        }
        return status(0x9000);
    }

    private byte[] sendInterrupt(CommandAPDU command) {
        if (command.getP1() != 0x00 || command.getP2() != 0x1E || command.getNc() != 0) {
            return status(0x6D00);
        }
        if (selectedFile != SYSTEM_FILE) {
            return status(applicationSelected && selectedFile != NO_FILE ? 0x6981 : 0x6A82);
        }
        try {
            tag.interrupt();
        } catch (IOException e) {
            e.printStackTrace();
            return status(0x6581);
        }
        return status(0x9000);
    }

    private byte[] selectedFileContent() {
        switch (selectedFile) {
            case SYSTEM_FILE:
                return tag.systemFile();
            case CC_FILE:
                return tag.ccFile();
            case NDEF_FILE:
                return tag.ndefFile();
            default:
                return null;
        }
    }

    private static byte[] status(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    @Override
    public String toString() {
        return "StandInCard on " + terminal.getName() + ", protocol T=1";
    }

    private final class Channel extends CardChannel {

        @Override
        public Card getCard() {
            return StandInCard.this;
        }

        @Override
        public int getChannelNumber() {
            checkConnected();
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            return StandInCard.this.transmit(command);
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            byte[] commandBytes = new byte[command.remaining()];
            command.get(commandBytes);
            byte[] responseBytes = StandInCard.this.transmit(new CommandAPDU(commandBytes)).getBytes();
            response.put(responseBytes);
            return responseBytes.length;
        }

        @Override
        public void close() throws CardException {
            throw new IllegalStateException("The basic channel cannot be closed");
        }
    }
}
