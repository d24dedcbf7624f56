/*
 * Downloads a PDF report for one logger from the console's report servlet into the default report
 * directory, then optionally copies it to a second place. The constructors read the settings,
 * build the servlet URL, check the report directory and resolve the language; the logger
 * constructor also supplies the serial number and time range. download() builds the query, streams
 * the response into a file and, on success and with saveDoubleTime set, passes it to copyFile.
 * copyFile either copies to the upload path without asking or asks the user through a save dialog,
 * and may open the copy with the desktop application.
 */
package quareTor.controller;

import quareTor.AppSettings;
import quareTor.MyLoggerNFC;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsAlertBox;
import quareTor.helpers.CsWindow;
import quareTor.helpers.DbSettings;

import prineNo.Util;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class ReportPdfDownload {

    MyLoggerNFC logger = null;
    boolean dirExists = false;  //Whether the default report directory exists
    String defaultDir = AppSettings.defaultPdfDir;
    /**
     * Captured when the object is built, so the timestamp in the report's file name is the
     * construction time, not the download time.
     */
    final long systemCurrentTime = System.currentTimeMillis();
    final FileChooser fileChooser = new FileChooser();
    String loSerialNo = null;
    String lang = ConnOrm.orm.getSettings().get(DbSettings.appLanguage.name());
    ResourceBundle bundle = CsWindow.getLangBundle();
    String startDate = null;
    String endDate = null;
    Stage primaryStage = null;

    Boolean saveDoubleTime = true;
    Boolean anonymousUpload = false;
    String login = ConnOrm.orm.getSettings().get("bl_login");
    String password = ConnOrm.orm.getSettings().get("bl_pass");

    private String baseUrl;
    private String tempUnit;

    ReportPdfDownload(Stage primaryStage) {
        /* build the URL of the PDF report servlet */
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(AppSettings.getUrlConsole().toLowerCase().trim());
        stringBuilder.append("/nfc/ExportPdfReportServlet");
        baseUrl = stringBuilder.toString();
        tempUnit = ConnOrm.orm.getSettings().get(DbSettings.temperatureUnit.name());
        this.primaryStage = primaryStage;
        File theDir = new File(defaultDir);
        dirExists = theDir.exists();

        // The setting "auto" is replaced by the JVM default locale's language code, for example
        // "en", which is then sent as the lang parameter.
        if (ConnOrm.orm.getSettings().get(DbSettings.appLanguage.name()).equals("auto")) {

            Locale locale = Locale.getDefault();
            lang = locale.getLanguage();
        }
    }

    ReportPdfDownload(Stage primaryStage, MyLoggerNFC logger) {
        this(primaryStage);
        this.logger = logger;
        // The regex removes leading zeros but keeps the last character, so "000123" becomes "123"
        // and "000" becomes "0".
        loSerialNo = logger.getLoggerNo().replaceFirst("^0+(?!$)", "");
        this.setStartDate(logger.getPeriodData().getRegistrationStartDate());
        this.setEndDate(logger.getLastRecordingData());
    }

    /**
     * Long.toString takes a primitive long here, so a null argument throws a NullPointerException
     * when unboxed.
     */
    public void setStartDate(Long start) {
        startDate = Long.toString(start);
    }

    public void setEndDate(Long endDate) {
        this.endDate = Long.toString(endDate);
    }

    void download() {
        // When the report directory did not exist at construction, the method does nothing and
        // shows no message.
        if (dirExists) {
            // timestamp for the report file name
            String format = getDate(systemCurrentTime);
            String nameOfCompany = AppSettings.getNameOfCompany();
            String fileName = nameOfCompany + "_PDFReport_NFC_" + loSerialNo + "_" + format + ".pdf";
            File file = new File(defaultDir + File.separator + fileName);

            if (file != null) {
                // Only the credentials below are URL-encoded; the other values are appended as
                // they are.
                String urlString = baseUrl + "?timezone=" + (TimeZone.getDefault()).getID() + "&lang=" + lang + "&startTime=" + startDate + "&endTime=" + endDate + "&tempUnit=" + tempUnit + "&loSerialNo=" + loSerialNo;
                if (anonymousUpload) {
                    urlString += "&anonymousUpload=" + Boolean.toString(anonymousUpload) + "&password=ANONYMOUS_PASSWORD_PLACEHOLDER&username=test";
                } else {

                    // String.valueOf turns a missing setting into the text "null", which is what
                    // gets sent in that case.
                    urlString += "&password=" + URLEncoder.encode(String.valueOf(password), StandardCharsets.UTF_8)
                            + "&username=" + URLEncoder.encode(String.valueOf(login), StandardCharsets.UTF_8);
                }
                URL url = null;
                try {
                    url = new URL(urlString);
                } catch (MalformedURLException e) {
                    CsAlertBox.display("Error", e.getMessage());
                    return;
                }
                // The copy step runs only after the whole response was written, so a failed
                // download is never copied or opened.
                if (getFileFromUrl(file, url)) {
                    if (saveDoubleTime) {
                        copyFile(fileName, file);
                    }
                }
            }
        }
    }

    private boolean getFileFromUrl(File file, URL url) {
        // Opening the output stream creates the file or truncates an existing one, and
        // try-with-resources closes both streams on success and on error.
        try (InputStream in = url.openStream(); FileOutputStream fos = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 only at end of stream, and each chunk writes just the length bytes
            // it filled, up to 1024.
            while ((length = in.read(buffer)) > -1) {
                fos.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            CsAlertBox.display("Error", e.getMessage());
            return false;
        }
    }

    private void copyFile(String newFileName, File file) {
        try {
            File copyFile = null;
            // The dialog is skipped only when automatic download is on and an upload path is set;
            // in that case the copy goes straight into that path under the same file name.
            if (Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.autoDownloadPdf.name())) && !AppSettings.uploadPath.equals("")) {

                copyFile = new File(AppSettings.uploadPath + File.separator + newFileName);
                System.out.println("Automatyczne kopiowanie");

            } else {
                fileChooser.setTitle(bundle.getString("windowsTitleSavePDFRaport"));
                if (!AppSettings.uploadPath.equals("")) {
                    fileChooser.setInitialDirectory(new File(AppSettings.uploadPath));
                }
                fileChooser.setInitialFileName(newFileName);
                copyFile = fileChooser.showSaveDialog(primaryStage);
            }
            Util.copyDirectory(file, copyFile);
            // The copy is opened in automatic mode, or whenever no upload path is set, even when
            // the user picked the target in the dialog.
            if (Boolean.parseBoolean(ConnOrm.orm.getSettings().get(DbSettings.autoDownloadPdf.name())) || AppSettings.uploadPath.equals("")) {
                // Not on the FX thread: there, on Linux, Desktop.open waits forever for the GTK lock JavaFX holds.
                File opened = copyFile;
                CompletableFuture.runAsync(() -> {
                    try {
                        Desktop.getDesktop().open(opened);
                    } catch (IOException e) {
                        Platform.runLater(() -> CsAlertBox.display("Error", e.getMessage()));
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions with no message are dropped without output or alert; the alert goes
            // through Platform.runLater so it runs on the FX thread.
            if (e.getMessage() != null) {
                System.out.println(e);
                Platform.runLater(() -> {
                    CsAlertBox.display("Error", e.getMessage());

                });
            }
        }
    }

    /**
     * Hyphens replace the usual separators so the time fits in a file name; the time is formatted
     * in the JVM default time zone.
     */
    private String getDate(long date) {
        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return SDF.format(new Date(date));
    }

    public Boolean getAnonymousUpload() {
        return anonymousUpload;
    }

    /**
     * Takes effect on the next download() call, which then sends fixed anonymous credentials
     * instead of the stored login and password.
     */
    public void setAnonymousUpload(Boolean anonymousUpload) {
        this.anonymousUpload = anonymousUpload;
    }
}
