/*
 * Stores logger identifier strings in the four_probes_logger table. addLoggerToDatabase, called on
 * any instance, inserts only the identifiers that are not already stored.
 */
package quareTor.model.databaseModel;

import quareTor.helpers.ConnOrm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Klasa przechowuje listę loggerów czteroprobówkowych
 */
@DatabaseTable(tableName = "four_probes_logger")
public class FourProbesLoggerDb {
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "logger")
    private String loggerId;

    public FourProbesLoggerDb() {
    }

    private FourProbesLoggerDb(String loggerId) {
        this.loggerId = loggerId;
    }

    /**
     * Returns false for an empty list or an SQLException, and true otherwise, even when every
     * given id was already stored and nothing is inserted. Repeats inside loggerList are not
     * filtered, so ["A","A"] against an empty table inserts two rows.
     */
    public boolean addLoggerToDatabase(List<String> loggerList) {
        if (loggerList.size() > 0) {
            try {
                // Loads every stored row only to collect the identifiers that the filter below
                // compares against.
                List<String> listFromDb = ConnOrm.getDaoFourProbesLoggerDb().queryBuilder().query().parallelStream().map(item -> item.loggerId).collect(Collectors.toList());
                List<FourProbesLoggerDb> collect = loggerList.parallelStream().filter(o -> !listFromDb.contains(o)).map(FourProbesLoggerDb::new).collect(Collectors.toList());
                ConnOrm.getDaoFourProbesLoggerDb().create(collect);
                return true;
            } catch (SQLException e) {
                return false;
            }
        }
        return false;
    }

    public String getLoggerId() {
        return loggerId;
    }
}
