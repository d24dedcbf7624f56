/*
 * Holds one profile field as a name, a structure name and a profilesId; all three are mutable
 * properties, and the two-argument constructor leaves profilesId null.
 */
package quareTor.helpers;

/**
 * In-memory form of a profiles_fields row. The getters back the "name" and "structureName" table
 * columns.
 */
public class ProfileField {
    private String name;
    private String structureName;
    /**
     * Set only through setProfilesId, never by either constructor.
     */
    private Integer profilesId;

    public ProfileField() {
    }

    public ProfileField(String name, String structureName) {
        this.name = name;
        this.structureName = structureName;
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

    public Integer getProfilesId() {
        return profilesId;
    }

    public void setProfilesId(Integer profilesId) {
        this.profilesId = profilesId;
    }
}
