package quareTor.helpers;

import quareTor.controller.testReport.AlertsViewable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a JSON object from an URL.
 */
public class JsonReader {

    /**
     * When the URL cannot be opened (no network, unknown host...) an "errorNet" alert is shown
     * through the given AlertsViewable and null is returned. A read failure after the stream is
     * open is thrown as IOException, and a body that is not a JSON object as JSONException.
     */
    public static JSONObject readJsonFromUrl(String url, ResourceBundle bundle, AlertsViewable alertsViewable) throws IOException, JSONException {
        InputStream is;
        try {
            is = new URL(url).openStream();
        } catch (IOException e) {
            e.printStackTrace();
            // The caller must handle the null return; the alert is the only report of the failure.
            alertsViewable.addAlert(bundle, bundle.getString("errorNet"));
            return null;
        }

        // Closing the reader also closes the URL stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                // read() yields UTF-16 units, so appending each one as a char rebuilds the text
                // unchanged, surrogate pairs included.
                sb.append((char) c);
            }
            return new JSONObject(sb.toString());
        }
    }
}
