/*
 * Saves data read from a LoggerNFC into the database through the DAOs of ConnOrm.
 * addLoggerToDatabase handles a first read: it fills a new LoggersDb and creates one period, every
 * measurement and a last-read record. updateLogger handles later reads:
 * isAddRegistrationFinishDate finds the latest period and opens a new one when the logger's start
 * date has changed. The logger, last-read and period rows are then updated, unseen measurements
 * are appended, and a previous period that never really started is deleted. The private helpers
 * read the shared fields, so they depend on one of the two public methods having set those fields
 * first.
 */
package quareTor.helpers.ormSetters;

import obdaFen.LoggerNFC;

import quareTor.helpers.ConnOrm;
import quareTor.helpers.actionColumn.MeasurementsCountInfo;
import quareTor.model.databaseModel.LastReadDb;
import quareTor.model.databaseModel.LoggersDb;
import quareTor.model.databaseModel.MesurmentsDb;
import quareTor.model.databaseModel.PeriodsDb;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class SetLoggerForDb {

    private LoggerNFC loggerNFC;
    private LoggersDb loggerDb;
    /**
     * Latest stored period of the logger being processed; after a start-date change it is replaced
     * by newPeriod.
     */
    private PeriodsDb actualPeriodForCurrentLogger;
    /**
     * Created lazily by setNecessarySetters together with setMeasurementsForDb and then kept for
     * the life of the instance.
     */
    private SetPeriodsForDb setPeriodsForDb;
    private SetMeasurementsForDb setMeasurementsForDb;
    /**
     * Last-read record of the current logger; it stays null until one is found in the logger's
     * collection or created.
     */
    private LastReadDb lastReadForCurrentLogger;

    /**
     * Period created during updateLogger when the logger's start date no longer matches the latest
     * stored period; null otherwise.
     */
    private PeriodsDb newPeriod;

    /**
     * Copies the logger metadata onto loggerDb. The calibration and expiration strings go through
     * getDateFromString, and a null result leaves the stored date untouched, so an unparseable
     * string on an update keeps the old value.
     */
    private void setLoggerDbField() {
        Date dateCalibration = getDateFromString(loggerNFC.getCalibration());
        if (dateCalibration != null) {
            loggerDb.setCalibrationDate(dateCalibration);
        }

        Date dateExpiration = getDateFromString(loggerNFC.getLoggerExpiration());
        if (dateExpiration != null) {
            loggerDb.setValidityDate(dateExpiration);
        }

        loggerDb.setTimeToLive(loggerNFC.getRecordingTimeLeft());
        loggerDb.setAar(loggerNFC.getAAR());
        loggerDb.setRadio(loggerNFC.hasRadio());
        loggerDb.setTemperature(loggerNFC.hasTemperature());
        loggerDb.setHumidity(loggerNFC.hasHumidity());
        loggerDb.setSecondaryTemperature(loggerNFC.hasSecondaryTemperature());
        loggerDb.setTemperature3(loggerNFC.hasTemperature3());
        loggerDb.setTemperature4(loggerNFC.hasTemperature4());
        loggerDb.setReferenceTemp(loggerNFC.getReferenceTemp());
        loggerDb.setFirmware(loggerNFC.getFirmware());
        loggerDb.setHardware(loggerNFC.getHardware());
        loggerDb.setUid(loggerNFC.getLoggerNo());
    }

    public void updateLogger(LoggerNFC loggerNFC, LoggersDb loggerDb) throws IOException, SQLException {
        // Resets the per-call state first, because one instance can serve several loggers in turn
        // and leftover period or last-read values would otherwise leak into this update.
        newPeriod = null;
        this.loggerNFC = loggerNFC;
        this.loggerDb = loggerDb;
        actualPeriodForCurrentLogger = null;
        lastReadForCurrentLogger = null;

        setLoggerDbField();
        setNecessarySetters();
        boolean addRegistrationFinishDate = false;
        // Besides returning the flag, this sets actualPeriodForCurrentLogger and
        // lastReadForCurrentLogger, and also newPeriod when the start date changed.
        addRegistrationFinishDate = isAddRegistrationFinishDate(loggerNFC, loggerDb, addRegistrationFinishDate);

        // Keeps the period found before any switch. It is the one checked for already stored
        // measurements, closed with a finish date, and possibly deleted at the end.
        PeriodsDb previousPeriod = actualPeriodForCurrentLogger;
        if (newPeriod != null) {
            // switch to the newly created period
            actualPeriodForCurrentLogger = newPeriod;
            ConnOrm.getDaoPeriods().refresh(actualPeriodForCurrentLogger);
        }

        if (actualPeriodForCurrentLogger != null) {

            // loggerDb already holds the metadata that setLoggerDbField copied from this read.
            ConnOrm.getDaoLoggers().update(loggerDb);
            ConnOrm.getDaoLoggers().refresh(loggerDb);

            // A logger whose first save stopped early has no last-read record yet.
            if (lastReadForCurrentLogger == null) {
                lastReadForCurrentLogger = new LastReadDb();
                lastReadForCurrentLogger.setLogger(loggerDb);
                ConnOrm.getDaoLastRead().create(lastReadForCurrentLogger);
            }
            // The read time is set before counting because returnLastReadCountUpdate passes it on
            // to MeasurementsCountInfo.
            lastReadForCurrentLogger.setLastDate(new Date());
            returnLastReadCountUpdate(lastReadForCurrentLogger);

            ConnOrm.getDaoLastRead().update(lastReadForCurrentLogger);
            ConnOrm.getDaoLastRead().refresh(lastReadForCurrentLogger);

            // Overwrites the cycle, thresholds, dates and other settings of the current period
            // (the new one, if created) with the values just read; the same object is returned.
            actualPeriodForCurrentLogger = setPeriodsForDb.updatePeriodsDb(actualPeriodForCurrentLogger,
                    loggerNFC.getPeriodData());

            ConnOrm.getDaoPeriods().update(actualPeriodForCurrentLogger);
            ConnOrm.getDaoPeriods().refresh(actualPeriodForCurrentLogger);

            SetMeasurementsForDb setMeasurementsForDb = new SetMeasurementsForDb();

            updateMeasurements(addRegistrationFinishDate, previousPeriod, setMeasurementsForDb);
            // Runs last, once actualPeriodForCurrentLogger is final, because it compares the start
            // dates of the previous and current periods.
            checkForNotStartedPeriods(previousPeriod);
        }
    }

    /**
     * Deletes the previous period when it was never really started (its start date is the epoch
     * or Integer.MAX_VALUE seconds) and a period with another start date has replaced it.
     */
    private void checkForNotStartedPeriods(PeriodsDb previousPeriod) throws SQLException {
            // When no new period was created, both references point to the same object, so
            // isDifferent is false and nothing is deleted.
            boolean isDifferent = !previousPeriod.getRegistrationStartDate().equals(actualPeriodForCurrentLogger.getRegistrationStartDate());
            // Integer.MAX_VALUE seconds times 1000L gives 2147483647000 ms; the long literal keeps
            // the product from overflowing int.
            boolean isFromStartButton = previousPeriod.getRegistrationStartDate().getTime() == Integer.MAX_VALUE * 1000L;
            boolean isFromNull = previousPeriod.getRegistrationStartDate().getTime() == 0L;

            if (isDifferent && (isFromStartButton || isFromNull)) {
                ConnOrm.getDaoPeriods().delete(previousPeriod);
                ConnOrm.updateSequence();
            }
    }

    /**
     * Stores only the readings not yet saved for previousPeriod, then closes that period when a
     * new one was opened.
     */
    private void updateMeasurements(boolean addRegistrationFinishDate, PeriodsDb previousPeriod, SetMeasurementsForDb setMeasurementsForDb) throws SQLException {
        if (loggerNFC.getTemperatures().size() > 0) {

            // if the first read measurement is already stored, skip everything up to the last stored one
            long firstTemp = loggerNFC.getTemperatures().firstEntry().getKey();
            // The last element of this list is taken below as the newest stored measurement of the
            // period.
            List<MesurmentsDb> periodMeasurements = ConnOrm.getDaoMesurments().queryBuilder().where().eq("period_id", previousPeriod.getId()).query();
            Iterator<Long> iteratorOfTimeStamp = loggerNFC.getTemperatures().keySet().iterator();
            List<MesurmentsDb> mesurmentsDbList = new ArrayList<>();
            // True only when the logger's oldest timestamp is already stored, meaning this read
            // overlaps an earlier one.
            boolean containsDate = periodMeasurements.stream().anyMatch(x -> x.getMesurmentDate().getTime() == firstTemp);
            long timeOfLast = 0;
            // For an empty list, get(size - 1) throws, which leaves timeOfLast at 0.
            try {
                timeOfLast = periodMeasurements.get(periodMeasurements.size() - 1).getMesurmentDate().getTime();
            } catch (Exception exception) {
                // no stored measurements for this period
            }

            // Example: the period stores 1000, 2000 and 3000, and the logger holds 1000 to 5000 in
            // steps of 1000. Keys 1000 to 3000 are skipped, 3000 clears the flag, and only 4000
            // and 5000 are built. If timeOfLast never appears among the keys, every key is
            // skipped.
            while (iteratorOfTimeStamp.hasNext()) {
                if (containsDate) {
                    // The Long key is unboxed, so values are compared, not references.
                    if (iteratorOfTimeStamp.next() == timeOfLast) {
                        containsDate = false;
                    }
                    continue;
                }
                long nextTime = iteratorOfTimeStamp.next();
                // When a new period was opened, the fresh readings belong to it, even though
                // previousPeriod was used to find what was already stored.
                if (addRegistrationFinishDate) {
                    // assigne all measurements to new period
                    mesurmentsDbList.add(setMeasurementsForDb.updateMeasurementsForDb(nextTime,
                            loggerNFC, newPeriod));
                } else {
                    mesurmentsDbList.add(setMeasurementsForDb.updateMeasurementsForDb(nextTime,
                            loggerNFC, previousPeriod));
                }
            }

            // just create whole list and you are good to go
            ConnOrm.getDaoMesurments().create(mesurmentsDbList);

            // Runs after the bulk create, so the date of the last new measurement is available as
            // a fallback finish date.
            setRegistrationFinishDate(loggerNFC, addRegistrationFinishDate, previousPeriod, mesurmentsDbList);
        }
    }

    /**
     * Only when a new period replaced it, this closes previousPeriod. The finish date comes from
     * the logger when non-zero, otherwise from the last new measurement, otherwise from the time
     * of this read.
     */
    private void setRegistrationFinishDate(LoggerNFC loggerNFC, boolean addRegistrationFinishDate, PeriodsDb previousPeriod, List<MesurmentsDb> mesurmentsDbList) throws SQLException {
        if (addRegistrationFinishDate) {
            // date of the current read
            Date registrationFinishDate = lastReadForCurrentLogger.getLastDate();
            // The value is used as epoch milliseconds through new Date; 0 means the logger
            // reported no finish date.
            if (loggerNFC.getRegistrationFinishDate() != 0) {
                registrationFinishDate = new Date(loggerNFC.getRegistrationFinishDate());
            } else {
                // no finish date from the logger, use the date of the last new measurement
                if (mesurmentsDbList.size() > 0) {
                    registrationFinishDate = mesurmentsDbList.get(mesurmentsDbList.size() - 1).getMesurmentDate();
                }
            }
            previousPeriod.setRegistrationFinishDate(registrationFinishDate);
            ConnOrm.getDaoPeriods().createOrUpdate(previousPeriod);

            ConnOrm.getDaoPeriods().refresh(previousPeriod);
        }
    }

    /**
     * Finds the latest period and the last-read record of loggerDb and decides whether a new
     * period must be opened. It returns true only when a new period was added beside an existing
     * one; when the start dates match, the incoming flag is returned unchanged.
     */
    private boolean isAddRegistrationFinishDate(LoggerNFC loggerNFC, LoggersDb loggerDb, boolean addRegistrationFinishDate) throws IOException {
        // The last period in the collection is taken as the current one, so the result follows the
        // collection's order.
        List<PeriodsDb> loggerPeriods = loggerDb.getPeriodsDb().stream().filter(x -> x.getLoggersDb().getId() == loggerDb.getId())
                .collect(Collectors.toList());
        // No period left (all deleted in History) takes the null branch below.
        actualPeriodForCurrentLogger = loggerPeriods.isEmpty() ? null : loggerPeriods.get(loggerPeriods.size() - 1);

        // Only the first matching last-read record is used; with none, the field stays null and
        // updateLogger creates a record.
        Optional<LastReadDb> first = loggerDb.getLastReadDbs().stream()
                .filter(x -> x.getLogger().getId() == loggerDb.getId()).findFirst();
        first.ifPresent(lastReadDb -> lastReadForCurrentLogger = lastReadDb);

        if (actualPeriodForCurrentLogger == null) {
            // dont have any period, we need to create it
            actualPeriodForCurrentLogger = setPeriodsForDb.addPeriodToDatabase(loggerNFC.getPeriodData(), loggerNFC.getUsedRecord());
            loggerDb.getPeriodsDb().add(actualPeriodForCurrentLogger);
            // A first period built from this read has no predecessor to close, so no finish date
            // is added.
            addRegistrationFinishDate = false;
        } else {
            // have some period and check start date
            if (loggerNFC.getPeriodData().getRegistrationStartDate() != actualPeriodForCurrentLogger.getRegistrationStartDate().getTime()) {
                // start date differs, so a new period is created
                newPeriod = setPeriodsForDb.addPeriodToDatabase(loggerNFC.getPeriodData(), loggerNFC.getUsedRecord());
                // Example: a stored start of 1000 ms and a logger start of 5000 ms differ, so a
                // second period is added and true tells updateLogger to close the old one.
                loggerDb.getPeriodsDb().add(newPeriod);
                addRegistrationFinishDate = true;
            }
        }
        return addRegistrationFinishDate;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone. On a ParseException it prints the
     * trace and returns null, which callers treat as "keep the current value". A new
     * SimpleDateFormat is built on each call, so no formatter instance is shared.
     */
    public static Date getDateFromString(String s) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // parsing the date
        try {
            return dateFormat.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * First read of a logger: creates the logger, its first period, all measurements and a
     * last-read record. SQL errors are printed and thrown on, so the caller sees a partial save; a
     * later read completes it.
     */
    public void addLoggerToDatabase(LoggerNFC loggerNFC) throws SQLException {
        loggerDb = new LoggersDb();
        this.loggerNFC = loggerNFC;
        setLoggerDbField();
        // Must come before the period and measurement steps below, which use the helpers it
        // creates.
        setNecessarySetters();

        try {
            ConnOrm.getDaoLoggers().create(loggerDb);
            ConnOrm.getDaoLoggers().refresh(loggerDb);

            actualPeriodForCurrentLogger = setPeriodsForDb.addPeriodToDatabase(loggerNFC.getPeriodData(), loggerNFC.getUsedRecord());
            loggerDb.getPeriodsDb().add(actualPeriodForCurrentLogger);

            ConnOrm.getDaoPeriods().refresh(actualPeriodForCurrentLogger);

            Iterator<Long> timeStampIterator = loggerNFC.getTemperatures().keySet().iterator();
            List<MesurmentsDb> mesurmentsList = new ArrayList<>();

            // Every timestamp of the read is stored without a duplicate check, since the logger
            // has no earlier rows.
            while (timeStampIterator.hasNext()) {
                long time = timeStampIterator.next();
                mesurmentsList.add(setMeasurementsForDb.updateMeasurementsForDb(time, loggerNFC, actualPeriodForCurrentLogger));
            }

            try {
                ConnOrm.getDaoMesurments().create(mesurmentsList);
                // Runs only after all measurements are created. If that create fails, no last-read
                // record exists, and updateLogger creates one on the next read.
                createLastRead();
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
                throw sqlException;
            }

        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds a last-read record with the current time and counts, adds it to the logger's
     * collection, then saves the logger with createOrUpdate.
     */
    private void createLastRead() throws SQLException {
        LastReadDb lastReadDb = new LastReadDb();
        lastReadDb.setLogger(loggerDb);
        lastReadDb.setLastDate(new Date());
        returnLastReadCountUpdate(lastReadDb);
        loggerDb.getLastReadDbs().add(lastReadDb);
        try {
            ConnOrm.getDaoLoggers().createOrUpdate(loggerDb);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            throw throwables;
        }
    }

    /**
     * Fills the count fields of lastReadDb and mirrors them into the MeasurementsCountInfo
     * singleton, keyed by logger id. The count string joins the number of readings and the number
     * expected from the time span and cycle, separated by File.separator. With no readings, all
     * three values become empty strings.
     */
    private void returnLastReadCountUpdate(LastReadDb lastReadDb) {
        long id = lastReadDb.getLogger().getId();
        Date lastDate = lastReadDb.getLastDate();
        if (!loggerNFC.getTemperatures().isEmpty()) {
            long lastTemp = loggerNFC.getTemperatures().lastEntry().getKey();
            long firstTemp = loggerNFC.getTemperatures().firstEntry().getKey();
            int measurementCycle = loggerNFC.getPeriodData().getMeasurementCycle();
            int size = loggerNFC.getTemperatures().size();
            // Example: first 0 ms, last 600000 ms and a cycle of 60 give 600 / 60 + 1 = 11
            // expected readings; with 9 readings the string is 9/11 where the separator is a
            // slash. A cycle of 0 throws ArithmeticException.
            long difference = ((lastTemp - firstTemp) / 1000) / measurementCycle + 1;
            String withDifference = size + File.separator + difference;
            lastReadDb.setMeasurementsCount(withDifference);
            lastReadDb.setNoMesForPeriod(String.valueOf(size));
            MeasurementsCountInfo.getInstance().putToMap(id, String.valueOf(size), withDifference, lastDate);
        } else {
            lastReadDb.setMeasurementsCount("");
            lastReadDb.setNoMesForPeriod("");
            MeasurementsCountInfo.getInstance().putToMap(id, "", "", lastDate);
        }
    }

    /**
     * Creates both helpers once per instance. Only setPeriodsForDb is checked, since the two are
     * only ever assigned together here.
     */
    private void setNecessarySetters() {
        if (setPeriodsForDb == null) {
            setMeasurementsForDb = new SetMeasurementsForDb();
            setPeriodsForDb = new SetPeriodsForDb();
        }
    }
}
