/*
 * Background thread that polls the NFC terminal through BluEngine until a card is present. It
 * reports status text through a SendMessage observable and the presence flag through a CardPresent
 * observable. run() calls pollForCard() repeatedly, and each call connects, posts waitMessage,
 * waits up to 1000 ms and records whether a card is present. The loop ends once presence is true
 * or close() is called. A presence observer, as in main, then calls moveCard() on its own thread,
 * which posts moveCardMessage every second until the card is removed. pollForCard and moveCard
 * both lock this instance, so they never overlap.
 */
package quareTor.helpers;

import prineNo.BluEngine;

import javax.smartcardio.CardException;

public class RepeatLoggerRead extends Thread {

    /**
     * Set by close() and checked by the loops in both run() and moveCard().
     */
    private boolean close = false;

    CardPresent cardPresent = new CardPresent();

    SendMessage sendMessage = new SendMessage();

    BluEngine bl = new BluEngine();

    /**
     * Default status texts sent to observers; the two-argument constructor replaces them.
     */
    String waitMessage = "czekam na logger";
    String moveCardMessage = "zmień logger";

    private final Object lock = new Object();

    public RepeatLoggerRead() {
        setName(getName() + " - RepeatLoggerRead");
    }

    public RepeatLoggerRead(String waitMessage, String moveCardMessage) {
        // Delegates to the no-argument constructor first so the thread-name suffix is still
        // applied before the texts are replaced.
        this();
        this.waitMessage = waitMessage;
        this.moveCardMessage = moveCardMessage;
    }

    public SendMessage getSendMessage() {
        return sendMessage;
    }

    public CardPresent getCardPresent() {
        return cardPresent;
    }

    @Override
    public void run() {
        // close is a plain field read from another thread, so this loop may not see close()
        // promptly; each pass blocks up to 1000 ms in pollForCard().
        while (!close && !cardPresent.isPresent()) {
            try {
                pollForCard();
            } catch (Exception ignored) {
            }
        }
    }

    public void close() {
        // The interrupt targets the polling thread; a caller blocked in moveCard() instead sees
        // the flag on its next one-second pass.
        this.interrupt();
        close = true;
    }

    private void pollForCard() {
        synchronized (this) {
            bl.connectNfcTerminalAndLogger();
            try {
                sendMessage.setMessage(waitMessage);
                // After a timeout, presence is read again with isCardPresent(), so a wait that
                // finds nothing stores false.
                bl.getTerminal().waitForCardPresent(1000);
                if (bl.getTerminal().isCardPresent()) {
                    cardPresent.setPresent(true);
                } else {
                    cardPresent.setPresent(false);
                }
            } catch (CardException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Runs on the caller's thread and keeps showing moveCardMessage each second until the card is
     * removed or close() is called.
     */
    public void moveCard() {
        synchronized (this) {
            try {
                while (!close && cardPresent.isPresent()) {
                    // A removed card sets the flag to false, which ends the loop at its next
                    // check.
                    if (!bl.getTerminal().isCardPresent()) {
                        cardPresent.setPresent(false);
                    } else {
                        sendMessage.setMessage(moveCardMessage);
                        Thread.sleep(1000);
                    }
                }
            } catch (InterruptedException | CardException e) {
                e.printStackTrace();
            }
        }
    }


    public static void main(String[] args) throws InterruptedException {
        RepeatLoggerRead rlr = new RepeatLoggerRead();
        rlr.start();
        // On each presence change with a card present, the handler simulates five seconds of work
        // and then blocks in moveCard() until the card is removed.
        rlr.getCardPresent().addObserver((o, arg) -> {
            boolean cardIsPresent = ((CardPresent) o).isPresent();
            if (cardIsPresent) {
                try {
                    rlr.getSendMessage().setMessage("robię obliczenia");
                    Thread.sleep(5000);
                    rlr.getSendMessage().setMessage("zakończyłem obliczenia");
                    rlr.moveCard();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });
        rlr.getSendMessage().addObserver((o, arg) -> {
            String message = ((SendMessage) o).getMessage();
            System.out.println(message);
        });
    }


}
