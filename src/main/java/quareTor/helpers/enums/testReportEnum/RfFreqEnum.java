/*
 * Implements ReportEnumParent with two constants: name, which is not foreign, and modelDevice,
 * which maps to model_id and is flagged foreign. getValues returns all of this enum's constants.
 */
package quareTor.helpers.enums.testReportEnum;

public enum RfFreqEnum implements ReportEnumParent {
    name("name",false),
    modelDevice("model_id",true);

    String description;
    boolean isForeign;

     RfFreqEnum(String description, boolean isForeign) {
        this.description = description;
        this.isForeign = isForeign;
    }

    @Override
    public ReportEnumParent[] getValues() {
        return this.values();
    }

    @Override
    public boolean isForeign() {
        return isForeign;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
