/*
 * Implements ReportEnumParent with two constants: name, which is not foreign, and eut, which maps
 * to eut_id and is flagged foreign. getValues returns all of this enum's constants.
 */
package quareTor.helpers.enums.testReportEnum;

public enum TypeDeviceEnum implements ReportEnumParent {
    name("name",false),
    eut("eut_id",true);

    String description;
    boolean isForeign;

     TypeDeviceEnum(String description, boolean isForeign) {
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
