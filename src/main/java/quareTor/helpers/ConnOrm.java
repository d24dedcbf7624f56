/*
 * Holds the application's single ORMLite connection source and its DAOs as static state shared by
 * all callers. The expected order is setConfigFileJson, then connectFromConfigFile to build a
 * SQLite or MySQL source from the JSON, then isDbConnected with that source, which stores it,
 * creates the DAOs and probes the database. Until that last step every DAO getter returns null.
 * Some DAOs stay null afterwards, depending on the database type and the AppSettings utility
 * flags.
 */
package quareTor.helpers;

import quareTor.AppSettings;
import quareTor.controller.ConfigFileController;
import quareTor.model.SettingsModelOrm;
import quareTor.model.databaseModel.ChangePasswordDb;
import quareTor.model.databaseModel.FourProbesLoggerDb;
import quareTor.model.databaseModel.LastReadDb;
import quareTor.model.databaseModel.LoggersDb;
import quareTor.model.databaseModel.MesurmentsDb;
import quareTor.model.databaseModel.PeriodsDb;
import quareTor.model.databaseModel.ProfilesDb;
import quareTor.model.databaseModel.ProfilesFieldDb;
import quareTor.model.databaseModel.SettingsDb;
import quareTor.model.databaseModel.TestReportDb;
import quareTor.model.databaseModel.entityTestReport.OrderEntityReportDb;
import quareTor.model.databaseModel.entityTestReport.UserQuareTor;
import quareTor.model.databaseModel.entityTestReport.device.EutReportDb;
import quareTor.model.databaseModel.entityTestReport.device.ModelDeviceReportDb;
import quareTor.model.databaseModel.entityTestReport.device.RfFreqDeviceDb;
import quareTor.model.databaseModel.entityTestReport.device.TypeDeviceReportDb;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import java.io.IOException;
import java.sql.SQLException;

import org.json.simple.JSONObject;

public class ConnOrm {
    private static ConnectionSource connectionSource;
    public static SettingsModelOrm orm;

    private static Dao<LastReadDb, Integer> daoLastRead;
    private static Dao<LoggersDb, Integer> daoLoggers;
    private static Dao<MesurmentsDb, Integer> daoMesurments;
    private static Dao<PeriodsDb, Integer> daoPeriods;
    private static Dao<ProfilesDb, Integer> daoProfiles;
    private static Dao<ProfilesFieldDb, Integer> daoProfilesField;
    private static Dao<SettingsDb, Integer> daoSettings;

    private static Dao<EutReportDb, Integer> daoEutReport;
    private static Dao<ModelDeviceReportDb, Integer> daoModelDeviceReport;
    private static Dao<OrderEntityReportDb, Integer> daoOrderEntityReport;
    private static Dao<UserQuareTor, Integer> daoTestUserReport;
    private static Dao<TypeDeviceReportDb, Integer> daoTypeDeviceReport;
    private static Dao<RfFreqDeviceDb, Integer> daoRfFreqReport;
    private static Dao<TestReportDb, Integer> daoTestReport;
    private static Dao<ChangePasswordDb, Integer> daoChangePassword;

    private static Dao<FourProbesLoggerDb, Integer> daoFourProbesLoggerDb;

    public static final int CURRENT_DB_VERSION = 15;
    public static final int NAME_DOT = 9;

    /**
     * Set by connectFromConfigFile and read by connectViaORM and updateSequence to choose the DAOs
     * and the SQL dialect.
     */
    private static boolean isMysql = false;

    private static JSONObject configFileJson;

    /**
     * Does nothing while no source is stored. The seven base DAOs come first on every call. The
     * user and password-change DAOs are created only on MySQL with the registration utility on,
     * and the report DAOs only when report creation is also on. The four-probe DAO is created
     * whenever the lab stand utility is on, on either database. A SQLException stops the chain,
     * leaving the remaining DAOs as they were, and is only printed.
     */
    private static void connectViaORM(){
        try {
            if (connectionSource != null) {
                daoLastRead = DaoManager.createDao(connectionSource, LastReadDb.class);
                daoLoggers = DaoManager.createDao(connectionSource, LoggersDb.class);
                daoMesurments = DaoManager.createDao(connectionSource, MesurmentsDb.class);
                daoPeriods = DaoManager.createDao(connectionSource, PeriodsDb.class);
                daoProfiles = DaoManager.createDao(connectionSource, ProfilesDb.class);
                daoProfilesField = DaoManager.createDao(connectionSource, ProfilesFieldDb.class);
                daoSettings = DaoManager.createDao(connectionSource, SettingsDb.class);

                if (isMysql && AppSettings.isRegistrationUtility()) {
                    daoTestUserReport = DaoManager.createDao(connectionSource, UserQuareTor.class);
                    daoChangePassword = DaoManager.createDao(connectionSource, ChangePasswordDb.class);

                    if (AppSettings.isCreateReport()){
                        daoEutReport = DaoManager.createDao(connectionSource, EutReportDb.class);
                        daoModelDeviceReport = DaoManager.createDao(connectionSource, ModelDeviceReportDb.class);
                        daoOrderEntityReport = DaoManager.createDao(connectionSource, OrderEntityReportDb.class);
                        daoTypeDeviceReport = DaoManager.createDao(connectionSource, TypeDeviceReportDb.class);
                        daoRfFreqReport = DaoManager.createDao(connectionSource, RfFreqDeviceDb.class);
                        daoTestReport = DaoManager.createDao(connectionSource, TestReportDb.class);
                    }
                }

                if (AppSettings.isLabStandUtility()){
                    daoFourProbesLoggerDb = DaoManager.createDao(connectionSource, FourProbesLoggerDb.class);
                }
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before connectFromConfigFile, which reads the stored JSON. A null result from the
     * controller ends the process with status 1.
     */
    public static void setConfigFileJson(ConfigFileController configFileController) {
        configFileJson = configFileController.getConfigFileData();

        if (configFileJson == null) System.exit(1);
    }

    /**
     * dbType chooses the branch. Any other value leaves the stored source unchanged and returns
     * it, which is null if none was made. On a SQLException the trace is printed and the previous
     * source is returned.
     */
    public static ConnectionSource connectFromConfigFile(){
        String dbType = configFileJson.get("dbType").toString();
        String url;
        String name;
        String pass;

        switch (dbType){
            case  "sqlite":
                // For SQLite the database file is db9.sqlite inside the user data folder, or
                // inside pathToDB when that key is present; with pathToDB "/data" the URL is
                // jdbc:sqlite:/data/db9.sqlite.
                String path = AppSettings.userDataFolder;

                Object pathValue = configFileJson.get("pathToDB");
                if (pathValue != null) path = pathValue.toString();

                try {
                    connectionSource = new JdbcConnectionSource("jdbc:sqlite:" + path + "/db9.sqlite");
                    isMysql = false;
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                break;

            case "mysql":
                url = "jdbc:mysql://" + String.valueOf(configFileJson.get("host")) + ":" + String.valueOf(configFileJson.get("port")) + "/" + String.valueOf(configFileJson.get("dbname"))
                        + "?useUnicode=true" + "&useJDBCCompliantTimezoneShift=true" + "&useLegacyDatetimeCode=false" + "&serverTimezone=UTC";
                // Unlike the URL parts, username and password must be present, because toString is
                // called on them directly.
                name = configFileJson.get("username").toString();
                pass = configFileJson.get("password").toString();
                // Set before the connection attempt, so it stays true even if the attempt fails.
                isMysql = true;

                try {
                    connectionSource = new JdbcConnectionSource(url, name, pass);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
        }

        return connectionSource;
    }
    public static ConnectionSource returnConnectionSource(){
        return connectionSource;
    }

    /**
     * Closes the stored source that the DAOs created from it depend on.
     */
    public static void closeConnection(){
        try {
            connectionSource.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static ConnectionSource getConnectionSource() {
        return connectionSource;
    }

    public static Dao<LastReadDb, Integer> getDaoLastRead() {
        return daoLastRead;
    }

    public static Dao<LoggersDb, Integer> getDaoLoggers() {
        return daoLoggers;
    }

    public static Dao<MesurmentsDb, Integer> getDaoMesurments() {
        return daoMesurments;
    }

    public static Dao<PeriodsDb, Integer> getDaoPeriods() {
        return daoPeriods;
    }

    public static Dao<ProfilesDb, Integer> getDaoProfiles() {
        return daoProfiles;
    }

    public static Dao<ProfilesFieldDb, Integer> getDaoProfilesField() {
        return daoProfilesField;
    }

    public static Dao<SettingsDb, Integer> getDaoSettings() {
        return daoSettings;
    }

    // Resets the auto-increment counters of the logger tables.
    public static void updateSequence() {
        // MySQL raises an AUTO_INCREMENT set below the largest existing id to one past that id.
        // Removing a table's sqlite_sequence row makes SQLite continue from the largest rowid
        // still present. In both cases, once the rows are deleted, ids start again at 1. Each DAO
        // only carries the raw SQL, and a failing statement skips the ones after it.
        try {
            if (isMysql){
                getDaoLoggers().executeRaw("ALTER TABLE loggers AUTO_INCREMENT = 1;");
                getDaoPeriods().executeRaw("ALTER TABLE periods AUTO_INCREMENT = 1;");
                getDaoMesurments().executeRaw("ALTER TABLE mesurments AUTO_INCREMENT = 1;");
                getDaoLastRead().executeRaw("ALTER TABLE lastRead AUTO_INCREMENT = 1;");
                getDaoProfiles().executeRaw("ALTER TABLE profiles AUTO_INCREMENT = 1;");
                getDaoProfilesField().executeRaw("ALTER TABLE profiles_fields AUTO_INCREMENT = 1;");
            }
            else {
                getDaoLoggers().updateRaw("delete from sqlite_sequence where name='loggers';");
                getDaoPeriods().updateRaw("delete from sqlite_sequence where name='periods';");
                getDaoMesurments().updateRaw("delete from sqlite_sequence where name='mesurments';");
                getDaoLastRead().updateRaw("delete from sqlite_sequence where name='lastRead';");
                getDaoProfiles().updateRaw("delete from sqlite_sequence where name='profiles';");
                getDaoProfilesField().updateRaw("delete from sqlite_sequence where name='profiles_fields';");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has side effects: it stores the given source as the shared one and rebuilds the DAOs before
     * probing. The database counts as connected when isTableExists on the lastRead DAO finishes
     * without a SQLException, whatever boolean it returns. So a reachable database without that
     * table still returns true.
     */
    public static boolean isDbConnected(ConnectionSource connectionSource) {
        if (connectionSource == null) return false;

        ConnOrm.connectionSource = connectionSource;
        ConnOrm.connectViaORM();

        boolean isConnect;
        try {
            getDaoLastRead().isTableExists();
            isConnect = true;
        } catch (SQLException e) {
            isConnect = false;
        }

        return isConnect;
    }

    /**
     * Reports the database type chosen by the last connectFromConfigFile call, and false before
     * any call.
     */
    public static boolean isIsMysql() {
        return isMysql;
    }

    /**
     * This report DAO and the ones below it stay null unless MySQL, the registration utility and
     * report creation are all on.
     */
    public static Dao<EutReportDb, Integer> getDaoEutReport() {
        return daoEutReport;
    }

    public static Dao<ModelDeviceReportDb, Integer> getDaoModelDeviceReport() {
        return daoModelDeviceReport;
    }

    public static Dao<OrderEntityReportDb, Integer> getDaoOrderEntityReport() {
        return daoOrderEntityReport;
    }

    /**
     * Null unless the database is MySQL with the registration utility on;
     * ConnOrmHelper.getUserList relies on it.
     */
    public static Dao<UserQuareTor, Integer> getDaoTestUserReport() {
        return daoTestUserReport;
    }

    public static Dao<TypeDeviceReportDb, Integer> getDaoTypeDeviceReport() {
        return daoTypeDeviceReport;
    }

    public static Dao<RfFreqDeviceDb, Integer> getDaoRfFreqReport() {
        return daoRfFreqReport;
    }

    public static Dao<TestReportDb, Integer> getDaoTestReport() {
        return daoTestReport;
    }

    public static Dao<ChangePasswordDb, Integer> getDaoChangePassword() {
        return daoChangePassword;
    }

    /**
     * Null unless the lab stand utility was on when the DAOs were built.
     */
    public static Dao<FourProbesLoggerDb, Integer> getDaoFourProbesLoggerDb() {
        return daoFourProbesLoggerDb;
    }
}
