/*
 * Builds a two-column JavaFX form for a test-report entity, where each constant from the entity's
 * returnEnum becomes one row with a localized label on the left and a centered text field on the
 * right. returnGridPaneForAction must run first, because it creates the label and field maps that
 * createGrid then fills. getTextFieldMap returns null before that call, and the maps from the most
 * recent build after it. Fields marked foreign are shown read-only with the name of the linked
 * instance.
 */
package quareTor.model;

import quareTor.helpers.enums.testReportEnum.ReportEnumParent;
import quareTor.model.databaseModel.entityTestReport.device.interfaces.ReportDevice;
import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;

import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class AfterActionButtonGridCreator {

    /**
     * Keyed by the same constants as the rows, so callers can read what was typed into each field
     * after the grid is built.
     */
    private HashMap<ReportEnumParent, TextField> textFieldMap;
    private HashMap<ReportEnumParent, Node> labelMap;
    private EntityTestReport entity;
    private boolean isEdit;
    private ResourceBundle resources;

    public AfterActionButtonGridCreator(EntityTestReport entity, boolean isEdit, ResourceBundle resources) {
        this.entity = entity;
        this.isEdit = isEdit;
        this.resources = resources;
    }

    public GridPane returnGridPaneForAction() {
        final GridPane mainGrid = new GridPane();

        mainGrid.setPadding(new Insets(10, 10, 10, 10));
        mainGrid.setHgap(15);
        mainGrid.setVgap(15);

        labelMap = new HashMap<>();
        textFieldMap = new HashMap<>();

        createGrid(mainGrid);

        return mainGrid;
    }

    private void createGrid(final GridPane mainGrid) {
        ReportEnumParent[] values = entity.returnEnum();
        for (ReportEnumParent value : values) {
            // The description is used as a resource key, so a key missing from the bundle makes
            // getString throw MissingResourceException.
            labelMap.put(value, new Label(resources.getString(value.getDescription())));
            textFieldMap.put(value, createTextField(value));
        }

        // Row index follows array order, so constant i lands in row i, with its label in column 0
        // and its field in column 1.
        addToGridPane(mainGrid, entity.returnEnum());
    }

    /**
     * In edit mode the field starts with the entity's stored value.
     */
    private TextField createTextField(final ReportEnumParent value) {
        final TextField textField = new TextField("");

        if (isEdit) {
            final String text = entity.returnMap().get(value);
            textField.setText(text);
        }
        // Runs after the edit-mode fill, so a non-null foreign name replaces the stored value. The
        // cast requires the entity to be a ReportDevice whenever any field is foreign.
        if (value.isForeign()) {
            // pobiesz za forein Device
            String name = ((ReportDevice) entity).getForeignInstance().getName();

            textField.setEditable(false);
            // tutaj pobierasz name i wstawiasz do textField
            if (name != null) {
                textField.setText(name);
            }
        }
        textField.setAlignment(Pos.CENTER);
        return textField;
    }

    private void addToGridPane(GridPane mainGrid, ReportEnumParent[] values) {
        for (int i = 0; i < values.length; i++) {
            mainGrid.add(labelMap.get(values[i]), 0, i);
            mainGrid.add(textFieldMap.get(values[i]), 1, i);
        }
    }

    public HashMap<ReportEnumParent, TextField> getTextFieldMap() {
        return textFieldMap;
    }
}
