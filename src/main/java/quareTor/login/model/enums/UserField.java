/*
 * Six enum constants naming user attributes, from name to password.
 */
package quareTor.login.model.enums;

public enum UserField {
    name,
    surname,
    login,
    email,
    company,
    password;
    
}
