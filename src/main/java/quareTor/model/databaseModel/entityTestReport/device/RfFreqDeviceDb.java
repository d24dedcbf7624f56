/*
 * Maps a frequency entry in frequency_report, the leaf of the EUT, type, model and frequency
 * hierarchy. Each row points to its model through model_id and has no child rows, so the
 * collection methods return an empty list and false. createFromTextFieldMap fills in the name and
 * resolves the typed model name to a stored model, and returnMap writes both back as text.
 * deleteFromDatabase removes only this row, because no children refer to it.
 */
package quareTor.model.databaseModel.entityTestReport.device;

import quareTor.helpers.ConnOrm;
import quareTor.helpers.enums.testReportEnum.ModeChoiceEnum;
import quareTor.helpers.enums.testReportEnum.ReportEnumParent;
import quareTor.helpers.enums.testReportEnum.RfFreqEnum;
import quareTor.model.databaseModel.entityTestReport.device.interfaces.ReportDevice;
import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.scene.control.TextField;

@DatabaseTable(tableName = "frequency_report")
public class RfFreqDeviceDb implements ReportDevice {
    /**
     * Name of the column linking to the parent model; getForeignColumnName returns it.
     */
    private final static String FOREIGN_ID = "model_id";
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    private String name;

    /**
     * Reading a frequency also loads its model, and saving a frequency whose model has not been
     * stored yet inserts the model first.
     */
    @DatabaseField(columnName = "model_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private ModelDeviceReportDb modelDeviceReportDb;

    public RfFreqDeviceDb() { }

    public RfFreqDeviceDb(String name) {
        this.name = name;
    }

    public RfFreqDeviceDb(String name, ModelDeviceReportDb modelDeviceReportDb) {
        this.name = name;
        this.modelDeviceReportDb = modelDeviceReportDb;
    }

    /**
     * Starts a blank frequency under a given model; the cast requires a ModelDeviceReportDb, and
     * any other ReportDevice throws ClassCastException.
     */
    public RfFreqDeviceDb(ReportDevice value) {
        this.modelDeviceReportDb = (ModelDeviceReportDb) value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RfFreqDeviceDb that = (RfFreqDeviceDb) o;
        // Equal only with the same id, name and parent model, where the models are compared by
        // their own equals, which also compares their type and frequency collections.
        return id == that.id && Objects.equals(name, that.name) && Objects.equals(modelDeviceReportDb, that.modelDeviceReportDb);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, modelDeviceReportDb);
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public ReportEnumParent[] returnEnum() {
        return RfFreqEnum.values();
    }

    @Override
    public Map<ReportEnumParent, String> returnMap() {
        Map<ReportEnumParent,String> mapValues = new HashMap<>();
        mapValues.put(RfFreqEnum.name, this.name);
        // The model is written by its name, because its toString returns the name.
        mapValues.put(RfFreqEnum.modelDevice, this.modelDeviceReportDb.toString());
        return mapValues;
    }

    @Override
    public void createFromTextFieldMap(HashMap<ReportEnumParent, TextField> textFieldMap) {
        this.name = textFieldMap.get(RfFreqEnum.name).getText();
        String modelDeviceString = textFieldMap.get(RfFreqEnum.modelDevice).getText();
        try {
            // Takes the first stored model whose name equals the text; with no match the field
            // becomes null, and on SQLException the previous model is kept.
            this.modelDeviceReportDb = ConnOrm.getDaoModelDeviceReport().queryBuilder().where().eq("name",modelDeviceString).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class returnGetClass() {
        return this.getClass();
    }

    @Override
    public List<ReportDevice> getListFromForeign() {
        // Returns a new empty list on each call, since frequencies have no child level.
        return new ArrayList<>();
    }

    @Override
    public boolean isNotEmptyCollection() {
        return false;
    }

    @Override
    public ReportDevice getForeignInstance() {
        // Falls back to an empty ModelDeviceReportDb when no parent is set, so callers still get
        // an object of the parent class.
        if (modelDeviceReportDb != null){
            return modelDeviceReportDb;
        }
        return new ModelDeviceReportDb();
    }

    @Override
    public boolean isForeign() {
        return true;
    }

    @Override
    public ModeChoiceEnum returnMode() {
        return ModeChoiceEnum.rfBox;
    }

    @Override
    public EntityTestReport createEmptyEntity() {
        return new RfFreqDeviceDb();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void deleteFromDatabase() {
        try {
            // With no children, only this row is deleted; an SQLException is printed and
            // swallowed, and it also skips the counter reset.
            ConnOrm.getDaoRfFreqReport().deleteById(this.getId());
            // reset the table's auto-increment counter after removal
            ConnOrm.getDaoRfFreqReport().executeRaw("ALTER TABLE frequency_report AUTO_INCREMENT = 1;");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the database-generated id; deleteFromDatabase, equals and hashCode all use whatever
     * value is set here.
     */
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getForeignColumnName() {
        return FOREIGN_ID;
    }

    @Override
    public String getNameBase() {
        return "rf";
    }
}
