/*
 * Holds one row of measurement readings as an immutable value: a period id, a description, a
 * timestamp and six integer readings. The nested Builder collects values one setter at a time, and
 * build() passes them all to the constructor. Any setter that is not called leaves its field at
 * zero or null. The timestamp arrives as text and is turned into a Date according to whether the
 * shared connection reports MySQL, so one Builder serves either backend.
 */
package quareTor.model.databaseModel;

import quareTor.helpers.ConnOrm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringMeasurementsDb {
    private final int id;
    private final long periodsId;
    private final String description;
    private final Date measurementDate;
    private final int temperature;
    private final int humidity;
    private final int secondaryTemperature;
    private final int temperature3;
    private final int temperature4;
    private final int light;

    /**
     * Stores every value as given, with no checks. The Date is kept and returned by reference, so
     * a caller that mutates it changes this object's timestamp.
     */
    public StringMeasurementsDb(int id,
                                long periodsId,
                                String description,
                                Date mesurmentDate,
                                int temperature,
                                int humidity,
                                int secondaryTemperature,
                                int temperature3,
                                int temperature4,
                                int light) {
        this.id = id;
        this.periodsId = periodsId;
        this.description = description;
        this.measurementDate = mesurmentDate;
        this.temperature = temperature;
        this.humidity = humidity;
        this.secondaryTemperature = secondaryTemperature;
        this.temperature3 = temperature3;
        this.temperature4 = temperature4;
        this.light = light;
    }

    public int getId() {
        return id;
    }

    public long getPeriodsId() {
        return periodsId;
    }

    public String getDescription() {
        return description;
    }

    public Date getMeasurementDate() {
        return measurementDate;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getHumidity() {
        return humidity;
    }

    public int getSecondaryTemperature() {
        return secondaryTemperature;
    }

    public int getTemperature3() {
        return temperature3;
    }

    public int getTemperature4() {
        return temperature4;
    }

    public int getLight() {
        return light;
    }

    /**
     * Entry point for the fluent form, e.g.
     * StringMeasurementsDb.builder().setId(1).setTemperature(21).build().
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        //region VARIABLES
        private int id;
        private long periodsId;
        private String description;
        private Date mesurmentDate;
        private int temperature;
        private int humidity;
        private int secondaryTemperature;
        private int temperature3;
        private int temperature4;
        private int light;
        //endregion

        //region SETTERS
        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setPeriodsId(long periodsId) {
            this.periodsId = periodsId;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Parses the text form of the timestamp. With MySQL the text must match "yyyy-MM-dd
         * HH:mm:ss" and is read in the default time zone. Otherwise it must be epoch milliseconds,
         * e.g. "1000" gives one second past the epoch.
         */
        public Builder setMesurmentDate(String mesurmentDate) {
            // Read on each call, so the format follows the connection type in effect when the row
            // is read.
            boolean isMysql = ConnOrm.isIsMysql();

            try {
                if (isMysql) {
                    this.mesurmentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mesurmentDate);
                } else {
                    this.mesurmentDate = new Date(Long.parseLong(mesurmentDate));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder setTemperature(int temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder setHumidity(int humidity) {
            this.humidity = humidity;
            return this;
        }

        public Builder setSecondaryTemperature(int secondaryTemperature) {
            this.secondaryTemperature = secondaryTemperature;
            return this;
        }

        public Builder setTemperature3(int temperature3) {
            this.temperature3 = temperature3;
            return this;
        }

        public Builder setTemperature4(int temperature4) {
            this.temperature4 = temperature4;
            return this;
        }

        public Builder setLight(int light) {
            this.light = light;
            return this;
        }
        //endregion

        //region BUILD
        public StringMeasurementsDb build() {
            return new StringMeasurementsDb(
                    id,
                    periodsId,
                    description,
                    mesurmentDate,
                    temperature,
                    humidity,
                    secondaryTemperature,
                    temperature3,
                    temperature4,
                    light
            );
        }
        //endregion
    }
}
