// Stand-in for the NFC card reader's PC/SC driver (a device: plain stand-in): the terminal factory
// behind TerminalFactory.getDefault() when the type is "StandInReader". It lists one reader, always
// attached; whether a tag lies on it depends on the tag file (see StandInTerminal).
package stubs.nfc;

import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class StandInTerminalFactory extends TerminalFactorySpi {

    public StandInTerminalFactory(Object params) {
        // no parameters are used
    }

    @Override
    protected CardTerminals engineTerminals() {
        return new Terminals();
    }

    private static final class Terminals extends CardTerminals {

        /** card presence seen at the last waitForChange, for CARD_INSERTION / CARD_REMOVAL */
        private boolean seenPresent = false;
        private boolean inserted = false;
        private boolean removed = false;

        @Override
        public synchronized List<CardTerminal> list(State state) throws CardException {
            if (state == null) {
                throw new NullPointerException("state");
            }
            StandInTerminal terminal = StandInTerminal.INSTANCE;
            boolean present = terminal.isCardPresent();
            boolean listed;
            switch (state) {
                case CARD_PRESENT:
                    listed = present;
                    break;
                case CARD_ABSENT:
                    listed = !present;
                    break;
                case CARD_INSERTION:
                    listed = inserted;
                    break;
                case CARD_REMOVAL:
                    listed = removed;
                    break;
                default:
                    listed = true;
            }
            return listed ? Collections.singletonList(terminal) : Collections.emptyList();
        }

        @Override
        public synchronized boolean waitForChange(long timeout) throws CardException {
            if (timeout < 0) {
                throw new IllegalArgumentException("timeout must not be negative");
            }
            long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
            // A tag already present makes the first waitForChange return true at once, whereas the
            // javax.smartcardio contract has the first call block until a change.
            while (true) {
                boolean present = StandInTerminal.INSTANCE.isCardPresent();
                if (present != seenPresent) {
                    inserted = present;
                    removed = !present;
                    seenPresent = present;
                    return true;
                }
                if (System.currentTimeMillis() >= end) {
                    inserted = false;
                    removed = false;
                    return false;
                }
                try {
                    wait(StandInTerminal.POLL_MILLIS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CardException("interrupted", e);
                }
            }
        }
    }
}
