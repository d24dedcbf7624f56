/*
 * ORMLite entity for the mesurments table: each row belongs to one PeriodsDb through period_id and
 * holds a date, a description and six integer readings. PeriodsDb exposes these rows through its
 * mesurmentsDbs collection, so the stored data hangs as logger, then period, then measurement.
 * Apart from the two constructors, the class is plain getters and setters.
 */
package quareTor.model.databaseModel;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Klasa odpowiedzialna za przechowywanie wartości otrzymywanych przez loggera
 */
@DatabaseTable(tableName = "mesurments")
public class MesurmentsDb {
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    /**
     * Stored as the period's id. foreignAutoRefresh loads the whole PeriodsDb, which in turn
     * refreshes its LoggersDb, so reading one measurement can cost extra queries.
     * foreignAutoCreate inserts an unsaved period first.
     */
    @DatabaseField(columnName = "period_id", foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    private PeriodsDb periodsDb;

    @DatabaseField(columnName = "description", dataType = DataType.STRING)
    private String description;

    @DatabaseField(columnName = "mesurment_date", dataType = DataType.DATE)
    private Date mesurmentDate;

    /**
     * All six readings are stored as plain ints. This class does no scaling or unit conversion, so
     * the value read back is exactly the value that was set.
     */
    @DatabaseField(columnName = "temperature", dataType = DataType.INTEGER)
    private int temperature;

    @DatabaseField(columnName = "humidity", dataType = DataType.INTEGER)
    private int humidity;

    @DatabaseField(columnName = "secondaryTemperature", dataType = DataType.INTEGER)
    private int secondaryTemperature;

    @DatabaseField(columnName = "temperature3", dataType = DataType.INTEGER)
    private int temperature3;

    @DatabaseField(columnName = "temperature4", dataType = DataType.INTEGER)
    private int temperature4;

    @DatabaseField(columnName = "light", dataType = DataType.INTEGER)
    private int light;

    /**
     * ORMLite needs this no-argument constructor to build objects from table rows.
     */
    public MesurmentsDb() {
    }

    /**
     * Copies all ten values, id included. Because it is private, only code inside this class can
     * call it.
     */
    private MesurmentsDb(int id, PeriodsDb periodsDb, String description, Date mesurmentDate, int temperature, int humidity, int secondaryTemperature, int temperature3, int temperature4, int light) {
        this.id = id;
        this.periodsDb = periodsDb;
        this.description = description;
        this.mesurmentDate = mesurmentDate;
        this.temperature = temperature;
        this.humidity = humidity;
        this.secondaryTemperature = secondaryTemperature;
        this.temperature3 = temperature3;
        this.temperature4 = temperature4;
        this.light = light;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Because of foreignAutoRefresh, the returned period already has its fields loaded, not just
     * its id.
     */
    public PeriodsDb getPeriodsDb() {
        return periodsDb;
    }

    public void setPeriodsDb(PeriodsDb periodsDb) {
        this.periodsDb = periodsDb;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getMesurmentDate() {
        return mesurmentDate;
    }

    public void setMesurmentDate(Date mesurmentDate) {
        this.mesurmentDate = mesurmentDate;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getHumidity() {
        return humidity;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public int getSecondaryTemperature() {
        return secondaryTemperature;
    }

    public void setSecondaryTemperature(int secondaryTemperature) {
        this.secondaryTemperature = secondaryTemperature;
    }

    public int getTemperature3() {
        return temperature3;
    }

    public void setTemperature3(int temperature3) {
        this.temperature3 = temperature3;
    }

    public int getTemperature4() {
        return temperature4;
    }

    public void setTemperature4(int temperature4) {
        this.temperature4 = temperature4;
    }

    public int getLight() {
        return light;
    }

    public void setLight(int light) {
        this.light = light;
    }
}
