/*
 * Maps one row of the settings table for ORMLite. The id is generated on insert, and only the
 * value has a setter, so a row's name is fixed once it is constructed.
 */
package quareTor.model.databaseModel;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One named application setting; both the name and the value are stored as text.
 */
@DatabaseTable(tableName = "settings")
public class SettingsDb {

    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    private String name;

    @DatabaseField(columnName = "value", dataType = DataType.STRING)
    private String value;

    /**
     * ORMLite needs this no-argument constructor to build the objects it reads back.
     */
    public SettingsDb() {
    }

    public SettingsDb(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
