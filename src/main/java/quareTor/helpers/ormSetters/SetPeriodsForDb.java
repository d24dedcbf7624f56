/*
 * Copies a logger's PeriodData onto a PeriodsDb. addPeriodToDatabase fills a new object and adds
 * the used-record count, while updatePeriodsDb overwrites an existing one. Both store their
 * arguments in fields that setCurrentPeriod then reads, so those fields hold the last period
 * handled. Nothing is saved here; callers persist the result.
 */
package quareTor.helpers.ormSetters;

import obdaFen.PeriodData;

import quareTor.model.databaseModel.PeriodsDb;

import java.util.Date;

public class SetPeriodsForDb {

    private PeriodsDb periodDb;
    private PeriodData periodData;

    public SetPeriodsForDb() {
    }

    public PeriodsDb updatePeriodsDb(PeriodsDb periodDb, PeriodData periodData) {
        this.periodDb = periodDb;
        this.periodData = periodData;
        setCurrentPeriod();
        return this.periodDb;
    }

    private void setCurrentPeriod() {
        periodDb.setMeasurementCycle(periodData.getMeasurementCycle());
        periodDb.setMinTemp(periodData.getMinTemp());
        periodDb.setMaxTemp(periodData.getMaxTemp());

        // Unparseable start or finish strings give null from getDateFromString, and the period
        // keeps whatever date it already had.
        Date registrationStartDate = SetLoggerForDb.getDateFromString(periodData.getRegistrationStart());
        if (registrationStartDate != null) {
            periodDb.setRegistrationStartDate(registrationStartDate);
        }
        Date registrationFinishDate = SetLoggerForDb.getDateFromString(periodData.getRegistrationFinish());
        if (registrationFinishDate != null) {
            periodDb.setRegistrationFinishDate(registrationFinishDate);
        }

        // getLogisticData must not return null, since toString is called on its result.
        periodDb.setLogisticData(periodData.getLogisticData().toString());
        periodDb.setDecisionParam1(periodData.getDecisionParam1());
        periodDb.setDecisionParam2(periodData.getDecisionParam2());
        periodDb.setDecisionParam3(periodData.getDecisionParam3());
        periodDb.setPinsInfo(periodData.getPinsInfo());
        periodDb.setActivationEnergy(periodData.getActivationEnergy());
    }

    public PeriodsDb addPeriodToDatabase(PeriodData periodData, int utilzed) {
        periodDb = new PeriodsDb();
        this.periodData = periodData;
        setCurrentPeriod();
        periodDb.setUtilizedCount(utilzed);
        return periodDb;
    }
}
