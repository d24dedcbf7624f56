// Stand-in for the memory and firmware of a temperature (and humidity) logger's NFC tag (a device:
// plain stand-in). It is built from a small human-readable tag file (key=value lines, see
// stubs/loggers/logger1.txt) and holds the three files of the Type 4 tag, laid out as
// obdaFen.LoggerNFC and obdaFen.PeriodData parse them. All numbers are big-endian, dates are seconds
// since 1970.
//
// System file (18 bytes, ST M24SR64): 0-1 length 0x0012, 2 I2C protect, 3 I2C watchdog, 4 GPO
//   (RF: interrupt), 5 reserved, 6 RF enable, 7 NDEF file number, 8-14 UID = 02 84 + the 5 bytes of the
//   logger number, 15-16 NDEF file size 0x2000, 17 product code 0x84.
// CC file (15 bytes): CCLEN 000F, version 20, MLe 00F6, MLc 00F6, NDEF file control TLV 04 06: file
//   0001, size 2000, read 00, write 00.
// NDEF file (8192 bytes):
//   0-42     NLEN (2 bytes) + an Android Application Record (header D4, type length 15, payload
//            length, "android.com:pkg", package name); the package name fits 23 bytes.
//   43-      general data, 27 bytes, or 33 when hardware > 8 or firmware >= 23:
//            0 firmware, 1 hardware, 2 data representation, 3-6 calibration date, 7-10 expiration
//            date, 11-12 used recordings count, 13 heartbeat, 14-16 recording time left, 17-20 start
//            of the unfinished recording (0 when finished), 21 reference temperature (whole degrees),
//            22-23 default measurement period, [33 bytes only:] 24 hardware config (bit 7: radio),
//            25-29 logger number, 30-32 zero.
//   43+27/33 last recording period (1048 bytes at most): 0-3 start (7FFFFFFF = started by the
//            button), 4-7 finish (0 while recording), 8-9 measurement period, 10-11 min temperature,
//            12-13 max temperature (tenths of a degree), 14-15, 16-17, 18-19 decision parameters 1-3,
//            20 pins info, 21 activation energy, 22-23 length of the logistic data, 24- logistic data
//            (JSON, GZIP-compressed).
//   1280-    samples of the last period, in 256-byte pages (27 at most), oldest first: bytes 0-239
//            hold the values packed least significant bit first, 240-243 the time of the page's last
//            value; the values are one measurement period apart. Representation 0: temperatures, 1:
//            temperature and humidity words in turn, as 10-bit words (12-bit for hardware 22 firmware
//            36/37 and hardware 24 firmware 1); temperatures are signed tenths of a degree relative to
//            the reference temperature, humidity tenths of a percent. Representation 3: pairs of a
//            12-bit temperature and an 8-bit humidity in half percents. A temperature word with only
//            its sign bit set ends the values of a page that is not full.
//
// Logger commands (prineNo.BLCommands.executeLoggerCommand): the program writes a command to the start
// of the NDEF file and sends the interrupt; the logger runs it, and the NDEF file is laid out anew
// from the logger's state, with the answer in its first 7 bytes (F0 00 00 = done, then 4 data bytes)
// until the end of the interaction, when the application record is back in place. Commands (3-byte
// opcode, then data):
//   00 00 00 <period block>  start a recording: volume(1) period(2) min(2) max(2) decision parameters
//            1-3 (2 each) read pin(2) stop pin(2) delay in minutes(2, 8000 = start by the button)
//            filler(2) activation energy(1) logistic length(2) logistic data; sets the last period
//            (start = logger time + delay, no finish, no samples yet) and raises the used recordings
//   70 00 00 <period block>  the same with 4 more bytes after the activation energy: the time (seconds)
//            that closes the running recording; the new one starts from it
//   01 00 00 FF FF           stop the recording: the finish is the logger's time
//   40 00 00 <time>          set the logger's clock
//   50 00 00                 get the logger's clock: the answer's 4 data bytes
//   30 00 00                 end the interaction
// Any other content leaves the NDEF file as written. Changes of the logger's state are written back to
// the tag file, so the next read shows them. A valid application record written to the start of the
// NDEF file (recovering the AAR) is kept in the tag file too.
package stubs.nfc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class LoggerTag {

    static final int NDEF_FILE_SIZE = 8192;
    private static final int AAR_BLOCK = 43;
    private static final int PERIOD_BLOCK = 1048;
    private static final int FIRST_PAGE = 1280;
    private static final int PAGE = 256;
    private static final int PAGE_DATA = 240;
    private static final int PAGES = (NDEF_FILE_SIZE - FIRST_PAGE) / PAGE;
    private static final long BUTTON_START = 0x7FFFFFFFL;
    private static final int DELAY_BUTTON = 0x8000;
    private static final byte[] AAR_TYPE = "android.com:pkg".getBytes(StandardCharsets.US_ASCII);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Path file;
    private final List<String> lines;
    private String text;

    // logger state, as in the tag file
    private final long number;
    private final int firmware;
    private final int hardware;
    private final int representation;
    private final int hardwareConfig;
    private String aar;
    private final long calibration;
    private final long expiration;
    private int usedRecordings;
    private final int heartbeat;
    private final int timeLeft;
    private final int referenceTemp;
    private final int defaultPeriod;
    private long clockOffset;
    private long start;
    private long finish;
    private int period;
    private int minTemp;
    private int maxTemp;
    private int decisionParam1;
    private int decisionParam2;
    private int decisionParam3;
    private int pinsInfo;
    private int activationEnergy;
    private String logistic;
    private int[] temperatures;
    private int[] humidities;

    private final byte[] systemFile;
    private final byte[] ccFile;
    private byte[] ndefFile;

    LoggerTag(Path file, String text) {
        this.file = file;
        this.text = text;
        this.lines = new ArrayList<>(Arrays.asList(text.split("\r?\n", -1)));
        number = Long.parseLong(required("number"), 16);
        if (number < 0 || number > 0xFFFFFFFFFFL) {
            throw new IllegalArgumentException("number: at most 10 hex digits");
        }
        firmware = intValue("firmware", -1, 0, 255);
        hardware = intValue("hardware", -1, 0, 255);
        representation = intValue("representation", 0, 0, 255);
        hardwareConfig = intValue("hardwareConfig", 0, 0, 255);
        aar = value("aar");
        if (aar.getBytes(StandardCharsets.US_ASCII).length > AAR_BLOCK - 2 - 3 - AAR_TYPE.length) {
            throw new IllegalArgumentException("aar: the package name fits 23 characters");
        }
        calibration = date("calibration");
        expiration = date("expiration");
        usedRecordings = intValue("usedRecordings", 0, 0, 0xFFFF);
        heartbeat = intValue("heartbeat", 0, -128, 255);
        timeLeft = intValue("timeLeft", 0, 0, 0xFFFFFF);
        referenceTemp = intValue("referenceTemp", 0, -128, 127);
        defaultPeriod = intValue("defaultPeriod", 0, 0, 0xFFFF);
        clockOffset = Long.parseLong(value("clockOffset").isEmpty() ? "0" : value("clockOffset"));
        start = "button".equals(value("start")) ? BUTTON_START : date("start");
        finish = date("finish");
        period = intValue("period", 0, 0, 0xFFFF);
        minTemp = tenths(value("minTemp").isEmpty() ? "-999.9" : value("minTemp"));
        maxTemp = tenths(value("maxTemp").isEmpty() ? "-999.9" : value("maxTemp"));
        decisionParam1 = intValue("decisionParam1", 0, 0, 0xFFFF);
        decisionParam2 = intValue("decisionParam2", 0, 0, 0xFFFF);
        decisionParam3 = intValue("decisionParam3", 0xFFFF, 0, 0xFFFF);
        pinsInfo = intValue("pinsInfo", 0, 0, 255);
        activationEnergy = intValue("activationEnergy", 0, 0, 255);
        logistic = value("logistic").isEmpty() ? "{}" : value("logistic");
        temperatures = values("temperatures");
        humidities = values("humidities");

        systemFile = buildSystemFile();
        ccFile = new byte[]{0x00, 0x0F, 0x20, 0x00, (byte) 0xF6, 0x00, (byte) 0xF6, 0x04, 0x06,
                0x00, 0x01, 0x20, 0x00, 0x00, 0x00};
        ndefFile = buildNdefFile();
    }

    String text() {
        return text;
    }

    byte[] systemFile() {
        return systemFile;
    }

    byte[] ccFile() {
        return ccFile;
    }

    byte[] ndefFile() {
        return ndefFile;
    }

    /**
     * UpdateBinary of the NDEF file. An application record written over the start of the file is the
     * logger's new one.
     */
    void write(int offset, byte[] data) throws IOException {
        System.arraycopy(data, 0, ndefFile, offset, data.length);
        if (offset < AAR_BLOCK) {
            String written = applicationRecord();
            if (written != null && !written.equals(aar)) {
                aar = written;
                set("aar", aar);
                save();
            }
        }
    }

    /** The package name of a valid application record at the start of the NDEF file, or null. */
    private String applicationRecord() {
        int recordLength = u16(ndefFile, 0);
        int payloadLength = ndefFile[4] & 0xFF;
        if ((ndefFile[2] & 0x07) != 0x04 || ndefFile[3] != AAR_TYPE.length || payloadLength == 0
                || recordLength != 3 + AAR_TYPE.length + payloadLength || 2 + recordLength > AAR_BLOCK
                || !Arrays.equals(Arrays.copyOfRange(ndefFile, 5, 5 + AAR_TYPE.length), AAR_TYPE)) {
            return null;
        }
        return new String(ndefFile, 5 + AAR_TYPE.length, payloadLength, StandardCharsets.US_ASCII);
    }

    /** SendInterrupt: the logger runs the command at the start of the NDEF file. */
    void interrupt() throws IOException {
        byte[] m = ndefFile;
        if (m[1] != 0 || m[2] != 0) {
            return;
        }
        long now = System.currentTimeMillis() / 1000L + clockOffset;
        long answer = 0;
        switch (m[0] & 0xFF) {
            case 0x00:
            case 0x70:
                if (!startRecording(m, (m[0] & 0xFF) == 0x70, now)) {
                    return;
                }
                break;
            case 0x01:
                if (finish == 0) {
                    finish = now;
                    set("finish", formatDate(finish));
                }
                break;
            case 0x40:
                clockOffset = u32(m, 3) - System.currentTimeMillis() / 1000L;
                set("clockOffset", Long.toString(clockOffset));
                break;
            case 0x50:
                answer = now;
                break;
            case 0x30:
                ndefFile = buildNdefFile();
                return;
            default:
                return;
        }
        save();
        ndefFile = buildNdefFile();
        ndefFile[0] = (byte) 0xF0;
        ndefFile[1] = 0x00;
        ndefFile[2] = 0x00;
        putBytes(ndefFile, 3, answer, 4);
    }

    private boolean startRecording(byte[] m, boolean closing, long now) {
        int data = 3;
        int delay = u16(m, data + 17);
        int lengthAt = data + 22;
        if (closing) {
            now = u32(m, lengthAt);
            lengthAt += 4;
        }
        int length = u16(m, lengthAt);
        if (lengthAt + 2 + length > PERIOD_BLOCK) {
            return false;
        }
        String json = "{}";
        if (length > 0) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(m, lengthAt + 2, length))) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("[\r\n]+", " ");
            } catch (IOException e) {
                System.err.println("stand-in logger: logistic data of the start command is not GZIP: " + e);
            }
        }
        period = u16(m, data + 1);
        minTemp = (short) u16(m, data + 3);
        maxTemp = (short) u16(m, data + 5);
        decisionParam1 = u16(m, data + 7);
        decisionParam2 = u16(m, data + 9);
        decisionParam3 = u16(m, data + 11);
        activationEnergy = m[data + 21] & 0xFF;
        pinsInfo = 0;
        logistic = json;
        start = delay == DELAY_BUTTON ? BUTTON_START : now + delay * 60L;
        finish = 0;
        usedRecordings = Math.min(usedRecordings + 1, 0xFFFF);
        temperatures = new int[0];
        humidities = new int[0];
        set("start", start == BUTTON_START ? "button" : formatDate(start));
        set("finish", "");
        set("period", Integer.toString(period));
        set("minTemp", formatTenths(minTemp));
        set("maxTemp", formatTenths(maxTemp));
        set("decisionParam1", Integer.toString(decisionParam1));
        set("decisionParam2", Integer.toString(decisionParam2));
        set("decisionParam3", Integer.toString(decisionParam3));
        set("pinsInfo", Integer.toString(pinsInfo));
        set("activationEnergy", Integer.toString(activationEnergy));
        set("logistic", logistic);
        set("usedRecordings", Integer.toString(usedRecordings));
        set("temperatures", "");
        set("humidities", "");
        return true;
    }

    private byte[] buildSystemFile() {
        byte[] s = new byte[18];
        s[1] = 0x12;
        s[4] = 0x40;
        s[6] = 0x01;
        s[8] = 0x02;
        s[9] = (byte) 0x84;
        putBytes(s, 10, number, 5);
        s[15] = (byte) (NDEF_FILE_SIZE >> 8);
        s[16] = (byte) NDEF_FILE_SIZE;
        s[17] = (byte) 0x84;
        return s;
    }

    private byte[] buildNdefFile() {
        byte[] m = new byte[NDEF_FILE_SIZE];
        byte[] pkg = aar.getBytes(StandardCharsets.US_ASCII);
        if (pkg.length > 0) {
            putBytes(m, 0, 3 + AAR_TYPE.length + pkg.length, 2);
            m[2] = (byte) 0xD4;
            m[3] = (byte) AAR_TYPE.length;
            m[4] = (byte) pkg.length;
            System.arraycopy(AAR_TYPE, 0, m, 5, AAR_TYPE.length);
            System.arraycopy(pkg, 0, m, 5 + AAR_TYPE.length, pkg.length);
        }

        int g = AAR_BLOCK;
        m[g] = (byte) firmware;
        m[g + 1] = (byte) hardware;
        m[g + 2] = (byte) representation;
        putBytes(m, g + 3, calibration, 4);
        putBytes(m, g + 7, expiration, 4);
        putBytes(m, g + 11, usedRecordings, 2);
        m[g + 13] = (byte) heartbeat;
        putBytes(m, g + 14, timeLeft, 3);
        putBytes(m, g + 17, finish == 0 ? start : 0, 4);
        m[g + 21] = (byte) referenceTemp;
        putBytes(m, g + 22, defaultPeriod, 2);
        int generalLength = 27;
        if (hardware > 8 || firmware >= 23) {
            generalLength = 33;
            m[g + 24] = (byte) hardwareConfig;
            putBytes(m, g + 25, number, 5);
        }

        int p = AAR_BLOCK + generalLength;
        byte[] compressed = gzip(logistic);
        if (24 + compressed.length >= PERIOD_BLOCK) {
            throw new IllegalArgumentException("logistic: too long");
        }
        putBytes(m, p, start, 4);
        putBytes(m, p + 4, finish, 4);
        putBytes(m, p + 8, period, 2);
        putBytes(m, p + 10, minTemp, 2);
        putBytes(m, p + 12, maxTemp, 2);
        putBytes(m, p + 14, decisionParam1, 2);
        putBytes(m, p + 16, decisionParam2, 2);
        putBytes(m, p + 18, decisionParam3, 2);
        m[p + 20] = (byte) pinsInfo;
        m[p + 21] = (byte) activationEnergy;
        putBytes(m, p + 22, compressed.length, 2);
        System.arraycopy(compressed, 0, m, p + 24, compressed.length);

        putSamples(m);
        return m;
    }

    /** The samples of the last period in pages from byte 1280; sample i is taken period*(i+1) after the start. */
    private void putSamples(byte[] m) {
        int count = temperatures.length;
        if (count == 0) {
            return;
        }
        boolean humidity = representation == 1 || representation == 3;
        if (representation != 0 && !humidity) {
            throw new IllegalArgumentException("representation " + representation
                    + ": the stand-in stores samples for representations 0, 1 and 3 only");
        }
        if (humidity && humidities.length != count) {
            throw new IllegalArgumentException("humidities: one for each temperature");
        }
        if (period == 0 || start == BUTTON_START) {
            throw new IllegalArgumentException("temperatures: samples need a start date and a period");
        }
        int wordBits = (hardware == 22 && (firmware == 36 || firmware == 37)) || (hardware == 24 && firmware == 1) ? 12 : 10;
        int temperatureBits = representation == 3 ? 12 : wordBits;
        int humidityBits = representation == 3 ? 8 : wordBits;
        int sampleBits = humidity ? temperatureBits + humidityBits : temperatureBits;
        int perPage = PAGE_DATA * 8 / sampleBits;
        if (count > perPage * PAGES) {
            throw new IllegalArgumentException("temperatures: at most " + perPage * PAGES + " samples");
        }
        int temperatureLimit = 1 << (temperatureBits - 1);
        for (int page = 0; page * perPage < count; page++) {
            int first = page * perPage;
            int last = Math.min(count, first + perPage) - 1;
            int offset = FIRST_PAGE + page * PAGE;
            int bit = 0;
            for (int i = first; i <= last; i++) {
                int value = temperatures[i] - referenceTemp * 10;
                if (value <= -temperatureLimit || value >= temperatureLimit) {
                    throw new IllegalArgumentException("temperatures: " + formatTenths(temperatures[i])
                            + " is out of range for the reference temperature " + referenceTemp);
                }
                bit = putBits(m, offset, bit, value, temperatureBits);
                if (humidity) {
                    int h = representation == 3 ? humidities[i] / 5 : humidities[i];
                    if (h < 0 || h >= 1 << humidityBits) {
                        throw new IllegalArgumentException("humidities: " + formatTenths(humidities[i]) + " is out of range");
                    }
                    bit = putBits(m, offset, bit, h, humidityBits);
                }
            }
            if (last - first + 1 < perPage) {
                putBits(m, offset, bit, temperatureLimit, temperatureBits);
            }
            putBytes(m, offset + PAGE_DATA, start + (long) period * (last + 1), 4);
        }
    }

    /** Writes the low bits of value, least significant bit first, from bit position bit. */
    private static int putBits(byte[] m, int offset, int bit, int value, int bits) {
        for (int i = 0; i < bits; i++, bit++) {
            if (((value >> i) & 1) != 0) {
                m[offset + bit / 8] |= (byte) (1 << (bit % 8));
            }
        }
        return bit;
    }

    private void save() throws IOException {
        String newText = String.join("\n", lines);
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temporary, newText.getBytes(StandardCharsets.UTF_8));
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        text = newText;
    }

    private String value(String key) {
        for (String line : lines) {
            String l = line.trim();
            int eq = l.indexOf('=');
            if (!l.startsWith("#") && eq > 0 && l.substring(0, eq).trim().equals(key)) {
                return l.substring(eq + 1).trim();
            }
        }
        return "";
    }

    private void set(String key, String value) {
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i).trim();
            int eq = l.indexOf('=');
            if (!l.startsWith("#") && eq > 0 && l.substring(0, eq).trim().equals(key)) {
                lines.set(i, key + "=" + value);
                return;
            }
        }
        int end = lines.size();
        while (end > 0 && lines.get(end - 1).trim().isEmpty()) {
            end--;
        }
        lines.add(end, key + "=" + value);
    }

    private String required(String key) {
        String v = value(key);
        if (v.isEmpty()) {
            throw new IllegalArgumentException(key + " is missing");
        }
        return v;
    }

    private int intValue(String key, int otherwise, int min, int max) {
        String v = value(key);
        if (v.isEmpty()) {
            if (otherwise < min) {
                throw new IllegalArgumentException(key + " is missing");
            }
            return otherwise;
        }
        int i;
        try {
            i = Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(key + ": not a whole number: " + v);
        }
        if (i < min || i > max) {
            throw new IllegalArgumentException(key + ": " + i + " is not within " + min + ".." + max);
        }
        return i;
    }

    private long date(String key) {
        String v = value(key);
        if (v.isEmpty()) {
            return 0;
        }
        try {
            return LocalDateTime.parse(v, DATE).atZone(ZoneId.systemDefault()).toEpochSecond();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(key + ": not a date yyyy-MM-dd HH:mm:ss: " + v);
        }
    }

    private static String formatDate(long seconds) {
        return seconds == 0 ? "" : DATE.format(LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneId.systemDefault()));
    }

    private int[] values(String key) {
        String v = value(key);
        if (v.isEmpty()) {
            return new int[0];
        }
        String[] parts = v.split("[\\s,;]+");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                result[i] = tenths(parts[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(key + ": not a number: " + parts[i]);
            }
        }
        return result;
    }

    private static int tenths(String v) {
        return (int) Math.round(Double.parseDouble(v) * 10);
    }

    private static String formatTenths(int tenths) {
        return String.format(Locale.ROOT, "%.1f", tenths / 10.0);
    }

    private static byte[] gzip(String s) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(s.getBytes(StandardCharsets.UTF_8));
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putBytes(byte[] m, int offset, long value, int length) {
        for (int i = 0; i < length; i++) {
            m[offset + i] = (byte) (value >> (8 * (length - 1 - i)));
        }
    }

    private static int u16(byte[] m, int offset) {
        return ((m[offset] & 0xFF) << 8) | (m[offset + 1] & 0xFF);
    }

    private static long u32(byte[] m, int offset) {
        return ((long) u16(m, offset) << 16) | u16(m, offset + 2);
    }
}
