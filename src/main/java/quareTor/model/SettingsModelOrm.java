/*
 * Keeps application settings as a name-to-value map loaded from the settings table, and writes
 * each change back to that table while keeping the map in step. Building the model with a
 * connection source reads the table at once and sets the upload path in AppSettings; the
 * no-argument constructor reads nothing and leaves the map empty. An empty map is how a database
 * without settings is recognised, and newDataBase then writes the default values.
 */
package quareTor.model;

import quareTor.AppSettings;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.DbSettings;
import quareTor.model.databaseModel.SettingsDb;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SettingsModelOrm {

    private ConnectionSource connectionSource;
    private Map<String, String> settings = new HashMap<>();

    /**
     * Leaves the map empty and the connection source null, so getCurrentDbVersion reports the
     * database as not set.
     */
    public SettingsModelOrm() {

    }

    public SettingsModelOrm(ConnectionSource connectionSource) {
        this.connectionSource = connectionSource;
        readSettingsFromDb();
    }

    /**
     * The DAO's object cache is cleared first, so rows are read from the database rather than
     * taken from objects cached earlier. Try-with-resources closes the wrapped iterable, which
     * releases its database connection. When there is no uploadPath row, the global path is set to
     * an empty string.
     */
    private void readSettingsFromDb() {
        try {
            ConnOrm.getDaoSettings().clearObjectCache();
            // A missing settings table is made empty first, so only a new database counts as not
            // set and a failed read is thrown below.
            TableUtils.createTableIfNotExists(connectionSource, SettingsDb.class);
            long count = ConnOrm.getDaoSettings().countOf();
            if(count > 0) {
                try (CloseableWrappedIterable<SettingsDb> iterator = ConnOrm.getDaoSettings().getWrappedIterable()){
                    for (SettingsDb settingDb : iterator) {
                        settings.put(settingDb.getName(), settingDb.getValue());
                    }
                }
            }
            AppSettings.uploadPath = settings.getOrDefault(DbSettings.uploadPath.name(), "");
        } catch (Exception e) {
            // A failed read must not pass for a new database, which would be set up again.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the live map, not a copy, so a caller's changes are seen by this model.
     */
    public Map<String, String> getSettings() {
        return settings;
    }


    /**
     * An empty map gives the marker text; a filled map without a dbVersion row gives null.
     */
    public String getCurrentDbVersion() {
        if (settings.size() == 0) {
            return "NOT SET DATABASE";
        }
        return settings.get("dbVersion");
    }

    public void setDbVersion(int version) {
        addVariableSettings("dbVersion", String.valueOf(version));
        settings.put("dbVersion", String.valueOf(version));
    }

    /**
     * Updates the first row with this name, or creates one when none exists. The map is updated
     * even when the database call fails, because the SQLException is only printed.
     */
    public void addVariableSettings(String rowName, String value) {
        try {
            SettingsDb existing = ConnOrm.getDaoSettings().queryBuilder().where().eq("name", rowName).queryForFirst();
            if(existing == null) {
                ConnOrm.getDaoSettings().create(new SettingsDb(rowName, value));
            } else if(existing.getName().equals(rowName)){
                existing.setValue(value);
                ConnOrm.getDaoSettings().createOrUpdate(existing);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        settings.remove(rowName);
        settings.put(rowName, value);
    }

    /**
     * True only when both the login setting and the password setting are present and non-empty.
     */
    public boolean hasBluConsoleSetting() {
        return !Strings.isNullOrEmpty(settings.get("bl_login")) && !Strings.isNullOrEmpty(settings.get("bl_pass"));
    }

    /**
     * Writes the default value of each setting to both the table and the map. reportFeature is
     * "true" only when report creation is enabled and the connection is MySQL.
     */
    public void newDataBase() {
        addVariableSettings(DbSettings.temperatureUnit.name(), "C");
        settings.put(DbSettings.temperatureUnit.name(), "C");

        addVariableSettings(DbSettings.appLanguage.name(), "auto");
        settings.put(DbSettings.appLanguage.name(), "auto");

        addVariableSettings(DbSettings.fastPeriodUpload.name(), "false");
        settings.put(DbSettings.fastPeriodUpload.name(), "false");

        addVariableSettings(DbSettings.showActionScreen.name(), "true");
        settings.put(DbSettings.showActionScreen.name(), "true");

        addVariableSettings(DbSettings.showUserAccountScreen.name(), "true");
        settings.put(DbSettings.showUserAccountScreen.name(), "true");

        addVariableSettings(DbSettings.autoDownloadPdf.name(), "false");
        settings.put(DbSettings.autoDownloadPdf.name(), "false");

        addVariableSettings(DbSettings.uploadAfterReadNoPass.name(), "false");
        settings.put(DbSettings.uploadAfterReadNoPass.name(), "false");

        addVariableSettings(DbSettings.confirmDeletingLogger.name(), "true");
        settings.put(DbSettings.confirmDeletingLogger.name(), "true");

        addVariableSettings(DbSettings.uploadPath.name(), "");
        settings.put(DbSettings.uploadPath.name(), "");

        addVariableSettings(DbSettings.reportFeature.name(), String.valueOf(AppSettings.isCreateReport() && ConnOrm.isIsMysql()));
        settings.put(DbSettings.reportFeature.name(), String.valueOf(AppSettings.isCreateReport() && ConnOrm.isIsMysql()));

        addVariableSettings(DbSettings.requireLogin.name(), "true");
        settings.put(DbSettings.requireLogin.name(), "true");

        addVariableSettings(DbSettings.buzzerActive.name(), "false");
        settings.put(DbSettings.buzzerActive.name(), "false");

        addVariableSettings(DbSettings.showAutoScan.name(), "true");
        settings.put(DbSettings.showAutoScan.name(), "true");

        addVariableSettings(DbSettings.autoScanStatus.name(), "true");
        settings.put(DbSettings.autoScanStatus.name(), "true");

        addVariableSettings(DbSettings.geoLocation.name(), "false");
        settings.put(DbSettings.geoLocation.name(), "false");
    }
}
