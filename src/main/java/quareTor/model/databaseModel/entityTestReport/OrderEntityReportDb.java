/*
 * Maps one row of the order_entity table, a name plus six address lines, and adapts it to
 * EntityTestReport so shared report screens can handle it like other entity types. Screens fill a
 * blank instance from text fields through createFromTextFieldMap and read it back through
 * returnMap, keyed by OrderEntityEnum constants. They learn its mode and type through returnMode
 * and returnGetClass. ORMLite creates instances through the implicit no-argument constructor and
 * assigns the id on insert.
 */
package quareTor.model.databaseModel.entityTestReport;

import quareTor.helpers.ConnOrm;
import quareTor.helpers.enums.testReportEnum.ModeChoiceEnum;
import quareTor.helpers.enums.testReportEnum.OrderEntityEnum;
import quareTor.helpers.enums.testReportEnum.ReportEnumParent;
import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.scene.control.TextField;

@DatabaseTable(tableName = "order_entity")
public class OrderEntityReportDb implements EntityTestReport {
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    private String name;
    /**
     * The address columns default to an empty string in the schema.
     */
    @DatabaseField(columnName = "address_one", dataType = DataType.STRING, defaultValue = "")
    private String address1;
    @DatabaseField(columnName = "address_two", dataType = DataType.STRING, defaultValue = "")
    private String address2;
    @DatabaseField(columnName = "address_three", dataType = DataType.STRING, defaultValue = "")
    private String address3;
    @DatabaseField(columnName = "address_four", dataType = DataType.STRING, defaultValue = "")
    private String address4;
    @DatabaseField(columnName = "address_five", dataType = DataType.STRING, defaultValue = "")
    private String address5;
    @DatabaseField(columnName = "address_six", dataType = DataType.STRING, defaultValue = "")
    private String address6;

    /**
     * Compares the id and every column, so an unsaved copy with id 0 never equals the saved row
     * holding the same text.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrderEntityReportDb that = (OrderEntityReportDb) o;
        return id == that.id && Objects.equals(name, that.name) && Objects.equals(address1, that.address1) && Objects.equals(address2, that.address2) && Objects.equals(address3, that.address3) && Objects.equals(address4, that.address4) && Objects.equals(address5, that.address5) && Objects.equals(address6, that.address6);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, keeping the two consistent. Changing any field
        // after the object is put in a HashSet or used as a HashMap key moves its bucket.
        return Objects.hash(id, name, address1, address2, address3, address4, address5, address6);
    }

    @Override
    public String toString() {
        // The display text is only the name, which is null for a blank instance.
        return name;
    }

    @Override
    public ReportEnumParent[] returnEnum() {
        return OrderEntityEnum.values();
    }

    @Override
    public Map<ReportEnumParent, String> returnMap() {
        // Builds a fresh map on each call, so callers may change it. Values are null for a blank
        // instance that was never filled.
        Map<ReportEnumParent, String> mapValues = new HashMap<>();
        mapValues.put(OrderEntityEnum.name, name);
        mapValues.put(OrderEntityEnum.ad1, address1);
        mapValues.put(OrderEntityEnum.ad2, address2);
        mapValues.put(OrderEntityEnum.ad3, address3);
        mapValues.put(OrderEntityEnum.ad4, address4);
        mapValues.put(OrderEntityEnum.ad5, address5);
        mapValues.put(OrderEntityEnum.ad6, address6);
        return mapValues;
    }

    @Override
    public void createFromTextFieldMap(HashMap<ReportEnumParent, TextField> textFieldMap) {
        // Every OrderEntityEnum key read here must be in the map, or get returns null and getText
        // throws NullPointerException. The id is left alone, so an edited loaded entity still
        // points at its row.
        name = textFieldMap.get(OrderEntityEnum.name).getText();
        address1 = textFieldMap.get(OrderEntityEnum.ad1).getText();
        address2 = textFieldMap.get(OrderEntityEnum.ad2).getText();
        address3 = textFieldMap.get(OrderEntityEnum.ad3).getText();
        address4 = textFieldMap.get(OrderEntityEnum.ad4).getText();
        address5 = textFieldMap.get(OrderEntityEnum.ad5).getText();
        address6 = textFieldMap.get(OrderEntityEnum.ad6).getText();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ModeChoiceEnum returnMode() {
        return ModeChoiceEnum.order;
    }

    @Override
    public EntityTestReport createEmptyEntity() {
        // Returns a new blank instance of the same type, with id 0 and null fields until it is
        // filled.
        return new OrderEntityReportDb();
    }

    @Override
    public Class returnGetClass() {
        return getClass();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void deleteFromDatabase() {
        try {
            // Deletes by the current id and then resets the auto-increment counter. A SQLException
            // is only printed, so the caller gets no signal that the row may still exist.
            ConnOrm.getDaoOrderEntityReport().deleteById(getId());
            ConnOrm.getDaoOrderEntityReport().executeRaw("ALTER TABLE order_entity AUTO_INCREMENT = 1;");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //region GETTERS
    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getAddress4() {
        return address4;
    }

    public String getAddress5() {
        return address5;
    }

    public String getAddress6() {
        return address6;
    }

    @Override
    public String getNameBase() {
        // A fixed key for this entity type, unlike getName, which returns the instance's own name.
        return "orderEntity";
    }

    //endregion

}
