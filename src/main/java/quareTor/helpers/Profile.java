package quareTor.helpers;

import java.util.List;

/**
 * In-memory form of a profiles row with its fields. toString gives the name, which the choice box
 * shows and the saved settings compare against.
 */
public class Profile {
    /**
     * Integer so it can be null, as after the no-argument constructor.
     */
    private Integer id;
    private String name;
    private List<ProfileField> fields;

    public Profile() {
    }

    public Profile(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ProfileField> getFields() {
        return fields;
    }

    public void setFields(List<ProfileField> fields) {
        this.fields = fields;
    }

    /**
     * Backs the fields-number table column.
     */
    public String getFieldsNumberString() {
        // Requires setFields first; neither constructor sets fields.
        return String.valueOf(fields.size());
    }

    @Override
    public String toString() {
        // May be null after the no-argument constructor.
        return name;
    }
}
