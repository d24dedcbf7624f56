/*
 * Contract for an object that can return a linked foreign instance and report whether it is itself
 * foreign.
 */
package quareTor.model.databaseModel.entityTestReport.device.interfaces;

public interface ForeignInstance {

    ForeignInstance getForeignInstance();
    boolean isForeign();
}
