/*
 * Declares just two constants, with ordinal 0 for lon and ordinal 1 for lat.
 */
package quareTor.model;

public enum GeoPosKey {
    lon,
    lat;
}
