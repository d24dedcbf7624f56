/*
 * Six lowercase constants naming report fields, with no values attached.
 */
package quareTor.model.testReportModelPDF;

public enum reportEnum {
    eut,
    model,
    order,
    rf,
    type,
    user
}
