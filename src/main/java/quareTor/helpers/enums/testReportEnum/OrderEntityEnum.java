/*
 * Implements ReportEnumParent with seven constants, name and ad1 to ad6, each mapped to a
 * description string such as address_one. None of them is flagged foreign, so isForeign returns
 * false for every constant, and getValues returns all seven.
 */
package quareTor.helpers.enums.testReportEnum;

public enum OrderEntityEnum implements ReportEnumParent {

    name("name",false),
    ad1("address_one",false),
    ad2("address_two",false),
    ad3("address_three",false),
    ad4("address_four",false),
    ad5("address_five",false),
    ad6("address_six",false);

    String description;
    boolean isForeign;

    OrderEntityEnum(String description, boolean isForeign) {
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
