package obdaFen;

import quareTor.AppSettings;
import quareTor.helpers.ConnOrm;
import quareTor.model.databaseModel.FourProbesLoggerDb;

import prineNo.BLCommands;
import prineNo.Util;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * Class for represent a firmware board.
 */
public class LoggerNFC {
    /**
     * variable holding logger hardware
     */
    public static int loggerHardware;
    /**
     * variable holding logger firmware
     */
    @SuppressWarnings("unused")
    public static int loggerFirmware;
    static final short HAS_RADIO_MASK = (short) 0x80;
    public static boolean isErrorDuring = false;
    // start address of first 240 bytes pack in NFC memory
    protected static final short POSITION_OF_FIRST_PACKAGES = 1280;
    /**
     * data representation - temperature only
     */
    public static final short DATA_REP_TEMP = 0;
    /**
     * data representation - temperature and humidity
     */
    public static final short DATA_REP_TEMP_HUMIDITY = 1;
    /**
     * data representation - temperature and temperature
     */
    public static final short DATA_REP_TEMP_TEMP = 2;
    /**
     * data representation - 4 x temperature
     */
    @SuppressWarnings("unused")
    public static final short DATA_REP_4TEMP_TEMP = (short) 9999;
    protected static int aarDataLength = 43;
    protected int generalDataLength;
    protected int lastPeriodLength;
    protected int recordedDataLength;
    // general data
    private int firmware;
    private int hardware;
    private int dataRepresentation;
    private int heartBeatDuration;
    private int utilizedRecordingsCount;
    private int timeToLive;
    private int referenceTemp;
    private int referenceHumid;
    private int defaultMeasurementPeriod;
    // hardware config starting from 24 byte
    private int hardwareConfig;
    private boolean radio;
    private boolean temperature;
    private boolean secondaryTemperature;
    private boolean temperature3;
    private boolean temperature4;
    private boolean humidity;

    private long startOfUnfinishedRecord;
    private long calibrationDate;
    private long loggerExpirationDate;

    private long loggerCurrentTime;
    private String loggerNo;
    private String AAR;
    private int memoryTotalSize;
    private TreeMap<Long, Short> temperatures;
    private TreeMap<Long, Short> secondaryTemperatures;
    private TreeMap<Long, Short> temperatures3;
    private TreeMap<Long, Short> temperatures4;
    private TreeMap<Long, Short> humidities;
    protected PeriodData periodData;
    private byte[] ndefFileGeneralData;
    protected byte[] ndefFileLastPeriod;
    private byte[] ndefFileRecordedData;
    long i = 0;
    long index = 0;

    long period = 60000;
    private boolean afterFirst = false;
    private long amout;
    private boolean stop;


    /**
     * Constructor class LoggerNFC
     */
    public LoggerNFC() {
        generalDataLength = 27;
        lastPeriodLength = 1048;
        recordedDataLength = 6911;
        referenceHumid = 0;
        hardwareConfig = 0;
        radio = false;
        temperature = true;
        secondaryTemperature = false;
        temperature3 = false;
        temperature4 = false;
        humidity = false;

        loggerCurrentTime = -1;
        loggerNo = "";
        AAR = "";
        memoryTotalSize = 8191;
        temperatures = new TreeMap<>();
        secondaryTemperatures = new TreeMap<>();
        temperatures3 = new TreeMap<>();
        temperatures4 = new TreeMap<>();
        humidities = new TreeMap<>();
        periodData = new PeriodData();
        ndefFileLastPeriod = new byte[lastPeriodLength];
        ndefFileRecordedData = new byte[recordedDataLength];
    }

    /**
     * create a new instance of class LoggerNFC. Create fields on basis of provided byte array.
     *
     * @param ndefFile byte array on basis of which we initialize the object
     */
    public LoggerNFC(byte[] ndefFile) {
        try {

            generalDataLength = 27;
            lastPeriodLength = 1048;
            recordedDataLength = 6911;
            referenceHumid = 0;
            hardwareConfig = 0;
            radio = false;
            temperature = true;
            secondaryTemperature = false;
            temperature3 = false;
            temperature4 = false;
            humidity = false;

            loggerCurrentTime = -1;
            loggerNo = "";
            AAR = "";
            memoryTotalSize = 8191;
            temperatures = new TreeMap<>();
            secondaryTemperatures = new TreeMap<>();
            temperatures3 = new TreeMap<>();
            temperatures4 = new TreeMap<>();
            humidities = new TreeMap<>();
            periodData = new PeriodData();
            ndefFileLastPeriod = new byte[lastPeriodLength];
            ndefFileRecordedData = new byte[recordedDataLength];

            // Firmware and hardware are read straight from the raw file first, because the
            // general-data length, and so every later offset, depends on them.
            setFirmware(ndefFile[aarDataLength + 0]);
            setHardware(ndefFile[aarDataLength + 1]);


            // General data grows from 27 to 33 bytes for hardware above 8 or firmware 23 and up;
            // the extra bytes carry hardware config at offset 24 and the logger number at offsets
            // 25 to 29, read only when the block is longer than 27.
            if (this.getHardware() > 8 || this.getFirmware() >= 23) {
                generalDataLength = 33;
            }
            loggerFirmware=this.getFirmware();
            loggerHardware=this.getHardware();

            ndefFileGeneralData = new byte[generalDataLength];
            // General data begins right after the AAR block, at aarDataLength (43) in the raw
            // file. A shorter file throws ArrayIndexOutOfBoundsException, which the
            // NullPointerException catch below does not handle.
            System.arraycopy(ndefFile, aarDataLength, ndefFileGeneralData, 0, generalDataLength);

            // The last-period block is copied only when the file extends strictly past it.
            // Otherwise it stays all zero, and since its length is fixed at 1048 the check below
            // is always true.
            if (ndefFile.length > generalDataLength + aarDataLength + lastPeriodLength) {
                System.arraycopy(ndefFile,  generalDataLength + aarDataLength, ndefFileLastPeriod, 0, lastPeriodLength);
            }

            // Recorded packs start at byte 1280. The length is clamped to 0 for short files and to
            // the 6911-byte buffer for long ones, so the copy below cannot overrun the
            // destination.
            recordedDataLength = ndefFile.length - POSITION_OF_FIRST_PACKAGES;
            if (recordedDataLength < 0) {
                recordedDataLength = 0;
            }
            if (recordedDataLength > ndefFileRecordedData.length) {
                recordedDataLength = ndefFileRecordedData.length;
            }
            //set values from basic data (16 + 4 + 3 + 3 + 1)
            setFirmware(ndefFileGeneralData);
            setHardware(ndefFileGeneralData);
            setCalibrationDate(ndefFileGeneralData);
            setLoggerExpirationDate(ndefFileGeneralData);
            setUsedRecord(ndefFileGeneralData);
            setHeartBeatDuration(ndefFileGeneralData);
            setRecordingTimeLeft(ndefFileGeneralData);
            setStartOfUnfinishedRecord(ndefFileGeneralData);
            setReferenceTemp(ndefFileGeneralData);
            setDefaultMeasurementPeriod(ndefFileGeneralData);
            setAAR(ndefFile);
            // extended general data carries hardware config and logger number
            if (ndefFileGeneralData.length > 27) {
                setHardwareConfig(ndefFileGeneralData);
                setLoggerNo(ndefFileGeneralData);

            }


            // Representation is decided after setLoggerNo because the four-probe override compares
            // against loggerNo. For 27-byte general data the number is still empty here and that
            // override cannot match.
            setRepresentation(ndefFileGeneralData);
            if (ndefFileLastPeriod.length > 0) {
                // last period
                setPeriodData(ndefFileLastPeriod);
            }

            // Packs are decoded only when the logger reports at least one used record; otherwise
            // every series stays empty.
            if (getUsedRecord() > 0 && recordedDataLength > 0) {
                // last period finished
                System.arraycopy(ndefFile, POSITION_OF_FIRST_PACKAGES, ndefFileRecordedData, 0, recordedDataLength);
                if (ndefFileRecordedData.length > 0) {
                    setRecordedData(ndefFileRecordedData);
                }

            }
            // Period data is never null here; it is either the empty default or the parsed block.
            System.out.println(getPeriodData().toString());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * create a new instance of class LoggerNFC. Create fields on basis of provided byte arrays.Replace loggerNo if is
     * empty.
     *
     * @param systemFile byte array on basis of which we initialize the object
     * @param ndefFile   byte array on basis of which we initialize the object
     */
    public LoggerNFC(byte[] systemFile, byte[] ndefFile) {
        // The NDEF constructor runs first, so loggerNo is already known when deciding whether the
        // system file has to supply it.
        this(ndefFile);
        byte[] memorySize = new byte[4];
        //set memory size and calculate amount of memory used by mData
        System.arraycopy(systemFile, 15, memorySize, 2, 2);

        memoryTotalSize = Util.bytes2int(memorySize);
        recordedDataLength = memoryTotalSize - POSITION_OF_FIRST_PACKAGES;

        //if logger number is empty try to get it from system file
        if (getLoggerNo().isEmpty()) {
            byte[] UID = new byte[5];
            // The fallback number is the five bytes at system-file offset 10, hex-encoded;
            // setLoggerNo strips its leading zeros.
            System.arraycopy(systemFile, 10, UID, 0, UID.length);
            setLoggerNo(Util.bytesToHex(UID));
        }
    }

    /**
     * create a new instance of class LoggerNFC. Create fields on basis of provided byte arrays used in rawData object.
     *
     * @param nfcRawData BLCommands.NfcRawData object containing byte arrays on basis of which we initialize the object
     * @throws NullPointerException NullPointerException
     */
    public LoggerNFC(BLCommands.NfcRawData nfcRawData) throws NullPointerException {
        this(nfcRawData.getSystemFileRawData(), nfcRawData.getNdefFileRawData());
        // A logger time of -1 means none was read, so the default of -1 set in the constructor is
        // kept.
        if (nfcRawData.getLoggertime() > -1) {
            loggerCurrentTime = nfcRawData.getLoggertime();
        }
    }

    /**
     * Return logger firmware and hardware as Float Static method.
     *
     * @param rawndefData raw data array
     * @return logger firmware and hardware as Float
     */
    public static float getHardwareFrimewre(byte[] rawndefData) {
        // Signed bytes are used here, unlike the masked instance fields, so versions above 127
        // come out negative. For example hardware 22 and firmware 36 give 22.036.
        return rawndefData[aarDataLength + 1] + (float) rawndefData[aarDataLength + 0] / 1000;
    }

    /**
     * Return logger firmware and hardware as Float.
     *
     * @return logger firmware and hardware version
     */
    public float getHardwareFrimewre() {
        // Hardware is the integer part and firmware the thousandths; firmware 36 on hardware 22
        // gives 22.036.
        return (float) hardware + (float) firmware / 1000;

    }

    /**
     * Return registration start date.
     *
     * @return Return registration start date
     */
    public long getRegistrationStartDate() {
        return getPeriodData().getRegistrationStartDate();
    }

    /**
     * Return registration finish date.
     *
     * @return Return registration finish date
     */
    @SuppressWarnings("unused")
    public long getRegistrationFinishDate() {
        return getPeriodData().getRegistrationFinishDate();
    }

    /**
     * Return string date registration start date.
     *
     * @return Return string date registration start date
     */
    public String getRegistrationStart() {
        return getPeriodData().getRegistrationStartS();
    }

    /**
     * Return string date registration start date.
     *
     * @return registration start without seconds
     */
    public String getRegistrationStartWithoutSeconds() {
        return getPeriodData().getRegistrationStartSWithoutSeconds();
    }

    /**
     * Return string registration finish date.
     *
     * @return Return string registration finish date
     */
    public String getRegistrationFinish() {
        return getPeriodData().getRegistrationFinishS();
    }

    /**
     * Return string date registration finish date.
     *
     * @return registration finish date without seconds
     */
    public String getRegistrationFinishWithoutSeconds() {
        return getPeriodData().getRegistrationFinishSWithoutSeconds();
    }

    /**
     * Return min temperature for this firmware board.
     *
     * @return min temperature for this firmware board
     */
    @SuppressWarnings("unused")
    public String getMinTemp() {
        // -9999 marks "no value"; the stored value is in tenths of a degree, so 235 prints as
        // "23.5 °C".
        return getPeriodData().getMinTemp() != -9999 ? (getPeriodData().getMinTemp() / 10.0f) + " °C" : "";
    }

    /**
     * Return max temperature for this firmware board.
     *
     * @return max temperature for this firmware board
     */
    @SuppressWarnings("unused")
    public String getMaxTemp() {
        return getPeriodData().getMaxTemp() != -9999 ? (getPeriodData().getMaxTemp() / 10.0f) + " °C" : "";
    }

    /**
     * Return logger hardware version.
     *
     * @return logger hardware version
     */
    public Integer getHardware() {
        return hardware;
    }

    /**
     * Set hardware for this firmware board.
     *
     * @param hardware hardware board gain set by {@link #LoggerNFC}
     */
    public void setHardware(Integer hardware) {
        this.hardware = hardware;
    }

    /**
     * Set hardware for this firmware board on basis of byte coded hardware version.
     *
     * @param hardware byte coded hardware version
     */
    public void setHardware(byte hardware) {
        this.hardware = hardware & 0xFF;
    }

    /**
     * Set hardware for this firmware board on basis of encode coded hardware version.
     *
     * @param encode encode array
     */
    public void setHardware(byte[] encode) {
        hardware = encode[1] & 0xFF;
    }

    /**
     * Return logger firmware version.
     *
     * @return logger firmware version
     */
    public Integer getFirmware() {
        return firmware;
    }

    /**
     * Set firmware for this firmware board.
     *
     * @param firmware firmware board gain set by {@link #LoggerNFC}
     */
    public void setFirmware(Integer firmware) {
        this.firmware = firmware;
    }

    /**
     * Set firmware for this firmware board on basis of byte coded firmware version.
     *
     * @param firmware byte coded firmware version
     */
    public void setFirmware(byte firmware) {
        this.firmware = firmware & 0xFF;
    }

    /**
     * Set firmware for this firmware board on basis of encode coded firmware version.
     *
     * @param encode encode array
     */
    public void setFirmware(byte[] encode) {
        firmware = encode[0] & 0xFF;
    }

    /**
     * Return data representation.
     *
     * @return data representation
     */
    public Integer getDataRepresentation() {
        return dataRepresentation;
    }

    /**
     *
     * Set data representation.
     * @param dataRepresentation data representation generated by {@link #LoggerNFC}
     */
    public void setDataRepresentation(Integer dataRepresentation) {
        this.dataRepresentation = dataRepresentation;
    }

    /**
     * Set data representation for this firmware board on basis of encode data prepresentation.
     *
     * @param representation byte coded data representation
     */
    public void setRepresentation(byte representation) {
        // The four-probe list overrides the representation byte with 9999 (DATA_REP_4TEMP_TEMP)
        // whenever loggerNo matches. Flags are only ever switched on, never off, so calling this
        // again accumulates sensors.
        dataRepresentation = representation & 0xFF;
        String[] loggers4Temps = getLoggerFourTemps();
        boolean contains = false;
        for (int i = 0; i < loggers4Temps.length && !contains; i++) {
            if (loggers4Temps[i].equals(loggerNo)) {
                contains = true;
                dataRepresentation = DATA_REP_4TEMP_TEMP;
            }
        }
        if (dataRepresentation == DATA_REP_TEMP) {
            temperature = true;
        }
        if (dataRepresentation == DATA_REP_TEMP_HUMIDITY) {
            humidity = true;
            temperature = true;
        }
        // Representation 3 sets the same flags as temperature plus humidity, but its packs are
        // decoded in pairs by a different routine.
        if (dataRepresentation == 3) {
            humidity = true;
            temperature = true;
        }
        if (dataRepresentation == DATA_REP_TEMP_TEMP) {
            temperature = true;
            secondaryTemperature = true;
        }
        if (dataRepresentation == DATA_REP_4TEMP_TEMP) {
            temperature = true;
            secondaryTemperature = true;
            temperature3 = true;
            temperature4 = true;
        }
    }

    @NotNull
    private String[] getLoggerFourTemps() {
        // The list contains duplicates; that is harmless because the search stops at the first
        // match.
        String[] loggerFourTemps = {"2000495E", "2000495F", "20017F18", "20017F1C", "20017F17", "20017F19", "20017F1E", "20017FD0", "2001FCE", "20017F1D", "20017F1D", "20017F1C", "20017F19", "20017F1E", "20017F1A", "20017FCF", "20017FCE", "20017F1B", "20017F1D"};

        try {
            // The database is consulted only in the lab-stand utility mode. On SQLException, only
            // the built-in list is used.
            if (!AppSettings.isLabStandUtility()) {
                return loggerFourTemps;
            }

            String[] fromDb = ConnOrm.getDaoFourProbesLoggerDb().queryBuilder().query().parallelStream().map(FourProbesLoggerDb::getLoggerId).toArray(String[]::new);
            String[] combinedArray = new String[fromDb.length + loggerFourTemps.length];
            System.arraycopy(loggerFourTemps, 0, combinedArray, 0, loggerFourTemps.length);
            System.arraycopy(fromDb, 0, combinedArray, loggerFourTemps.length, fromDb.length);
            return combinedArray;
        } catch (SQLException e) {
            return loggerFourTemps;
        }
    }

    /**
     * Set data representation for this firmware board on basis of encode data prepresentation.
     *
     * @param encode encode array
     */
    public void setRepresentation(byte[] encode) {
        System.out.println("encode[2]: " + encode[2]);
        setRepresentation(encode[2]);
    }

    /**
     * Return used records.
     *
     * @return used records
     */
    public Integer getUsedRecord() {
        return utilizedRecordingsCount;
    }

    /**
     * Set used records for this firmware board.
     *
     * @param utilizedRecordingsCount used records gain set by {@link #LoggerNFC}
     */
    public void setUsedRecord(Integer utilizedRecordingsCount) {
        this.utilizedRecordingsCount = utilizedRecordingsCount;
    }

    /**
     * Set used records for this firmware board on basis of encode used records.
     *
     * @param encode encode array
     */
    public void setUsedRecord(byte[] encode) {
        byte[] usedRecord = new byte[4];
        // A 2-byte array is taken as the bare value; anything else is read as general data at
        // offset 11, as a big-endian 16-bit value padded to 4 bytes.
        if (encode.length == 2) {
            System.arraycopy(encode, 0, usedRecord, 2, 2);
        } else {
            System.arraycopy(encode, 11, usedRecord, 2, 2);
        }
        utilizedRecordingsCount = Util.bytes2int(usedRecord);
    }

    /**
     * Return heart beat duration for this firmware board.
     *
     * @return heart beat duration for this firmware board
     */
    public Integer getHeartBeatDuration() {
        return heartBeatDuration;
    }

    /**
     * Set heart beat duration for this firmware board.
     *
     * @param heartBeatDuration heart beat duration gain set by {@link #LoggerNFC}
     */
    public void setHeartBeatDuration(Integer heartBeatDuration) {
        this.heartBeatDuration = heartBeatDuration;
    }

    /**
     * Set heart beat duration for this firmware board on basis of byte coded heart beat duration.
     *
     * @param heartBeat byte coded heart beat duration
     */
    public void setHeartBeatDuration(byte heartBeat) {
        // Masking with ~0 keeps the sign, so a byte above 127 yields a negative duration. The same
        // applies to referenceTemp and the AAR value size.
        heartBeatDuration = heartBeat & ~0;
    }

    /**
     * Set heart beat duration for this firmware board on basis of encode coded heart beat duration.
     *
     * @param encode encode array
     */
    public void setHeartBeatDuration(byte[] encode) {
        setHeartBeatDuration(encode[13]);
    }

    /**
     * Return recording time left for this firmware board.
     *
     * @return recording time left for this firmware board
     */
    public int getRecordingTimeLeft() {
        return timeToLive;
    }

    /**
     * Set recording time left for this firmware board.
     *
     * @param timeToLive recording time left board gain set by {@link #LoggerNFC}
     */
    public void setRecordingTimeLeft(int timeToLive) {
        this.timeToLive = timeToLive;
    }

    /**
     * Set recording time left for this firmware board on basis of encode coded recording time left.
     *
     * @param encode encode array
     */
    public void setRecordingTimeLeft(byte[] encode) {
        byte[] recordingTimeLeft = new byte[4];
        // The value is 3 bytes, at offset 14 of the general data or bare, placed in the low 3
        // bytes of a big-endian int.
        if (encode.length == 3) {
            System.arraycopy(encode, 0, recordingTimeLeft, 1, 3);
        } else {
            System.arraycopy(encode, 14, recordingTimeLeft, 1, 3);
        }
        timeToLive = Util.byte2integer(recordingTimeLeft);
    }

    /**
     * Return logger expiration date for this firmware board.
     *
     * @return logger expiration date for this firmware board
     */
    public long getLoggerExpirationDate() {
        return loggerExpirationDate;
    }

    /**
     * Set logger expiration date for this firmware board.
     *
     * @param loggerExpirationDate logger expiration date for this firmware board gain set by {@link #LoggerNFC}
     */
    public void setLoggerExpirationDate(long loggerExpirationDate) {
        this.loggerExpirationDate = loggerExpirationDate;
    }

    /**
     * Set logger expiration date for this firmware board on basis of encode coded logger expiration date.
     *
     * @param encode encode array
     */
    public void setLoggerExpirationDate(byte[] encode) {
        byte[] validityDate = new byte[4];
        if (encode.length == 4) {
            System.arraycopy(encode, 0, validityDate, 0, 4);
        } else {
            // The expiration timestamp is the 4 bytes at general-data offset 7; a bare 4-byte
            // array is taken as the value itself.
            System.arraycopy(encode, 7, validityDate, 0, 4);
        }
        // The device stores seconds since the epoch; multiplying by 1000 gives the milliseconds
        // that Date expects. The same conversion is applied to the calibration and
        // unfinished-record dates.
        loggerExpirationDate = (Util.bytes2long(validityDate)) * 1000;
    }

    /**
     * Return string of logger expiration date for this firmware board. Format "yyyy-MM-dd HH:mm:ss".
     *
     * @return string of logger expiration date for this firmware board. Format "yyyy-MM-dd HH:mm:ss"
     */
    public String getLoggerExpiration() {

        return formatData(new Date(loggerExpirationDate), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Return string of logger expiration date without seconds for this firmware board. Format "yyyy-MM-dd HH:mm".
     *
     * @return string of logger expiration date wihout seconds for this firmware board. Format "yyyy-MM-dd HH:mm"
     */
    public String getLoggerExpirationWithoutSeconds() {

        return formatData(new Date(loggerExpirationDate), "yyyy-MM-dd HH:mm");
    }

    /**
     * Return string of logger expiration date for this firmware board in the given format.
     *
     * @param format string format expiration date
     * @return string of logger expiration date for this firmware board in the given format
     */
    public String getLoggerExpiration(String format) {

        return formatData(new Date(loggerExpirationDate), format);
    }

    /**
     * Set calibration date for this firmware board.
     *
     * @param calibrationDate calibration date for this firmware board gain set by {@link #LoggerNFC}
     */
    public void setCalibrationDate(long calibrationDate) {
        this.calibrationDate = calibrationDate;
    }

    /**
     * Set calibration date for this firmware board on basis of encode coded calibration date.
     *
     * @param encode encode array
     */
    public void setCalibrationDate(byte[] encode) {
        byte[] calibrationDate = new byte[4];
        if (encode.length == 4) {
            System.arraycopy(encode, 0, calibrationDate, 0, 4);
        } else {
            // The calibration timestamp is the 4 bytes at general-data offset 3.
            System.arraycopy(encode, 3, calibrationDate, 0, 4);
        }
        this.calibrationDate = (Util.bytes2long(calibrationDate)) * 1000;
    }

    /**
     * Return calibration date for this firmware board.
     *
     * @return calibration date for this firmware board
     */
    public long getCalibrationDate() {
        return calibrationDate;
    }

    /**
     * Return string of calibration date for this firmware board. Format "yyyy-MM-dd HH:mm:ss"
     *
     * @return string of calibration date for this firmware board. Format "yyyy-MM-dd HH:mm:ss"
     */
    public String getCalibration() {

        return formatData(new Date(calibrationDate), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Return string of calibration date without seconds for this firmware board. Format "yyyy-MM-dd HH:mm"
     *
     * @return string of calibration date without seconds for this firmware board. Format "yyyy-MM-dd HH:mm"
     */
    public String getCalibrationWithoutSeconds() {

        return formatData(new Date(calibrationDate), "yyyy-MM-dd HH:mm");
    }

    /**
     * Return string of calibration date for this firmware board in the given format.
     *
     * @param format string format calibration date
     * @return Return string of calibration date for this firmware board
     */
    public String getCalibration(String format) {

        return formatData(new Date(calibrationDate), format);
    }

    /**
     * Format the given date with the given pattern.
     *
     * @param date to be formated
     * @param format          format
     * @return formatted date
     */
    public static String formatData(Date date, String format) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        SimpleDateFormat SDF = new SimpleDateFormat(format);
        return SDF.format(date);
    }

    /**
     * Return logger number for this firmware board.
     *
     * @return logger number for this firmware board
     */
    public String getLoggerNo() {
        return loggerNo;
    }

    /**
     * Set logger number for this firmware board.
     *
     * @param loggerNo logger number for this firmware board gain set by {@link #LoggerNFC}
     */
    public void setLoggerNo(String loggerNo) {
        // Leading zeros are removed, so hex "0020017F18" becomes "20017F18", the form used in the
        // four-probe list.
        this.loggerNo = loggerNo.replaceAll("^0*", "");
    }

    /**
     * Set logger number for this firmware board on basis of encode coded logger number.
     *
     * @param encode encode array
     */
    public void setLoggerNo(byte[] encode) {
        byte[] loggerNo = new byte[5];
        if (encode.length == 5) {
            System.arraycopy(encode, 0, loggerNo, 0, 5);
        } else {
            // The logger number is the 5 bytes at general-data offset 25, which exist only in the
            // 33-byte layout.
            System.arraycopy(encode, 25, loggerNo, 0, 5);
        }
        setLoggerNo(Util.bytesToHex(loggerNo));
    }

    /**
     * Set hardware config for this firmware board.
     *
     * @param encode encode array
     */
    public void setHardwareConfig(byte[] encode) {
        setHardwareConfig(encode[24]);
    }

    /**
     * Set hardware config for this firmware board.
     *
     * @param hardwareConfig hardware config for this firmware board gain set by {@link #LoggerNFC}
     */
    public void setHardwareConfig(byte hardwareConfig) {
        // Bit 7 of the config byte marks radio. The flag is only ever set, never cleared, here.
        if ((hardwareConfig & HAS_RADIO_MASK) == HAS_RADIO_MASK) {
            radio = true;
        }
        // The byte is sign-extended, so a config with the radio bit set is stored as a negative
        // int.
        this.hardwareConfig = hardwareConfig;
    }

    /**
     * Return hardware config for this firmware board.
     *
     * @return hardware config for this firmware board
     */
    public int getHardwareConfig() {
        return hardwareConfig;
    }

    /**
     * Return start of unfinished record for this firmware board.
     *
     * @return start of unfinished record for this firmware board
     */
    public long getStartOfUnfinishedRecord() {
        return startOfUnfinishedRecord;
    }

    /**
     * Set start of unfinished record for this firmware board.
     *
     * @param startOfUnfinishedRecord start of unfinished record for this firmware board gain set by {@link
     *                                #LoggerNFC}
     */
    public void setStartOfUnfinishedRecord(long startOfUnfinishedRecord) {
        this.startOfUnfinishedRecord = startOfUnfinishedRecord;
    }

    /**
     * Set start of unfinished record for this firmware board.
     *
     * @param encode encode array
     */
    public void setStartOfUnfinishedRecord(byte[] encode) {
        byte[] startOfUnfinishedRecord = new byte[4];
        if (encode.length == 4) {
            System.arraycopy(encode, 0, startOfUnfinishedRecord, 0, 4);
        } else {
            // The unfinished-record timestamp is at general-data offset 17.
            System.arraycopy(encode, 17, startOfUnfinishedRecord, 0, 4);
        }
        this.startOfUnfinishedRecord = (Util.bytes2long(startOfUnfinishedRecord)) * 1000;
    }

    /**
     * Return default measurement period for this firmware board.
     *
     * @return Return default measurement period for this firmware board
     */
    public int getDefaultMeasurementPeriod() {
        return defaultMeasurementPeriod;
    }

    /**
     * Set default measurement period for this firmware board.
     *
     * @param defaultMeasurementPeriod default measurement period for this firmware board gain set by {@link
     *                                 #LoggerNFC}
     */
    public void setDefaultMeasurementPeriod(int defaultMeasurementPeriod) {
        this.defaultMeasurementPeriod = defaultMeasurementPeriod;
    }

    /**
     * Set default measurement period for this firmware board from a given raw data array.
     *
     * @param encode encode array
     */
    public void setDefaultMeasurementPeriod(byte[] encode) {
        byte[] measurementPeriod = new byte[4];
        if (encode.length == 2) {
            System.arraycopy(encode, 0, measurementPeriod, 2, 2);
        } else {
            // The default measurement period is the 16-bit value at offset 22.
            System.arraycopy(encode, 22, measurementPeriod, 2, 2);
        }
        defaultMeasurementPeriod = Util.byte2integer(measurementPeriod);
    }

    /**
     * Return temperatures of the first temperature sensor.
     *
     * @return the temperatures
     */
    public TreeMap<Long, Short> getTemperatures() {
        return temperatures;
    }

    /**
     * Return temperatures of second temperature sensor.
     *
     * @return temperatures of second temperature sensor
     */
    public TreeMap<Long, Short> getSecondaryTemperatures() {
        return secondaryTemperatures;
    }

    /**
     * Return humidities.
     *
     * @return humidities
     */
    public TreeMap<Long, Short> getHumidities() {
        return humidities;
    }

    /**
     * Return temperatures of third temperature sensor.
     *
     * @return temperatures of third temperature sensor
     */
    public TreeMap<Long, Short> getTemperatures3() {
        return temperatures3;
    }

    /**
     * Return temperatures of fourth temperature sensor.
     *
     * @return temperatures of fourth temperature sensor
     */
    public TreeMap<Long, Short> getTemperatures4() {
        return temperatures4;
    }

    /**
     * Set temperatures for this firmware board.
     *
     * @param temperatures temperatures for this firmware board gain set by {@link #LoggerNFC}
     */
    public void setTemperatures(TreeMap<Long, Short> temperatures) {
        this.temperatures = temperatures;
        temperature = true;
    }

    /**
     * Set temperatures of second temperature sensor for this firmware board.
     *
     * @param temperatures temperatures of second temperature sensor for this firmware board gain set by {@link
     *                     #LoggerNFC}
     */
    public void setSecondaryTemperatures(TreeMap<Long, Short> temperatures) {
        secondaryTemperatures = temperatures;
    }

    /**
     * Set humidity for this firmware board.
     *
     * @param humidities humidity for this firmware board gain set by {@link #LoggerNFC}
     */
    public void setHumidities(TreeMap<Long, Short> humidities) {
        this.humidities = humidities;
        humidity = true;
    }

    /**
     * Set temperatures of third temperature sensor for this firmware board.
     *
     * @param temperatures temperatures of third temperature sensor for this firmware board gain set by {@link
     *                     #LoggerNFC}
     */
    public void setTemperatures3(TreeMap<Long, Short> temperatures) {
        temperatures3 = temperatures;
    }

    /**
     * Set temperatures of fourth temperature sensor for this firmware board.
     *
     * @param temperatures temperatures of fourth temperature sensor for this firmware board gain set by {@link
     *                     #LoggerNFC}
     */
    public void setTemperatures4(TreeMap<Long, Short> temperatures) {
        temperatures4 = temperatures;
    }

    /**
     * Set reference temperature value on basis of byte coded reference temperature.
     *
     * @param referenceTemp byte coded reference temperature.
     */
    public void setReferenceTemp(byte referenceTemp) {
        // The reference byte is in whole degrees and is scaled by 10 to the tenths used by
        // samples; 25 becomes 250.
        this.referenceTemp = ((referenceTemp & ~0)) * 10;
    }

    /**
     * Set reference temperature value on basis of encode coded reference temperature.
     *
     * @param encode encode array
     */
    public void setReferenceTemp(byte[] encode) {
        setReferenceTemp(encode[21]);

    }

    /**
     * Return reference temperature for this firmware board.
     *
     * @return reference temperature for this firmware board
     */
    public int getReferenceTemp() {
        return referenceTemp;
    }

    /**
     * Return temperatures value for this firmware board.
     *
     * @return temperatures value for this firmware board
     */
    public int[] getTempsExport() {
        int tempE[] = new int[temperatures.size()];
        int n = 0;
        for (Long key : temperatures.keySet()) {
            // Values come out in ascending timestamp order because the map is a TreeMap.
            tempE[n] = temperatures.get(key);
            n++;
        }
        return tempE;
    }

    /**
     * Return humidity values for this firmware board.
     *
     * @return humidity values for this firmware board
     */
    public int[] getHumidityExport() {
        int tempE[] = new int[humidities.size()];
        int n = 0;
        for (Long key : humidities.keySet()) {
            tempE[n] = humidities.get(key);
            n++;
        }
        return tempE;
    }


    /**
     * Return secondary temperatures for this firmware board.
     *
     * @return secondary temperatures for this firmware board
     */
    public int[] getSecondaryTempsExport() {
        int tempE[] = new int[secondaryTemperatures.size()];
        int n = 0;
        for (Long key : secondaryTemperatures.keySet()) {
            tempE[n] = secondaryTemperatures.get(key);
            n++;
        }
        return tempE;
    }

    /**
     * Return third temperatures for this firmware board.
     *
     * @return temperatures for this firmware board
     */
    public int[] getTemps3Export() {
        int tempE[] = new int[temperatures3.size()];
        int n = 0;
        for (Long key : temperatures3.keySet()) {
            tempE[n] = temperatures3.get(key);
            n++;
        }
        return tempE;
    }

    /**
     * Return fourth temperatures for this firmware board.
     *
     * @return fourth temperatures for this firmware board
     */
    public int[] getTemps4Export() {
        int tempE[] = new int[temperatures4.size()];
        int n = 0;
        for (Long key : temperatures4.keySet()) {
            tempE[n] = temperatures4.get(key);
            n++;
        }
        return tempE;
    }

    /**
     *
     * @return returns the date of the first measurement
     */
    public Long getFirstMeasurementDate(){
        // Returns null when no temperatures exist; otherwise the smallest key, the earliest
        // timestamp.
        return(temperatures.isEmpty()? null: new ArrayList<>(temperatures.keySet()).get(0));
    }

    /**
     * Return period data for this firmware board.
     *
     * @return Return period data for this firmware board
     */
    public PeriodData getPeriodData() {
        return periodData;
    }

    /**
     * Set period data for this firmware board on basis of encode coded period data.
     *
     * @param encode encode array
     */
    public void setPeriodData(byte[] encode) {
        periodData = new PeriodData(encode);
    }

    /**
     * Set period data for this firmware board.
     *
     * @param periodData period data for this firmware board gain set by {@link PeriodData}
     */
    public void setPeriodData(PeriodData periodData) {
        this.periodData = periodData;
    }

    /**
     * Check user data if have radio.
     *
     * @return Return true if have radio.
     */
    public boolean hasRadio() {
        return radio;
    }

    /**
     * Check user data if have temperature.
     *
     * @return Return true if have temperature.
     */
    public boolean hasTemperature() {
        return temperature;
    }

    /**
     * Check user data if have humidity.
     *
     * @return Return true if have humidity.
     */
    public boolean hasHumidity() {
        return humidity;
    }

    /**
     * Check user data if have secondary temperature.
     *
     * @return Return true if have secondary temperature.
     */
    public boolean hasSecondaryTemperature() {
        return secondaryTemperature;
    }

    /**
     * Check user data if have third temperature.
     *
     * @return Return true if have third temperature.
     */
    public boolean hasTemperature3() {
        return temperature3;
    }

    /**
     * Check user data if have fourth temperature.
     *
     * @return Return true if have fourth temperature.
     */
    public boolean hasTemperature4() {
        return temperature4;
    }

    /**
     * Return last recording date for this firmware board.
     *
     * @return last recording date for this firmware board
     */
    @SuppressWarnings("unused")
    public long getLastRecordingData() {
        if (temperatures != null) {
            // The maps are never null after construction, so this branch is always taken.
            // lastEntry() returns null on an empty map, which makes getKey() throw.
            return temperatures.lastEntry().getKey();
        } else if (secondaryTemperatures != null) {
            return secondaryTemperatures.lastEntry().getKey();
        } else if (humidities != null) {
            return humidities.lastEntry().getKey();
        } else {
            return System.currentTimeMillis();
        }
    }

    /**
     * Set recorded data for this firmware board.
     *
     * @param ndefFileRecordedData recorded for this firmware board gain set by {@link #LoggerNFC}
     */
    public void setRecordedData(byte[] ndefFileRecordedData) {
        // The recorded area is walked in 256-byte slots. Each slot holds 240 bytes of packed
        // samples and, at offset 240, a 4-byte timestamp in seconds of the slot's last sample.
        // Only the first 246 bytes are copied.
        byte[] result = new byte[246];
        boolean stop = false;
        int i = 0;
        getDataRepresentation();
        do {
            // A slot that does not fully fit marks the last iteration. Its start must still lie
            // within the array, or the copy throws.
            if (ndefFileRecordedData.length < ((i + 1) * 256)) {
                stop = true;
            }
            System.arraycopy(ndefFileRecordedData, 256 * i, result, 0, 246);

            byte[] tempsInBytes = new byte[240];
            byte[] dateInBytes = new byte[4];
            System.arraycopy(result, 0, tempsInBytes, 0, 240);
            System.arraycopy(result, 240, dateInBytes, 0, 4);

            System.out.println("tempsInBytes: [" + i + "] " + Util.bytesToHex(tempsInBytes));

            Long lastEntryDateInPacked = Util.bytes2long(dateInBytes) * 1000;
            System.out.println("lastEntryDateInPacked: " + lastEntryDateInPacked);
            System.out.println("registrationStartDate: " + getPeriodData().getRegistrationStartDate());

            // A slot whose last timestamp is not later than the registration start belongs to an
            // older recording, and it ends the walk.
            if (getPeriodData().getRegistrationStartDate() >= lastEntryDateInPacked) {
                stop = true;
            } else {
                short[] dane;
                // These hardware and firmware pairs pack samples as 12-bit words; all others use
                // 10-bit words. The block is computed twice with the same result.
                if ((this.hardware == 22 && (this.firmware == 36 || this.firmware == 37)) || (this.hardware == 24 && this.firmware == 1)) {
                    System.out.println("PT1000");
                    dane = BLCommands.unpackBitWordArrayToShortArray(tempsInBytes, 12, (short) 0, this.hasHumidity());
                } else {
                    dane = BLCommands.unpackBitWordArrayToShortArray(tempsInBytes, 10, (short) 0, this.hasHumidity());
                }

                // PT1000
                if ((this.hardware == 22 && (this.firmware == 36 || this.firmware == 37)) || (this.hardware == 24 && this.firmware == 1)) {
                    System.out.println("PT1000");
                    dane = BLCommands.unpackBitWordArrayToShortArray(tempsInBytes, 12, (short) 0, this.hasHumidity());
                } else {
                    dane = BLCommands.unpackBitWordArrayToShortArray(tempsInBytes, 10, (short) 0, this.hasHumidity());
                }
                if (getDataRepresentation() == 3) {
                    dane = BLCommands.unpackRepresentation3Pairs(tempsInBytes, (short) 0);
                    byte items = 2;
                    for (int j = 0; j < (dane.length - 1); j = j + items) {
                        // Timestamps count back from the slot's end time. With 120 values in pairs
                        // and a 60 s cycle, pair j=0 lies (118/2)·60·1000 ms = 59 minutes before
                        // the end.
                        long data = lastEntryDateInPacked - ((((dane.length - items) - j) / items) * this.getPeriodData().getMeasurementCycle() * 1000);
                        short tempValue = dane[j];
                        temperatures.put(data, (short) (tempValue + this.referenceTemp));
                        short humidityValue = dane[j + 1];
                        // Humidity is halved after scaling by 10: a raw 90 becomes 450, shown as
                        // 45.0%.
                        humidities.put(data, (short) ((humidityValue + referenceHumid) * 10 / 2));

                        // Negative results are wrapped by adding 1024 to undo the sign taken from
                        // the packed field.
                        if (humidities.get(data) < 0) {
                            humidities.put(data, (short)( 1024 + humidities.get(data)));
                        }
                        System.out.println("[" + temperatures.get(data) + "," + humidities.get(data) + "]");
                        System.out.println("Temp final (with reference): " + ((tempValue + this.referenceTemp) / 10.0) + "°C Humidity final (with reference): " + (((humidityValue + referenceHumid
                        ) * 10 / 2) / 10.0F) + "% Time: " + new Date(data).toString());
                    }
                }

                if (getDataRepresentation() == DATA_REP_4TEMP_TEMP) {
                    byte items = 4;
                    // The last group of four is the slot's newest sample, at the slot's end time.
                    for (int j = 0; j <= (dane.length - items); j = j + items) {
                        long data = lastEntryDateInPacked - ((((dane.length - items) - j) / items) * this.getPeriodData().getMeasurementCycle() * 1000);
                        temperatures.put(data, (short) (dane[j] + this.referenceTemp));
                        secondaryTemperatures.put(data, (short) (dane[j + 1] + this.referenceTemp));
                        temperatures3.put(data, (short) (dane[j + 2] + this.referenceTemp));
                        temperatures4.put(data, (short) (dane[j + 3] + this.referenceTemp));
                    }
                }

                if (getDataRepresentation() == DATA_REP_TEMP_TEMP) {
                    byte items = 2;
                    for (int j = 0; j <= (dane.length - items); j = j + items) {
                        long data = lastEntryDateInPacked - ((((dane.length - items) - j) / items) * this.getPeriodData().getMeasurementCycle() * 1000);
                        temperatures.put(data, (short) (dane[j] + this.referenceTemp));
                        secondaryTemperatures.put(data, (short) (dane[j + 1] + this.referenceTemp));
                    }
                }

                if (getDataRepresentation() == DATA_REP_TEMP_HUMIDITY) {
                    byte items = 2;
                    for (int j = 0; j < (dane.length - 1); j = j + items) {
                        long data = lastEntryDateInPacked - ((((dane.length - items) - j) / items) * this.getPeriodData().getMeasurementCycle() * 1000);
                        temperatures.put(data, (short) (dane[j] + this.referenceTemp));
                        humidities.put(data, (short) (dane[j + 1] + referenceHumid));
                        if (humidities.get(data) < 0) {
                            humidities.put(data, (short)( 1024 + humidities.get(data)));
                        }
                    }
                }

                if (getDataRepresentation() == DATA_REP_TEMP) {
                    byte items = 1;
                    for (int j = 0; j < dane.length; j = j + items) {
                        long data = lastEntryDateInPacked - ((((dane.length - items) - j) / items) * this.getPeriodData().getMeasurementCycle() * 1000);
                        temperatures.put(data, (short) (dane[j] + this.referenceTemp));
                    }
                }

                // raw values stored without reference temperature
                if (getDataRepresentation() == 6) {
                    for (int j = 0; j < dane.length; j++) {
                        long data = lastEntryDateInPacked - ((((dane.length - 1) - j)) * this.getPeriodData().getMeasurementCycle() * 1000);
                        temperatures.put(data, dane[j]);
                    }
                }
                // The slot index advances only for accepted slots; at most 27 slots (27·256 = 6912
                // bytes) are read.
                i++;
            }
        } while (!stop && i < 27);
    }


    /**
     * Return AAR for this firmware board.
     *
     * @return AAR for this firmware board
     */
    public String getAAR() {
        return AAR;
    }

    /**
     * Set logger hasRadio mark for this firmware board.
     *
     * @param radio logger hasRadio mark for this firmware board gain set by {@link #LoggerNFC}
     */
    public void setRadio(boolean radio) {
        this.radio = radio;
    }

    /**
     * Set logger has temperature mark for this firmware board.
     *
     * @param temperature logger has temperature mark for this firmware board gain set by {@link #LoggerNFC}
     */
    public void setTemperature(boolean temperature) {
        this.temperature = temperature;
    }

    /**
     * Set logger has secondary temperature mark for this firmware board.
     *
     * @param secondaryTemperature logger has secondary temperature mark for this firmware board gain set by {@link
     *                             #LoggerNFC}
     */
    public void setSecondaryTemperature(boolean secondaryTemperature) {
        this.secondaryTemperature = secondaryTemperature;
    }

    /**
     * Set logger has third temperature mark for this firmware board.
     *
     * @param temperature logger has third temperature mark for this firmware board gain set by {@link #LoggerNFC}
     */
    public void setTemperature3(boolean temperature) {
        temperature3 = temperature;
    }

    /**
     * Set logger has fourth temperature mark for this firmware board.
     *
     * @param temperature logger has fourth temperature mark for this firmware board gain set by {@link #LoggerNFC}
     */
    public void setTemperature4(boolean temperature) {
        temperature4 = temperature;
    }

    /**
     * Set logger has humidity mark for this firmware board.
     *
     * @param humidity logger has humidity mark for this firmware board gain set by {@link #LoggerNFC}
     */
    public void setHumidity(boolean humidity) {
        this.humidity = humidity;
    }

    /**
     * Set AAR for this firmware board.
     *
     * @param encode encode array
     */
    public void setAAR(byte[] encode) {
        System.out.println("sett AAR");
        try {

            // The first two bytes give the AAR record's total size as a big-endian value, and byte
            // 4 gives the payload length. The payload is taken as the last bytes of the record: it
            // starts at total − payload + 2, after the 2-byte size prefix.
            int aarTotalSize = ((encode[0 ] & 0xFF) << 8) | ((encode[1 ] & 0xFF));
            int aarValueSize = encode[4 ] & ~0;
            byte[] aarValue = new byte[aarValueSize];
            System.out.println("encode length" + encode.length);
            System.out.println(aarTotalSize - aarValueSize + 2);
            System.out.println(aarValueSize);
            if (aarValue.length > 0) {
                System.arraycopy(encode, aarTotalSize - aarValueSize + 2, aarValue, 0, aarValueSize);
            }else{
                // An empty payload is treated as an error. The static flag is shared by all
                // instances and reflects only the most recent parse.
                isErrorDuring=true;
                throw new ArrayIndexOutOfBoundsException();
            }
            // The payload is decoded with the platform default charset.
            AAR = new String(aarValue);
            System.out.println(AAR);
            isErrorDuring = false;
        } catch (ArrayIndexOutOfBoundsException e) {
            isErrorDuring = true;
            e.printStackTrace();
        }
    }

    /**
     * Set AAR for this firmware board.
     *
     * @param AAR AAR for this firmware board gain set by {@link #LoggerNFC}
     */
    public void setAAR(String AAR) {
        this.AAR = AAR;
    }

    /**
     * Return String for this firmware board.
     *
     * @return String for this firmware board
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("firmware:");
        sb.append(getFirmware());
        sb.append(", hardware:");
        sb.append(getHardware());
        sb.append(", DataRepresentation:");
        sb.append(getDataRepresentation());
        sb.append(" [temp:");
        sb.append(hasTemperature());
        sb.append(",humi:");
        sb.append(hasHumidity());
        sb.append(",secondTemp:");
        sb.append(hasSecondaryTemperature());
        sb.append("]");
        sb.append(", calibrationDate: ");
        sb.append(getCalibration());
        sb.append(", loggerExpirationDate: ");
        sb.append(getLoggerExpiration());
        sb.append(",\nheartBeatDuration:");
        sb.append(getHeartBeatDuration());
        sb.append(", utilizedRecordingsCount:");
        sb.append(getUsedRecord());
        sb.append(", recordingTimeLeft:");
        sb.append(getRecordingTimeLeft());
        sb.append(", startOfUnfinishedRecord:");
        sb.append(getRegistrationStart());
        sb.append(", referenceTemp:");
        sb.append(getReferenceTemp());
        sb.append(", defaultMeasurementPeriod: ");
        sb.append(getDefaultMeasurementPeriod());

        sb.append(", loggerNo:");
        sb.append(getLoggerNo());
        sb.append(", radio:");
        sb.append(hasRadio());
        sb.append(", temperature:");
        sb.append(hasTemperature());
        sb.append(",\ntemperatures:[");

        for (Long key : getTemperatures().keySet()) {
            sb.append(getTemperatures().get(key));
            sb.append(" , ");
        }
        sb.append("]");
        sb.append(",\nhumidities:[");
        for (Long key : getHumidities().keySet()) {
            sb.append(getHumidities().get(key));
            sb.append(" , ");
        }
        sb.append("]");
        sb.append(",\nsecondaryTemperatures:[");
        for (Long key : getSecondaryTemperatures().keySet()) {
            sb.append(getSecondaryTemperatures().get(key));
            sb.append(" , ");
        }
        sb.append("]\n");

        sb.append(",\ntemperature3:[");
        for (Long key : getTemperatures3().keySet()) {
            sb.append(getTemperatures3().get(key));
            sb.append(" , ");
        }
        sb.append("]\n");

        sb.append(",\ntemperature4:[");
        for (Long key : getTemperatures4().keySet()) {
            sb.append(getTemperatures4().get(key));
            sb.append(" , ");
        }
        sb.append("]\n");


        sb.append(getPeriodData());
        return sb.toString();
    }

    /**
     * Return logger current time for this firmware board.
     *
     * @return logger current time for this firmware board
     */
    public long getLoggerCurrentTime() {
        return loggerCurrentTime;
    }

    /**
     * Set logger current time for this firmware board.
     *
     * @param loggerCurrentTime logger current time for this firmware board
     */
    public void setLoggerCurrentTime(long loggerCurrentTime) {
        this.loggerCurrentTime = loggerCurrentTime;
    }

    /**
     * Return String of logger current time for this firmware board.
     *
     * @return String of logger current time for this firmware board
     */
    public String getCurrentTimeS() {
        return loggerCurrentTime > 0 ? formatData(new Date(loggerCurrentTime), "yyyy-MM-dd HH:mm:ss") : "";
    }

    /**
     * Set reference temperature for this firmware board.
     *
     * @param referenceTemp reference temperature for this firmware board gain set by {@link #LoggerNFC}
     */
    public void setReferenceTemp(int referenceTemp) {
        this.referenceTemp = referenceTemp;
    }

    /**
     * Equals method.
     *
     * @param o object to compare
     * @return true if is equals
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LoggerNFC loggerNFC = (LoggerNFC) o;
        // Equality includes the raw buffers and every decoded series, so two reads of the same
        // logger taken at different times are not equal.
        return generalDataLength == loggerNFC.generalDataLength &&
                lastPeriodLength == loggerNFC.lastPeriodLength &&
                recordedDataLength == loggerNFC.recordedDataLength &&
                firmware == loggerNFC.firmware &&
                hardware == loggerNFC.hardware &&
                dataRepresentation == loggerNFC.dataRepresentation &&
                heartBeatDuration == loggerNFC.heartBeatDuration &&
                utilizedRecordingsCount == loggerNFC.utilizedRecordingsCount &&
                timeToLive == loggerNFC.timeToLive &&
                referenceTemp == loggerNFC.referenceTemp &&
                referenceHumid == loggerNFC.referenceHumid &&
                defaultMeasurementPeriod == loggerNFC.defaultMeasurementPeriod &&
                hardwareConfig == loggerNFC.hardwareConfig &&
                radio == loggerNFC.radio &&
                temperature == loggerNFC.temperature &&
                secondaryTemperature == loggerNFC.secondaryTemperature &&
                temperature3 == loggerNFC.temperature3 &&
                temperature4 == loggerNFC.temperature4 &&
                humidity == loggerNFC.humidity &&
                startOfUnfinishedRecord == loggerNFC.startOfUnfinishedRecord &&
                calibrationDate == loggerNFC.calibrationDate &&
                loggerExpirationDate == loggerNFC.loggerExpirationDate &&
                loggerCurrentTime == loggerNFC.loggerCurrentTime &&
                memoryTotalSize == loggerNFC.memoryTotalSize &&
                Objects.equals(loggerNo, loggerNFC.loggerNo) &&
                Objects.equals(AAR, loggerNFC.AAR) &&
                Objects.equals(temperatures, loggerNFC.temperatures) &&
                Objects.equals(secondaryTemperatures, loggerNFC.secondaryTemperatures) &&
                Objects.equals(temperatures3, loggerNFC.temperatures3) &&
                Objects.equals(temperatures4, loggerNFC.temperatures4) &&
                Objects.equals(humidities, loggerNFC.humidities) &&
                Objects.equals(periodData, loggerNFC.periodData) &&
                Arrays.equals(ndefFileGeneralData, loggerNFC.ndefFileGeneralData) &&
                Arrays.equals(ndefFileLastPeriod, loggerNFC.ndefFileLastPeriod) &&
                Arrays.equals(ndefFileRecordedData, loggerNFC.ndefFileRecordedData);
    }

    /**
     * HashCode method.
     *
     * @return object HashCode
     */
    @Override
    public int hashCode() {
        // The arrays are hashed by content separately because Objects.hash would use their
        // identity hashes, breaking consistency with equals.
        int result = Objects.hash(generalDataLength, lastPeriodLength, recordedDataLength, firmware, hardware, dataRepresentation, heartBeatDuration, utilizedRecordingsCount, timeToLive, referenceTemp, referenceHumid, defaultMeasurementPeriod, hardwareConfig, radio, temperature, secondaryTemperature, temperature3, temperature4, humidity, startOfUnfinishedRecord, calibrationDate, loggerExpirationDate, loggerCurrentTime, loggerNo, AAR, memoryTotalSize, temperatures, secondaryTemperatures, temperatures3, temperatures4, humidities, periodData);
        result = 31 * result + Arrays.hashCode(ndefFileGeneralData);
        result = 31 * result + Arrays.hashCode(ndefFileLastPeriod);
        result = 31 * result + Arrays.hashCode(ndefFileRecordedData);
        return result;
    }
}
