/*
 * Names the fields reported through VerificationListener: name, surname and company.
 */
package quareTor.login.controller;

public enum VerifyEnum {
    name,
    surname,
    company
}
