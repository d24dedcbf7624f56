package quareTor.helpers;

/**
 * Choice box item: the key is the stored value, the label is what the user sees.
 */
public class KeyValuePair {
    private final String key;
    private final String label;

    public KeyValuePair(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        // The choice box shows toString, so it returns the label and not the key.
        return label;
    }
}
