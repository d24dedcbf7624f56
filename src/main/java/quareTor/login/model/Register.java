/*
 * Registers a new user and confirms the registration with a validation code. addRegisteredUser
 * builds an unregistered user from the form map, stores it, and emails the admin the decrypted
 * validation key; if storing or mailing fails, the row is deleted again. Later, checkRegisteredKey
 * compares a submitted code with the stored key, then saves the unique id and sets the registered
 * flag. The fields hold the last user built by createUserFromMap, so sendEmail must run after it
 * on the same instance. AppSettings.isCreateReport decides the role, the mail format and which
 * code format is expected.
 */
package quareTor.login.model;

import quareTor.AppSettings;
import quareTor.helpers.ConnOrm;
import quareTor.login.model.enums.UserField;
import quareTor.model.databaseModel.entityTestReport.UserQuareTor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Register extends LoginRegisteredModel {

    /**
     * Filled by createUserFromMap and read by sendEmail; email and registeredKey are held
     * encrypted, the other fields as entered.
     */
    private String name;
    private String surname;
    private String login;
    private String email;
    private String company;
    private String registeredKey;

    /**
     * Returns true only when the insert reports at least one row and the mail call succeeds; in
     * every other case the inserted row is removed by id.
     */
    public boolean addRegisteredUser(Map<UserField,String> userMap) throws SQLException {
        UserQuareTor user = createUserFromMap(userMap);
        int createdRows = daoUser.create(user);
        // The id is read from the object after the create call, so it is whatever id that call
        // left on it.
        int id = user.getId();
        if (createdRows != 0 && sendEmail(user)) return true;
        // This also runs when createRows is 0, in which case the delete targets the id the object
        // already carried.
        daoUser.deleteById(id);
        return false;
    }

    private boolean sendEmail(UserQuareTor user) {
        // Without an admin record there is nobody to send the code to, so registration fails and
        // the caller deletes the new row.
        String adminEmail = getAdminEmail();
        if(adminEmail != null) {
            // The mail carries plain values, so the encrypted fields are decrypted with the same
            // AppSettings value used to encrypt them.
            String email = util.decrypt(this.email, AppSettings.getValueUtil());
            String regKey = util.decrypt(this.registeredKey, AppSettings.getValueUtil());
            List<String> arrayFromKey = createListFromKey(regKey);
            // In report mode the key goes out in four pieces for the marker format; otherwise the
            // whole key goes to the admin address that was just looked up.
            if(AppSettings.isCreateReport()) {
                return tryToSendEmail(() -> emailSSL.sendEmail(this.name, this.surname,
                        this.login, email, this.company, arrayFromKey));
            } else {
                return tryToSendEmail(() -> emailSSL.sendEmail(this.name, this.surname,
                        this.login, email, this.company, regKey, adminEmail));
            }
        }
        return false;
    }

    private String getAdminEmail() {
        String email = null;
        try {
            // Takes the email of the first record whose login is "admin"; a query error is printed
            // and yields null.
            email = ConnOrm.getDaoTestUserReport().queryBuilder().where().eq("login","admin")
                    .queryForFirst().getEmail();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return email;
    }

    private List<String> createListFromKey(String registeredKey) {
        List<String> listKey = new ArrayList<>();
        // Splits the key into pieces of 3, 4, 2 and 3 characters, so it needs at least 12
        // characters. For example, "ABCDEFGHIJKL" becomes ABC, DEFG, HI, JKL.
        listKey.add(registeredKey.substring(0,3));
        listKey.add(registeredKey.substring(3,7));
        listKey.add(registeredKey.substring(7,9));
        listKey.add(registeredKey.substring(9,12));
        return listKey;
    }

    private UserQuareTor createUserFromMap(Map<UserField,String> userMap) {
        name = userMap.get(UserField.name);
        surname = userMap.get(UserField.surname);
        login = userMap.get(UserField.login);
        // The email is lower-cased and trimmed before encryption, so differences in case or
        // spacing yield the same stored value.
        email = util.encrypt(userMap.get(UserField.email).toLowerCase().trim(), AppSettings.getValueUtil());
        company = userMap.get(UserField.company);
        String pass = util.encrypt(userMap.get(UserField.password), AppSettings.getValueUtil());
        // The unique id starts empty and is filled only when the validation code is accepted.
        String uniqueId = "";
        String random = getStringRandom();
        this.registeredKey = util.encrypt(random, AppSettings.getValueUtil());
        String role;
        // Report mode gives the role "user"; standard mode gives "user_standard".
        if (AppSettings.isCreateReport()) {
            role = "user";
        } else {
            role = "user_standard";
        }

        return  UserQuareTor.builder().setName(this.name).setSurname(this.surname)
                .setEmail(this.email).setCompany(this.company)
                .setRegistered(false).setUniqueId(uniqueId)
                .setRegisteredKey(this.registeredKey)
                .setLogin(this.login).setPassword(pass).setRole(role)
                .setHasUnique(true).build();
    }

    /**
     * Stores the code encrypted as the unique id, marks the user registered, and returns whether
     * createOrUpdate reports an update of the existing row.
     */
    private boolean addRegisterUniqueId(String code, UserQuareTor userQuareTor) throws SQLException {

        userQuareTor.setUniqueId(util.encrypt(code, AppSettings.getValueUtil()));
        userQuareTor.setRegistered(true);
        return daoUser.createOrUpdate(userQuareTor).isUpdated();
    }

    private boolean checkRegisteredKeyForReport(String code, String login) throws SQLException {
        boolean isCorrect = false;
        // characters at positions 3, 8 and 11 form the unique id, the remaining ones the validation code
        String[] split = code.split("");
        // The code needs at least 15 characters. For example, with key ABCDEFGHIJKL the input
        // "ABC1DEFG2HI3JKL" gives unique id "123" and validation code "ABCDEFGHIJKL".
        String uniqueId = split[3] + split[8] + split[11];
        String validationCode = split[0] + split[1] + split[2] +
                split[4] + split[5] + split[6] + split[7] +
                split[9] + split[10] + split[12] + split[13] + split[14];

        // Expects a stored user with this login; the comparison is made against the decrypted
        // registered key.
        UserQuareTor userQuareTor = daoUser.queryBuilder().where().eq("login", login).queryForFirst();
        String registeredKey = userQuareTor.getRegisteredKey();
        String decrypt = util.decrypt(registeredKey, AppSettings.getValueUtil());

        if(decrypt.equals(validationCode)) {
            isCorrect = addRegisterUniqueId(uniqueId, userQuareTor);
        }

        return isCorrect;
    }

    private boolean checkRegisteredKeyStandard(String code, String login) throws SQLException {
        boolean isCorrect = false;

        UserQuareTor userQuareTor = daoUser.queryBuilder().where().eq("login", login).queryForFirst();
        String registeredKey = userQuareTor.getRegisteredKey();
        String decrypt = util.decrypt(registeredKey, AppSettings.getValueUtil());

        // In the short format the whole code must equal the decrypted key, and an empty unique id
        // is stored.
        if(decrypt.equals(code)) {
            isCorrect = addRegisterUniqueId("", userQuareTor);
        }

        return isCorrect;
    }

    /**
     * isShort selects the plain 12-character comparison; otherwise the 15-character code with
     * three embedded unique-id characters is parsed.
     */
    public boolean checkRegisteredKey(String code, String login, boolean isShort) throws SQLException {
        if(isShort) {
            return checkRegisteredKeyStandard(code, login);
        }else {
            return checkRegisteredKeyForReport(code, login);
        }
    }
}
