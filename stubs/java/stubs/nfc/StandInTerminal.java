// Stand-in for the NFC card reader (a device: plain stand-in): the one CardTerminal of the
// "StandInReader" factory. The logger tag on the reader is the text file named by the system property
// stubs.nfc.tag (default stubs/reader/tag.txt). A person puts a logger on the reader by copying one of
// stubs/loggers/*.txt there, swaps it by copying another, and takes it away by deleting the file; the
// program may be running meanwhile. No file means no card: isCardPresent() is false,
// waitForCardPresent() returns false when its timeout runs out, connect() throws CardNotPresentException.
package stubs.nfc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

public final class StandInTerminal extends CardTerminal {

    static final StandInTerminal INSTANCE = new StandInTerminal();
    static final long POLL_MILLIS = 100;

    private final Path tagFile = Paths.get(System.getProperty("stubs.nfc.tag", "stubs/reader/tag.txt"));

    /** the tag as last read from (or written to) the tag file, and the card connected to it */
    private LoggerTag tag;
    private StandInCard card;

    private StandInTerminal() {
    }

    @Override
    public String getName() {
        return "Stand-in NFC Reader 0";
    }

    @Override
    public boolean isCardPresent() {
        return Files.isRegularFile(tagFile);
    }

    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
        return waitFor(true, timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
        return waitFor(false, timeout);
    }

    private boolean waitFor(boolean present, long timeout) throws CardException {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout must not be negative");
        }
        long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        while (isCardPresent() != present) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                Thread.sleep(Math.min(left, POLL_MILLIS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CardException("interrupted", e);
            }
        }
        return true;
    }

    /**
     * Like a PC/SC reader, connecting again while the same tag stays on the reader returns the card
     * already connected.
     */
    @Override
    public synchronized Card connect(String protocol) throws CardException {
        // A null protocol ends in a CardException here, unlike javax.smartcardio, which specifies
        // a NullPointerException for it.
        if (!"*".equals(protocol) && !"T=1".equals(protocol) && !"T=CL".equals(protocol)) {
            throw new CardException("Protocol not supported by the reader: " + protocol);
        }
        String text = readTagFile();
        if (text == null) {
            throw new CardNotPresentException("No card present in " + getName());
        }
        if (card != null && card.isValid() && tag != null && text.equals(tag.text())) {
            return card;
        }
        if (card != null) {
            card.invalidate();
        }
        if (tag == null || !text.equals(tag.text())) {
            try {
                tag = new LoggerTag(tagFile, text);
            } catch (RuntimeException e) {
                tag = null;
                throw new CardException("Tag file " + tagFile + " is not readable: " + e.getMessage(), e);
            }
        }
        card = new StandInCard(this, tag);
        return card;
    }

    /**
     * Checked before every APDU: the tag must still be the one the card was connected to. A removed or
     * replaced tag file is a removed card.
     */
    synchronized void checkTag(StandInCard forCard) throws CardException {
        String text = readTagFile();
        if (forCard != card || tag == null || text == null || !text.equals(tag.text())) {
            forCard.invalidate();
            throw new CardException("Card has been removed from " + getName());
        }
    }

    Object lock() {
        return this;
    }

    private String readTagFile() throws CardException {
        try {
            return new String(Files.readAllBytes(tagFile), StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            if (!Files.exists(tagFile)) {
                return null;
            }
            throw new CardException("Cannot read tag file " + tagFile, e);
        }
    }

    @Override
    public String toString() {
        return "StandInTerminal: " + getName();
    }
}
