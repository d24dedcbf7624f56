/*
 * Maps a device model row in model_report, the third level of the EUT, type, model and frequency
 * hierarchy. Each row points to its type through type_id and owns the frequency_report rows whose
 * model_id points back; getListFromForeign returns those rows sorted by name.
 * createFromTextFieldMap fills in the name and resolves the typed parent name to a stored type,
 * and returnMap turns both back into text. deleteFromDatabase removes the frequencies first and
 * then this row.
 */
package quareTor.model.databaseModel.entityTestReport.device;

import quareTor.helpers.ConnOrm;
import quareTor.helpers.enums.testReportEnum.ModeChoiceEnum;
import quareTor.helpers.enums.testReportEnum.ModelDeviceEnum;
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

@DatabaseTable(tableName = "model_report")
public class ModelDeviceReportDb implements ReportDevice {
    /**
     * Column on this table that links to the parent type; getForeignColumnName returns it, and it
     * matches the column named in the annotation below.
     */
    private final static String FOREIGN_ID = "type_id";
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    private String name;

    /**
     * With foreignAutoRefresh, reading a model also loads its type; with foreignAutoCreate, saving
     * a model whose type is unsaved (id 0) inserts the type first.
     */
    @DatabaseField(columnName = "type_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private TypeDeviceReportDb type;

    @ForeignCollectionField
    private ForeignCollection<RfFreqDeviceDb> collectionRf;

    public ModelDeviceReportDb() { }

    public ModelDeviceReportDb(String name, TypeDeviceReportDb type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Starts a blank model under a given parent; the argument must be a TypeDeviceReportDb, or the
     * cast throws ClassCastException.
     */
    public ModelDeviceReportDb(ReportDevice value) {
        this.type = (TypeDeviceReportDb) value;
    }

    @Override
    public List<ReportDevice> getListFromForeign() {
        List<ReportDevice> rfFreqDeviceDbs = new ArrayList<>(collectionRf);
        // Sorts ignoring case, so frequencies named "b" and "A" come back as "A", "b".
        rfFreqDeviceDbs.sort((o1,o2)->o1.getName().compareToIgnoreCase(o2.getName()));
        return rfFreqDeviceDbs;
    }

    @Override
    public boolean isNotEmptyCollection() {
        if (collectionRf == null){
            return false;
        }
        return !collectionRf.isEmpty();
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
        // Frequencies are deleted before this row so none is left referring to its id; an
        // SQLException is printed and swallowed, and a failed deleteById skips the counter reset.
        collectionRf.forEach(RfFreqDeviceDb::deleteFromDatabase);
        try {
            ConnOrm.getDaoModelDeviceReport().deleteById(this.getId());
            // reset the table's auto-increment counter after removal
            ConnOrm.getDaoModelDeviceReport().executeRaw("ALTER TABLE model_report AUTO_INCREMENT = 1;");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public TypeDeviceReportDb getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModelDeviceReportDb that = (ModelDeviceReportDb) o;
        return id == that.id && Objects.equals(name, that.name) && Objects.equals(type, that.type) && Objects.equals(collectionRf, that.collectionRf);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, type, collectionRf);
    }

    @Override
    public ReportEnumParent[] returnEnum() {
        return ModelDeviceEnum.values();
    }

    @Override
    public Map<ReportEnumParent, String> returnMap() {
        Map<ReportEnumParent,String> mapValues = new HashMap<>();
        mapValues.put(ModelDeviceEnum.name, this.name);
        // The type is written by its name, because its toString returns the name.
        mapValues.put(ModelDeviceEnum.type, this.type.toString());
        return mapValues;
    }

    @Override
    public void createFromTextFieldMap(HashMap<ReportEnumParent, TextField> textFieldMap) {
        this.name = textFieldMap.get(ModelDeviceEnum.name).getText();
        String typeDeviceString = textFieldMap.get(ModelDeviceEnum.type).getText();
        try {
            // Takes the first stored type whose name equals the typed text: with duplicate names
            // the first match wins, with no match the field becomes null, and on SQLException the
            // previous type is kept.
            this.type = ConnOrm.getDaoTypeDeviceReport().queryBuilder().where().eq("name",typeDeviceString).queryForFirst();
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
        // When no parent is set, an empty TypeDeviceReportDb is returned so callers still get an
        // object of the parent class.
        if (type != null){
            return type;
        }
        return new TypeDeviceReportDb();
    }

    @Override
    public boolean isForeign() {
        return true;
    }

    @Override
    public ModeChoiceEnum returnMode() {
        return ModeChoiceEnum.modelBox;
    }

    @Override
    public EntityTestReport createEmptyEntity() {
        return new ModelDeviceReportDb();
    }

    @Override
    public String getForeignColumnName() {
        return FOREIGN_ID;
    }

    @Override
    public String getNameBase() {
        return "model";
    }
}
