/*
 * Implements ReportEnumParent with one constant, name, which maps to the description "name" and is
 * not foreign. getValues returns this enum's constants, so a caller holding one constant can
 * iterate over all of them.
 */
package quareTor.helpers.enums.testReportEnum;

public enum EutEnum implements ReportEnumParent {

    name("name",false);

    String description;
    boolean isForeign;

    EutEnum(String description, boolean isForeign) {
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
