/*
 * Carries the same period values as PeriodsDb but is not an ORMLite table. Its main constructor
 * takes every value as a string and parses each one in its own try block, so a bad value leaves
 * only that field at its default (0 or null) instead of failing the whole object. Dates go through
 * convertDate, which reads ConnOrm.isIsMysql to choose between epoch milliseconds and a text
 * timestamp. Only getters follow, so values are fixed once the object is built.
 */
package quareTor.model.databaseModel;

import quareTor.helpers.ConnOrm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PeriodStringDb {

    private int id;

    /**
     * Held as a long but filled with Integer.parseInt, so a string such as "3000000000" fails to
     * parse and leaves 0.
     */
    private long loggersDb;

    private int measurementCycle;

    private int minTemp;

    private int maxTemp;

    private int decisionParam1;

    private int decisionParam2;

    private int decisionParam3;

    private int pinsInfo;


    private int activationEnergy;


    private Date registrationStartDate;


    private Date registrationFinishDate;


    private String title;


    private String description;


    private String logisticData;


    private int utilizedCount;


    /**
     * Each numeric string goes through Integer.parseInt: "12" gives 12, while null, "" or "12.5"
     * throw NumberFormatException, which is caught and leaves the field at 0.
     */
    public PeriodStringDb(String id, String loggersDb, String measurementCycle, String minTemp,
                          String maxTemp, String decisionParam1, String decisionParam2,
                          String decisionParam3, String pinsInfo, String activationEnergy,
                          String registrationStartDate, String registrationFinishDate, String title,
                          String description, String logisticData, String utilizedCount) {
        try {
            this.id = Integer.parseInt(id);
        } catch (Exception e) {

        }
        try {
            this.loggersDb = Integer.parseInt(loggersDb);
        } catch (Exception e) {

        }
        try {
            this.measurementCycle = Integer.parseInt(measurementCycle);
        } catch (Exception e) {

        }
        try {
            this.minTemp = Integer.parseInt(minTemp);
        } catch (Exception e) {

        }
        try {
            this.maxTemp = Integer.parseInt(maxTemp);
        } catch (Exception e) {

        }
        try {
            this.decisionParam1 = Integer.parseInt(decisionParam1);
        } catch (Exception e) {

        }
        try {
            this.decisionParam2 = Integer.parseInt(decisionParam2);
        } catch (Exception e) {

        }
        try {
            this.decisionParam3 = Integer.parseInt(decisionParam3);
        } catch (Exception e) {

        }
        try {
            this.pinsInfo = Integer.parseInt(pinsInfo);
        } catch (Exception e) {

        }
        try {
            this.activationEnergy = Integer.parseInt(activationEnergy);
        } catch (Exception e) {

        }
        // convertDate catches only ParseException, so a NumberFormatException or
        // NullPointerException from it lands here and leaves the date null. A badly formatted text
        // timestamp instead comes back as the current time.
        try {
            this.registrationStartDate = convertDate(registrationStartDate);
        } catch (Exception e) {

        }
        try {
            this.registrationFinishDate = convertDate(registrationFinishDate);
        } catch (Exception e) {

        }
        // Plain assignments cannot throw, and a null string simply stays null.
        try {
            this.title = title;
        } catch (Exception e) {

        }
        try {
            this.description = description;
        } catch (Exception e) {

        }
        try {
            this.logisticData = logisticData;
        } catch (Exception e) {

        }
        try {
            this.utilizedCount = Integer.parseInt(utilizedCount);
        } catch (Exception e) {

        }
    }

    /**
     * Leaves every number at 0 and every date and string null.
     */
    public PeriodStringDb() {
    }

    public int getId() {
        return id;
    }

    public long getLoggersDb() {
        return loggersDb;
    }

    public int getMeasurementCycle() {
        return measurementCycle;
    }

    public int getMinTemp() {
        return minTemp;
    }

    public int getMaxTemp() {
        return maxTemp;
    }

    public int getDecisionParam1() {
        return decisionParam1;
    }

    public int getDecisionParam2() {
        return decisionParam2;
    }

    public int getDecisionParam3() {
        return decisionParam3;
    }

    public int getPinsInfo() {
        return pinsInfo;
    }

    public int getActivationEnergy() {
        return activationEnergy;
    }

    public Date getRegistrationStartDate() {
        return registrationStartDate;
    }

    public Date getRegistrationFinishDate() {
        return registrationFinishDate;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLogisticData() {
        return logisticData;
    }

    public int getUtilizedCount() {
        return utilizedCount;
    }

    /**
     * Without MySQL the string is read as epoch milliseconds, so "1000" is one second after the
     * Unix epoch. With MySQL it must match yyyy-MM-dd HH:mm:ss and is read in the JVM's default
     * time zone with SimpleDateFormat's default lenient parsing.
     */
    private Date convertDate(String data) {
        final boolean mysql = ConnOrm.isIsMysql();
        try {
            if (!mysql) {
                return new Date(Long.parseLong(data));
            } else {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data);
            }
        } catch (ParseException e) {
            // The stack trace is printed and control falls through to return the current time, so
            // a failed text parse gives the present moment rather than null.
            e.printStackTrace();
        }
        return new Date();
    }
}
