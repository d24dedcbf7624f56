/*
 * Runs user and password-reset-code operations through OrmLite DAOs: registration checks, removal
 * of stale unregistered users and codes, user lookup and updates, and issuing reset codes. Emails,
 * passwords and codes are stored encrypted with util and AppSettings.getValueUtil(). Lookups
 * therefore encrypt the input and compare it to the stored value. Issuing a code goes
 * setResetPassword, then checkAndSetCode, then addToDbAndSendEmail, which inserts the row first
 * and deletes it again if the email is not confirmed as sent.
 */
package quareTor.login.model;

import quareTor.AppSettings;
import quareTor.helpers.ConnOrm;
import quareTor.model.databaseModel.ChangePasswordDb;
import quareTor.model.databaseModel.entityTestReport.UserQuareTor;

import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class Login extends LoginRegisteredModel {

    public boolean checkIsRegistered(String login) throws SQLException {
        // Takes the first user with this login; a missing user counts as not registered.
        UserQuareTor userQuareTor = daoUser.queryBuilder().where().eq("login", login).queryForFirst();
        return userQuareTor != null && userQuareTor.isRegistered();
    }

    public void deleteOldUnregisteredUser() {
        long current = new Date().getTime();
        try {
            // Only unregistered users with has_unique set are candidates; their registration time
            // is compared in milliseconds against now.
            List<UserQuareTor> query = daoUser.queryBuilder().where()
                    .eq("registered", false).and().eq("has_unique", true).query();
            // unregistered users older than 14 days
            List<UserQuareTor> collect = query.parallelStream()
                    .filter(unregisteredUser -> (current - unregisteredUser.getRegisterDateLong()) > 1209600000L)
                    .collect(Collectors.toList());
            if (collect.size() > 0) {
                daoUser.delete(collect);
                // After the stale rows are removed, the table's auto-increment counter is reset. A
                // failure here is caught below, like the query's.
                daoUser.executeRaw("ALTER TABLE user AUTO_INCREMENT = 1;");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteOldResetCode() {
        long current = new Date().getTime();
        try {
            List<ChangePasswordDb> query = ConnOrm.getDaoChangePassword().queryBuilder().query();
            // reset codes older than 24 hours
            List<ChangePasswordDb> collect = query.parallelStream()
                    .filter(resetCode -> (current - resetCode.getDateLong()) > 86400000L)
                    .collect(Collectors.toList());
            if (collect.size() > 0) {
                ConnOrm.getDaoChangePassword().delete(collect);
                // Resets the change_password counter after stale codes are removed, as
                // deleteOldUnregisteredUser does for users.
                ConnOrm.getDaoChangePassword().executeRaw("ALTER TABLE change_password AUTO_INCREMENT = 1;");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Optional<UserQuareTor> checkForResetCodePassword(String code) throws SQLException {
        // An empty change_password table returns empty without encrypting the code.
        if (ConnOrm.getDaoChangePassword().queryBuilder().countOf() > 0) {
            // The code is encrypted the same way as when it was stored, so the match is a plain
            // equality of encrypted values. This depends on encrypt giving the same output for the
            // same input.
            String encrypt = util.encrypt(code, AppSettings.getValueUtil());
            ChangePasswordDb entity = ConnOrm.getDaoChangePassword().queryBuilder().where().eq("password_code", encrypt).queryForFirst();
            if (entity != null) {
                // A code row without a user also yields an empty Optional.
                UserQuareTor user = entity.getUserQuareTor();
                return Optional.ofNullable(user);
            } else {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    public UserQuareTor getUserFromLogin(String login) throws SQLException {
        return ConnOrm.getDaoTestUserReport().queryBuilder().where().eq("login", login).queryForFirst();
    }

    public boolean updatePassword(UserQuareTor user, String password) {
        // The old password is kept so that, after any exception, the user object is set back and
        // saved again; the method then returns false.
        String currentPassword = user.getPassword();
        try {
            user.setPassword(util.encrypt(password, AppSettings.getValueUtil()));
            ConnOrm.getDaoTestUserReport().createOrUpdate(user);
            return true;
        } catch (Exception e) {
            user.setPassword(currentPassword);
            try {
                ConnOrm.getDaoTestUserReport().createOrUpdate(user);
            } catch (SQLException exception) {
                exception.printStackTrace();
            }
            e.printStackTrace();
            return false;
        }
    }

    public boolean updateEmail(UserQuareTor user, String email) {
        // The raw stored value is kept so a rollback restores the exact encrypted email. The new
        // address is lowercased and trimmed before it is encrypted.
        String currentEmail = user.getEmailWithoutDecryption();
        try {
            user.setEmail(util.encrypt(email.toLowerCase().trim(), AppSettings.getValueUtil()));
            ConnOrm.getDaoTestUserReport().createOrUpdate(user);
            return true;
        } catch (SQLException e) {
            user.setEmail(currentEmail);
            try {
                ConnOrm.getDaoTestUserReport().createOrUpdate(user);
            } catch (SQLException exception) {
                exception.printStackTrace();
            }
            e.printStackTrace();
            return false;
        }
    }

    public void deleteResetPasswordCodeByUser(int id) {
        try {
            DeleteBuilder<ChangePasswordDb, Integer> delete = ConnOrm.getDaoChangePassword().deleteBuilder();
            // Deletes every reset code belonging to this user id, then resets the table counter.
            delete.where().eq("user_id", id);
            delete.delete();
            ConnOrm.getDaoChangePassword().executeRaw("ALTER TABLE change_password AUTO_INCREMENT = 1;");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean setResetPassword(UserQuareTor userQuareTor) {
        return checkAndSetCode(userQuareTor);
    }

    private boolean checkAndSetCode(UserQuareTor user) {
        try {
            // Loads every stored code, already encrypted, so new candidates can be compared in
            // that form.
            List<String> codeList = ConnOrm.getDaoChangePassword().queryBuilder()
                    .query().parallelStream().map(ChangePasswordDb::getPasswordCode)
                    .collect(Collectors.toList());
            if (codeList.size() > 0) {
                boolean isExist;
                String encrypt;
                // regenerate until the code is not already stored
                do {
                    // Generates a new random string and encrypts it until the encrypted result
                    // matches no stored code.
                    encrypt = util.encrypt(getStringRandom(), AppSettings.getValueUtil());
                    String valueToCompare = encrypt;
                    isExist = codeList.parallelStream().anyMatch(entity -> entity.equals(valueToCompare));
                } while (isExist);
                return addToDbAndSendEmail(user, encrypt);
            } else {
                // With no stored codes, a collision is impossible, so the first candidate is used.
                String encrypt = util.encrypt(getStringRandom(), AppSettings.getValueUtil());
                return addToDbAndSendEmail(user, encrypt);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only after an SQLException from the code query or the insert.
        return false;
    }

    private boolean addToDbAndSendEmail(UserQuareTor user, String encrypt) throws SQLException {
        // The row is inserted before sending so its id is known for the delete if sending fails.
        int id = addToDatabaseResetPassword(user, encrypt);
        if (sendEmailWithResetCode(user, encrypt)) {
            return true;
        } else {
            ConnOrm.getDaoChangePassword().deleteById(id);
            return false;
        }
    }

    private boolean sendEmailWithResetCode(UserQuareTor user, String code) {
        // The stored code is encrypted; it is decrypted back to the plain random string before it
        // goes into the email.
        String decrypt = util.decrypt(code, AppSettings.getValueUtil());
        return tryToSendEmail(() -> emailSSL.sendEmail(user.getLogin(), user.getEmail(), decrypt));
    }

    private int addToDatabaseResetPassword(UserQuareTor user, String encrypt) throws SQLException {
        ChangePasswordDb resetPasswordEntity = ChangePasswordDb.builder()
                .setUserQuareTor(user)
                .setPasswordCode(encrypt).build();
        // create gives the number of rows; the insert fills in the id that the rollback deletes
        ConnOrm.getDaoChangePassword().create(resetPasswordEntity);
        return ConnOrm.getDaoChangePassword().extractId(resetPasswordEntity);
    }
}
