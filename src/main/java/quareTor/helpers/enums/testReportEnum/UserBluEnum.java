/*
 * Implements ReportEnumParent with two constants: name, mapped to firstName, and surname, mapped
 * to surname. Neither is flagged foreign. getValues returns both constants as a ReportEnumParent
 * array.
 */
package quareTor.helpers.enums.testReportEnum;

public enum UserBluEnum implements ReportEnumParent {

    name("firstName",false),
    surname("surname",false);

    String description;
    boolean isForeign;

    UserBluEnum(String description, boolean isForeign) {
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
