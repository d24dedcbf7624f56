/*
 * Implements ReportEnumParent with two constants: name, which is not foreign, and type, which maps
 * to type_id and is the only one flagged foreign. getValues returns every constant of this enum.
 */
package quareTor.helpers.enums.testReportEnum;

public enum ModelDeviceEnum implements ReportEnumParent {
    name("name",false),
    type("type_id",true);

    String description;
    boolean isForeign;

     ModelDeviceEnum(String description, boolean isForeign) {
        this.description = description;
        this.isForeign = isForeign;
    }

    @Override
    public boolean isForeign() {
        return isForeign;
    }

    @Override
    public ReportEnumParent[] getValues() {

        return this.values();
    }

    @Override
    public String getDescription() {
        return description;
    }
}
