/*
 * Maps a device type row in type_report, the second level of the EUT, type, model and frequency
 * hierarchy. Each row points to its EUT through eut_id and owns the model_report rows whose
 * type_id points back; getListFromForeign returns those models sorted by name.
 * createFromTextFieldMap fills in the name and resolves the typed EUT name to a stored EUT.
 * deleteFromDatabase works through the models and their frequencies before removing this row.
 */
package quareTor.model.databaseModel.entityTestReport.device;

import quareTor.helpers.ConnOrm;
import quareTor.helpers.enums.testReportEnum.ModeChoiceEnum;
import quareTor.helpers.enums.testReportEnum.ReportEnumParent;
import quareTor.helpers.enums.testReportEnum.TypeDeviceEnum;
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

@DatabaseTable(tableName = "type_report")
public class TypeDeviceReportDb implements ReportDevice {
    /**
     * Column on this table that links to the parent EUT; getForeignColumnName returns it.
     */
    private final static String FOREIGN_ID = "eut_id";
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    private String name;

    /**
     * Reading a type also loads its EUT, and saving a type whose EUT is unsaved (id 0) makes
     * ORMLite insert the EUT first.
     */
    @DatabaseField(columnName = "eut_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private EutReportDb eut;

    /**
     * ORMLite fills this with the models whose type_id holds this id; it is null until populated,
     * which isNotEmptyCollection checks for.
     */
    @ForeignCollectionField
    private ForeignCollection<ModelDeviceReportDb> collectionOfModel;

    public TypeDeviceReportDb(String name, EutReportDb eut) {
        this.name = name;
        this.eut = eut;
    }

    public TypeDeviceReportDb(String name) {
        this.name = name;
    }

    /**
     * Starts a blank type under a given EUT; the argument must be an EutReportDb, or the cast
     * throws ClassCastException.
     */
    public TypeDeviceReportDb(ReportDevice eut) {
        this.eut = (EutReportDb) eut;
    }

    public TypeDeviceReportDb() {

    }

    @Override
    public List<ReportDevice> getListFromForeign() {
        List<ReportDevice> modelDeviceReportDbs = new ArrayList<>(collectionOfModel);
        // Models named "Zeta" and "alpha" come back as "alpha", "Zeta", because the comparison
        // ignores case.
        modelDeviceReportDbs.sort((o1,o2)->o1.getName().compareToIgnoreCase(o2.getName()));
        return modelDeviceReportDbs;
    }

    @Override
    public boolean isNotEmptyCollection() {
        if (collectionOfModel == null){
            return false;
        }
        return !collectionOfModel.isEmpty();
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
        // Each model deletes its frequencies before its own row, and all models go before this
        // row, so no child is left referring to this id; an SQLException is printed and swallowed,
        // and a failed deleteById skips the counter reset.
        collectionOfModel.forEach(ModelDeviceReportDb::deleteFromDatabase);
        try {
            ConnOrm.getDaoTypeDeviceReport().deleteById(this.getId());
            // reset the table's auto-increment counter after removal
            ConnOrm.getDaoTypeDeviceReport().executeRaw("ALTER TABLE type_report AUTO_INCREMENT = 1;");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public EutReportDb getEut() {
        return eut;
    }

    public ForeignCollection<ModelDeviceReportDb> getCollectionOfModel() {
        return collectionOfModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TypeDeviceReportDb that = (TypeDeviceReportDb) o;
        // Equal only with the same id, name, parent EUT and model collection, where the EUTs are
        // compared by their own equals.
        return id == that.id && Objects.equals(name, that.name) && Objects.equals(eut, that.eut) && Objects.equals(collectionOfModel, that.collectionOfModel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, eut, collectionOfModel);
    }

    @Override
    public ReportEnumParent[] returnEnum() {
        return TypeDeviceEnum.values();
    }

    @Override
    public Map<ReportEnumParent, String> returnMap() {
        Map<ReportEnumParent,String> mapValues = new HashMap<>();
        // Only the name is written; the eut key that createFromTextFieldMap reads gets no entry
        // here.
        mapValues.put(TypeDeviceEnum.name, this.name);
        return mapValues;
    }

    @Override
    public void createFromTextFieldMap(HashMap<ReportEnumParent, TextField> textFieldMap) {
        this.name = textFieldMap.get(TypeDeviceEnum.name).getText();
        String eutString = textFieldMap.get(TypeDeviceEnum.eut).getText();
        try {
            // Takes the first stored EUT whose name equals the typed text; with no match the field
            // becomes null, and on SQLException the previous EUT is kept.
            this.eut = ConnOrm.getDaoEutReport().queryBuilder().where().eq("name",eutString).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Class returnGetClass() {
        return this.getClass();
    }

    @Override
    public ReportDevice getForeignInstance() {
        // Falls back to an empty EutReportDb when no parent is set, so callers still get an object
        // of the parent class.
        if (eut != null){
            return eut;
        }
        return new EutReportDb();
    }

    @Override
    public boolean isForeign() {
        return true;
    }

    @Override
    public ModeChoiceEnum returnMode() {
        // Each level reports its own constant: skip for the EUT, typeBox here, and modelBox and
        // rfBox for the two levels below.
        return ModeChoiceEnum.typeBox;
    }

    @Override
    public EntityTestReport createEmptyEntity() {
        return new TypeDeviceReportDb();
    }

    @Override
    public String getForeignColumnName() {
        return FOREIGN_ID;
    }

    @Override
    public String getNameBase() {
        return "type";
    }
}
