/*
 * Callback that reports whether a field named by VerifyEnum is present.
 */
package quareTor.login.controller;

public interface VerificationListener {
    void verify(VerifyEnum verify, boolean present);
}
