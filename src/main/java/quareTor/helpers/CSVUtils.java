package quareTor.helpers;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes one CSV line per call; the caller flushes and closes the writer.
 */
public class CSVUtils {

    /**
     * Values are written as they are, joined by the separator, without any quoting.
     */
    public static void writeLine(Writer w, List<String> values, char separator) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // StringBuilder.append writes a null value as the text "null". A separator or newline
            // inside a value produces extra fields or lines.
            sb.append(values.get(i));
        }
        sb.append("\n");
        w.append(sb.toString());
    }

    /**
     * Every value is wrapped in the quote character; quote characters inside a value are doubled.
     */
    public static void writeLine(Writer w, List<String> values, char separator, char quote) throws IOException {
        StringBuilder sb = new StringBuilder();
        String q = String.valueOf(quote);
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            String value = values.get(i) == null ? "" : values.get(i);
            // A null value becomes an empty quoted field. With quote '"', the value a"b is written
            // as "a""b".
            sb.append(quote).append(value.replace(q, q + q)).append(quote);
        }
        sb.append("\n");
        w.append(sb.toString());
    }
}
