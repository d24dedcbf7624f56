/*
 * Loads, creates and deletes logger records through the ORM DAOs, and turns database rows into
 * MyLoggerNFC objects that carry their latest period and measurement data. getAllOrm reads every
 * logger plus two raw queries, one for the newest period per logger and one for the newest
 * measurement per period, and joins them in memory. The load methods fill per-channel time series
 * by delegating to MesurmentsModel. The constructor replaces the static PeriodModel and
 * MesurmentsModel shared by all instances, and PeriodModel reads LoggerModel.mesurmentsModel, so a
 * LoggerModel must exist before those PeriodModel calls. Most public methods print SQL errors and
 * return a default rather than throwing.
 */
package quareTor.model;

import quareTor.LoggerNFCPeriodData;
import quareTor.MyLoggerNFC;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.actionColumn.MeasurementsCountInfo;
import quareTor.helpers.ormSetters.SetLoggerForDb;
import quareTor.model.databaseModel.LastReadDb;
import quareTor.model.databaseModel.LoggersDb;
import quareTor.model.databaseModel.MesurmentsDb;
import quareTor.model.databaseModel.PeriodStringDb;
import quareTor.model.databaseModel.PeriodsDb;
import quareTor.model.databaseModel.StringMeasurementsDb;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class LoggerModel {

    private static int counter = 0;
    private static PeriodModel periodModel;
    /**
     * Package-private and static so that PeriodModel can reach it. Each new LoggerModel replaces
     * it with a fresh instance.
     */
    static MesurmentsModel mesurmentsModel;
    /**
     * Created lazily by updateLoggerORM or addLoggerOrm on first use, then reused by this
     * instance.
     */
    private SetLoggerForDb setLogger;

    public LoggerModel() {
        periodModel = new PeriodModel();
        mesurmentsModel = new MesurmentsModel();
    }

    /**
     * Looks up the first logger whose uid column equals the argument and refreshes it from the
     * database. Returns null when the loggers table does not exist or a SQLException is caught.
     */
    public LoggersDb existLoggerOrm(String uid) {
        LoggersDb loggerDb = null;
        Dao<LoggersDb, Integer> daoLogger = ConnOrm.getDaoLoggers();
        try {
            if (daoLogger.isTableExists()) {
                loggerDb = daoLogger.queryBuilder().where().eq("uid", uid).queryForFirst();
                daoLogger.refresh(loggerDb);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return loggerDb;
    }

    /**
     * Updating is delegated to the lazily created SetLoggerForDb, and its IOException and
     * SQLException reach the caller.
     */
    public void updateLoggerORM(LoggersDb loggersDb, MyLoggerNFC loggerNFC) throws IOException, SQLException {
        if (setLogger == null) {
            setLogger = new SetLoggerForDb();
        }
        setLogger.updateLogger(loggerNFC, loggersDb);
    }

    /**
     * Joins in memory instead of querying per logger: periods holds one row per logger (its
     * highest period id) and stringMeasurements holds one row per period (its highest measurement
     * id), so each logger costs at most two list scans. A logger with no period is returned
     * without period data. On SQLException the result is an empty list.
     */
    public List<MyLoggerNFC> getAllOrm() {
        try {
            List<LoggersDb> loggers = ConnOrm.getDaoLoggers().queryBuilder().query();
            final List<PeriodStringDb> periods = getPeriodStringDbs();
            final List<StringMeasurementsDb> stringMeasurements = getStringMeasurements();
            return loggers.stream().map(loggerDb -> {
                MyLoggerNFC loggerOrm = createLoggerOrm(loggerDb);
                // Compares the period row's logger id with the logger's id. findFirst is enough
                // because the query yields at most one period per logger id.
                Optional<PeriodStringDb> latestPeriod = periods.stream().filter(per -> per.getLoggersDb() == loggerDb.getId()).findFirst();
                if (latestPeriod.isPresent()) {
                    PeriodStringDb periodStringDb = latestPeriod.get();
                    LoggerNFCPeriodData latestPeriodBy = periodModel.getLatestPeriodBy(periodStringDb);
                    Optional<StringMeasurementsDb> latestMeasurement = stringMeasurements.stream().filter(sM -> sM.getPeriodsId() == periodStringDb.getId()).findFirst();
                    latestMeasurement.ifPresent(stringMeasurementsDb -> {
                        // The cast to short keeps the low 16 bits, so a stored 215 stays 215,
                        // while a value outside the short range would wrap.
                        latestPeriodBy.setLastRecordedTemp((short) stringMeasurementsDb.getTemperature());
                        // Humidity is copied only for loggers that report humidity and only when
                        // positive, so a stored 0 leaves the period's last humidity unset.
                        if (loggerOrm.hasHumidity() && stringMeasurementsDb.getHumidity() > 0) {
                            latestPeriodBy.setLastRecordedHumidity((short) stringMeasurementsDb.getHumidity());
                        }
                        // An empty date column leaves the last measurement date at its default
                        // instead of failing on getTime.
                        if (stringMeasurementsDb.getMeasurementDate() != null) {
                            latestPeriodBy.setLastMeasurementDate(stringMeasurementsDb.getMeasurementDate().getTime());
                        }

                    });
                    // Attached only when a period matched. The measurement values above are set on
                    // this same object before it is attached.
                    loggerOrm.setPeriodData(latestPeriodBy);
                }
                return loggerOrm;
            }).collect(Collectors.toList());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * The subquery picks MAX(id) per logger_id, so each logger's highest-id period is returned.
     * The mapper passes the first sixteen columns as strings by position, so the PeriodStringDb
     * constructor depends on the column order of the periods table.
     */
    private List<PeriodStringDb> getPeriodStringDbs() throws SQLException {
        ConnOrm.getDaoPeriods().queryRaw("SELECT * FROM `periods` WHERE id IN (SELECT MAX(id)FROM `periods` GROUP BY `logger_id`)", (names, values) -> {
            return new Object();
        }).getResults();

        GenericRawResults<PeriodStringDb> rawResults = ConnOrm.getDaoPeriods().queryRaw("SELECT * FROM `periods` WHERE id IN (SELECT MAX(id)FROM `periods` GROUP BY `logger_id`)", (names, values) -> {
            return new PeriodStringDb(
                    values[0],
                    values[1],
                    values[2],
                    values[3],
                    values[4],
                    values[5],
                    values[6],
                    values[7],
                    values[8],
                    values[9],
                    values[10],
                    values[11],
                    values[12],
                    values[13],
                    values[14],
                    values[15]);
        });

        return rawResults.getResults();
    }

    /**
     * Copies the logger row into a new MyLoggerNFC. Calibration and validity dates must be
     * non-null, since they are stored as epoch millis through getTime.
     */
    private MyLoggerNFC createLoggerOrm(LoggersDb loggerDb) {
        MyLoggerNFC logger = new MyLoggerNFC();

        logger.setId(loggerDb.getId());
        logger.setFirmware(Integer.valueOf(loggerDb.getFirmware()));
        logger.setHardware(Integer.valueOf(loggerDb.getHardware()));
        logger.setLoggerNo(loggerDb.getUid());
        logger.setCalibrationDate(loggerDb.getCalibrationDate().getTime());
        logger.setLoggerExpirationDate(loggerDb.getValidityDate().getTime());
        logger.setRadio(loggerDb.isRadio());
        logger.setHumidity(loggerDb.isHumidity());
        logger.setTemperature(loggerDb.isTemperature());
        logger.setSecondaryTemperature(loggerDb.isSecondaryTemperature());
        logger.setTemperature3(loggerDb.isTemperature3());
        logger.setTemperature4(loggerDb.isTemperature4());
        logger.setAAR(loggerDb.getAar());
        logger.setReferenceTemp(loggerDb.getReferenceTemp());

        return logger;
    }

    /**
     * Requires the logger's period data to be set, as getAllOrm does when a period exists. Loads
     * every measurement row of that period and builds one time-keyed map for each channel the
     * logger has. Any exception is printed and ends loading, so channels after the failing one
     * stay unset.
     */
    public void loadMesurmentsData(MyLoggerNFC logger) {
        try {
            List<MesurmentsDb> measurements = ConnOrm.getDaoMesurments().query(ConnOrm.getDaoMesurments().queryBuilder().where().eq("period_id", logger.getPeriodData().getId()).prepare());

            if (logger.hasTemperature())
                logger.setTemperatures(mesurmentsModel.getLatestMeasurementsFromList(measurements, "temperature"));
            if (logger.hasHumidity())
                logger.setHumidities(mesurmentsModel.getLatestMeasurementsFromList(measurements, "humidity"));
            if (logger.hasSecondaryTemperature())
                logger.setSecondaryTemperatures(mesurmentsModel.getLatestMeasurementsFromList(measurements, "secondaryTemperature"));
            if (logger.hasTemperature3())
                logger.setTemperatures3(mesurmentsModel.getLatestMeasurementsFromList(measurements, "temperature3"));
            if (logger.hasTemperature4())
                logger.setTemperatures4(mesurmentsModel.getLatestMeasurementsFromList(measurements, "temperature4"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the highest-id measurement of every period. Columns are read by position: id, period
     * id, description, date, temperature, humidity, three further temperature channels, then
     * light. A null or non-numeric value in a numeric column makes Integer.parseInt throw
     * NumberFormatException.
     */
    private List<StringMeasurementsDb> getStringMeasurements() throws SQLException {
        GenericRawResults<StringMeasurementsDb> rawResults = ConnOrm.getDaoMesurments().queryRaw("SELECT * FROM `mesurments` WHERE id IN (SELECT MAX(id)FROM `mesurments` GROUP BY `period_id`)", (names, values) -> {
            return StringMeasurementsDb.builder()
                            .setId(Integer.parseInt(values[0]))
                            .setPeriodsId(Integer.parseInt(values[1]))
                            .setDescription(values[2])
                            .setMesurmentDate(values[3])
                            .setTemperature(Integer.parseInt(values[4]))
                            .setHumidity(Integer.parseInt(values[5]))
                            .setSecondaryTemperature(Integer.parseInt(values[6]))
                            .setTemperature3(Integer.parseInt(values[7]))
                            .setTemperature4(Integer.parseInt(values[8]))
                            .setLight(Integer.parseInt(values[9]))
                            .build();
        });
        return rawResults.getResults();
    }

    /**
     * Same per-channel fill as loadMesurmentsData, but on a list the caller already fetched, so no
     * query runs here.
     */
    public void loadAllMeasurements(MyLoggerNFC logger, List<MesurmentsDb> measurements) {
        try {

            if (logger.hasTemperature())
                logger.setTemperatures(mesurmentsModel.getLatestMeasurementsFromList(measurements, "temperature"));
            if (logger.hasHumidity())
                logger.setHumidities(mesurmentsModel.getLatestMeasurementsFromList(measurements, "humidity"));
            if (logger.hasSecondaryTemperature())
                logger.setSecondaryTemperatures(mesurmentsModel.getLatestMeasurementsFromList(measurements, "secondaryTemperature"));
            if (logger.hasTemperature3())
                logger.setTemperatures3(mesurmentsModel.getLatestMeasurementsFromList(measurements, "temperature3"));
            if (logger.hasTemperature4())
                logger.setTemperatures4(mesurmentsModel.getLatestMeasurementsFromList(measurements, "temperature4"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives each channel the logger has a one-entry map that holds the measurement stored for
     * periodId. For example, a row taken at time t with temperature 215 yields temperatures
     * {t=215}. If the map has no entry for periodId, no series is set.
     */
    public void loadLastEntryForReport(MyLoggerNFC logger, Map<Long, StringMeasurementsDb> map, long periodId) {
        try {
            // The map is keyed by Long, so the long periodId is boxed to Long before the lookup.
            StringMeasurementsDb stringMeasurementsDb = map.get(periodId);
            if (stringMeasurementsDb != null) {
                long time = stringMeasurementsDb.getMeasurementDate().getTime();
                if (logger.hasTemperature()) {
                    short temperature = (short) stringMeasurementsDb.getTemperature();
                    final TreeMap<Long, Short> temperatures = new TreeMap<>();
                    temperatures.put(time, temperature);
                    logger.setTemperatures(temperatures);
                }
                if (logger.hasHumidity()) {
                    short humidity = (short) stringMeasurementsDb.getHumidity();
                    final TreeMap<Long, Short> treeMap = new TreeMap<>();
                    treeMap.put(time, humidity);
                    logger.setHumidities(treeMap);
                }
                if (logger.hasSecondaryTemperature()) {
                    short temperature = (short) stringMeasurementsDb.getSecondaryTemperature();
                    final TreeMap<Long, Short> treeMap = new TreeMap<>();
                    treeMap.put(time, temperature);
                    logger.setSecondaryTemperatures(treeMap);
                }
                if (logger.hasTemperature3()) {
                    short temperature = (short) stringMeasurementsDb.getTemperature3();
                    final TreeMap<Long, Short> treeMap = new TreeMap<>();
                    treeMap.put(time, temperature);
                    logger.setTemperatures3(treeMap);
                }
                if (logger.hasTemperature4()) {
                    short temperature = (short) stringMeasurementsDb.getTemperature4();
                    final TreeMap<Long, Short> treeMap = new TreeMap<>();
                    treeMap.put(time, temperature);
                    logger.setTemperatures4(treeMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a blank MyLoggerNFC when the query throws SQLException, otherwise the logger built
     * from the matching row.
     */
    public MyLoggerNFC getById(long loggerId) {
        MyLoggerNFC loggerNFC = new MyLoggerNFC();
        try {
            LoggersDb loggersDb = ConnOrm.getDaoLoggers().queryBuilder().where().eq("id", loggerId).queryForFirst();
            loggerNFC = createLoggerOrm(loggersDb);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return loggerNFC;
    }

    /**
     * Deletes in dependency order: the measurements of each period, then the last-read rows, then
     * the periods, then the logger itself. After that it drops the logger from
     * MeasurementsCountInfo and calls updateSequence. Returns true only if every step finished
     * without a SQLException.
     */
    public boolean delete(MyLoggerNFC logger) {
        boolean isCorrect = false;
        try {
            LoggersDb loggersDb = ConnOrm.getDaoLoggers().queryBuilder().where().eq("uid", logger.getLoggerNo()).queryForFirst();
            List<PeriodsDb> periodsDbList = ConnOrm.getDaoPeriods().query(ConnOrm.getDaoPeriods().queryBuilder().where().eq("logger_id", loggersDb.getId()).prepare());
            List<Integer> periodsId = new ArrayList<>();
            List<PreparedDelete<MesurmentsDb>> preparedDeletes = new ArrayList<>();
            DeleteBuilder<MesurmentsDb, Integer> mesurmentsDbIntegerDeleteBuilder = ConnOrm.getDaoMesurments().deleteBuilder();
            // Collects the period ids for the single deleteIds call below while removing each
            // period's measurements.
            for (PeriodsDb periodsDb : periodsDbList) {
                periodsId.add(periodsDb.getId());
                mesurmentsDbIntegerDeleteBuilder.where().eq("period_id", periodsDb.getId());
                mesurmentsDbIntegerDeleteBuilder.delete();

            }
            DeleteBuilder<LastReadDb, Integer> lastReadDbIntegerDeleteBuilder = ConnOrm.getDaoLastRead().deleteBuilder();
            lastReadDbIntegerDeleteBuilder.where().eq("logger_id", loggersDb.getId());
            lastReadDbIntegerDeleteBuilder.delete();
            ConnOrm.getDaoPeriods().deleteIds(periodsId);
            ConnOrm.getDaoLoggers().delete(loggersDb);

            // Reached only after the database deletes succeed, so the count info is left alone
            // when any delete fails.
            MeasurementsCountInfo.getInstance().removeOne(loggersDb.getId());
            ConnOrm.updateSequence();
            isCorrect = true;


        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isCorrect;
    }

    /**
     * Insertion is delegated to SetLoggerForDb, and its SQLException reaches the caller instead of
     * being printed.
     */
    public void addLoggerOrm(MyLoggerNFC logger) throws SQLException {
        if (setLogger == null) {
            setLogger = new SetLoggerForDb();
        }
        setLogger.addLoggerToDatabase(logger);
    }
}
