/*
 * Contract for checking stored emails, logins and passwords, and for generating random strings
 * used as codes.
 */
package quareTor.login.model;

import java.sql.SQLException;

public interface LoginModel {
    boolean checkExistEmail(String email) throws SQLException;

    boolean checkExistLogin(String login) throws SQLException;

    boolean checkPassword(String login, String password) throws SQLException;

    String getStringRandom();
}
