/*
 * Names of stored settings; getLangBundle uses appLanguage.name() as the settings map key.
 */
package quareTor.helpers;

public enum DbSettings {

    fastPeriodUpload, temperatureUnit, appLanguage, showActionScreen, showUserAccountScreen,
    autoDownloadPdf, uploadPath, uploadAfterReadNoPass, confirmDeletingLogger, reportFeature,
    requireLogin, buzzerActive, showAutoScan, autoScanStatus, geoLocation;

};
