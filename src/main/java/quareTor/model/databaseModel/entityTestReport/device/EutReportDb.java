/*
 * Maps the root row of a four-level device hierarchy kept in the eut table: each EUT owns type
 * rows, each type owns model rows, and each model owns frequency rows. ORMLite fills
 * collectionOfType from the type_report rows whose eut_id points here, and getListFromForeign
 * hands them on sorted by name. Deleting works downward through that collection before this row is
 * removed. The remaining ReportDevice methods let a generic form read and write the single name
 * field through EutEnum keys, and they report that this level has no parent.
 */
package quareTor.model.databaseModel.entityTestReport.device;

import quareTor.helpers.ConnOrm;
import quareTor.helpers.enums.testReportEnum.EutEnum;
import quareTor.helpers.enums.testReportEnum.ModeChoiceEnum;
import quareTor.helpers.enums.testReportEnum.ReportEnumParent;
import quareTor.model.databaseModel.entityTestReport.device.interfaces.ReportDevice;
import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.scene.control.TextField;

@DatabaseTable(tableName = "eut")
public class EutReportDb implements ReportDevice {

    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    private String name;

    /**
     * Filled by ORMLite with the type_report rows whose eut_id holds this id; it stays null on an
     * instance ORMLite has not populated, which isNotEmptyCollection checks for.
     */
    @ForeignCollectionField
    private ForeignCollection<TypeDeviceReportDb> collectionOfType;

    public EutReportDb() { }

    public EutReportDb(String name) {
        this.name = name;
    }

    @Override
    public List<ReportDevice> getListFromForeign() {
        // Copies the collection and sorts it by name ignoring case, so names "b", "A", "c" come
        // back as "A", "b", "c".
        List<ReportDevice> typeDeviceReportDbs = new ArrayList<>(collectionOfType);
        typeDeviceReportDbs.sort((o1,o2)->o1.getName().compareToIgnoreCase(o2.getName()));
        return typeDeviceReportDbs;
    }

    @Override
    public boolean isNotEmptyCollection() {
        if (collectionOfType == null){
            return false;
        }
        return !collectionOfType.isEmpty();
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void deleteFromDatabase() {
        // Each type first deletes its own models, and each model its frequencies, so no child row
        // is left referring to this id; an SQLException is only printed, children already deleted
        // stay deleted, and a failed deleteById skips the counter reset.
        collectionOfType.forEach(TypeDeviceReportDb::deleteFromDatabase);
        try {
            ConnOrm.getDaoEutReport().deleteById(this.getId());
            // reset the table's auto-increment counter after removal
            ConnOrm.getDaoEutReport().executeRaw("ALTER TABLE eut AUTO_INCREMENT = 1;");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getForeignColumnName() {
        // The root has no parent column, so it reports its own primary key column.
        return "id";
    }

    @Override
    public String getName() {
        return name;
    }

    public ForeignCollection<TypeDeviceReportDb> getCollectionOfType() {
        return collectionOfType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EutReportDb that = (EutReportDb) o;
        return id == that.id && Objects.equals(name, that.name) && Objects.equals(collectionOfType, that.collectionOfType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, collectionOfType);
    }

    @Override
    public ReportEnumParent[] returnEnum() {
        return EutEnum.values();
    }

    @Override
    public Map<ReportEnumParent, String> returnMap() {
        Map<ReportEnumParent,String> mapValues = new HashMap<>();
        mapValues.put(EutEnum.name, this.name);
        return mapValues;
    }

    @Override
    public void createFromTextFieldMap(HashMap<ReportEnumParent, TextField> textFieldMap) {
        // Only the name is read; the map must hold an EutEnum.name entry, or get returns null.
        this.name = textFieldMap.get(EutEnum.name).getText();
    }

    @Override
    public Class returnGetClass() {
        return this.getClass();
    }

    @Override
    public ReportDevice getForeignInstance() {
        // With no parent level, the entity serves as its own foreign instance, which matches
        // isForeign returning false and the skip mode.
        return this;
    }

    @Override
    public boolean isForeign() {
        return false;
    }

    @Override
    public ModeChoiceEnum returnMode() {
        return ModeChoiceEnum.skip;
    }

    @Override
    public EntityTestReport createEmptyEntity() {
        return new EutReportDb();
    }

    @Override
    public String getNameBase() {
        return "eut";
    }

}
