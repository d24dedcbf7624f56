/*
 * Callback told whether a finished operation succeeded.
 */
package quareTor.login.model;

public interface OnEndListener {
    void onEnd(boolean succeeded);
}
