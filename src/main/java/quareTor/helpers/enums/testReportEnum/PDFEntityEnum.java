/*
 * Lists eight plain constants, from order to user, with no fields.
 */
package quareTor.helpers.enums.testReportEnum;

public enum PDFEntityEnum {
    order,
    eut,
    type,
    model,
    rf,
    visualTest,
    powerTest,
    user;
}
