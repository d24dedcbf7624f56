/*
 * Observable status string: setMessage stores the text under the instance lock, then notifies
 * every observer, even when the text is unchanged.
 */
package quareTor.helpers;

import java.util.Observable;

public class SendMessage extends Observable {

    private String message = "";

    public void setMessage(String message) {
        synchronized (this) {
            this.message = message;
        }
        setChanged();
        notifyObservers();
    }

    public synchronized String getMessage() {
        return message;
    }

}
