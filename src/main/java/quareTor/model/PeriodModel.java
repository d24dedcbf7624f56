/*
 * Builds LoggerNFCPeriodData objects from period rows, either ORM-mapped PeriodsDb entities or
 * string-built PeriodStringDb rows, and deletes a period together with its measurements. Both
 * builders first copy the parameters every period has, then copy the measurement cycle, limits,
 * dates and texts only when the utilized count is non-zero. Two methods use the static
 * LoggerModel.mesurmentsModel, so a LoggerModel must have been constructed before they run. Query
 * failures are printed and give an empty object or list.
 */
package quareTor.model;

import quareTor.LoggerNFCPeriodData;
import quareTor.helpers.ConnOrm;
import quareTor.model.databaseModel.PeriodStringDb;
import quareTor.model.databaseModel.PeriodsDb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PeriodModel {

    /**
     * Treats the highest-id period of the logger as latest. With no period, or on SQLException, it
     * returns a blank LoggerNFCPeriodData rather than null.
     */
    public LoggerNFCPeriodData getLatestPeriodByLoggerIdOrm(long loggerID, MesurmentsModel mesurmentsModel) {
        try {
            PeriodsDb periodsDb = ConnOrm.getDaoPeriods().queryBuilder().orderBy("id", false).where().eq("logger_id", loggerID).queryForFirst();
            if (periodsDb != null) {
                return createPeriodFromPeriodDb(periodsDb, mesurmentsModel);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new LoggerNFCPeriodData();
    }

    /**
     * Returns every period of the logger in query order, or the periods built so far if a
     * SQLException interrupts the query.
     */
    public List<LoggerNFCPeriodData> getAllPeriodsByLoggerIdOrm(int loggerId) {
        ArrayList<LoggerNFCPeriodData> result = new ArrayList<>();
        try {
            List<PeriodsDb> periodsDbs = ConnOrm.getDaoPeriods().query(ConnOrm.getDaoPeriods().queryBuilder().where().eq("logger_id", loggerId).prepare());
            for (PeriodsDb periodsDb : periodsDbs) {
                result.add(createPeriodFromPeriodDb(periodsDb, LoggerModel.mesurmentsModel));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A zero utilized count leaves cycle, limits, dates and texts at their defaults, so getTime is
     * called on the dates only for periods that were used. Each used period costs one extra
     * measurement query for lastRecordedTemp.
     */
    private LoggerNFCPeriodData createPeriodFromPeriodDb(PeriodsDb periodsDb, MesurmentsModel mesurmentsModel) {
        LoggerNFCPeriodData dp = new LoggerNFCPeriodData();

        dp.setId(periodsDb.getId());
        dp.setLoggerId(periodsDb.getLoggersDb().getId());
        dp.setDecisionParam1(periodsDb.getDecisionParam1());
        dp.setDecisionParam2(periodsDb.getDecisionParam2());
        dp.setDecisionParam3(periodsDb.getDecisionParam3());
        dp.setPinsInfo(periodsDb.getPinsInfo());
        dp.setActivationEnergy(periodsDb.getActivationEnergy());
        int utilizedCount = periodsDb.getUtilizedCount();
        if (utilizedCount != 0) {
            dp.setMeasurementCycle(periodsDb.getMeasurementCycle());
            dp.setMinTemp((short) periodsDb.getMinTemp());
            dp.setMaxTemp((short) periodsDb.getMaxTemp());
            dp.setRegistrationStartDate(periodsDb.getRegistrationStartDate().getTime());
            dp.setRegistrationFinishDate(periodsDb.getRegistrationFinishDate().getTime());
            dp.setTitle(periodsDb.getTitle());
            dp.setDescription(periodsDb.getDescription());
            dp.setLogisticData(periodsDb.getLogisticData());
            dp.setLastRecordedTemp(mesurmentsModel.getLastMeasurementByPeriodId(periodsDb.getId()));

        }
        return dp;
    }

    /**
     * Deletes the measurements first, then the period row. Returns true if either step removed
     * something; for example, a period with no measurements still gives true once its own row is
     * deleted.
     */
    public boolean delete(int id) throws SQLException, Exception {
        boolean correctDelete = LoggerModel.mesurmentsModel.deleteByPeriodId(id);
        if (deletePeriods(id) > 0) {
            correctDelete = true;
        }

        return correctDelete;
    }

    public int deletePeriods(int id) throws SQLException, Exception {
        // updateSequence runs before the delete here, whereas deleteByPeriodId calls it after its
        // delete.
        ConnOrm.updateSequence();
        return ConnOrm.getDaoPeriods().deleteById(id);
    }

    /**
     * Mirrors createPeriodFromPeriodDb for PeriodStringDb rows, which hold the logger id as a
     * plain value, but leaves lastRecordedTemp unset for the caller; getAllOrm fills it from the
     * newest measurement.
     */
    public LoggerNFCPeriodData getLatestPeriodBy(PeriodStringDb periodStringDb) {
        LoggerNFCPeriodData dp = new LoggerNFCPeriodData();

        dp.setId(periodStringDb.getId());
        dp.setLoggerId(periodStringDb.getLoggersDb());
        dp.setDecisionParam1(periodStringDb.getDecisionParam1());
        dp.setDecisionParam2(periodStringDb.getDecisionParam2());
        dp.setDecisionParam3(periodStringDb.getDecisionParam3());
        dp.setPinsInfo(periodStringDb.getPinsInfo());
        dp.setActivationEnergy(periodStringDb.getActivationEnergy());
        int utilizedCount = periodStringDb.getUtilizedCount();
        if (utilizedCount != 0) {
            dp.setMeasurementCycle(periodStringDb.getMeasurementCycle());
            dp.setMinTemp((short) periodStringDb.getMinTemp());
            dp.setMaxTemp((short) periodStringDb.getMaxTemp());
            dp.setRegistrationStartDate(periodStringDb.getRegistrationStartDate().getTime());
            dp.setRegistrationFinishDate(periodStringDb.getRegistrationFinishDate().getTime());
            dp.setTitle(periodStringDb.getTitle());
            dp.setDescription(periodStringDb.getDescription());
            dp.setLogisticData(periodStringDb.getLogisticData());
        }
        return dp;
    }
}
