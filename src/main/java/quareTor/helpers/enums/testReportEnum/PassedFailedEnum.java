/*
 * Declares two plain constants, visualPower and nfcRf, with no fields.
 */
package quareTor.helpers.enums.testReportEnum;

public enum PassedFailedEnum {
    visualPower,
    nfcRf;
}
