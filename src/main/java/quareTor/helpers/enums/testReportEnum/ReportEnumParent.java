/*
 * Common contract for enums that expose their constants, a foreign flag and a description.
 */
package quareTor.helpers.enums.testReportEnum;

public interface ReportEnumParent {

    ReportEnumParent[] getValues();
    boolean isForeign();
    String getDescription();

}
