package quareTor.helpers;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.DatePicker;
import javafx.util.StringConverter;

/**
 * DatePicker that also keeps a time. The editor shows and accepts "yyyy-MM-dd HH:mm:ss"; picking a
 * day from the calendar keeps the time already set.
 */
public class CsDateTimePicker extends DatePicker {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The date part follows the DatePicker value; the time exists only here.
     */
    private final ObjectProperty<LocalDateTime> dateTimeValue = new SimpleObjectProperty<>(LocalDateTime.now());

    public CsDateTimePicker() {
        setConverter(new DateTimeConverter());

        // A day picked in the calendar keeps the current time
        valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                dateTimeValue.set(null);
            } else {
                // If the value was null, a newly picked day starts at midnight.
                LocalTime time = dateTimeValue.get() == null ? LocalTime.MIDNIGHT : dateTimeValue.get().toLocalTime();
                dateTimeValue.set(LocalDateTime.of(newValue, time));
            }
        });

        // This does not loop: the listener above then sets an equal date-time, and change
        // listeners fire only on a real change.
        dateTimeValue.addListener((observable, oldValue, newValue) ->
                setValue(newValue == null ? null : newValue.toLocalDate()));

        // Starts on the current date and time, so the editor shows what getDateTimeValue returns
        setValue(dateTimeValue.get().toLocalDate());
    }

    public LocalDateTime getDateTimeValue() {
        return dateTimeValue.get();
    }

    public void setDateTimeValue(LocalDateTime dateTime) {
        dateTimeValue.set(dateTime);
    }

    private class DateTimeConverter extends StringConverter<LocalDate> {

        @Override
        public String toString(LocalDate date) {
            // Returns an empty text when either the date or the stored date-time is null.
            if (date == null || dateTimeValue.get() == null) {
                return "";
            }
            return LocalDateTime.of(date, dateTimeValue.get().toLocalTime()).format(FORMATTER);
        }

        /**
         * Text that does not match the pattern leaves the value unchanged.
         */
        @Override
        public LocalDate fromString(String text) {
            try {
                // A parsed text also sets the time, so typing a time changes what getDateTimeValue
                // returns.
                LocalDateTime dateTime = LocalDateTime.parse(text.trim(), FORMATTER);
                dateTimeValue.set(dateTime);
                return dateTime.toLocalDate();
            } catch (DateTimeParseException e) {
                return getValue();
            }
        }
    }
}
