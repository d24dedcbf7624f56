/*
 * Device-side report entity contract that adds access to a foreign counterpart, a list built from
 * it, the foreign column name and an emptiness check on its collection.
 */
package quareTor.model.databaseModel.entityTestReport.device.interfaces;

import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;

import java.util.List;

public interface ReportDevice extends EntityTestReport {

    List<ReportDevice> getListFromForeign();
    boolean isNotEmptyCollection();
    ReportDevice getForeignInstance();
    boolean isForeign();
    @Override
    int getId();
    String getForeignColumnName();
}
