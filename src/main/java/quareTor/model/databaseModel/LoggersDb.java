/*
 * ORMLite entity for the loggers table, with one row per logger keyed by a generated id. Each row
 * holds a uid, firmware and hardware numbers, calibration, validity and rf dates, a name, and
 * signal, battery and reference values. Its boolean columns carry the same names as the integer
 * readings in MesurmentsDb (temperature, humidity, secondaryTemperature, temperature3,
 * temperature4, light), plus radio. The two foreign collections return the PeriodsDb and
 * LastReadDb rows whose logger_id points at this row, so data runs from loggers to periods to
 * measurements.
 */
package quareTor.model.databaseModel;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "loggers")
public class LoggersDb {

    /**
     * ORMLite fills this with the PeriodsDb rows whose logger_id equals this id. With the default
     * eager=false it is a lazy collection that queries the table each time it is iterated. It is
     * null on an instance made with new until a collection is assigned.
     */
    @ForeignCollectionField
    ForeignCollection<PeriodsDb> periodsDb;

    /**
     * Generated by the database on insert. A PeriodsDb or LastReadDb that points at a logger whose
     * id is still 0 makes foreignAutoCreate insert this logger from that side.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    /**
     * No unique constraint or index is declared, so the table itself does not stop two rows from
     * sharing a uid.
     */
    @DatabaseField(columnName = "uid", dataType = DataType.STRING)
    private String uid;

    @DatabaseField(columnName = "firmware", dataType = DataType.INTEGER)
    private int firmware;

    @DatabaseField(columnName = "hardware", dataType = DataType.INTEGER)
    private int hardware;

    @DatabaseField(columnName = "calibration_date", dataType = DataType.DATE)
    private Date calibrationDate;

    @DatabaseField(columnName = "validity_date", dataType = DataType.DATE)
    private Date validityDate;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    private String name;

    @DatabaseField(columnName = "timeToLive", dataType = DataType.INTEGER)
    private int timeToLive;

    @DatabaseField(columnName = "aar", dataType = DataType.STRING)
    private String aar;

    @DatabaseField(columnName = "radio", dataType = DataType.BOOLEAN)
    private boolean radio;

    @DatabaseField(columnName = "temperature", dataType = DataType.BOOLEAN)
    private boolean temperature;

    /**
     * defaultValue "0" puts a DEFAULT of false into the generated schema for humidity and the
     * three extra temperature columns, so a row inserted without them reads back false. radio,
     * temperature and light declare no default.
     */
    @DatabaseField(columnName = "humidity", dataType = DataType.BOOLEAN, defaultValue = "0")
    private boolean humidity;

    @DatabaseField(columnName = "secondaryTemperature", dataType = DataType.BOOLEAN, defaultValue = "0")
    private boolean secondaryTemperature;

    @DatabaseField(columnName = "temperature3", dataType = DataType.BOOLEAN, defaultValue = "0")
    private boolean temperature3;

    @DatabaseField(columnName = "temperature4", dataType = DataType.BOOLEAN, defaultValue = "0")
    private boolean temperature4;

    @DatabaseField(columnName = "light", dataType = DataType.BOOLEAN)
    private boolean light;

    /**
     * rssi and batteryVoltage are kept as raw integers; this class applies no unit or scaling.
     */
    @DatabaseField(columnName = "rssi", dataType = DataType.INTEGER)
    private int rssi;

    @DatabaseField(columnName = "battery_voltage", dataType = DataType.INTEGER)
    private int batteryVoltage;

    @DatabaseField(columnName = "rf_date", dataType = DataType.DATE)
    private Date rfDate;

    @DatabaseField(columnName = "referenceTemp", dataType = DataType.INTEGER)
    private int referenceTemp;

    /**
     * Works the same way as periodsDb, for the LastReadDb rows that reference this logger.
     */
    @ForeignCollectionField
    ForeignCollection<LastReadDb> lastReadDbs;

    /**
     * Returns the collection exactly as ORMLite set it. Callers see null on a fresh object and
     * lazy database reads on a loaded one.
     */
    public ForeignCollection<PeriodsDb> getPeriodsDb() {
        return periodsDb;
    }

    public void setPeriodsDb(ForeignCollection<PeriodsDb> periodsDb) {
        this.periodsDb = periodsDb;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getFirmware() {
        return firmware;
    }

    public void setFirmware(int firmware) {
        this.firmware = firmware;
    }

    public int getHardware() {
        return hardware;
    }

    public void setHardware(int hardware) {
        this.hardware = hardware;
    }

    public Date getCalibrationDate() {
        return calibrationDate;
    }

    public void setCalibrationDate(Date calibrationDate) {
        this.calibrationDate = calibrationDate;
    }

    public Date getValidityDate() {
        return validityDate;
    }

    public void setValidityDate(Date validityDate) {
        this.validityDate = validityDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(int timeToLive) {
        this.timeToLive = timeToLive;
    }

    public String getAar() {
        return aar;
    }

    public void setAar(String aar) {
        this.aar = aar;
    }

    public boolean isRadio() {
        return radio;
    }

    public void setRadio(boolean radio) {
        this.radio = radio;
    }

    public boolean isTemperature() {
        return temperature;
    }

    public void setTemperature(boolean temperature) {
        this.temperature = temperature;
    }

    public boolean isHumidity() {
        return humidity;
    }

    public void setHumidity(boolean humidity) {
        this.humidity = humidity;
    }

    public boolean isSecondaryTemperature() {
        return secondaryTemperature;
    }

    public boolean isTemperature3() {
        return temperature3;
    }

    public void setSecondaryTemperature(boolean secondaryTemperature) {
        this.secondaryTemperature = secondaryTemperature;
    }

    public void setTemperature3(boolean temperature3) {
        this.temperature3 = temperature3;
    }

    public boolean isTemperature4() {
        return temperature4;
    }

    public void setTemperature4(boolean temperature4) {
        this.temperature4 = temperature4;
    }

    public boolean isLight() {
        return light;
    }

    public void setLight(boolean light) {
        this.light = light;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(int batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public Date getRfDate() {
        return rfDate;
    }

    public void setRfDate(Date rfDate) {
        this.rfDate = rfDate;
    }

    public int getReferenceTemp() {
        return referenceTemp;
    }

    public void setReferenceTemp(int referenceTemp) {
        this.referenceTemp = referenceTemp;
    }

    public ForeignCollection<LastReadDb> getLastReadDbs() {
        return lastReadDbs;
    }

    public void setLastReadDbs(ForeignCollection<LastReadDb> lastReadDbs) {
        this.lastReadDbs = lastReadDbs;
    }
}
