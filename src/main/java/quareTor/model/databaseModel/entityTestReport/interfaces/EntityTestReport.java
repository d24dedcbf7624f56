/*
 * Shared contract for test-report entities: each exposes its enum keys and a key-to-value map,
 * fills itself from text fields keyed by the same enums, and can report a name, base name, mode
 * and id, produce an empty entity of its kind, and delete itself from the database.
 */
package quareTor.model.databaseModel.entityTestReport.interfaces;

import quareTor.helpers.enums.testReportEnum.ModeChoiceEnum;
import quareTor.helpers.enums.testReportEnum.ReportEnumParent;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.TextField;

public interface EntityTestReport extends GetClassInterface {

    ReportEnumParent[] returnEnum();
    Map<ReportEnumParent, String> returnMap();
    void createFromTextFieldMap(HashMap<ReportEnumParent, TextField> textfieldListMap);
    String getName();
    ModeChoiceEnum returnMode();
    EntityTestReport createEmptyEntity();
    int getId();
    void deleteFromDatabase();
    String getNameBase();
}
