/*
 * Single-method contract whose implementers return a raw Class value.
 */
package quareTor.model.databaseModel.entityTestReport.interfaces;

public interface GetClassInterface {

    Class returnGetClass();

}
