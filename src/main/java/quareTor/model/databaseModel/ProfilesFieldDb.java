package quareTor.model.databaseModel;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One field of a profile: its name and the default text (structure name) shown for it.
 */
@DatabaseTable(tableName = "profiles_fields")
public class ProfilesFieldDb {

    /**
     * The database assigns the id on create; until then it is 0.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    private String name;

    @DatabaseField(columnName = "structure_name", dataType = DataType.STRING)
    private String structureName;

    /**
     * The profile is created on insert if unsaved and refreshed on every read of a field.
     */
    @DatabaseField(columnName = "profiles_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private ProfilesDb profilesDb;

    public ProfilesFieldDb() {
    }

    /**
     * profilesDb may be unsaved, so a new profile and its first field can be stored with a single
     * create on the field DAO.
     */
    public ProfilesFieldDb(String name, String structureName, ProfilesDb profilesDb) {
        this.name = name;
        this.structureName = structureName;
        this.profilesDb = profilesDb;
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

    public String getStructureName() {
        return structureName;
    }

    public void setStructureName(String structureName) {
        this.structureName = structureName;
    }

    /**
     * Because of foreignAutoRefresh, each field read costs an extra query to fill the whole
     * profile, not just its id.
     */
    public ProfilesDb getProfilesDb() {
        return profilesDb;
    }

    /**
     * Only the given profile's id is written to profiles_id.
     */
    public void setProfilesDb(ProfilesDb profilesDb) {
        this.profilesDb = profilesDb;
    }
}
