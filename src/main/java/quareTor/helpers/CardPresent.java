/*
 * Holds one card-present flag and notifies every registered Observer on each set, even when the
 * value is unchanged.
 */
package quareTor.helpers;

import java.util.Observable;

public class CardPresent extends Observable {
    private boolean present;

    public CardPresent(){
        present = false;
    }

    public void setPresent(boolean present) {
        this.present = present;

        setChanged();
        notifyObservers();
    }

    public boolean isPresent() {
        return present;
    }
}
