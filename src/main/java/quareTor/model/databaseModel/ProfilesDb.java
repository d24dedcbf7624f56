package quareTor.model.databaseModel;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One profile of extra period fields; its fields reference it through profiles_fields.profiles_id.
 */
@DatabaseTable(tableName = "profiles")
public class ProfilesDb {

    /**
     * The database assigns the id on create; an object not yet stored keeps 0.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    /**
     * No unique constraint is declared here, so two profiles may share a name.
     */
    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    private String name;

    /**
     * Filled by the ORM with the ProfilesFieldDb rows whose profiles_id is this id; it is null on an
     * object built by hand.
     */
    @ForeignCollectionField
    ForeignCollection<ProfilesFieldDb> profilesFieldDbs;

    public ProfilesDb() {
    }

    /**
     * Until it is created through the DAO, the object has id 0 and no field collection.
     */
    public ProfilesDb(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ForeignCollection<ProfilesFieldDb> getProfilesFieldDbs() {
        return profilesFieldDbs;
    }
}
