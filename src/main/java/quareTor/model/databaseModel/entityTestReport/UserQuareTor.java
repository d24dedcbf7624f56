/*
 * Maps one row of the user table, holding identity, login data, role and registration flags. It
 * adapts that row to EntityTestReport so report screens can edit only the name and surname.
 * Instances come from four paths: ORMLite's no-argument constructor, the admin constructor, the
 * full constructor and the nested Builder, and the last three stamp registerDate with the current
 * time. The admin paths encrypt the email, unique id, registered key and password with UtilsDb
 * under the key from AppSettings, while the other paths store whatever strings they receive.
 * getEmail and changeUniqueIdForReport decrypt with that same key.
 */
package quareTor.model.databaseModel.entityTestReport;

import quareTor.AppSettings;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.enums.testReportEnum.ModeChoiceEnum;
import quareTor.helpers.enums.testReportEnum.ReportEnumParent;
import quareTor.helpers.enums.testReportEnum.UserBluEnum;
import quareTor.login.model.UtilsDb;
import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.scene.control.TextField;

@DatabaseTable(tableName = "user")
public class UserQuareTor implements EntityTestReport {
    //region DATABASE FIELDS
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "name", dataType = DataType.STRING, defaultValue = "")
    private String name;
    @DatabaseField(columnName = "surname", dataType = DataType.STRING, defaultValue = "")
    private String surname;
    @DatabaseField(columnName = "email", dataType = DataType.STRING, defaultValue = "")
    private String email;
    @DatabaseField(columnName = "company", dataType = DataType.STRING, defaultValue = "")
    private String company;
    @DatabaseField(columnName = "registered", dataType = DataType.BOOLEAN, defaultValue = "false")
    private boolean registered;
    @DatabaseField(columnName = "unique_id", dataType = DataType.STRING, defaultValue = "")
    private String uniqueId;
    @DatabaseField(columnName = "registered_key", dataType = DataType.STRING, defaultValue = "")
    private String registeredKey;
    /**
     * login, password and user_role are NOT NULL columns with schema defaults, and the role
     * defaults to "user".
     */
    @DatabaseField(columnName = "login", dataType = DataType.STRING, canBeNull = false, defaultValue = "")
    private String login;
    @DatabaseField(columnName = "password", dataType = DataType.STRING, canBeNull = false, defaultValue = "")
    private String password;
    @DatabaseField(columnName = "user_role", dataType = DataType.STRING, canBeNull = false, defaultValue = "user")
    private String userRole;
    @DatabaseField(columnName = "date_registered", dataType = DataType.DATE)
    private Date registerDate;
    @DatabaseField(columnName = "has_unique", dataType = DataType.BOOLEAN, defaultValue = "false")
    private boolean hasUnique;
    //endregion

    //region ADDITIONALS FIELDS
    private UtilsDb utilsDb = new UtilsDb();
    //endregion

    /**
     * This is requested to Ormlite to build the object.
     */
    public UserQuareTor() {
    }

    /**
     * THIS IS CONSTRUCTOR THAT IT'S USED TO BUILD ADMIN OBJECT.
     */
    public UserQuareTor(boolean admin) {
        // Produces the admin account, with every secret encrypted under the AppSettings key, the
        // email taken from AppSettings and registerDate set to now.
        this.login = "admin";
        this.company = "examplecorp";
        this.registered = true;
        // The same plain value is encrypted for both the unique id and the registered key.
        this.uniqueId = utilsDb.encrypt("000", AppSettings.getValueUtil());
        this.registeredKey = utilsDb.encrypt("000", AppSettings.getValueUtil());
        this.password = utilsDb.encrypt("ADMIN_PASSWORD_PLACEHOLDER", AppSettings.getValueUtil());
        this.userRole = "admin";
        this.name = "admin";
        this.surname = "";
        this.email = utilsDb.encrypt(AppSettings.getAdminEmail(), AppSettings.getValueUtil());
        this.hasUnique = true;
        this.registerDate = new Date();
    }

    public UserQuareTor(String name,
                      String surname,
                      String email,
                      String company,
                      boolean registered,
                      String uniqueId,
                      String registeredKey,
                      String login,
                      String password,
                      String role,
                      boolean hasUnique) {
        // Stores every argument as given, with no encryption. The id stays 0 until ORMLite assigns
        // one on insert.
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.company = company;
        this.registered = registered;
        this.uniqueId = uniqueId;
        this.registeredKey = registeredKey;
        this.login = login;
        this.password = password;
        this.hasUnique = hasUnique;
        this.registerDate = new Date();
        this.userRole = role;
    }

    //region TESTREPORT METHODS
    @Override
    public ReportEnumParent[] returnEnum() {
        return UserBluEnum.values();
    }

    @Override
    public Map<ReportEnumParent, String> returnMap() {
        // Only name and surname reach the report screens; login data, email and keys are never put
        // in this map.
        Map<ReportEnumParent, String> mapValues = new HashMap<>();
        mapValues.put(UserBluEnum.name, name);
        mapValues.put(UserBluEnum.surname, surname);
        return mapValues;
    }

    @Override
    public void createFromTextFieldMap(HashMap<ReportEnumParent, TextField> textFieldMap) {
        // Reads only the two name fields, so both UserBluEnum keys must be present or getText
        // throws NullPointerException. It also fixes the role to "user_tester" and clears the
        // registered key, leaving login, password and email untouched.
        name = textFieldMap.get(UserBluEnum.name).getText();
        surname = textFieldMap.get(UserBluEnum.surname).getText();
        userRole = "user_tester";
        registeredKey = "";
    }

    @Override
    public String getName() {
        // Joins the parts with no separator, e.g. name "a" and surname "b" give "ab", whereas
        // toString puts a space between them.
        return name + surname;
    }
    //endregion

    //region GETTERS
    public String getSurname() {
        return surname;
    }


    public String getFirstName() {
        return name;
    }
    //endregion

    @Override
    public ModeChoiceEnum returnMode() {
        return ModeChoiceEnum.user;
    }

    @Override
    public EntityTestReport createEmptyEntity() {
        return new UserQuareTor();
    }

    @Override
    public String toString() {
        // TestReportDb stores this text as the report's creator. A null part appears as "null"
        // through string concatenation.
        return name + " " + surname;
    }

    @Override
    public Class returnGetClass() {
        return getClass();
    }

    @Override
    public int getId() {
        return id;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void setHasUnique(boolean hasUnique) {
        this.hasUnique = hasUnique;
    }


    /**
     * Stores the value as given, without encrypting it.
     */
    public void setUniqueId(String uniqueID) {
        this.uniqueId = uniqueID;
    }


    @Override
    public void deleteFromDatabase() {
        try {
            // Deletes by id and resets the user table's auto-increment counter. A SQLException is
            // only printed, so the caller gets no signal of a failed delete.
            ConnOrm.getDaoTestUserReport().deleteById(getId());
            ConnOrm.getDaoTestUserReport().executeRaw("ALTER TABLE user AUTO_INCREMENT = 1;");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getPassword() {
        return password;
    }

    public String getRegisteredKey() {
        return registeredKey;
    }

    public String getUserRole() {
        return userRole;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserQuareTor that = (UserQuareTor) o;
        // Compares the id, every text column and registered, but not hasUnique or registerDate.
        // Two users that differ only in those two fields count as equal, and hashCode uses the
        // same set of fields.
        return id == that.id && registered == that.registered && Objects.equals(name, that.name) && Objects.equals(surname, that.surname) && Objects.equals(email, that.email) && Objects.equals(company, that.company) && Objects.equals(uniqueId, that.uniqueId) && Objects.equals(registeredKey, that.registeredKey) && Objects.equals(login, that.login) && Objects.equals(password, that.password) && Objects.equals(userRole, that.userRole);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, surname, email, company, registered, uniqueId, registeredKey, login, password, userRole);
    }

    public long getRegisterDateLong() {
        // A null registerDate makes getTime throw NullPointerException. Every construction path
        // except the bare no-argument constructor sets it.
        return registerDate.getTime();
    }

    @Override
    public String getNameBase() {
        // A fixed key for this entity type, independent of the instance.
        return "testers";
    }

    /**
     * @return the decrypted email.
     */
    public String getEmail() {
        // Decrypts on every call with the AppSettings key; the field itself keeps its stored form.
        return utilsDb.decrypt(email, AppSettings.getValueUtil());
    }

    public String getEmailWithoutDecryption() {
        // Returns the field exactly as stored, skipping the decrypt step that getEmail performs.
        return this.email;
    }

    public String getLogin() {
        return login;
    }

    /**
     * Collects the same values as the full constructor, without an id. Strings that are never set
     * stay null and flags stay false.
     */
    public final static class Builder {
        private String name;
        private String surname;
        private String email;
        private String company;
        private boolean registered;
        private String uniqueId;
        private String registeredKey;
        private String login;
        private String password;
        private boolean hasUnique;
        private String userRole;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setSurname(String surname) {
            this.surname = surname;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setCompany(String company) {
            this.company = company;
            return this;
        }

        public Builder setRegistered(boolean registered) {
            this.registered = registered;
            return this;
        }

        public Builder setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public Builder setRegisteredKey(String registeredKey) {
            this.registeredKey = registeredKey;
            return this;
        }

        public Builder setLogin(String login) {
            this.login = login;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setRole(String role) {
            this.userRole = role;
            return this;
        }

        public Builder setHasUnique(boolean hasUnique) {
            this.hasUnique = hasUnique;
            return this;
        }

        /**
         * Sets the fields directly and stamps registerDate with the build time. Nothing is
         * encrypted here, so each value is stored exactly as it was set.
         */
        public UserQuareTor build() {
            UserQuareTor userQuareTor = new UserQuareTor();
            userQuareTor.utilsDb = new UtilsDb();
            userQuareTor.name = name;
            userQuareTor.surname = surname;
            userQuareTor.email = email;
            userQuareTor.company = company;
            userQuareTor.registered = registered;
            userQuareTor.uniqueId = uniqueId;
            userQuareTor.registeredKey = registeredKey;
            userQuareTor.login = login;
            userQuareTor.password = password;
            userQuareTor.hasUnique = hasUnique;
            userQuareTor.registerDate = new Date();
            userQuareTor.userRole = userRole;
            return userQuareTor;
        }
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNewAdminDataVersion() {
        // Rewrites an existing object into the admin account in place, like the admin constructor
        // but keeping the id, company and registerDate, so saving it updates the same row.
        this.login = "admin";
        this.registered = true;
        this.uniqueId = utilsDb.encrypt("000", AppSettings.getValueUtil());
        this.registeredKey = utilsDb.encrypt("000", AppSettings.getValueUtil());
        this.password = utilsDb.encrypt("ADMIN_PASSWORD_PLACEHOLDER", AppSettings.getValueUtil());
        this.userRole = "admin";
        this.name = "admin";
        this.surname = "";
        this.hasUnique = true;
        this.email = utilsDb.encrypt(AppSettings.getAdminEmail(), AppSettings.getValueUtil());
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void changeUniqueIdForReport() {
        // Replaces the stored unique id with its decrypted form instead of returning a copy. After
        // this call getUniqueId returns the plain value that TestReportDb puts into report
        // numbers, and the object no longer holds the encrypted form.
        this.uniqueId = utilsDb.decrypt(this.uniqueId, AppSettings.getValueUtil());
    }
}
