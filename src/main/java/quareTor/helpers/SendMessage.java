package quareTor.helpers;

import java.util.Observable;

public class SendMessage extends Observable {

    private String message = "";

    /**
     * Observers are notified outside the lock, on the calling thread.
     */
    public void setMessage(String present) {
        synchronized (this) {
            this.message = present;
        }
        // Without setChanged(), notifyObservers() would not call any observer.
        setChanged();
        notifyObservers();
    }

    public synchronized String getMessage() {
        return message;
    }

}
