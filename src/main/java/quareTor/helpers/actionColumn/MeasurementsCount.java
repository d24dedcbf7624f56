/*
 * Immutable set of three display strings for one logger: a value count, a stored count and the
 * last-read timestamp, as built by MeasurementsCountInfo.
 */
package quareTor.helpers.actionColumn;

public class MeasurementsCount {

    private final String value;
    private final String stored;
    private final String lastRead;

    public MeasurementsCount(String value, String stored, String lastRead) {
        this.value = value;
        this.stored = stored;
        this.lastRead = lastRead;
    }

    public String getValue() {
        return value;
    }

    public String getStored() {
        return stored;
    }

    public String getLastRead() {
        return lastRead;
    }
}
