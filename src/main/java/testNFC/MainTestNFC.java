package testNFC;

import quareTor.MyLoggerNFC;
import quareTor.helpers.CardPresent;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.OperationOnLoggerAble;
import quareTor.helpers.RepeatLoggerRead;
import quareTor.helpers.SendMessage;
import quareTor.helpers.TestThread;
import quareTor.model.databaseModel.LoggersDb;

import prineNo.ApduException;
import prineNo.BLCommands;
import prineNo.BluEngine;
import prineNo.Retryer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;

/**
 * Runs one operation on the logger put on the reader: it waits for the logger, does the operation
 * in its own thread and reports each step as text through the status consumer.
 */
public class MainTestNFC {

    private final Consumer<String> status;
    private final ResourceBundle bundle;
    /**
     * Every waiter and worker is kept so stopThreads can end it. Copy-on-write allows observer
     * callbacks to add entries while stopThreads iterates.
     */
    private final List<RepeatLoggerRead> readers = new CopyOnWriteArrayList<>();
    private final List<TestThread> threads = new CopyOnWriteArrayList<>();

    private MainTestNFC(Consumer<String> status, ResourceBundle bundle) {
        this.status = status;
        this.bundle = bundle;
    }

    public static Builder builder(Consumer<String> status, ResourceBundle bundle) {
        return new Builder(status, bundle);
    }

    public static class Builder {
        private final Consumer<String> status;
        private final ResourceBundle bundle;

        private Builder(Consumer<String> status, ResourceBundle bundle) {
            this.status = status;
            this.bundle = bundle;
        }

        /**
         * Throws when no reader is connected, so the caller can ask for it before waiting for a
         * logger.
         */
        public MainTestNFC build() throws CardException {
            // This engine only probes for a terminal; each read makes its own.
            if (new BluEngineT().getTerminal() == null) {
                throw new CardException("No NFC/SmartCard readers found");
            }
            return new MainTestNFC(status, bundle);
        }
    }

    /**
     * Blocks until a logger is on the reader and returns its hardware + firmware/1000, or -999 when
     * cancelled or when the version cannot be read.
     */
    public float getVersion(AtomicBoolean isCanceled) {
        RepeatLoggerRead repeatLoggerRead = createRepeatLoggerRead(bundle.getString("placeLoggerGetVersion"));
        repeatLoggerRead.start();
        try {
            // Polls every 100 ms while the RepeatLoggerRead thread updates card presence.
            while (!isCanceled.get() && !repeatLoggerRead.getCardPresent().isPresent()) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            return -999f;
        }
        // The loop also ends on cancel; this check tells that exit apart from a card arriving.
        if (isCanceled.get()) {
            return -999f;
        }
        status.accept(bundle.getString("loggerOperationInProgress"));
        // A failed read leaves the bytes at zero, which gives version 0.
        float version = BLCommands.readMemoryForOnlyHF(new BluEngine());
        // Any value not above zero means nothing usable was read.
        if (version <= 0) {
            status.accept(bundle.getString("loggerOperationFailed"));
            return -999f;
        }
        return version;
    }

    /**
     * The logger is taken from the supplier only when the logger is on the reader, so a delayed
     * start is counted from the write.
     */
    public void startWriteDataToLogger(float version, Supplier<MyLoggerNFC> loggerToWrite) {
        runOnLogger(logger -> {
            try {
                boolean started = isPeriodClosing(version)
                        ? BLCommands.startNextRecordingWithPeriodClosing(loggerToWrite.get())
                        : BLCommands.startNextRecording(loggerToWrite.get());
                // && means endInteraction runs only after a successful start.
                return started && BLCommands.endInteraction();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }, "recordingStarted");
    }

    /**
     * Loggers with the extended general data (hardware above 8 or firmware 23 and up, the split
     * LoggerNFC makes) take the start that also closes the running period. Older loggers, and
     * version 0 when no version was read, take the plain start.
     */
    private static boolean isPeriodClosing(float version) {
        int hardware = (int) version;
        // round absorbs float error. 8.023f - 8 is a little under 0.023, so ×1000 gives about
        // 22.99998, which rounds to 23 and takes the closing start. 8.022 gives 22; 9.001 gives
        // hardware 9 above 8.
        int firmware = Math.round((version - hardware) * 1000);
        return hardware > 8 || firmware >= 23;
    }

    public void stopCurrentRecording() {
        // endInteraction runs only when the stop succeeded.
        runOnLogger(logger -> BLCommands.stopCurrentRecording() && BLCommands.endInteraction(), "recordingStopped");
    }

    public void setCurrentTime() {
        // endInteraction runs only when setting the time succeeded.
        runOnLogger(logger -> BLCommands.setCurrentTime() && BLCommands.endInteraction(), "loggerTimeSet");
    }

    /**
     * Logger commands are written over the start of the NDEF file, where the app record (AAR) lies.
     * This writes back the AAR stored for this logger at its last read; without one it fails.
     */
    public void recoverAAR() {
        runOnLogger(logger -> {
            try {
                // The uid column is matched against the logger number from the card; with several
                // rows the first is used.
                LoggersDb loggersDb = ConnOrm.getDaoLoggers().queryBuilder().where().eq("uid", logger.getLoggerNo()).queryForFirst();
                // Nothing is written without a stored, non-empty AAR.
                if (loggersDb == null || loggersDb.getAar() == null || loggersDb.getAar().isEmpty()) {
                    return false;
                }
                byte[] record = getAarRecord(loggersDb.getAar());
                BluEngine bluEngine = new BluEngine();
                // Initialize and select are inside the block, so every run of it starts with the
                // NDEF file selected.
                new Retryer() {
                    @Override
                    public byte[] block() throws CardException, ApduException {
                        bluEngine.initialize();
                        bluEngine.selectNDEFfile();
                        bluEngine.writeBytes(record);
                        return null;
                    }
                }.process();
                return true;
            } catch (SQLException | CardException | ApduException e) {
                e.printStackTrace();
                return false;
            }
        }, "aarRecovered");
    }

    /**
     * NDEF length, then one short external record of type "android.com:pkg" holding the package,
     * laid out as LoggerNFC.setAAR reads it back.
     */
    private static byte[] getAarRecord(String aar) {
        byte[] type = "android.com:pkg".getBytes(StandardCharsets.US_ASCII);
        // Encoded with the platform default charset. A short record holds the payload length in
        // one byte, so the package must be at most 255 bytes.
        byte[] payload = aar.getBytes();
        // Example: a 20-byte package gives 3 + 15 + 20 = 38, so 40 bytes in all, starting 0x00
        // 0x26.
        int recordLength = 3 + type.length + payload.length;
        byte[] result = new byte[2 + recordLength];
        // The two-byte big-endian NDEF length counts the record only, not itself.
        result[0] = (byte) (recordLength >> 8);
        result[1] = (byte) recordLength;
        result[2] = (byte) 0xD4; // MB, ME, SR, TNF external type
        result[3] = (byte) type.length;
        result[4] = (byte) payload.length;
        System.arraycopy(type, 0, result, 5, type.length);
        System.arraycopy(payload, 0, result, 5 + type.length, payload.length);
        return result;
    }

    public void stopThreads() {
        // Waiters are closed first, then workers are interrupted; a thread that has already
        // finished ignores the interrupt.
        readers.forEach(RepeatLoggerRead::close);
        threads.forEach(Thread::interrupt);
    }

    /**
     * Waits for a logger without blocking the caller. Once a logger is on the reader it is read
     * (short) and the operation runs on it in a TestThread; its result picks the final status.
     */
    private void runOnLogger(OperationOnLoggerAble operation, String successKey) {
        RepeatLoggerRead repeatLoggerRead = createRepeatLoggerRead(bundle.getString("placeLoggerOnReader"));
        // A notification without a card does nothing, and each one with a card present starts a
        // new worker.
        repeatLoggerRead.getCardPresent().addObserver((o, arg) -> {
            if (((CardPresent) o).isPresent()) {
                TestThread thread = new TestThread(successKey) {
                    @Override
                    public void toDo() {
                        status.accept(bundle.getString("loggerOperationInProgress"));
                        Optional<MyLoggerNFC> logger = readLogger();
                        // The operation runs only when the short read produced a logger.
                        boolean done = logger.isPresent() && operation.doOperationOnLogger(logger.get());
                        status.accept(bundle.getString(done ? successKey : "loggerOperationFailed"));
                    }
                };
                threads.add(thread);
                thread.start();
            }
        });
        // The observer is attached before start, so the first detection cannot be missed.
        repeatLoggerRead.start();
    }

    private RepeatLoggerRead createRepeatLoggerRead(String waitMessage) {
        // moveCard is not used here, so the second message is never shown.
        RepeatLoggerRead repeatLoggerRead = new RepeatLoggerRead(waitMessage, waitMessage);
        // Each wait message from the reader goes straight to the status consumer.
        repeatLoggerRead.getSendMessage().addObserver((o, arg) -> status.accept(((SendMessage) o).getMessage()));
        readers.add(repeatLoggerRead);
        return repeatLoggerRead;
    }

    private Optional<MyLoggerNFC> readLogger() {
        // A fresh engine on each read takes whichever terminal is first at that moment.
        BluEngineT engine = new BluEngineT();
        if (engine.getTerminal() == null) {
            return Optional.empty();
        }
        Optional<Card> card = engine.cardConnect();
        if (!card.isPresent()) {
            return Optional.empty();
        }
        try {
            return engine.readMemoryShort(card.get()).map(MyLoggerNFC::new);
        } catch (CardException | ApduException e) {
            e.printStackTrace();
            return Optional.empty();
        } finally {
            try {
                card.get().disconnect(false);
            } catch (CardException ignored) {
            }
        }
    }
}
