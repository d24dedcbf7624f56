/*
 * Maps each of six mode constants to a lowercase description string, which getDescription returns.
 */
package quareTor.helpers.enums.testReportEnum;

public enum ModeChoiceEnum {

    typeBox("type"),
    modelBox("model"),
    rfBox("rf"),
    skip("skip"),
    order("order"),
    user("user");

    String description;

    ModeChoiceEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
