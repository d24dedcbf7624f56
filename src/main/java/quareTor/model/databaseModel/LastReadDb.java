/*
 * ORMLite entity for the lastRead table: each row links to one LoggersDb through logger_id and
 * carries a date plus two counts kept as text columns, leaving any number conversion to callers.
 * LoggersDb reaches these rows back through its lastReadDbs collection.
 */
package quareTor.model.databaseModel;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "lastRead")
public class LastReadDb {
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    /**
     * foreignAutoRefresh loads the full LoggersDb on each read, which costs an extra query per
     * row. foreignAutoCreate inserts the logger first if its id is still unset.
     */
    @DatabaseField(columnName = "logger_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private LoggersDb logger;
    @DatabaseField(columnName = "date", dataType = DataType.DATE)
    private Date lastDate;
    @DatabaseField(columnName = "measurementsCount", dataType = DataType.STRING)
    private String measurementsCount;
    @DatabaseField(columnName = "noMesForPeriod", dataType = DataType.STRING)
    private String noMesForPeriod;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LoggersDb getLogger() {
        return logger;
    }

    public void setLogger(LoggersDb logger) {
        this.logger = logger;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    public String getMeasurementsCount() {
        return measurementsCount;
    }

    public void setMeasurementsCount(String measurementsCount) {
        this.measurementsCount = measurementsCount;
    }

    public String getNoMesForPeriod() {
        return noMesForPeriod;
    }

    public void setNoMesForPeriod(String noMesForPeriod) {
        this.noMesForPeriod = noMesForPeriod;
    }

    /**
     * The logger part uses LoggersDb's toString, which that class does not override, so it prints
     * a class name and hash rather than the logger's fields.
     */
    @Override
    public String toString() {
        return "LastReadDb{" +
                "id=" + id +
                ", logger=" + logger +
                ", lastDate=" + lastDate +
                ", measurementsCount='" + measurementsCount + '\'' +
                ", noMesForPeriod='" + noMesForPeriod + '\'' +
                '}';
    }
}
