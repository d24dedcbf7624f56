/*
 * Process-wide cache of MeasurementsCount entries keyed by logger id. getLastNoOfMeasurements
 * fills it asynchronously from every last-read database record. putToMap, removeOne and clearMap
 * change single entries or empty the cache, and getMeasurementsCountById reads an entry as an
 * Optional. The backing map is concurrent, so the background fill and these calls can run at the
 * same time. A later put for the same id replaces the earlier entry.
 */
package quareTor.helpers.actionColumn;

import quareTor.helpers.ConnOrm;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

//singleton
public class MeasurementsCountInfo {

    private final Map<Long, MeasurementsCount> map = new ConcurrentHashMap<>();

    private MeasurementsCountInfo() {

    }

    public static MeasurementsCountInfo getInstance() {
        // The holder class creates the instance lazily and thread-safely on the first call.
        return Holder.INSTANCE;
    }

    /**
     * The lock only covers scheduling: the method returns before the query runs, so callers cannot
     * tell when the map is filled, and two calls may fill it at the same time.
     */
    public synchronized void getLastNoOfMeasurements() {
        CompletableFuture.runAsync(() -> {
            try {
                ConnOrm.getDaoLastRead().queryBuilder().query().parallelStream().forEach(item -> {
                    // SimpleDateFormat is not thread-safe, so each item gets its own
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The int id is widened to long for the key, which matches the long ids used
                    // by the other methods.
                    int id = item.getLogger().getId();
                    System.out.println(id);
                    // The record's measurements count becomes value and its per-period count
                    // becomes stored.
                    MeasurementsCount measurementsCount = new MeasurementsCount(item.getMeasurementsCount(), item.getNoMesForPeriod(), simpleDateFormat.format(item.getLastDate()));
                    map.put((long) id, measurementsCount);
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }
    public void clearMap() {
        map.clear();
    }

    public Optional<MeasurementsCount> getMeasurementsCountById(long id) {
        MeasurementsCount measurementsCount = map.get(id);
        // An unknown id gives Optional.empty() rather than null.
        if (measurementsCount != null) {
            return Optional.of(measurementsCount);
        }
      return Optional.empty();
    }

    public void removeOne(long id) {
        map.remove(id);
    }

    public void putToMap(long id, String size, String withDifference, Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // withDifference becomes value and size becomes stored, following the constructor's
        // (value, stored, lastRead) order.
        MeasurementsCount measurementsCount = new MeasurementsCount(withDifference, size, simpleDateFormat.format(date));
        map.put(id, measurementsCount);
    }

    private static class Holder {
        private static final MeasurementsCountInfo INSTANCE = new MeasurementsCountInfo();
    }
}
