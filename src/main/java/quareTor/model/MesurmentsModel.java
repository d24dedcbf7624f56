/*
 * Converts measurement rows into time-keyed series for one named channel, and deletes or reads
 * back the rows of a period through the measurements DAO. Failures are printed and reported as
 * false or as the value -9999, never thrown.
 */
package quareTor.model;

import quareTor.helpers.ConnOrm;
import quareTor.model.databaseModel.MesurmentsDb;

import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.TreeMap;

public class MesurmentsModel {

    static PeriodModel periodModel;

    /**
     * Keys are measurement times in epoch millis in ascending TreeMap order, and rows that share a
     * timestamp collapse to the last one in list order. An unknown columnName matches no case and
     * yields an empty map. Example: for "temperature", rows at t1 (215) and t2 (220) give {t1=215,
     * t2=220}.
     */
    public TreeMap<Long, Short> getLatestMeasurementsFromList(List<MesurmentsDb> measurements, String columnName) {
        final TreeMap<Long, Short> result = new TreeMap<>();

        for (MesurmentsDb mesurmentsDb : measurements) {

            switch (columnName) {
                case "temperature":
                    result.put(mesurmentsDb.getMesurmentDate().getTime(), (short) mesurmentsDb.getTemperature());
                    break;
                case "humidity":
                    result.put(mesurmentsDb.getMesurmentDate().getTime(), (short) mesurmentsDb.getHumidity());
                    break;
                case "secondaryTemperature":
                    result.put(mesurmentsDb.getMesurmentDate().getTime(), (short) mesurmentsDb.getSecondaryTemperature());
                    break;
                case "temperature3":
                    result.put(mesurmentsDb.getMesurmentDate().getTime(), (short) mesurmentsDb.getTemperature3());
                    break;
                case "temperature4":
                    result.put(mesurmentsDb.getMesurmentDate().getTime(), (short) mesurmentsDb.getTemperature4());
                    break;
            }
        }

        return result;
    }

    public boolean deleteByPeriodId(long periodId) {
        boolean isDelete = false;
        try {
            DeleteBuilder<MesurmentsDb, Integer> mesurmentsDbIntegerDeleteBuilder = ConnOrm.getDaoMesurments().deleteBuilder();
            mesurmentsDbIntegerDeleteBuilder.where().eq("period_id", periodId);
            int delete = mesurmentsDbIntegerDeleteBuilder.delete();
            // Runs after every successful delete, including one that removed zero rows.
            ConnOrm.updateSequence();
            // True only when at least one row was removed. Zero rows or a SQLException give false.
            if (delete > 0)
                isDelete = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isDelete;
    }

    /**
     * Orders by id descending, so the row with the highest id counts as latest, not the one with
     * the newest date.
     */
    public short getLastMeasurementByPeriodId(long periodId) {
        try {
            MesurmentsDb mesurmentsDb = ConnOrm.getDaoMesurments().queryBuilder().orderBy("id", false).where().eq("period_id", periodId).queryForFirst();
            if (mesurmentsDb == null) {
                // The value -9999 stands for both a period with no rows and a caught SQLException,
                // so callers cannot tell the two apart.
                return -9999;
            }
            return (short) mesurmentsDb.getTemperature();
        } catch (SQLException e) {
            e.printStackTrace();
            return -9999;
        }
    }

}
