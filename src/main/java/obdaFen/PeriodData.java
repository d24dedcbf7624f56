package obdaFen;

import quareTor.helpers.CsWindow;

import prineNo.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beschreibung des Zeitraums für Temperatur Datensammlung
 * Description of the period for temperature data collection
 */

public class PeriodData {
    /**
     * Intervall der Temperatur-Aufnahme
     * Interval of the temperature recording
     */
    private int measurementCycle;
    /**
     * Minimal erlaubte Temperatur wie in Integer mit einer Nachkommastelle angegeben wird
     * z.B. -230 mit einer Nachkommastelle entspricht -23,0 Celsius
     * Ist die Temperatur unterhalb des Wertes so wird einen roten Punkt in der Temperaturtabelle
     * angezeigt
     * Minimum temperature allowed as indicated in Integer with one decimal place
     * e.g. -230 with one decimal place corresponds to -23.0 Celsius
     * If the temperature is below the value, a red dot is displayed in the temperature table
     */
    private short minTemp = -9999;
    /**
     * Maximal erlaubte Temperatur wie in Integer mit einer Nachkommastelle angegeben wird
     * z.B. 230 mit einer Nachkommastelle entspricht 23,0 Celsius
     * Ist die Temperatur obehalb des Wertes so wird einen roten Punkt in der Temperaturtabelle
     * Maximum temperature permitted as indicated in Integer with one decimal place
     * e.g. 230 with one decimal place corresponds to 23.0 Celsius
     * If the temperature is higher than the value, a red dot is displayed in the temperature table
     */
    private short maxTemp = -9999;
    /*
     * Für Adding required Felder
     * For Adding required Fields
     */
    private int decisionParam1;
    private int decisionParam2;
    private int decisionParam3 = 0xFFFF;
    /*
     * Minimal Eergie Levelin mV bei der die Logging Session gestartet werden kann
     * Minimum Energy Level in mV at which the Logging Session can be started
     */
    private int activationEnergy = 83;
    /*
     * Die Anzahl der gemessene Temperatur-Werte zwischen dem registrationStartDate oder letzten
     * Tasten-Druck und dem registrationEndDate oder Byte FFFF (für Registrierung bis
     * Erschöpfung der Energie)
     * The number of measured temperature values between the registrationStartDate or the last
     * key press and the registrationEndDate or Byte FFFF (for registration until the energy expires)
     */
    private int volumeData = 242;
    /*
     * Die Pin nummer für Messung Anfang
     * The pin number for measurement start
     */
    private int readPin = READ_PIN;
    /*
     * Die Pin nummer für Messung Ende
     * The pin number for measurement end
     */
    private int stopPin = STOP_PIN;
    /*
     * Die Verzögerung des Loggerstarts in Aufnahme in Sekunden nach Aktivierung der Logging Session
     * Durchs Programm wird dieser Wert in Minuten angezeigt
     * The delay of the logger start in recording in seconds after activation of the logging session
     * This value is displayed in minutes by the program
     */
    private int delayRecording = 0;
    /*
     * Pins Information
     */
    private int pinsInfo = 0;
    /*
     * Nicht belegt
     * Not occupied
     */
    private byte[] filler = {0x00, 0x00};
    private boolean recordingEnd = false;
    /*
     * Datum wann die Logging Session gestartet wurde wird für die Anzeige auf dem Gerät in Milliseconds
     * Date when the logging session was started is for the display on the device in milliseconds
     */
    private long registrationStartDate;
    /*
     * Datum wann die Logging Session beendet wurde wird für die Anzeige auf dem Gerät in Milliseconds
     * Date when the logging session was completed for display on the device in milliseconds
     */
    private long registrationFinishDate;
    /*
     * Logisistische Information die auf dem Gerät angezeigt wird
     * Logistical information displayed on the device
     */
    private JSONObject logisticData = new JSONObject();
    /*
     * index of the latest measurements page
     */
    private int indexOfLatestMeasurementsPage = -1;
    private ResourceBundle bundle = CsWindow.getLangBundle();
    /*
     * Pin operation kinds
     */
    static final int READ_PIN = 0xFFFF;
    static final int STOP_PIN = 0xFFFF;
    static final int START_WITH_BUTTON = 0x8000;

    @Override
    public String toString() {
        return "measurementCycle:" + getMeasurementCycle()
                + ", minTemp:" + getMinTemp()
                + ", maxTemp:" + getMaxTemp()
                + ", decisionParam1:" + getDecisionParam1()
                + ", decisionParam2:" + getDecisionParam2()
                + ", decisionParam3:" + getDecisionParam3()
                + ", activationEnergy:" + getActivationEnergy()
                + ", delayRecording: " + getDelayRecording()
                + ", registrationStartDate: " + getRegistrationStart()
                + ", registrationFinishDate: " + getRegistrationFinish()
                + ",\nlogisticData: ["
                + getLogisticData().toString() + "]";
    }

    public PeriodData() {
    }

    /**
     * Decodes a full configuration block. Start date, finish date and cycle are read first, and
     * the logistic JSON comes last because it starts at byte 24 after the fixed header.
     */
    public PeriodData(byte[] encode) {
        setStartRecordingDate(encode);
        setRegistrationFinishDate(encode);
        setMeasurementCycle(encode);
        setMinTemp(encode);
        setMaxTemp(encode);
        setDecisionParam1(encode);
        setDecisionParam2(encode);
        setDecisionParam3(encode);
        setPinsInfo(encode);
        setActivationEnergy(encode);
        setLogisticData(encode);
    }

    /**
     * Formats the cycle as HH:MM:SS, so 3725 seconds gives "01:02:05". A zero or negative cycle
     * gives an empty string.
     */
    public String getMeasurementCycleS() {
        int totalSecs = getMeasurementCycle();
        int hours = totalSecs / 3600;
        int minutes = (totalSecs % 3600) / 60;
        int seconds = totalSecs % 60;
        String timeString = "";
        if (totalSecs > 0) {
            timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return timeString;
    }

    /*
     *  Angabe der Periode in welche die Temperatur-Aufnahme gemacht werden soll
     */
    public int getMeasurementCycle() {
        return measurementCycle;
    }

    public void setMeasurementCycle(int measurementCycle) {
        this.measurementCycle = measurementCycle;
    }

    /**
     * Setters & Getters
     */
    public void setMeasurementCycle(byte[] encode) {
        // Each two-byte field is read big-endian into the low half of a four-byte buffer, so
        // getInt yields 0..65535 with no sign extension.
        byte[] measurementCycle = new byte[4];
        // A two-byte array is treated as the bare field; any other length is treated as the full
        // block, with the field at a fixed offset.
        if (encode.length == 2) {
            System.arraycopy(encode, 0, measurementCycle, 2, 2);
        } else {
            System.arraycopy(encode, 8, measurementCycle, 2, 2);
        }
        // For these firmware and hardware combinations the stored cycle is multiplied by 60 before
        // it is kept here. A stored 5 becomes 300.
        if (LoggerNFC.loggerFirmware == 200 || (LoggerNFC.loggerFirmware == 30 && LoggerNFC.loggerHardware == 8)) {
            this.measurementCycle = ByteBuffer.wrap(measurementCycle).getInt()*60;
        } else {
            this.measurementCycle = ByteBuffer.wrap(measurementCycle).getInt();
        }
    }

    /*
     * Die Temperatur die mit Integer mit einer Nachkommastelle angegeben wurde
     * z.B. -230 mit einer Nachkommastelle entspricht -23,0 Celsius
     *
     * The temperature that was specified with Integer with one decimal point
     * e.g. -230 with one decimal place corresponds to -23.0 Celsius
     */
    public short getMinTemp() {
        return minTemp;
    }

    public void setMinTemp(short minTemp) {
        this.minTemp = minTemp;
    }

    public void setMinTemp(byte[] encode) {
        byte[] minTemp = new byte[4];
        if (encode.length == 2) {
            System.arraycopy(encode, 0, minTemp, 2, 2);
        } else {
            System.arraycopy(encode, 10, minTemp, 2, 2);
            // When the high byte is above 240 (0xF1..0xFF), the upper two bytes are filled with
            // 0xFF. This sign-extends the value so negative tenths such as 0xFF1A decode as -230.
            byte[] byt = new byte[]{0x00, 0x00, 0x00, minTemp[2]};
            // This sign test runs only on the full-block path. A two-byte input is not
            // sign-extended here, although the cast to short still restores the sign.
            if (Util.bytes2int(byt) > 240) {
                System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFF}, 0, minTemp, 0, 2);
            }
        }
        this.minTemp = (short) ByteBuffer.wrap(minTemp).getInt();
    }

    /*
     * Die Temperatur die mit Integer mit einer Nachkommastelle angegeben wurde
     * z.B. 230 mit einer Nachkommastelle entspricht 23,0 Celsius
     *
     * The temperature that was specified with Integer with one decimal point
     * e.g. 230 with one decimal place corresponds to 23.0 Celsius
     */
    public short getMaxTemp() {
        return maxTemp;
    }

    public void setMaxTemp(short maxTemp) {
        this.maxTemp = maxTemp;
    }

    public void setMaxTemp(byte[] encode) {
        byte[] maxTemp = new byte[4];
        if (encode.length == 2) {
            System.arraycopy(encode, 0, maxTemp, 2, 2);
        } else {
            System.arraycopy(encode, 12, maxTemp, 2, 2);
            // Same high-byte sign extension as for the minimum temperature, applied at offset 12.
            byte[] byt = new byte[]{0x00, 0x00, 0x00, maxTemp[2]};
            if (Util.bytes2int(byt) > 240) {
                System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFF}, 0, maxTemp, 0, 2);
            }
        }
        this.maxTemp = (short) ByteBuffer.wrap(maxTemp).getInt();
    }

    /*
     * Für zukünftige Verwendung
     * For future use
     */
    public int getDecisionParam1() {
        return decisionParam1;
    }

    public void setDecisionParam1(int decisionParam1) {
        this.decisionParam1 = decisionParam1;
    }

    public void setDecisionParam1(byte[] encode) {
        byte[] decisionParam1 = new byte[4];
        if (encode.length == 2) {
            System.arraycopy(encode, 0, decisionParam1, 2, 2);
        } else {
            System.arraycopy(encode, 14, decisionParam1, 2, 2);
        }
        this.decisionParam1 = ByteBuffer.wrap(decisionParam1).getInt();
    }

    /*
     * Für zukünftige Verwendung
     * For future use
     */
    public int getDecisionParam2() {
        return decisionParam2;
    }

    public void setDecisionParam2(int decisionParam2) {
        this.decisionParam2 = decisionParam2;
    }

    public void setDecisionParam2(byte[] encode) {
        byte[] decisionParam2 = new byte[4];
        if (encode.length == 2) {
            System.arraycopy(encode, 0, decisionParam2, 2, 2);
        } else {
            System.arraycopy(encode, 16, decisionParam2, 2, 2);
        }
        this.decisionParam2 = ByteBuffer.wrap(decisionParam2).getInt();
    }

    /*
     * Für zukünftige Verwendung
     * For future use
     */
    public int getDecisionParam3() {
        return decisionParam3;
    }

    public void setDecisionParam3(int decisionParam3) {
        this.decisionParam3 = decisionParam3;
    }

    public void setDecisionParam3(byte[] encode) {
        byte[] decisionParam3 = new byte[4];
        if (encode.length == 2) {
            System.arraycopy(encode, 0, decisionParam3, 2, 2);
        } else {
            System.arraycopy(encode, 18, decisionParam3, 2, 2);
        }
        this.decisionParam3 = ByteBuffer.wrap(decisionParam3).getInt();
    }

    /*
     * Minimal Eergie Levelin mV bei der die Logging Session gestartet werden kann
     * Minimum Energy Level in mV at which the Logging Session can be started
     */
    public int getActivationEnergy() {
        return activationEnergy;
    }

    public void setActivationEnergy(int activationEnergy) {
        this.activationEnergy = activationEnergy;
    }

    public void setActivationEnergy(byte[] encode) {
        if (encode.length == 1) {
            // Masking with 0xFFFFFFFF keeps the sign, so bytes above 127 give a negative energy
            // value.
            activationEnergy = encode[0] & 0xFFFFFFFF;
        } else {
            activationEnergy = encode[21] & 0xFFFFFFFF;
        }
    }

    /*
     * Datum wann die Logging Session gestartet wurde wird für die Anzeige auf dem Gerät in Milliseconds
     * Date when the logging session was started is for the display on the device in milliseconds
     */
    public long getRegistrationStartDate() {
        return registrationStartDate;
    }

    public void setRegistrationStartDate(long timeInMilliseconds) {
        registrationStartDate = timeInMilliseconds;
    }

    /**
     * Reads a four-byte start time in seconds from offset 0 on both paths and stores it in
     * milliseconds.
     */
    public void setStartRecordingDate(byte[] encode) {
        byte[] registrationStartDate = new byte[4];
        if (encode.length == 4) {
            System.arraycopy(encode, 0, registrationStartDate, 0, 4);
        } else {
            System.arraycopy(encode, 0, registrationStartDate, 0, 4);
        }
        // The times are stored in milliseconds and converted to seconds when written back.
        this.registrationStartDate = Util.bytes2long(registrationStartDate) * 1000L;
    }

    public String getRegistrationStart() {
        return LoggerNFC.formatData(new Date(registrationStartDate), "yyyy-MM-dd HH:mm:ss");
    }

    public String getRegistrationFinish() {
        return LoggerNFC.formatData(new Date(registrationFinishDate), "yyyy-MM-dd HH:mm:ss");
    }

    /*
     * Datum wann die Logging Session beendet wurde wird für die Anzeige auf dem Gerät in Milliseconds
     * Date when the logging session was completed for display on the device in milliseconds
     */
    public long getRegistrationFinishDate() {
        return registrationFinishDate;
    }

    public void setRegistrationFinishDate(long timeInMilliseconds) {
        if (timeInMilliseconds > 0) {
            recordingEnd = true;
        }
        registrationFinishDate = timeInMilliseconds;
    }

    /**
     * A stored finish time of zero means the session is still recording. In that case the previous
     * finish date is kept, and only recordingEnd is cleared.
     */
    public void setRegistrationFinishDate(byte[] encode) {
        byte[] registrationFinishDate = new byte[4];
        if (encode.length == 4) {
            System.arraycopy(encode, 0, registrationFinishDate, 0, 4);
        } else {
            System.arraycopy(encode, 4, registrationFinishDate, 0, 4);
        }
        if (Util.byte2integer(registrationFinishDate) != 0L) {
            recordingEnd = true;
            this.registrationFinishDate = Util.byte2integer(registrationFinishDate) * 1000L;
        } else {
            recordingEnd = false;
        }
    }

    public int getPinsInfo() {
        return pinsInfo;
    }

    public void setPinsInfo(int pinsInfo) {
        this.pinsInfo = pinsInfo;
    }

    public void setPinsInfo(byte[] encode) {
        // Byte 20 holds the pin flags. When bit 2 is set, bits 3..7 hold a page index from 0 to
        // 31; for example 0x2C gives 5.
        pinsInfo = encode[20] & 0xFFFFFFFF;
        if((encode[20] & 0x04) == 0x04) {
            indexOfLatestMeasurementsPage = (encode[20] >> 3) & 0x1F;
        }
    }

    /*
     * Logisistische Information die auf dem Gerät angezeigt wird
     * Logistical information displayed on the device
     */
    public JSONObject getLogisticData() {
        return logisticData;
    }

    public JSONObject getLogisticToPost() {
        return getLogisticExtended();
    }

    /**
     * Builds a label:value summary. Keys containing "__" use localized labels; "v", "ExtLogInfo"
     * and "$$pos" are skipped. Any entry that fails is skipped after its stack trace is printed.
     */
    public String getLogisticConvertedToHumanReadable() {
        JSONObject logisticExtended = getLogisticExtended();
        StringBuilder stringBuilder = new StringBuilder();
        Set<String> strings = logisticExtended.keySet();
        strings.forEach(key -> {
            if (key.contains("__")) {
                String s = "profile." + key;
                try {
                    String string = bundle.getString(s);
                    stringBuilder.append(string.trim());
                    stringBuilder.append(":");
                    stringBuilder.append(logisticExtended.getString(key).trim());
                    stringBuilder.append(", ");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else if (!key.equals("v") && !key.equals("ExtLogInfo") && !key.equals("$$pos")) {
                try {
                    String string = logisticExtended.getString(key);
                    stringBuilder.append(key.trim());
                    stringBuilder.append(":");
                    stringBuilder.append(string.trim());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            // Without tracking history the summary holds the fields collected above.
            if (!logisticExtended.has("ExtLogInfo")) {
                return stringBuilder.toString();
            }
            JSONArray extLogInfo = logisticExtended.getJSONArray("ExtLogInfo");
            int length = extLogInfo.length();
            // With no position entry (no "$$pos") there is no last one to add.
            if (length == 0) {
                return stringBuilder.toString();
            }
            // Only the most recent position entry, the last array element, is shown.
            JSONObject jsonObject = extLogInfo.getJSONObject(length - 1);
            String prod = jsonObject.getString("prod");
            stringBuilder.append(bundle.getString("profile.__productDescription").trim());
            stringBuilder.append(":");
            stringBuilder.append(prod.trim());
            stringBuilder.append(", ");
            stringBuilder.append(bundle.getString("profile.__shippingBill").trim());
            stringBuilder.append(":");
            stringBuilder.append(jsonObject.getString("trackNo").trim());
            stringBuilder.append(", ");
            // The "utc" value is in seconds since the epoch, hence the multiplication by 1000.
            Date date = new Date(Long.parseLong(jsonObject.getString("utc")) * 1000);
            String simpleFormat = simpleDateFormat.format(date).trim();
            stringBuilder.append(bundle.getString("dateOfLastRegistration"));
            stringBuilder.append(":");
            stringBuilder.append(simpleFormat);
            stringBuilder.append(", ");
            stringBuilder.append(bundle.getString("longitudeOfLastRegistration").trim());
            stringBuilder.append(":");
            stringBuilder.append(jsonObject.getString("lon").trim());
            stringBuilder.append(", ");
            stringBuilder.append(bundle.getString("latitudeOfLastRegistration").trim());
            stringBuilder.append(":");
            stringBuilder.append(jsonObject.getString("lat").trim());
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setLogisticcData(JSONObject logisticData) {
        this.logisticData = logisticData;
    }

    /**
     * Bytes 22..23 hold the length of the compressed JSON that follows from byte 24. A new empty
     * object is set first, so a short or unreadable block leaves empty logistic data rather than
     * stale data.
     */
    public void setLogisticData(byte[] encode) {
        logisticData = new JSONObject();
        byte[] logisticDataLength = new byte[4];
        if (encode.length == 2) {
            System.arraycopy(encode, 0, logisticDataLength, 2, 2);
        } else {
            System.arraycopy(encode, 22, logisticDataLength, 2, 2);
            int length = ByteBuffer.wrap(logisticDataLength).getInt();
            byte[] logisticData = new byte[length];
            // The copy needs at least 24 plus the length bytes. If it does not happen, the buffer
            // stays zero-filled and decompression is attempted on the zeros.
            if(encode.length >= 24+length) {
                System.arraycopy(encode, 24, logisticData, 0, length);
            }
            if (logisticData.length > 0) {
                String decompress;
                try {
                    decompress = Util.decompress(logisticData);
                    this.logisticData = new JSONObject(decompress);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * Die Anzahl der gemessene Temperatur-Werte zwischen dem registrationStartDate oder letzten
     * Tasten-Druck und dem registrationEndDate oder Byte FFFF (für Registrierung bis
     * Erschöpfung der Energie)
     * The number of measured temperature values between the registrationStartDate or the last
     * key press and the registrationEndDate or Byte FFFF (for registration until the energy expires)
     */
    public int getVolumeData() {
        return volumeData;
    }

    public void setVolumeData(int volumeData) {
        this.volumeData = volumeData;
    }

    /*
     * Die Pin nummer für die automatische Aufnahme
     * The pin number for automatic picking up
     */

    public int getReadPin() {
        return readPin;
    }

    public void setReadPin(int readPin) {
        this.readPin = readPin;
    }

    /*
     * Die Pin nummer für automatische Beenden der Logger-Session
     * The pin number for automatically ending the logger session
     */
    public int getStopPin() {
        return stopPin;
    }

    public void setStopPin(int stopPin) {
        this.stopPin = stopPin;
    }

    /*
     * Die Verzögerung des Loggerstarts in Aufnahme in Sekunden nach Aktivierung der Logging Session
     * Durchs Programm wird dieser Wert in Minuten angezeigt
     * The delay of the logger start in recording in seconds after activation of the logging session
     * This value is displayed in minutes by the program
     */
    public int getDelayRecording() {
        return delayRecording;
    }

    public void setDelayRecording(int delayRecording) { this.delayRecording = delayRecording; }


    public boolean isRecordingEnd() {
        return recordingEnd;
    }


    public void setRecordingEnd(boolean recordingEnd) {
        this.recordingEnd = recordingEnd;
    }

    private byte[] getHexData(){
        int unixTime = (int) (System.currentTimeMillis() / 1000L);
        return new byte[]{(byte) (unixTime >> 24), (byte) (unixTime >> 16), (byte) (unixTime >> 8), (byte) unixTime};
    }

    /**
     * Builds the write block: a fixed 24-byte header, plus 4 date bytes when addDate is set,
     * followed by the compressed logistic JSON. Each two-byte field is placed at an odd offset,
     * since byte 0 holds volumeData.
     */
    public byte[] getAsBytes(boolean addDate) throws IOException {
        int baseCommandLengh = 24;
        int extraBytesForDate = addDate ? 4:0;
        baseCommandLengh += extraBytesForDate;
        byte[] result;
        if (logisticData != null) {
            result = new byte[baseCommandLengh + Util.compress(logisticData.toString()).length];
        } else {
            result = new byte[baseCommandLengh];
        }
        // Only the low byte of volumeData should land at offset 0. The following writes from
        // offset 1 overwrite the rest, so the order of these copies matters.
        System.arraycopy(Util.int2bytes(volumeData), 0, result, 0, Util.int2bytes(volumeData).length);
        System.arraycopy(Util.int2twoBytes(measurementCycle), 0, result, 1, Util.int2twoBytes(measurementCycle).length);
        System.arraycopy(Util.int2twoBytes(minTemp), 0, result, 3, Util.int2twoBytes(minTemp).length);
        System.arraycopy(Util.int2twoBytes(maxTemp), 0, result, 5, Util.int2twoBytes(maxTemp).length);
        System.arraycopy(Util.int2twoBytes(decisionParam1), 0, result, 7, Util.int2twoBytes(decisionParam1).length);
        System.arraycopy(Util.int2twoBytes(decisionParam2), 0, result, 9, Util.int2twoBytes(decisionParam1).length);
        System.arraycopy(Util.int2twoBytes(decisionParam3), 0, result, 11, Util.int2twoBytes(decisionParam1).length);
        System.arraycopy(Util.int2twoBytes(readPin), 0, result, 13, Util.int2twoBytes(readPin).length);
        System.arraycopy(Util.int2twoBytes(stopPin), 0, result, 15, Util.int2twoBytes(stopPin).length);
        System.arraycopy(Util.int2twoBytes(delayRecording), 0, result, 17, Util.int2twoBytes(delayRecording).length);
        System.arraycopy(filler, 0, result, 19, filler.length);
        // Activation energy occupies the single byte at offset 21, matching where
        // setActivationEnergy reads it.
        result[21] = (byte) (activationEnergy & 0xFF);
        byte[] getHex = getHexData();
        if(addDate){
            // The date slot holds the current time in seconds.
            System.arraycopy(getHex, 0, result, 22, extraBytesForDate);
        }
        System.arraycopy(Util.int2twoBytes(Util.compress(logisticData.toString()).length), 0,
                result, 22+extraBytesForDate, Util.int2twoBytes(Util.compress(logisticData.toString()).length).length);
        if (logisticData != null) {
            System.arraycopy(Util.compress(logisticData.toString()), 0, result, 24+extraBytesForDate, Util.compress(logisticData.toString()).length);
        }
        return result;
    }

    public String getRegistrationStartS() {
        // This timestamp is the maximum signed 32-bit second count, shown in the local zone
        // format, and it is displayed as "started via button". A zero start time shows as empty.
        if ("2038-01-19 04:14:07".equals(getRegistrationStart())) {
            return bundle.getString("viaButton");
        } else if (getRegistrationStartDate() == new Date(0).getTime()) {
            return "";
        } else {
            return LoggerNFC.formatData(new Date(getRegistrationStartDate()), "yyyy-MM-dd HH:mm:ss");
        }
    }

    public String getRegistrationStartSWithoutSeconds() {
        if ("2038-01-19 04:14:07".equals(getRegistrationStart())) {
            return bundle.getString("viaButton");
        } else if (getRegistrationStartDate() == new Date(0).getTime()) {
            return "";
        } else {
            return LoggerNFC.formatData(new Date(getRegistrationStartDate()), "yyyy-MM-dd HH:mm");
        }
    }

    public String getRegistrationFinishS() {
        if (getRegistrationFinishDate() == new Date(0).getTime()) {
            return "";
        } else {
            return LoggerNFC.formatData(new Date(getRegistrationFinishDate()), "yyyy-MM-dd HH:mm:ss");
        }
    }

    public String getRegistrationFinishSWithoutSeconds() {
        if (getRegistrationFinishDate() == new Date(0).getTime()) {
            return "";
        } else {
            return LoggerNFC.formatData(new Date(getRegistrationFinishDate()), "yyyy-MM-dd HH:mm");
        }
    }

    public void setLogisticData(String logisticData) {
        JSONObject parsed = new JSONObject();
        if (logisticData != null) {
            try {
                parsed = new JSONObject(logisticData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.logisticData = parsed;
    }

    public int getIndexOfLatestMeasurementsPage() {
        return indexOfLatestMeasurementsPage;
    }

    public void setIndexOfLatestMeasurementsPage(int indexOfLatestMeasurementsPage) {
        this.indexOfLatestMeasurementsPage = indexOfLatestMeasurementsPage;
    }

    public void setLogisticData(JSONObject logisticData) {
        this.logisticData = logisticData;
    }

    /**
     * Returns a shallow copy of the logistic data. When a product description or shipping bill is
     * present, one ExtLogInfo entry is appended per "$$pos" position to a copy of the existing
     * array, so the stored logistic data stays as read.
     */
    public JSONObject getLogisticExtended() {
        JSONObject jsonObject = new JSONObject();
        Set<String> strings = logisticData.keySet();
        for (String next : strings) {
            jsonObject.put(next, logisticData.get(next));
        }
        if (containsTrackingKeys(logisticData)) {
            if (!logisticData.isNull("ExtLogInfo")) {
                JSONArray extLogInfo = new JSONArray(logisticData.getJSONArray("ExtLogInfo"));
                addToExtended(extLogInfo);
                jsonObject.put("ExtLogInfo", extLogInfo);
            } else {
                JSONArray extLogInfo = new JSONArray();
                addToExtended(extLogInfo);
                jsonObject.put("ExtLogInfo", extLogInfo);
            }
        }
        return jsonObject;
    }

    private boolean containsTrackingKeys(JSONObject logisticData) {
        return !logisticData.isNull("__productDescription")
                || !logisticData.isNull("__shippingBill");
    }

    private void addToExtended(JSONArray extLogInfo) {
        JSONArray $$pos = null;
        if (!logisticData.isNull("$$pos")) {
            try {
                $$pos = logisticData.getJSONArray("$$pos");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int index = 0;
        // Each position's "d", "lat" and "lon" become "utc", "lat" and "lon". With no "$$pos"
        // array, nothing is added.
        while ($$pos !=null && index<$$pos.length()) {
            JSONObject jsonObject = new JSONObject();
            if (!logisticData.isNull("__productDescription")) {
                String productDescription = logisticData.getString("__productDescription");
                jsonObject.put("prod", productDescription);
            } else {
                jsonObject.put("prod", "");
            }
            if (!logisticData.isNull("__shippingBill")) {
                String shippingBill = logisticData.getString("__shippingBill");
                jsonObject.put("trackNo", shippingBill);
            } else {
                jsonObject.put("trackNo", "");
            }
            JSONObject position = (JSONObject) $$pos.get(index);
            jsonObject.put("utc", position.get("d"));
            jsonObject.put("lat", position.get("lat"));
            jsonObject.put("lon", position.get("lon"));
            index++;
            extLogInfo.put(jsonObject);
        }
    }
}
