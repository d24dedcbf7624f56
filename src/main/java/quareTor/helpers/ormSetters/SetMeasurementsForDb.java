/*
 * Builds one MesurmentsDb row, linked to the given period, for a single timestamp of a LoggerNFC
 * read. The logger's data representation decides which value maps are read: temperature only,
 * temperature with humidity, temperature with a secondary temperature, or four temperatures. Each
 * setter calls the simpler one first, so every matched representation writes the date and the
 * first temperature. The row is returned without being saved; the callers collect the rows and
 * create them in one batch.
 */
package quareTor.helpers.ormSetters;

import obdaFen.LoggerNFC;

import quareTor.model.databaseModel.MesurmentsDb;
import quareTor.model.databaseModel.PeriodsDb;

import java.util.Date;

public class SetMeasurementsForDb {

    /**
     * Holds the row being built between the helper calls; it is replaced on every
     * updateMeasurementsForDb call, so one instance builds one row at a time.
     */
    private MesurmentsDb mesurmentsDb;

    public SetMeasurementsForDb() {
    }

    public MesurmentsDb updateMeasurementsForDb(long timeOfMeasurements, LoggerNFC loggerNFC, PeriodsDb periodsDb) {
        mesurmentsDb = new MesurmentsDb();
        mesurmentsDb.setPeriodsDb(periodsDb);

        // The checks are separate ifs, not else-ifs; 3 and 6 are matched by literal value and
        // routed like humidity and single temperature. When no case matches, the row carries only
        // its period and no date.
        if (loggerNFC.getDataRepresentation() == LoggerNFC.DATA_REP_TEMP) {
            setOneTemperature(loggerNFC, timeOfMeasurements);
        }
        if (loggerNFC.getDataRepresentation() == LoggerNFC.DATA_REP_TEMP_HUMIDITY) {
            setHumidity(loggerNFC, timeOfMeasurements);
        }
        if (loggerNFC.getDataRepresentation() == LoggerNFC.DATA_REP_TEMP_TEMP) {
            setSecondaryTemperature(loggerNFC, timeOfMeasurements);
        }
        if (loggerNFC.getDataRepresentation() == 3) {
            setHumidity(loggerNFC, timeOfMeasurements);
        }
        if (loggerNFC.getDataRepresentation() == LoggerNFC.DATA_REP_4TEMP_TEMP) {
            setFoursTemperatures(loggerNFC, timeOfMeasurements);
        }
        if (loggerNFC.getDataRepresentation() == 6) {
            setOneTemperature(loggerNFC, timeOfMeasurements);
        }
        return mesurmentsDb;
    }

    private void setOneTemperature(LoggerNFC loggerNFC, long timeOfMeasurements) {
        // A timestamp missing from the map leaves the temperature unset, while the date is still
        // written.
        Short temp = loggerNFC.getTemperatures().get(timeOfMeasurements);
        if (temp != null) {
            mesurmentsDb.setTemperature(temp);
        }
        mesurmentsDb.setMesurmentDate(new Date(timeOfMeasurements));
    }

    private void setHumidity(LoggerNFC loggerNFC, long timeOfMeasurements) {
        setOneTemperature(loggerNFC, timeOfMeasurements);
        Short hum = loggerNFC.getHumidities().get(timeOfMeasurements);
        if (hum != null) {
            mesurmentsDb.setHumidity(hum);
        }
    }

    private void setSecondaryTemperature(LoggerNFC loggerNFC, long timeOfMeasurements) {
        setOneTemperature(loggerNFC, timeOfMeasurements);
        Short secondaryTemp = loggerNFC.getSecondaryTemperatures().get(timeOfMeasurements);
        if (secondaryTemp != null) {
            mesurmentsDb.setSecondaryTemperature(secondaryTemp);
        }
    }

    /**
     * Reads the first two temperatures through setSecondaryTemperature, then the third and fourth
     * maps; each value is skipped when no entry exists at this timestamp.
     */
    private void setFoursTemperatures(LoggerNFC loggerNFC, long timeOfMeasurements) {
        setSecondaryTemperature(loggerNFC, timeOfMeasurements);
        Short temp3 = loggerNFC.getTemperatures3().get(timeOfMeasurements);
        if (temp3 != null) {
            mesurmentsDb.setTemperature3(temp3);
        }
        Short temp4 = loggerNFC.getTemperatures4().get(timeOfMeasurements);
        if (temp4 != null) {
            mesurmentsDb.setTemperature4(temp4);
        }
    }
}
