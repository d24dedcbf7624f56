/*
 * Converts temperatures held as tenths of a degree Celsius to and from the unit stored in the ORM
 * settings under the temperature-unit key, with -9999 meaning no value. tempConverterFromCelsius
 * builds a display string, and tempConverterToCelsius turns a value in the configured unit back
 * into Celsius tenths.
 */
package obdaFen;

import quareTor.helpers.ConnOrm;
import quareTor.helpers.DbSettings;

public class LoggerUtility {
    public static String tempConverterFromCelsius(Short temp) {
        String returnTemp = "";
        // A value of -9999 or lower returns an empty string, and any unit other than F or K is
        // treated as Celsius.
        if (temp > -9999) {
            switch (ConnOrm.orm.getSettings().get(DbSettings.temperatureUnit.name())) {
                case "C":
                default:
                    returnTemp = temp / 10.0f + " °C";
                    break;
                case "F":
                    returnTemp = CelsiusToFahrenheit(temp) / 10.0f + " °F";
                    break;
                case "K":
                    returnTemp = CelsiusToKelvin(temp) / 10.0f + " K";
                    break;
            }
        }
        return returnTemp;
    }
    public static short tempConverterToCelsius(short temp) {
        short returnTemp = -9999;
        if (temp > -9999) {
            switch (ConnOrm.orm.getSettings().get(DbSettings.temperatureUnit.name())) {
                case "C":
                default:
                    returnTemp = temp;
                    break;
                case "F":
                    returnTemp = FahrenheitToCelsius(temp);
                    break;
                case "K":
                    returnTemp = KelvinToCelsius(temp);
                    break;
            }
        }
        return returnTemp;
    }

    public static short CelsiusToFahrenheit(short temp) {
        // Works in tenths, so 320 is 32.0 °F; for example 250 (25.0 °C) gives 770.
        return (short) (Math.round(temp * 1.8 + 320));
    }

    public static short CelsiusToKelvin(short temp) {
        // Adds 2731.5 tenths and rounds; for example 0 gives 2732.
        return (short) Math.round((temp * 10 + 27315) / 10.0);
    }

    public static short FahrenheitToCelsius(short temp) {
        // Inverse of the Fahrenheit conversion; for example 770 gives 450 / 1.8 = 250.
        return (short) (Math.round((temp-320) / 1.8));
    }

    public static short KelvinToCelsius(short temp) {
        return (short) Math.round((temp * 10-27315) / 10.0);
    }
}
