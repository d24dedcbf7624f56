package prineNo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Helper methods for converting the logger's bytes, compressing the logistic data and small file
 * and date tasks. All multi-byte values of the logger are big-endian.
 */
public class Util {

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Bytes as upper-case hex without separators, e.g. {0x00, 0x20, 0x7F} gives "00207F".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Debug: prints the bytes as hex on one line.
     */
    public static void printHEX(byte[] bytes) {
        for (byte b : bytes) {
            System.out.printf("%02X ", b);
        }
        System.out.println();
    }

    /**
     * Debug: prints how many milliseconds have passed since startTime.
     */
    public static void speedTest(long startTime, String name) {
        System.out.println(name + ": " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * 4 bytes big-endian as a signed int.
     */
    public static int byte2integer(byte[] bytes) {
        // Needs at least 4 bytes and reads only the first four; {0xFF, 0xFF, 0xFF, 0xFE} gives -2.
        return ByteBuffer.wrap(bytes).getInt();
    }

    /**
     * 4 bytes big-endian as an int, each byte taken unsigned, so {0, 0, 0, (byte) 0xF2} gives 242.
     */
    public static int bytes2int(byte[] bytes) {
        // Masking with 0xFF stops sign extension; without it 0xF2 would become -14 and set all the
        // upper bits.
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    /**
     * 4 bytes big-endian as an unsigned value (the logger's seconds since the epoch).
     */
    public static long bytes2long(byte[] bytes) {
        // The mask is applied in long, so values of 2^31 and above stay positive: 0xFFFFFFFF gives
        // 4294967295, not -1.
        return bytes2int(bytes) & 0xFFFFFFFFL;
    }

    /**
     * 4 bytes big-endian of seconds since the epoch as a Date.
     */
    public static Date bytesToDate(byte[] bytes) {
        // Seconds are multiplied by 1000 because Date counts milliseconds.
        return new Date(bytes2long(bytes) * 1000L);
    }

    /**
     * The low 16 bits big-endian, e.g. 300 gives {0x01, 0x2C} and -230 gives {0xFF, 0x1A}.
     */
    public static byte[] int2twoBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * 4 bytes with the low byte first.
     */
    public static byte[] int2bytes(int value) {
        // Low byte first, unlike the readers above: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * GZIP of the UTF-8 bytes of the text.
     */
    public static byte[] compress(String data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The GZIP stream must be closed before toByteArray, because closing writes the GZIP
        // trailer.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
            gzip.write(data.getBytes(StandardCharsets.UTF_8));
        }
        return bos.toByteArray();
    }

    /**
     * Reverse of {@link #compress(String)}.
     */
    public static String decompress(byte[] compressed) throws IOException {
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            return new String(gis.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static String formatData(Date date, String format) {
        // SimpleDateFormat is not thread-safe, so a new one per call keeps this usable from any
        // thread.
        SimpleDateFormat SDF = new SimpleDateFormat(format);
        return SDF.format(date);
    }

    /**
     * Duration in milliseconds as days and HH:MM:SS, e.g. 93784000 gives "1d 02:03:04".
     */
    public static String millisecondTDHMS(long milliseconds) {
        // The part below one second is dropped, and the number of days has no upper limit.
        long totalSecs = milliseconds / 1000;
        long days = totalSecs / 86400;
        long hours = (totalSecs % 86400) / 3600;
        long minutes = (totalSecs % 3600) / 60;
        long seconds = totalSecs % 60;
        return String.format("%dd %02d:%02d:%02d", days, hours, minutes, seconds);
    }

    /**
     * Copies a file, or a directory with its whole content, to targetLocation.
     */
    public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }
            // list() returns null on an I/O error, which fails here with a NullPointerException.
            for (String child : sourceLocation.list()) {
                copyDirectory(new File(sourceLocation, child), new File(targetLocation, child));
            }
        } else {
            try (InputStream in = new FileInputStream(sourceLocation);
                 OutputStream out = new FileOutputStream(targetLocation)) {
                // An existing target file is truncated and overwritten.
                in.transferTo(out);
            }
        }
    }
}
