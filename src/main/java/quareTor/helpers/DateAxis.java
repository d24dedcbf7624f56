/*
 * Places Date values on a JavaFX chart axis by linear interpolation of epoch milliseconds between
 * the lower and upper bound properties. invalidateRange records the oldest and newest data date,
 * autoRange hands them back as a two-element Date array, and setRange writes that array into the
 * bound properties. getDisplayPosition and getValueForDisplay are inverse conversions, mirrored on
 * vertical sides. Ticks are spaced evenly across the range in proportion to the axis length.
 */
package quareTor.helpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.chart.Axis;

/**
 * Chart axis for Date values. With auto-ranging on, the bounds follow the oldest and newest date
 * of the chart data; with it off, they are the ones set through setLowerBound and setUpperBound.
 */
public class DateAxis extends Axis<Date> {

    // Minimum distance in pixels between two tick marks
    private static final double TICK_SPACING = 120;

    /**
     * The defaults differ by one millisecond, so the span used as a divisor in getDisplayPosition
     * is nonzero before any range is set.
     */
    private final ObjectProperty<Date> lowerBound = new SimpleObjectProperty<>(new Date(0));
    private final ObjectProperty<Date> upperBound = new SimpleObjectProperty<>(new Date(1));

    // Oldest and newest date of the data, kept for auto-ranging
    private Date minDate;
    private Date maxDate;

    private final SimpleDateFormat tickFormat = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");

    public DateAxis() {
        // setRange also goes through these setters; while auto-ranging, boundsChanged ignores
        // them, so only bounds set by hand force a new layout.
        lowerBound.addListener(observable -> boundsChanged());
        upperBound.addListener(observable -> boundsChanged());
    }

    private void boundsChanged() {
        if (!isAutoRanging()) {
            invalidateRange();
            requestAxisLayout();
        }
    }

    public Date getLowerBound() {
        return lowerBound.get();
    }

    public void setLowerBound(Date date) {
        lowerBound.set(date);
    }

    public Date getUpperBound() {
        return upperBound.get();
    }

    public void setUpperBound(Date date) {
        upperBound.set(date);
    }

    @Override
    public void invalidateRange(List<Date> data) {
        // With no data both fields become null, and autoRange then keeps the current bounds.
        if (data.isEmpty()) {
            minDate = null;
            maxDate = null;
        } else {
            // For dates at 5000, 2000 and 9000 ms this scan gives min 2000 and max 9000.
            long min = Long.MAX_VALUE;
            long max = Long.MIN_VALUE;
            for (Date date : data) {
                min = Math.min(min, date.getTime());
                max = Math.max(max, date.getTime());
            }
            minDate = new Date(min);
            maxDate = new Date(max);
        }
        // The superclass call marks the range invalid so the axis lays itself out again.
        super.invalidateRange(data);
    }

    @Override
    protected Object autoRange(double length) {
        // The range object is always a Date array with the lower bound at index 0 and the upper at
        // 1, the shape setRange and calculateTickValues cast it to.
        if (isAutoRanging() && minDate != null && maxDate != null) {
            return new Date[]{minDate, maxDate};
        }
        return getRange();
    }

    @Override
    protected void setRange(Object range, boolean animate) {
        Date[] bounds = (Date[]) range;
        setLowerBound(bounds[0]);
        setUpperBound(bounds[1]);
    }

    @Override
    protected Object getRange() {
        return new Date[]{getLowerBound(), getUpperBound()};
    }

    @Override
    public double getZeroPosition() {
        return 0;
    }

    private double getLength() {
        return getSide() != null && getSide().isVertical() ? getHeight() : getWidth();
    }

    @Override
    public double getDisplayPosition(Date date) {
        double lower = getLowerBound().getTime();
        double upper = getUpperBound().getTime();
        // With bounds 0 and 10000 ms and a length of 500 px, a date at 2500 ms gives 125 px, or
        // 375 px on a vertical side.
        double position = (date.getTime() - lower) / (upper - lower) * getLength();
        // Vertical axes grow upwards
        if (getSide() != null && getSide().isVertical()) {
            return getLength() - position;
        }
        return position;
    }

    @Override
    public Date getValueForDisplay(double displayPosition) {
        double position = displayPosition;
        if (getSide() != null && getSide().isVertical()) {
            // Undoes the flip of getDisplayPosition, so 375 px on a vertical axis of 500 px maps
            // back to 2500 ms.
            position = getLength() - displayPosition;
        }
        long lower = getLowerBound().getTime();
        long upper = getUpperBound().getTime();
        return new Date(lower + (long) (position / getLength() * (upper - lower)));
    }

    @Override
    public boolean isValueOnAxis(Date date) {
        return date.getTime() >= getLowerBound().getTime() && date.getTime() <= getUpperBound().getTime();
    }

    @Override
    public double toNumericValue(Date date) {
        return date.getTime();
    }

    @Override
    public Date toRealValue(double value) {
        return new Date((long) value);
    }

    @Override
    protected List<Date> calculateTickValues(double length, Object range) {
        Date[] bounds = (Date[]) range;
        long lower = bounds[0].getTime();
        long upper = bounds[1].getTime();
        // A length of 600 px gives count 5 and six ticks; the minimum of 1 keeps a tick on each
        // bound and avoids dividing by zero.
        int count = Math.max(1, (int) (length / TICK_SPACING));

        List<Date> ticks = new ArrayList<>();
        for (int i = 0; i <= count; i++) {
            ticks.add(new Date(lower + (upper - lower) * i / count));
        }
        return ticks;
    }

    @Override
    protected String getTickMarkLabel(Date date) {
        return tickFormat.format(date);
    }
}
