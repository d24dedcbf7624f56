/*
 * Lists add, edit and delete action constants for order entities, Eut, type, model, frequency and
 * user records.
 */
package quareTor.helpers.enums.testReportEnum;

public enum ActionType {

    addOrderEntity,
    editOrderEntity,
    deleteOrderEntity,

    addEut,
    editEut,
    deleteEut,

    addType,
    editType,
    deleteType,

    addModel,
    editModel,
    deleteModel,

    addFreq,
    editFreq,
    deleteFreq,

    addUser,
    editUser,
    deleteUser
}
