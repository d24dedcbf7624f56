/*
 * ORMLite entity for the periods table: each row belongs to one LoggersDb through logger_id,
 * appears in that logger's periodsDb collection, and owns the MesurmentsDb rows returned by
 * mesurmentsDbs. It stores integer settings and limits, registration start and finish dates, a
 * title, two long text fields and utilizedCount. getTitle and getDescription turn a null column
 * into an empty string; the other getters return stored values as they are.
 */
package quareTor.model.databaseModel;

import quareTor.LoggerNFCPeriodData;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "periods")
public class PeriodsDb {

    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    /**
     * Only the logger's id is kept in logger_id. foreignAutoRefresh loads the full LoggersDb when
     * a period is read, and foreignAutoCreate inserts the logger first when its id is still 0.
     */
    @DatabaseField(columnName = "logger_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private LoggersDb loggersDb;

    /**
     * These integer columns share their names with the fields of PeriodStringDb, which parses the
     * same values from strings. Neither class converts one into the other.
     */
    @DatabaseField(columnName = "measurementCycle", dataType = DataType.INTEGER)
    private int measurementCycle;

    @DatabaseField(columnName = "minTemp", dataType = DataType.INTEGER)
    private int minTemp;

    @DatabaseField(columnName = "maxTemp", dataType = DataType.INTEGER)
    private int maxTemp;

    @DatabaseField(columnName = "decisionParam1", dataType = DataType.INTEGER)
    private int decisionParam1;

    @DatabaseField(columnName = "decisionParam2", dataType = DataType.INTEGER)
    private int decisionParam2;

    @DatabaseField(columnName = "decisionParam3", dataType = DataType.INTEGER)
    private int decisionParam3;

    @DatabaseField(columnName = "pinsInfo", dataType = DataType.INTEGER)
    private int pinsInfo;

    @DatabaseField(columnName = "activationEnergy", dataType = DataType.INTEGER)
    private int activationEnergy;

    /**
     * DataType.DATE stores these as database date values. PeriodStringDb.convertDate, by contrast,
     * has to accept either epoch milliseconds or yyyy-MM-dd HH:mm:ss text.
     */
    @DatabaseField(columnName = "registrationStartDate", dataType = DataType.DATE)
    private Date registrationStartDate;

    @DatabaseField(columnName = "registrationFinishDate", dataType = DataType.DATE)
    private Date registrationFinishDate;

    /**
     * STRING uses ORMLite's default VARCHAR width of 255 characters. description and logisticData
     * below use LONG_STRING for longer text.
     */
    @DatabaseField(columnName = "title", dataType = DataType.STRING)
    private String title;

    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    private String description;

    @DatabaseField(columnName = "logisticData", dataType = DataType.LONG_STRING)
    private String logisticData;

    @DatabaseField(columnName = "utilizedCount", dataType = DataType.INTEGER)
    private int utilizedCount;

    public void setPeriodsDb(LoggerNFCPeriodData periodData) {
    }

    /**
     * ORMLite fills this with the MesurmentsDb rows whose period_id equals this id. It is lazy by
     * default, querying on each iteration, and null on a period created with new.
     */
    @ForeignCollectionField
    ForeignCollection<MesurmentsDb> mesurmentsDbs;

    public ForeignCollection<MesurmentsDb> getMesurmentsDbs() {
        return mesurmentsDbs;
    }

    public void setMesurmentsDbs(ForeignCollection<MesurmentsDb> mesurmentsDbs) {
        this.mesurmentsDbs = mesurmentsDbs;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LoggersDb getLoggersDb() {
        return loggersDb;
    }

    public void setLoggersDb(LoggersDb loggersDb) {
        this.loggersDb = loggersDb;
    }

    public int getMeasurementCycle() {
        return measurementCycle;
    }

    public void setMeasurementCycle(int measurementCycle) {
        this.measurementCycle = measurementCycle;
    }

    public int getMinTemp() {
        return minTemp;
    }

    public void setMinTemp(int minTemp) {
        this.minTemp = minTemp;
    }

    public int getMaxTemp() {
        return maxTemp;
    }

    public void setMaxTemp(int maxTemp) {
        this.maxTemp = maxTemp;
    }

    public int getDecisionParam1() {
        return decisionParam1;
    }

    public void setDecisionParam1(int decisionParam1) {
        this.decisionParam1 = decisionParam1;
    }

    public int getDecisionParam2() {
        return decisionParam2;
    }

    public void setDecisionParam2(int decisionParam2) {
        this.decisionParam2 = decisionParam2;
    }

    public int getDecisionParam3() {
        return decisionParam3;
    }

    public void setDecisionParam3(int decisionParam3) {
        this.decisionParam3 = decisionParam3;
    }

    public int getPinsInfo() {
        return pinsInfo;
    }

    public void setPinsInfo(int pinsInfo) {
        this.pinsInfo = pinsInfo;
    }

    public int getActivationEnergy() {
        return activationEnergy;
    }

    public void setActivationEnergy(int activationEnergy) {
        this.activationEnergy = activationEnergy;
    }

    public Date getRegistrationStartDate() {
        return registrationStartDate;
    }

    public void setRegistrationStartDate(Date registrationStartDate) {
        this.registrationStartDate = registrationStartDate;
    }

    public Date getRegistrationFinishDate() {
        return registrationFinishDate;
    }

    public void setRegistrationFinishDate(Date registrationFinishDate) {
        this.registrationFinishDate = registrationFinishDate;
    }

    /**
     * A null title comes back as "" so callers never get null from it. As a result, a stored ""
     * and a missing title look the same to callers.
     */
    public String getTitle() {
        if (title == null) {
            return "";
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        if (description == null) {
            return "";
        }
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Unlike getTitle and getDescription, this returns null when the column holds null.
     */
    public String getLogisticData() {
        return logisticData;
    }

    public void setLogisticData(String logisticData) {
        this.logisticData = logisticData;
    }

    /**
     * Stored as a plain int with no bounds check, and setUtilizedCount accepts any value, negative
     * ones included.
     */
    public int getUtilizedCount() {
        return utilizedCount;
    }

    public void setUtilizedCount(int utilizedCount) {
        this.utilizedCount = utilizedCount;
    }
}
