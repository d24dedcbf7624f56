/*
 * Drives a dialog that adds or edits one test-report entity, or that deletes an unregistered user.
 * For add and edit, adds builds the input grid and keeps its text-field map. actionButtons then
 * makes the save button copy those inputs into the entity and pass it to AddEditHelper, which
 * validates it, saves it and refreshes the caller's choice boxes. For deletion, deleteUser
 * overlays a filtered user choice box and rebinds the same button to delete. Both paths need the
 * FXML fields injected, and getStage needs the view to be in a shown window.
 */
package quareTor.controller.testReport;

import quareTor.helpers.enums.testReportEnum.ActionType;
import quareTor.helpers.enums.testReportEnum.ReportEnumParent;
import quareTor.model.AfterActionButtonGridCreator;
import quareTor.model.databaseModel.entityTestReport.UserQuareTor;
import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class AddEditController{


    @FXML
    URL        location;

    @FXML
    ResourceBundle resources;

    @FXML
    private Label titleLabel;

    @FXML
    private Button saveButton;

    @FXML
    private AnchorPane mainAnchor;

    @FXML
    private BorderPane parentBorderPane;

    /**
     * Maps each enum field of the entity to its input. adds fills it from the grid creator, and
     * both the focus chain and the save handler read it.
     */
    private HashMap<ReportEnumParent, TextField> textFieldMap;

    /**
     * entity and isEdit are set by adds and read by the save handler only when the button is
     * clicked, so adds must run before the first click.
     */
    private EntityTestReport entity;

    private boolean isEdit;

    /*PUBLIC ACTION METHODS ON BUTTON*/
    void actionButtons(TestReportController controller){
        // setOnAction replaces any earlier handler, so whichever of actionButtons and
        // deleteUserButton runs last decides what the button does.
        saveButton.setOnAction(event -> {
            // The inputs are copied into the entity before the helper runs, so its blank-name and
            // duplicate checks see the typed values.
            entity.createFromTextFieldMap(textFieldMap);
            AddEditHelper addEditHelper = new AddEditHelper(entity, textFieldMap, isEdit, getStage(), controller, resources);
            addEditHelper.afterButtonAction();
        });
    }

    //add to mainAnchorPane entityGrid created by AfterActionButtonGridCreator
    void adds(ActionType type, EntityTestReport entity, boolean isEdit){
        saveButton.setText(resources.getString("buttonSaveConfirm"));
        titleLabel.setText(resources.getString(entity.getNameBase()));
        this.isEdit = isEdit;
        this.entity = entity;
        AfterActionButtonGridCreator afterAction = new AfterActionButtonGridCreator(this.entity, isEdit, resources);
        GridPane mainGrid = afterAction.returnGridPaneForAction();
        textFieldMap = afterAction.getTextFieldMap();
        mainAnchor.getChildren().addAll(mainGrid);
        // Anchoring all four sides at 10 makes the grid stretch with the pane while keeping a
        // 10-pixel margin.
        AnchorPane.setTopAnchor(mainGrid, 10.0);
        AnchorPane.setLeftAnchor(mainGrid, 10.0);
        AnchorPane.setRightAnchor(mainGrid, 10.0);
        AnchorPane.setBottomAnchor(mainGrid, 10.0);

        // Starts empty and is filled by focusUtility in the order given by entity.returnEnum().
        List<TextField> textFields = new ArrayList<>();
        focusUtility(entity, textFields);
    }

    /**
     * Chains the inputs for keyboard entry: focus starts on the first field with the caret after
     * its text, Enter moves to the next field, and Enter in the last field fires save. The entity
     * must expose at least one enum field, because index 0 is read unconditionally.
     */
    private void focusUtility(EntityTestReport entity, List<TextField> textFields){
        for(ReportEnumParent reportEnumParent : entity.returnEnum()){
            textFields.add(textFieldMap.get(reportEnumParent));
        }

        textFields.get(0).requestFocus();
        textFields.get(0).positionCaret((textFields.get(0).getText().length()));
        // With a single field, the first and last fields are the same, so Enter there saves
        // straight away.
        textFields.get(textFields.size() - 1).setOnKeyPressed(event -> {
            if(event.getCode().equals(KeyCode.ENTER)){
                saveButton.fire();
            }
        });

        for(int i = 0; i < textFields.size(); i++){
            // The last index is skipped so that the save handler set above is not overwritten. For
            // three fields, indexes 0 and 1 move focus to fields 1 and 2.
            if(i < textFields.size() - 1){
                // A copy of i is needed because a lambda can capture only an effectively final
                // variable.
                int actualIndex = i;
                textFields.get(i).setOnKeyPressed(event -> {
                    if(event.getCode().equals(KeyCode.ENTER)){
                        textFields.get(actualIndex + 1).requestFocus();
                        textFields.get(actualIndex + 1).positionCaret(textFields.get(actualIndex + 1).getText().length());
                    }
                });
            }
        }
    }

    void deleteUser(ChoiceBox<EntityTestReport> box1, ChoiceBox<EntityTestReport> box2){
        // The label and button texts are queued onto the FX thread; the rest of the method runs at
        // once.
        Platform.runLater(() -> {
            titleLabel.setText(resources.getString("testers"));
            saveButton.setText(resources.getString("Button.Delete"));
        });
        // This box is capped at one pixel high and sits 13 pixels from the top. It offers only
        // users whose registered key is empty.
        ChoiceBox<EntityTestReport> boxTemp = new ChoiceBox<>();
        boxTemp.setMaxHeight(1);
        ObservableList<EntityTestReport> items = box1.getItems();
        // Every item is cast to UserQuareTor, so box1 must hold only users or this throws
        // ClassCastException.
        List<EntityTestReport> collect = items.stream().filter(e -> ((UserQuareTor) e).getRegisteredKey().equals("")).collect(Collectors.toList());
        boxTemp.getItems().addAll(collect);
        // Preselects box1's choice, else box2's, only when it is in the filtered list; a registered
        // user is not preselected.
        if(box1.getValue() != null){
            boxTemp.setValue(collect.contains(box1.getValue()) ? box1.getValue() : null);
        }
        else{
            boxTemp.setValue(collect.contains(box2.getValue()) ? box2.getValue() : null);
        }
        mainAnchor.getChildren().addAll(boxTemp);
        AnchorPane.setTopAnchor(boxTemp, 13.0);
        deleteUserButton(boxTemp, box1, box2);
    }

    /**
     * Deletes the chosen user from the database, removes it from both source boxes and closes the
     * dialog; with nothing chosen, a click does nothing. Selections are cleared first so that
     * neither box keeps the deleted user as its value.
     */
    private void deleteUserButton(ChoiceBox<EntityTestReport> temp, ChoiceBox<EntityTestReport> box1, ChoiceBox<EntityTestReport> box2){
        saveButton.setOnAction(event -> {
            if(temp.getValue() != null){
                temp.getValue().deleteFromDatabase();
                box1.getSelectionModel().clearSelection();
                box1.getItems().remove(temp.getValue());
                box2.getSelectionModel().clearSelection();
                box2.getItems().remove(temp.getValue());
                getStage().close();
            }
        });
    }

    public Stage getStage(){
        // getScene is null until the pane belongs to a scene, so this only works once the view has
        // been loaded into a window.
        return (Stage) parentBorderPane.getScene().getWindow();
    }
}
