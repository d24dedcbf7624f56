/*
 * Brings the application's database schema up to ConnOrm.CURRENT_DB_VERSION when a DbVersionOrm is
 * built with a connection source. First a fresh SettingsModelOrm is assigned to ConnOrm.orm and
 * the stored version is read. A database with no version gets every table and the default profiles
 * created and is stamped with the current version. An existing one has its report, login and
 * lab-stand tables checked against the app settings. When the stored version differs from the
 * current one, updateDatabase runs numbered steps in ascending order, and finally every lastRead
 * row has its measurements count cleared.
 */
package quareTor.helpers;

import quareTor.AppSettings;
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

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DbVersionOrm {
  /**
   * Used by TableUtils to create and drop tables; only the one-argument constructor sets it, so an
   * instance from the no-argument constructor holds null here.
   */
  private ConnectionSource connectionSource;

  public DbVersionOrm() {
  }

  /**
   * Order matters: DbRequiredUpdate also builds ConnOrm.orm and may create a new schema, and
   * updateDatabase relies on that. deleteMeasurementsCount runs whether or not an update was
   * needed.
   */
  public DbVersionOrm(ConnectionSource connectionSource) {
    this.connectionSource = connectionSource;
    if (DbRequiredUpdate()) {
      updateDatabase();
    }
    deleteMeasurementsCount();
  }


  private void updateDatabase() {
    // The version is read once; each step compares against this local copy. A database at 2
    // therefore enters every later block whose other conditions hold, all in one call.
    int version = Integer.parseInt(ConnOrm.orm.getCurrentDbVersion());
    //update to database 3
    if (version < 3) {
      try {
        // The existing field rows are read before the tables are dropped, so they can be written
        // back into the recreated tables afterwards.
        List<ProfilesFieldDb> fieldsDbList = ConnOrm.getDaoProfilesField()
                                                    .query(ConnOrm.getDaoProfilesField()
                                                                  .queryBuilder()
                                                                  .prepare());

        if (ConnOrm.getDaoProfiles().isTableExists()) {
          TableUtils.dropTable(connectionSource, ProfilesDb.class, true);
        }
        if (ConnOrm.getDaoProfilesField().isTableExists()) {
          TableUtils.dropTable(connectionSource, ProfilesFieldDb.class, true);
        }

        TableUtils.createTableIfNotExists(connectionSource, ProfilesDb.class);
        TableUtils.createTableIfNotExists(connectionSource, ProfilesFieldDb.class);

        // The recreated tables get the three default profiles first; the saved rows are then
        // merged in with createOrUpdate, which updates a row whose id already exists instead of
        // inserting a second one.
        createProfilesAndFields();

        for (ProfilesFieldDb profilesFieldDb : fieldsDbList) {
          ConnOrm.getDaoProfilesField().createOrUpdate(profilesFieldDb);
          ConnOrm.getDaoProfiles().createOrUpdate(profilesFieldDb.getProfilesDb());
        }
        // Version 3 is recorded only when no SQLException occurs; after a failure the local
        // version stays below 3 and the later steps still run.
        ConnOrm.orm.setDbVersion(3);
        version = 3;
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }

    //update to database 4
    if (version < 4) {
      // From here through step 8, the version is stamped after the try even when the try throws,
      // so a failed step is not retried on the next start.
      try {
        // The ALTER only runs if the column is missing, so the step can be repeated.
        if (isColumnMissing("logisticData", "periods")) {
          ConnOrm.getDaoPeriods()
                 .executeRaw("ALTER TABLE `periods` ADD COLUMN `logisticData` TEXT;");
        }

        List<ProfilesDb> shippingProfiles = ConnOrm.getDaoProfiles()
                                                   .query(ConnOrm.getDaoProfiles()
                                                                 .queryBuilder()
                                                                 .where()
                                                                 .eq("name", "Shipping")
                                                                 .prepare());
        // The __tempHistBins field, tied to a new Shipping profile object, is added only when no
        // profile named Shipping exists, so a database that already has one keeps a single
        // Shipping profile.
        if (shippingProfiles.size() == 0) {
          ConnOrm.getDaoProfilesField()
                 .createOrUpdate(new ProfilesFieldDb("__tempHistBins",
                                                     "-10;0;2;30;40;70",
                                                     new ProfilesDb("Shipping")));
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
      //finish update database to version 4
      ConnOrm.orm.setDbVersion(4);
      version = 4;
    }

    //update to database 5
    if (version < 5) {
      try {
        // Each ALTER is guarded by isColumnMissing, so running step 5 again on a partly upgraded
        // table adds only the columns that are still absent.
        if (isColumnMissing("temperature3", "mesurments")) {
          ConnOrm.getDaoMesurments()
                 .executeRaw("ALTER TABLE `mesurments` ADD COLUMN `temperature3` INTEGER;");
        }
        if (isColumnMissing("temperature4", "mesurments")) {
          ConnOrm.getDaoMesurments()
                 .executeRaw("ALTER TABLE `mesurments` ADD COLUMN `temperature4` INTEGER;");

        }

        // The logger columns are booleans with DEFAULT (0), so existing logger rows read false;
        // the measurement columns above are INTEGER with no default.
        if (isColumnMissing("temperature3", "loggers")) {
          ConnOrm.getDaoLoggers()
                 .executeRaw("ALTER TABLE `loggers` ADD COLUMN `temperature3` BOOLEAN DEFAULT (0);");
        }

        if (isColumnMissing("temperature4", "loggers")) {
          ConnOrm.getDaoLoggers()
                 .executeRaw("ALTER TABLE `loggers` ADD COLUMN `temperature4` BOOLEAN DEFAULT (0);");
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
      //finish update database to version 5
      ConnOrm.orm.setDbVersion(5);
      version = 5;
    }

    //update to database 6
    if (version < 6) {
      try {
        if (isColumnMissing("light", "mesurments")) {
          ConnOrm.getDaoMesurments()
                 .executeRaw("ALTER TABLE `mesurments` ADD COLUMN `light` INTEGER;");
        }
        if (isColumnMissing("light", "loggers")) {
          ConnOrm.getDaoLoggers()
                 .executeRaw("ALTER TABLE `loggers` ADD COLUMN `light` BOOLEAN DEFAULT (0);");
        }
        if (isColumnMissing("rssi", "loggers")) {
          ConnOrm.getDaoLoggers()
                 .executeRaw("ALTER TABLE `loggers` ADD COLUMN `rssi` INTEGER DEFAULT (0);");
        }

        if (isColumnMissing("battery_voltage", "loggers")) {
          ConnOrm.getDaoLoggers()
                 .executeRaw("ALTER TABLE `loggers` ADD COLUMN `battery_voltage` INTEGER DEFAULT (0);");
        }
        if (isColumnMissing("rf_date", "loggers")) {
          ConnOrm.getDaoLoggers()
                 .executeRaw("ALTER TABLE `loggers` ADD COLUMN `rf_date` DATE DEFAULT (0);");
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
      //finish update database to version 6
      ConnOrm.orm.setDbVersion(6);
      version = 6;
    }
    // update database to version 7
    if (version < 7) {
      try {
        if (isColumnMissing("referenceTemp", "loggers")) {
          ConnOrm.getDaoLoggers()
                 .executeRaw("ALTER TABLE `loggers` ADD COLUMN `referenceTemp` DATE DEFAULT (0);");
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
      //finish update database to version 7
      ConnOrm.orm.setDbVersion(7);
    }

    //update database to version 8
    if (version < 8) {
      try {
        // The lastRead table is created only when absent, so a database that already has it keeps
        // its rows.
        if (! ConnOrm.getDaoLastRead().isTableExists()) {
          TableUtils.createTableIfNotExists(connectionSource, LastReadDb.class);
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
      //finish update database to version 8
      ConnOrm.orm.setDbVersion(8);
    }

    //update database to version 9
    if (version < 9) {
      // Unlike steps 4 to 8, version 9 is set inside the try, so a failed ALTER leaves the version
      // unchanged and step 9 runs again on the next start.
      try {

        if (isColumnMissing("utilizedCount", "periods")) {
          ConnOrm.getDaoLoggers()
                 .executeRaw("ALTER TABLE `periods` ADD COLUMN `utilizedCount` INTEGER DEFAULT (0);");
        }
        if (isColumnMissing("measurementsCount", "lastRead")) {
          ConnOrm.getDaoLastRead()
                 .executeRaw("ALTER TABLE `lastRead` ADD COLUMN `measurementsCount` VARCHAR(255);");
        }
        //finish update database to version 9
        ConnOrm.orm.setDbVersion(9);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    //update database to version 10
    if (version < 10) {
      try {

        // The reportFeature setting stores true only when report creation is enabled and
        // ConnOrm.isIsMysql() is true; checkReportFeature later keeps this value in step with the
        // app settings.
        SettingsDb report = new SettingsDb(DbSettings.reportFeature.name(),
                                           String.valueOf(AppSettings.isCreateReport() && ConnOrm.isIsMysql()));
        ConnOrm.getDaoSettings().create(report);
        if (ConnOrm.isIsMysql()) {
          if (AppSettings.isCreateReport()) {
            createTableForReport();
          }
          if (AppSettings.isRegistrationUtility()) {
            createUserTable();
          }
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
      //finish update database to version 10
      ConnOrm.orm.setDbVersion(10);
    }

    //update database to version11
    if (version < 11 && ConnOrm.isIsMysql() && AppSettings.isRegistrationUtility()) {
      // Step 11 runs only when ConnOrm.isIsMysql() is true and the registration utility is on, and
      // it records version 11 only if all three calls succeed. Step 13 below is unconditional, so
      // a skipped step 11 is still followed by a higher stamped version.
      try {
        changeUserConstraints();
        TableUtils.createTableIfNotExists(connectionSource, ChangePasswordDb.class);
        ConnOrm.orm.setDbVersion(11);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    //update database to version 12
    if (version < 12 && ConnOrm.isIsMysql()) {
      // The requireLogin setting is added with value "true" only for databases where
      // ConnOrm.isIsMysql() is true.
      ConnOrm.orm.addVariableSettings(DbSettings.requireLogin.name(), "true");
      ConnOrm.orm.setDbVersion(12);
    }
    if (version < 13) {
         // Steps 13 and 14 have no database-type condition, so every database gets these settings.
         ConnOrm.orm.addVariableSettings(DbSettings.buzzerActive.name(), "false");
         ConnOrm.orm.addVariableSettings(DbSettings.autoScanStatus.name(), "true");
         ConnOrm.orm.addVariableSettings(DbSettings.showAutoScan.name(), "true");
      ConnOrm.orm.setDbVersion(13);
    }
    if (version < 14) {
      ConnOrm.orm.addVariableSettings(DbSettings.geoLocation.name(),"false");
      ConnOrm.orm.setDbVersion(14);
    }

    if (version < 15) {
      try{
        // noMesForPeriod is added as VARCHAR(20) text; as in steps 4 to 8, version 15 is stamped
        // outside the try.
        if (isColumnMissing("noMesForPeriod", "lastRead")){
          ConnOrm.getDaoLastRead().executeRaw("ALTER TABLE `lastRead` ADD COLUMN `noMesForPeriod` VARCHAR(20);");
        }
      }
      catch (SQLException throwables) {
        throwables.printStackTrace();
      }
      ConnOrm.orm.setDbVersion(15);
    }
  }

  /**
   * An SQLException from the admin lookup or save reaches step 11, which then skips creating the
   * password-change table and recording version 11.
   */
  private void changeUserConstraints() throws SQLException {
    UserQuareTor userQuareTor = ConnOrm.getDaoTestUserReport()
                                   .queryBuilder()
                                   .where()
                                   .eq("login", "admin")
                                   .queryForFirst();
    // Null when no user has the admin login; there is then no admin row to update.
    if (userQuareTor != null) {
      userQuareTor.setNewAdminDataVersion();
      ConnOrm.getDaoTestUserReport().createOrUpdate(userQuareTor);
    }
    // Runs after any admin row is saved; errors from dropping the indexes are swallowed, so a
    // second run on already dropped indexes does not abort the step.
    dropUniqueConstraints();
  }

  /**
   * One ALTER statement drops both unique indexes on the user table, using DROP INDEX syntax; its
   * only caller runs under the ConnOrm.isIsMysql() check of step 11.
   */
  private void dropUniqueConstraints() {
    try {
      ConnOrm.getDaoTestUserReport()
             .executeRaw("ALTER TABLE user DROP INDEX email , DROP INDEX login;");
    } catch (SQLException ignored) {
    }
  }

  /**
   * Creates the six report tables when absent; the first SQLException stops the remaining
   * creations and reaches the caller.
   */
  private void createTableForReport() throws SQLException {
    TableUtils.createTableIfNotExists(connectionSource, EutReportDb.class);
    TableUtils.createTableIfNotExists(connectionSource, ModelDeviceReportDb.class);
    TableUtils.createTableIfNotExists(connectionSource, OrderEntityReportDb.class);
    TableUtils.createTableIfNotExists(connectionSource, RfFreqDeviceDb.class);
    TableUtils.createTableIfNotExists(connectionSource, TypeDeviceReportDb.class);
    TableUtils.createTableIfNotExists(connectionSource, TestReportDb.class);

  }

  private void createUserTable() throws SQLException {
    // createTableIfNotExists returns 0 when the table already exists, so the admin user is
    // inserted only into a freshly created user table.
    int createdCount = TableUtils.createTableIfNotExists(connectionSource, UserQuareTor.class);
    if (createdCount != 0) {
      createAdmin();
    }
  }

  /**
   * Returns true when the column is NOT present in the given table.
   */
  private boolean isColumnMissing(String nameOfColumn, String tableName) {
    // The array starts empty, so an unknown table name or a failed query leaves no columns, and
    // the method then reports the column as missing. queryRaw selects from the table and only its
    // header names are used.
    String[] columns = new String[0];
    try {
      switch (tableName) {
        case "profiles_fields":
          columns = ConnOrm.getDaoProfilesField().queryBuilder().queryRaw().getColumnNames();
          break;
        case "settings":
          columns = ConnOrm.getDaoSettings().queryBuilder().queryRaw().getColumnNames();
          break;
        case "profiles":
          columns = ConnOrm.getDaoProfiles().queryBuilder().queryRaw().getColumnNames();
          break;
        case "mesurments":
          columns = ConnOrm.getDaoMesurments().queryBuilder().queryRaw().getColumnNames();
          break;
        case "loggers":
          columns = ConnOrm.getDaoLoggers().queryBuilder().queryRaw().getColumnNames();
          break;
        case "periods":
          columns = ConnOrm.getDaoPeriods().queryBuilder().queryRaw().getColumnNames();
          columns = ConnOrm.getDaoPeriods().queryBuilder().queryRaw().getColumnNames();
          break;
        case "lastRead":
          columns = ConnOrm.getDaoLastRead().queryBuilder().queryRaw().getColumnNames();
          break;
        default:
          break;
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    boolean isExist = false;
    // The names are compared exactly with equals; for example, isColumnMissing("light", "loggers")
    // returns false once step 6 has added that column.
    for (String columnName : columns) {
      if (columnName.equals(nameOfColumn)) {
        isExist = true;
        break;
      }
    }
    return !isExist;
  }

  private boolean DbRequiredUpdate() {
    // For a new database this returns false, because getCurrentDbVersion then answers with
    // CURRENT_DB_VERSION after creating and stamping the schema.
    return getCurrentDbVersion() != ConnOrm.CURRENT_DB_VERSION;
  }

  private int getCurrentDbVersion() {
    // ConnOrm.orm is replaced on each call, so the settings model wraps this instance's connection
    // source.
    ConnOrm.orm = new SettingsModelOrm(connectionSource);
    // An existing database has its optional feature tables reconciled with the app settings before
    // its stored version is parsed; for example, a stored "9" returns 9, and updateDatabase then
    // runs if CURRENT_DB_VERSION differs.
    if (! ConnOrm.orm.getCurrentDbVersion().equals("NOT SET DATABASE")) {
      checkReportFeature();
      checkLoginFeature();
      createLabStandUtilityTable();
      return Integer.parseInt(ConnOrm.orm.getCurrentDbVersion());
    } else {
      createDataBaseOrm();
      setDbVersion();
    }
    return ConnOrm.CURRENT_DB_VERSION;
  }

  private void checkLoginFeature() {
    // The user and password-change tables are ensured only when ConnOrm.isIsMysql() is true and
    // registration is on; a user table created here also gets the admin row through
    // createUserTable.
    if (ConnOrm.isIsMysql() && AppSettings.isRegistrationUtility()) {
      try {
        if (! ConnOrm.getDaoTestUserReport().isTableExists()) {
          createUserTable();
        }
        TableUtils.createTableIfNotExists(connectionSource, ChangePasswordDb.class);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The stored reportFeature flag is kept matching whether reports can be made. It flips from
   * false to true when report creation is on and ConnOrm.isIsMysql() is true, and from true to
   * false otherwise; a null or other value is left alone.
   */
  private void checkReportFeature() {
    try {
      SettingsDb reportSetting = getSettingsDbReportFeature();
      String reportFeatureValue = ConnOrm.orm.getSettings().get(DbSettings.reportFeature.name());
      if (AppSettings.isCreateReport() && ConnOrm.isIsMysql()) {
        if (reportFeatureValue != null && reportFeatureValue.equals("false")) {
          // The report tables are created when missing; the flag is set back to true either way.
          if (! ConnOrm.getDaoEutReport().isTableExists()) {
            createTableForReport();
          }
          reportSetting.setValue("true");
          ConnOrm.getDaoSettings().createOrUpdate(reportSetting);
        }
      } else if (reportFeatureValue != null && reportFeatureValue.equals("true")) {
        reportSetting.setValue("false");
        ConnOrm.getDaoSettings().createOrUpdate(reportSetting);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the first settings row whose name is reportFeature, or null when there is none.
   */
  private SettingsDb getSettingsDbReportFeature() throws SQLException {
    return ConnOrm.getDaoSettings()
                  .queryBuilder()
                  .where()
                  .eq("name", DbSettings.reportFeature.name())
                  .queryForFirst();
  }

  /**
   * Runs only for a database with no stored version. An SQLException from any table creation skips
   * every later step of this method, including the default profiles and newDataBase.
   */
  private void createDataBaseOrm() {
    try {
      System.out.println("CREATING DATABASE");
      TableUtils.createTableIfNotExists(connectionSource, LastReadDb.class);
      TableUtils.createTableIfNotExists(connectionSource, LoggersDb.class);
      TableUtils.createTableIfNotExists(connectionSource, MesurmentsDb.class);
      TableUtils.createTableIfNotExists(connectionSource, PeriodsDb.class);
      TableUtils.createTableIfNotExists(connectionSource, ProfilesDb.class);
      TableUtils.createTableIfNotExists(connectionSource, ProfilesFieldDb.class);
      TableUtils.createTableIfNotExists(connectionSource, SettingsDb.class);
      if (ConnOrm.isIsMysql()) {
        if (AppSettings.isRegistrationUtility()) {
          TableUtils.createTableIfNotExists(connectionSource, ChangePasswordDb.class);
          createUserTable();
        }
        if (AppSettings.isCreateReport()) {
          createTableForReport();
        }
      }
      createLabStandUtilityTable();
      createProfilesAndFields();
      ConnOrm.orm.newDataBase();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  private void createLabStandUtilityTable() {
    // The FourProbesLoggerDb table is created only when the lab-stand utility is enabled. A
    // failure is only printed, so the caller carries on.
    if (AppSettings.isLabStandUtility()) {
      try {
        TableUtils.createTableIfNotExists(connectionSource, FourProbesLoggerDb.class);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Saves a user built with the true flag as the initial account; a failed save is only printed,
   * leaving the new user table without it.
   */
  private void createAdmin() {
    UserQuareTor userQuareTor = new UserQuareTor(true);
    try {
      ConnOrm.getDaoTestUserReport().createOrUpdate(userQuareTor);
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Creates field rows for three profiles, pairing each profile name with the field rows at the
   * same index: Default gets six fields, Basic two and Shipping one. The j loop body runs once per
   * profile, and each field is created on its own, so one failed insert skips only that field.
   */
  private void createProfilesAndFields() {
    String[] profileString = {"Default", "Basic", "Shipping"};
    String[][][] profileFields = {
        {{"__productDescription", ""}, {"__producerName", ""}, {"__senderName", ""}, {"__senderEmail", ""},
            {"__recipientName", ""}, {"__shippingBill", ""}},
        {{"__productDescription", ""}, {"__shippingBill", "", ""}},
        {{"__tempHistBins", "-10;0;2;30;40;70"}}
    };
    for (int i = 0; i < profileString.length; i++) {
      ProfilesDb profilesDb = new ProfilesDb(profileString[i]);
      for (int j = i; j == i; j++) {
        for (int k = 0; k < profileFields[i].length; k++) {
          try {
            ConnOrm.getDaoProfilesField().create(new ProfilesFieldDb(profileFields[i][k][0],
                profileFields[i][k][1], profilesDb));
          } catch (SQLException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Builds a parent chain from the equipment under test to the device type, the model and two RF
   * frequencies, then saves only the two frequency rows with createIfNotExists.
   */
  private void createSampleDataForReport() {
    EutReportDb eutReportDb = new EutReportDb("Data logger");
    TypeDeviceReportDb typeDeviceReportDb = new TypeDeviceReportDb("NFC Data Logger", eutReportDb);
    ModelDeviceReportDb modelDeviceReportDb = new ModelDeviceReportDb("TLDL-111", typeDeviceReportDb);
    RfFreqDeviceDb rfFreqDeviceDb = new RfFreqDeviceDb("869 MHz", modelDeviceReportDb);
    RfFreqDeviceDb rfFreqDeviceDb2 = new RfFreqDeviceDb("920 MHz", modelDeviceReportDb);

    try {
      ConnOrm.getDaoRfFreqReport().createIfNotExists(rfFreqDeviceDb);
      ConnOrm.getDaoRfFreqReport().createIfNotExists(rfFreqDeviceDb2);
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Stamps CURRENT_DB_VERSION on a freshly created schema, so DbRequiredUpdate then sees no
   * difference and no upgrade step runs.
   */
  private void setDbVersion() {
    ConnOrm.orm.setDbVersion(ConnOrm.CURRENT_DB_VERSION);
  }

  /**
   * Copies every lastRead row into memory with an empty measurements count, deletes all rows, then
   * inserts the copies again. An error while reading leaves the table untouched, because the
   * delete comes after the loop.
   */
  private void deleteMeasurementsCount(){
    List<LastReadDb> listOfLastRead = new ArrayList<>();
    // try-with-resources closes the iterator; that close can throw IOException, which is why it is
    // caught together with SQLException.
    try (CloseableIterator<LastReadDb> iterator = ConnOrm.getDaoLastRead().queryBuilder().iterator()){
      while (iterator.hasNext()){
        LastReadDb next = iterator.next();
        next.setMeasurementsCount("");
        listOfLastRead.add(next);
      }
      ConnOrm.getDaoLastRead().deleteBuilder().delete();
      ConnOrm.getDaoLastRead().create(listOfLastRead);
    }catch (SQLException | IOException e){
      e.printStackTrace();
    }


  }
}
