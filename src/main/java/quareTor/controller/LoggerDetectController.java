package quareTor.controller;

import quareTor.AppSettings;
import quareTor.MyLoggerNFC;
import quareTor.controller.testReport.AlertsViewable;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.helpers.DbSettings;
import quareTor.model.GeoPosKey;
import quareTor.model.LoggerModel;
import quareTor.model.databaseModel.LoggersDb;
import quareTor.service.RestConfig;

import prineNo.ApduException;
import prineNo.BLCommands;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import testNFC.BluEngineT;

/**
 * Reads the logger put on the reader, stores it, refreshes the main table and uploads the reading
 * to the web console when the settings ask for it. Progress is shown in the given label.
 */
public class LoggerDetectController implements AlertsViewable {

    /**
     * Path of the console servlet that takes uploaded readings, after urlConsole.
     */
    public static final String UPLOAD_SERVLET = "/nfc/UploadNfcDataServlet";
    /**
     * How long a read waits for a logger to be put on the reader, in milliseconds.
     */
    private static final long WAIT_FOR_LOGGER = 10000;

    private final ResourceBundle bundle = CsWindow.getLangBundle();

    public void create(Label label, LoggerModel loggerModel, ObservableList<MyLoggerNFC> oListLoggerNFC,
                       TableView<MyLoggerNFC> table, boolean shortRead, Runnable onDone) throws IOException {
        create(label, loggerModel, oListLoggerNFC, table, shortRead, null, onDone);
    }

    /**
     * Works off the FX thread; onDone runs once on the FX thread at the end, whatever happened.
     * The position, when given, goes with the upload.
     */
    public void create(Label label, LoggerModel loggerModel, ObservableList<MyLoggerNFC> oListLoggerNFC,
                       TableView<MyLoggerNFC> table, boolean shortRead, Map<GeoPosKey, String> position,
                       Runnable onDone) throws IOException {
        // Label changes go through Platform.runLater, so create can be called from the FX thread
        // and the work below can run off it.
        setLabel(label, bundle.getString("placeLoggerOnReader"));
        CompletableFuture.runAsync(() -> {
            try {
                Optional<MyLoggerNFC> logger = readLogger(label, shortRead);
                if (logger.isPresent()) {
                    MyLoggerNFC loggerNFC = logger.get();
                    // Updates the stored record for this serial number, or adds a new one when
                    // there is none.
                    LoggersDb loggersDb = loggerModel.existLoggerOrm(loggerNFC.getLoggerNo());
                    if (loggersDb != null) {
                        loggerModel.updateLoggerORM(loggersDb, loggerNFC);
                    } else {
                        loggerModel.addLoggerOrm(loggerNFC);
                    }
                    // The database is read here, off the FX thread; only the table update is
                    // handed to the FX thread.
                    List<MyLoggerNFC> loggers = loggerModel.getAllOrm();
                    Platform.runLater(() -> refreshTable(table, loggers, loggerNFC));
                    setLabel(label, AppSettings.returnFormattedString("loggerReadSaved", loggerNFC.getLoggerNo()));

                    boolean hasConsoleLogin = ConnOrm.orm.hasBluConsoleSetting();
                    // Uploads with the console login when one is stored; otherwise uploads only
                    // when the uploadAfterReadNoPass setting is "true". parseBoolean gives false
                    // for a missing setting.
                    if (hasConsoleLogin || Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.uploadAfterReadNoPass.name()))) {
                        setLabel(label, AppSettings.returnFormattedString("uploadingReading", AppSettings.getNameOfConsole()));
                        // The upload is anonymous exactly when no console login is stored.
                        boolean isSuccess = post(loggerNFC, !hasConsoleLogin, position);
                        setLabel(label, AppSettings.returnFormattedString(isSuccess ? "readingUploaded" : "readingNotUploaded", AppSettings.getNameOfConsole()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                showFailure(label, bundle.getString("windowsPopUp.NoLoggerMessage"));
            } finally {
                // Platform.runLater runs tasks in the order they were posted, so onDone runs after
                // every label update queued above.
                Platform.runLater(onDone);
            }
        });
    }

    /**
     * Waits up to WAIT_FOR_LOGGER for a logger; a missing reader or logger is reported here and
     * gives an empty result. The logger read carries its clock.
     */
    private Optional<MyLoggerNFC> readLogger(Label label, boolean shortRead) throws CardException, ApduException {
        BluEngineT engine = new BluEngineT();
        CardTerminal terminal = engine.getTerminal();
        if (terminal == null) {
            showFailure(label, bundle.getString("connectTerminalAgain"));
            return Optional.empty();
        }
        Optional<Card> card = Optional.empty();
        // waitForCardPresent returns false on timeout, which leaves card empty.
        if (terminal.waitForCardPresent(WAIT_FOR_LOGGER)) {
            card = engine.cardConnect();
        }
        if (!card.isPresent()) {
            showFailure(label, bundle.getString("windowsPopUp.NoLoggerMessage"));
            return Optional.empty();
        }
        setLabel(label, bundle.getString("readingLogger"));
        MyLoggerNFC logger;
        try {
            Optional<BLCommands.NfcRawData> nfcRawData = shortRead ? engine.readMemoryShort(card.get()) : engine.readMemoryInTotal(card.get());
            if (!nfcRawData.isPresent()) {
                showFailure(label, bundle.getString("windowsPopUp.NoLoggerMessage"));
                return Optional.empty();
            }
            logger = new MyLoggerNFC(nfcRawData.get());
        } finally {
            // Disconnects without a reset, even when the read throws.
            card.get().disconnect(false);
        }
        // The memory holds no clock: the logger is asked for it, then its app record is put back.
        Date clock = BLCommands.getCurrentTime();
        BLCommands.endInteraction();
        // Without a clock answer, the logger's current time is left unset.
        if (clock != null) {
            logger.setLoggerCurrentTime(clock.getTime());
        }
        return Optional.of(logger);
    }

    /**
     * Runs on the FX thread, on the list the table shows (History gives it a new one). The database
     * keeps no logger clock, so each row keeps the clock last read from its logger while the program
     * runs. The row of the logger just read gets the "actualLogger" style, which the table drops
     * again on the next selection.
     */
    private void refreshTable(TableView<MyLoggerNFC> table, List<MyLoggerNFC> loggers, MyLoggerNFC read) {
        String loggerNo = read.getLoggerNo();
        // The rows shown now plus the fresh read supply the clocks. The read is added last, so for
        // its serial number it wins over an older row.
        List<MyLoggerNFC> clocks = new ArrayList<>(table.getItems());
        clocks.add(read);
        for (MyLoggerNFC row : loggers) {
            for (MyLoggerNFC clock : clocks) {
                if (clock.getLoggerNo().equals(row.getLoggerNo())) {
                    row.setLoggerCurrentTime(clock.getLoggerCurrentTime());
                }
            }
        }
        ObservableList<MyLoggerNFC> shown = table.getItems();
        // setAll refills the same list the table is bound to, instead of replacing the list.
        shown.setAll(loggers);
        table.refresh();
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).getLoggerNo().equals(loggerNo)) {
                table.scrollTo(i);
                break;
            }
        }
        // Runs later so the lookup sees the row cells after the refresh and the scroll.
        Platform.runLater(() -> {
            for (Node node : table.lookupAll(".table-row-cell")) {
                TableRow<?> row = (TableRow<?>) node;
                if (row.getItem() != null && ((MyLoggerNFC) row.getItem()).getLoggerNo().equals(loggerNo)) {
                    row.getStyleClass().add("actualLogger");
                }
            }
        });
    }

    private void setLabel(Label label, String text) {
        // Always hops to the FX thread, so this is safe to call from the worker.
        Platform.runLater(() -> label.setText(text));
    }

    private void showFailure(Label label, String text) {
        setLabel(label, text);
        addAlert(bundle, text);
    }

    public static boolean post(MyLoggerNFC logger, boolean anonymous) {
        return post(logger, anonymous, null);
    }

    /**
     * Sends the reading as JSON to urlConsole + UPLOAD_SERVLET: the serial number as
     * ReportPdfDownload later asks for it (loSerialNo), the console account or the anonymous flag,
     * the position when known, and one entry per sample with its time in milliseconds, the
     * temperature in °C and, for loggers with humidity, the humidity in %. True when the console
     * answers 2xx.
     */
    private static boolean post(MyLoggerNFC logger, boolean anonymous, Map<GeoPosKey, String> position) {
        JSONObject body = new JSONObject();
        // Strips leading zeros but always keeps one digit: "000123" gives "123" and "0000" gives
        // "0".
        body.put("loSerialNo", logger.getLoggerNo().replaceFirst("^0+(?!$)", ""));
        body.put("anonymousUpload", anonymous);
        if (!anonymous) {
            body.put("username", ConnOrm.orm.getSettings().get("bl_login"));
            body.put("password", ConnOrm.orm.getSettings().get("bl_pass"));
        }
        if (position != null) {
            body.put("lat", position.get(GeoPosKey.lat));
            body.put("lon", position.get(GeoPosKey.lon));
        }
        JSONArray readings = new JSONArray();
        logger.getTemperatures().forEach((time, temperature) -> {
            // Samples are kept in tenths of a degree and tenths of a percent.
            JSONObject reading = new JSONObject().put("time", time).put("temperature", temperature / 10.0);
            // Humidity is sent only when the logger has it and a humidity sample exists at the
            // same time; for example, 455 is sent as 45.5.
            Short humidity = logger.getHumidities().get(time);
            if (logger.hasHumidity() && humidity != null) {
                reading.put("humidity", humidity / 10.0);
            }
            readings.put(reading);
        });
        body.put("readings", readings);

        // Only the connect timeout is set; reads and writes use OkHttp's default timeouts.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(4, TimeUnit.SECONDS).build();
        Request request = new Request.Builder()
                .url(AppSettings.getUrlConsole().toLowerCase().trim() + UPLOAD_SERVLET)
                .addHeader(RestConfig.ACCEPT, RestConfig.JSON)
                .post(RequestBody.create(body.toString(), RestConfig.MEDIA_TYPE))
                .build();
        // Try-with-resources closes the response. A non-2xx answer gives false, and network errors
        // are printed and give false.
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
