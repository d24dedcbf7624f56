package prineNo;

import javax.smartcardio.CardException;

/**
 * Runs {@link #block()} and repeats it when the card or the logger answers with an error. After
 * the last failed attempt the last exception is thrown.
 */
public abstract class Retryer {

    private static final int MAX_ATTEMPTS = 4;
    private static final int DELAY_BETWEEN_ATTEMPTS = 150;

    public abstract byte[] block() throws CardException, ApduException;

    public byte[] process() throws CardException, ApduException {
        // With MAX_ATTEMPTS 4, block runs at most four times, with three pauses of 150 ms between
        // attempts.
        int attempt = 1;
        while (true) {
            try {
                return block();
            } catch (CardException | ApduException ex) {
                if (attempt >= MAX_ATTEMPTS) {
                    throw ex;
                }
                System.out.println("Próba " + attempt + " nieudana: " + ex.getMessage());
            }
            attempt++;
            try {
                Thread.sleep(DELAY_BETWEEN_ATTEMPTS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. Later sleeps then throw at once, so the remaining
                // attempts run without a pause.
                Thread.currentThread().interrupt();
            }
        }
    }
}
