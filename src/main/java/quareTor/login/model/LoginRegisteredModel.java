/*
 * Base for the login models. The constructor sets up the user DAO, the encryption helper and the
 * email sender, which subclasses share. The LoginModel checks query users by login or by encrypted
 * email. The class also generates random codes and waits a bounded time for email sending.
 */
package quareTor.login.model;

import quareTor.AppSettings;
import quareTor.helpers.ConnOrm;
import quareTor.model.databaseModel.entityTestReport.UserQuareTor;

import com.j256.ormlite.dao.Dao;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

public abstract class LoginRegisteredModel implements LoginModel {
    protected Dao<UserQuareTor, Integer> daoUser;
    protected UtilsDb util;
    protected SendEmailSSL emailSSL;

    LoginRegisteredModel() {
        daoUser = ConnOrm.getDaoTestUserReport();
        util = new UtilsDb();
        emailSSL = new SendEmailSSL();
    }

    @Override
    public boolean checkExistEmail(String email) throws SQLException {
        // The input is encrypted as given, with no trimming or lowercasing, then counted against
        // the stored encrypted emails.
        String encrypt = util.encrypt(email, AppSettings.getValueUtil());
        long count = daoUser.queryBuilder().where().eq("email", encrypt).countOf();
        return count != 0;
    }

    @Override
    public boolean checkExistLogin(String login) throws SQLException {
        long count = daoUser.queryBuilder().where().eq("login", login).countOf();
        return count != 0;
    }

    @Override
    public boolean checkPassword(String login, String password) throws SQLException {
        // The login must exist; if no user matches, userQuareTor is null when its password is
        // read.
        UserQuareTor userQuareTor = daoUser.queryBuilder().where().eq("login", login).queryForFirst();
        String passwordDb = util.decrypt(userQuareTor.getPassword(), AppSettings.getValueUtil());
        return password.equals(passwordDb);
    }

    public boolean isSetAdminEmail() throws SQLException {
        // An admin email still equal to the literal "admin" counts as not set.
        String email = daoUser.queryBuilder().where().eq("login", "admin").queryForFirst().getEmail();
        return !email.equals("admin");
    }

    public UserQuareTor getUserFromEmail(String email) throws SQLException {
        return daoUser.queryBuilder().where().eq("email", util.encrypt(email, AppSettings.getValueUtil()))
                .queryForFirst();
    }

    @Override
    public String getStringRandom() {
        SecureRandom rnd = new SecureRandom();
        StringBuilder stringBuilder = new StringBuilder();
        // 12 characters mixing digits, upper- and lowercase letters
        for (int i = 0; i < 12; i++) {
            // Each of the 12 characters first picks one of three classes with equal chance. A
            // digit comes from 48 plus 0 to 9, giving '0' to '9'. An uppercase letter comes from
            // 65 plus 0 to 24, giving 'A' to 'Y'. A lowercase letter comes from 97 plus 0 to 24,
            // giving 'a' to 'y'. For example, choice 1 with nextInt result 2 gives 67, which is
            // 'C'.
            int choice = rnd.nextInt(3);
            switch (choice) {
                case 0:
                    stringBuilder.append((char) (rnd.nextInt(10) + 48));
                    break;
                case 1:
                    stringBuilder.append((char) (rnd.nextInt(25) + 65));
                    break;
                case 2:
                    stringBuilder.append((char) (rnd.nextInt(25) + 97));
                    break;
            }
        }
        return stringBuilder.toString();
    }

    protected boolean tryToSendEmail(Supplier<Boolean> supplier) {
        // The supplier runs on the common pool, and the wait is capped at 10 seconds. A timeout,
        // an interruption or an exception thrown by the supplier all give false.
        CompletableFuture<Boolean> future = CompletableFuture.supplyAsync(supplier);
        boolean isEmailSend = false;
        try {
            isEmailSend = future.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
        return isEmailSend;
    }

    public boolean isConnectionAvailable() {
        // Delegates to the email sender's connection check; doAfterEmailExist uses it before
        // issuing a code.
        return emailSSL.checkConnection();
    }
}
