package quareTor.controller.testReport;

import quareTor.AppSettings;
import quareTor.MyLoggerNFC;
import quareTor.controller.OverwriteDeleteSettingsController;
import quareTor.helpers.ConnOrmHelper;
import quareTor.helpers.enums.testReportEnum.ActionType;
import quareTor.helpers.enums.testReportEnum.ModeChoiceEnum;
import quareTor.helpers.enums.testReportEnum.PDFEntityEnum;
import quareTor.helpers.enums.testReportEnum.PassedFailedEnum;
import quareTor.model.ButtonSVG;
import quareTor.model.ReportsModelMySQL;
import quareTor.model.Tooltip;
import quareTor.model.databaseModel.TestReportDb;
import quareTor.model.databaseModel.entityTestReport.OrderEntityReportDb;
import quareTor.model.databaseModel.entityTestReport.UserQuareTor;
import quareTor.model.databaseModel.entityTestReport.device.EutReportDb;
import quareTor.model.databaseModel.entityTestReport.device.ModelDeviceReportDb;
import quareTor.model.databaseModel.entityTestReport.device.RfFreqDeviceDb;
import quareTor.model.databaseModel.entityTestReport.device.TypeDeviceReportDb;
import quareTor.model.databaseModel.entityTestReport.device.interfaces.ReportDevice;
import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;
import quareTor.model.testReportModelPDF.CreatorTestReport;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 *
 * This class is main controller for test Report
 */

public class TestReportController implements Tooltip, AlertsViewable {

    @FXML
    URL location;
    @FXML
    ResourceBundle resources;
    @FXML
    private BorderPane mainLayout;
    @FXML
    private Label orderEntityLabel, eutLabel, visualTestLabel, powerTestLabel, rfLabel, typeLabel, modelLabel;
    @FXML
    private ChoiceBox<EntityTestReport> orderEntityChoiceBox, visualTestChoiceBox, powerTestChoiceBox;
    @FXML
    private ChoiceBox<ReportDevice> eutChoiceBox, typeChoiceBox, modelChoiceBox, rfChoiceBox;
    @FXML
    private Button addOrderEntityButton,editOrderEntityButton, deleteOrderEntityButton, addEutButton,
            editEutButton, deleteEutButton, addTypeButton, editTypeButton, deleteTypeButton,
            addModelButton,editModelButton, deleteModelButton, addRfButton, editRfButton, deleteRfButton;
    @FXML
    private RadioButton visualTestPassedRadioButton, visualTestFailedRadioButton,
            powerTestPassedRadioButton, powerTestFailedRadioButton;
    @FXML
    private Button addTestUserButton, deleteTestUserButton, generatePDFButton;
    @FXML
    private VBox Vbox;
    private final ToggleGroup visualTestToggleGroup = new ToggleGroup();
    private final ToggleGroup powerTestToggleGroup = new ToggleGroup();
    private List<ChoiceBox<ReportDevice>> deviceChoiceBoxes = new ArrayList<>();
    private ActionType type;
    private boolean test =false;

    /**
     * Initialize main report view, bind choiceboxes with databases etc.
     */
    public void initialize() {
        // Styling and translation run first because they read the injected buttons, labels and
        // resources.
        addStyleToButtons();
        addTranslation();
        // The device boxes must be registered before any caller of getChoiceBoxes uses them.
        addDeviceChoiceBoxes();
        toggleGroupBind();

        // The choice boxes are filled and their listeners added before the button handlers, which
        // read the current box values only when clicked.
        initializeChoiceBoxes();
        //button actions
        addOrderEntityButton.setOnAction(e -> prepareActionView(ActionType.addOrderEntity, new OrderEntityReportDb()));
        addEutButton.setOnAction(e -> prepareActionView(ActionType.addEut, new EutReportDb()));
        addTypeButton.setOnAction(e -> prepareActionView(ActionType.addType, new TypeDeviceReportDb(
                eutChoiceBox.getValue())));
        addModelButton.setOnAction(
                e -> prepareActionView(ActionType.addModel, new ModelDeviceReportDb(typeChoiceBox.getValue())));
        addRfButton.setOnAction(e -> prepareActionView(ActionType.addFreq,
                new RfFreqDeviceDb(modelChoiceBox.getValue())));
        addTestUserButton.setOnAction(e -> prepareActionView(ActionType.addUser, new UserQuareTor()));

        //edit
        editOrderEntityButton.setOnAction(e -> prepareActionView(ActionType.editOrderEntity, orderEntityChoiceBox.getValue()));
        editEutButton.setOnAction(e -> prepareActionView(ActionType.editEut, eutChoiceBox.getValue()));
        editTypeButton.setOnAction(e -> prepareActionView(ActionType.editType, typeChoiceBox.getValue()));

        editRfButton.setOnAction(e -> prepareActionView(ActionType.editFreq, rfChoiceBox.getValue()));
        editModelButton.setOnAction(e -> prepareActionView(ActionType.editModel, modelChoiceBox.getValue()));

        //delete button:

        this.deleteEutButton.setOnAction(e -> deleteEntity(this.eutChoiceBox));
        this.deleteOrderEntityButton.setOnAction(e -> deleteEntity(this.orderEntityChoiceBox));
        this.deleteTypeButton.setOnAction(e -> deleteEntity(this.typeChoiceBox));
        this.deleteModelButton.setOnAction(e -> deleteEntity(this.modelChoiceBox));
        this.deleteRfButton.setOnAction(e -> deleteEntity(this.rfChoiceBox));
        this.deleteTestUserButton.setOnAction(event -> deleteUser());

    }

    private void addTranslation() {
        orderEntityLabel.setText(resources.getString("orderEntity"));
        eutLabel.setText(resources.getString("eut"));
        typeLabel.setText(resources.getString("type"));
        modelLabel.setText(resources.getString("model"));
        rfLabel.setText(resources.getString("rf"));
        visualTestLabel.setText(resources.getString("visualPower"));
        powerTestLabel.setText(resources.getString("nfcRf"));
        powerTestPassedRadioButton.setText(resources.getString("passed"));
        visualTestPassedRadioButton.setText(resources.getString("passed"));
        visualTestFailedRadioButton.setText(resources.getString("failed"));
        powerTestFailedRadioButton.setText(resources.getString("failed"));
    }

    private void addStyleToButtons() {
        ButtonSVG svg = new ButtonSVG();
        List<Button> addList = new ArrayList<>();
        List<Button> deleteList = new ArrayList<>();
        List<Button> editList = new ArrayList<>();
        //createlist for iterate layouts
        addList.add(addOrderEntityButton);
        addList.add(addEutButton);
        addList.add(addTypeButton);
        addList.add(addModelButton);
        addList.add(addRfButton);
        addList.add(addTestUserButton);

        deleteList.add(deleteOrderEntityButton);
        deleteList.add(deleteEutButton);
        deleteList.add(deleteModelButton);
        deleteList.add(deleteRfButton);
        deleteList.add(deleteTypeButton);
        deleteList.add(deleteTestUserButton);

        editList.add(editOrderEntityButton);
        editList.add(editEutButton);
        editList.add(editTypeButton);
        editList.add(editModelButton);
        editList.add(editRfButton);

        addToButton(addList, button -> svg.styleSVGtoButton(button, "ADD"));
        addToButton(addList, (button -> toolTip(resources.getString("add"), button)));

        addToButton(editList, (button -> svg.styleSVGtoButton(button, "EDIT")));
        addToButton(editList, (button -> toolTip(resources.getString("showInnerFields"), button)));

        addToButton(deleteList, (button -> svg.styleSVGtoButton(button, "DELETE")));
        addToButton(deleteList, (button -> toolTip(resources.getString("Button.Delete"), button)));

    }

    private void addToButton(List<Button> list, Consumer<Button> consumer) {
        list.forEach(consumer);
    }

    private void addDeviceChoiceBoxes() {
        // The insertion order type, model, rf is what getChoiceBoxes indexes by mode ordinal, so
        // it must stay in this order.
        deviceChoiceBoxes.add(typeChoiceBox);
        deviceChoiceBoxes.add(modelChoiceBox);
        deviceChoiceBoxes.add(rfChoiceBox);
    }


    /**
     * delete entity from database and from ChoiceBox
     *
     * @param box is ChoiceBox from which entity will be deleted
     * @param <T> generic type of EntityTestReport
     */
    private <T> void deleteEntity(ChoiceBox<T> box) {
        // The cast requires the box's items to be EntityTestReport, although T is unbounded.
        EntityTestReport value = (EntityTestReport) (box.getValue());
        if (value != null) {
            confirmDelete(box, value);
        } else {
            addAlert(resources, resources.getString("selectFromList"));
        }
    }

    private void deleteUser() {
        Platform.runLater(() -> {
            try {
                ObservableList<EntityTestReport> items = this.powerTestChoiceBox.getItems();
                // Every item is cast to UserQuareTor, so this box must hold only users. The delete
                // view opens only when at least one user has an empty registered key. Otherwise
                // the user is told that registered users cannot be deleted.
                long count = items.stream().filter(entity -> ((UserQuareTor) entity).
                        getRegisteredKey().equals("")).count();
                if (count > 0) {
                    AddEditController controller = createAddEditDeleteView();
                    controller.deleteUser(this.visualTestChoiceBox, this.powerTestChoiceBox);
                    controller.getStage().show();
                } else {
                    addAlert(resources, resources.getString("cannotDeleteReg"));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    private AddEditController createAddEditDeleteView() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().
                getResource("/view/testReport/AddView.fxml"), resources);
        Stage stage = new Stage();
        Parent parent = loader.load();
        Scene scene = new Scene(parent);
        stage.setScene(scene);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(AppSettings.appName);
        stage.getIcons().add(new Image("images/icon.png"));
        stage.setMaximized(false);
        stage.setResizable(false);
        return loader.getController();

    }

    /**
     * Create a confirm window for deleting an entity.
     * If yes is clicked, the entity is deleted from the database and removed from the ChoiceBox.
     * In no case only the stage is closed
     *
     * @param box   choiceBox from which entity will delete
     * @param value which will be delete from database
     * @param <T>   generic of EntityTextReport
     */
    private <T> void confirmDelete(ChoiceBox<T> box, EntityTestReport value) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().
                    getResource("/view/OverwriteDeleteSettingsView.fxml"), resources);
            Stage stage = new Stage();
            Parent parent = loader.load();
            Scene scene = new Scene(parent);
            stage.setScene(scene);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle(AppSettings.appName);
            stage.getIcons().add(new Image("images/icon.png"));
            stage.setMaximized(false);
            stage.setResizable(false);
            OverwriteDeleteSettingsController controller = loader.getController();
            // The stage is shown before the labels and handlers are set. Modality makes it block
            // input to other windows, but this method does not wait for the user's answer.
            stage.show();
            Button yes = controller.getOverwriteDeleteYesButton(), no = controller.getOverwriteDeleteNoButton();
            Label label = controller.getOverwriteOrDeleteLabel();
            yes.setText(resources.getString("yes"));
            no.setText(resources.getString("no"));
            label.setText(resources.getString("areYouSure"));
            no.setOnAction(event -> stage.close());
            yes.setOnAction(event -> {
                stage.close();
                // The selection is cleared before the database delete, so listeners see -1 instead
                // of an index into a list that is about to shrink.
                box.getSelectionModel().clearSelection();
                value.deleteFromDatabase();
                String name = value.getName();
                // The item is matched by name. If several items share a name, only the first one
                // is removed from the box.
                Optional<T> first =
                        box.getItems().stream().filter(item -> ((EntityTestReport) item).getName().equals(name)).findFirst();
                if (first.isPresent()) {
                    T t = first.get();
                    ObservableList<T> items = box.getItems();
                    items.remove(t);
                }
            });
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * prepare action view to (add, to edit)
     *
     * @param type   is type action to use in view
     * @param entity is entity on which action will apply
     */
    private void prepareActionView(ActionType type, EntityTestReport entity) {
        // Edit and add are validated differently. An edit needs a selected entity, while an add of
        // a type, model or rf needs its parent to have a name.
        boolean isEdit = isEdit(type);
        boolean errorStatus = false;
        if (isEdit) {
            if (entity == null) {
                errorStatus = true;
            }
        } else {
            // An eut has no parent, and order entities and users are not ReportDevice, so only
            // type, model and rf adds check the parent. When nothing is selected in the parent
            // box, the new device is built with a null parent value and the check below catches it
            // through a null name.
            if (entity instanceof ReportDevice && !(entity instanceof EutReportDb)) {
                if (((ReportDevice) entity).getForeignInstance().getName() == null) {
                    errorStatus = true;
                }
            }
        }

        if (!errorStatus) {
            createEventViewOnActions(type, entity, isEdit);
        } else {
            // Edits fail only because nothing is selected. Adds fail only because the parent is
            // missing.
            if (isEdit) {
                addAlert(resources, resources.getString("selectFromList"));
            } else {
                addAlert(resources, resources.getString("parentType"));
            }
        }
    }

    private void createEventViewOnActions(ActionType type, EntityTestReport entity, boolean isEdit) {
        try {
            AddEditController controller = createAddEditDeleteView();
            controller.adds(type, entity, isEdit);
            controller.actionButtons(this);
            controller.getStage().show();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initializeChoiceBoxes() {
        try {
            setRf();
            ConnOrmHelper connOrmHelper = new ConnOrmHelper();
            eutChoiceBox.getItems().addAll(connOrmHelper.getEutList()); //eut list
            eutChoiceBox.getSelectionModel().selectedIndexProperty().addListener
                    ((observable, oldValue, newValue) -> {
                        // The model box is cleared here explicitly. After the type box is emptied,
                        // the type listener's guard skips clearing its child, so stale models
                        // would otherwise remain.
                        createListChoiceBox(newValue.intValue(), oldValue.intValue(), eutChoiceBox, typeChoiceBox);
                        //clear model choicebox
                        modelChoiceBox.getItems().removeAll(modelChoiceBox.getItems());
                    });

            typeChoiceBox.getSelectionModel().selectedIndexProperty().addListener
                    ((observable, oldValue, newValue) -> createListChoiceBox(newValue.intValue(),
                            oldValue.intValue(), typeChoiceBox, modelChoiceBox));

            modelChoiceBox.getSelectionModel().selectedIndexProperty().addListener
                    ((observable, oldValue, newValue) -> createListChoiceBox(newValue.intValue(),
                            oldValue.intValue(), modelChoiceBox, rfChoiceBox));


            orderEntityChoiceBox.getItems().addAll(connOrmHelper.getOrderEntityList()); //entity order list
            visualTestChoiceBox.getItems().addAll(connOrmHelper.getUserList()); //user list
            powerTestChoiceBox.getItems().addAll(connOrmHelper.getUserList()); //user list

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * create list for choiceBox from foreign key list
     *
     * @param newValue       is new value
     * @param oldValue       is previous value
     * @param parent         is parent ChoiceBox
     * @param child          is a child ChoiceBox
     */
    private void createListChoiceBox(int newValue, int oldValue, ChoiceBox<ReportDevice> parent,
                                     ChoiceBox<ReportDevice> child) {
        if (oldValue >= 0) { //remove previous list
            // The size check keeps get(oldValue) from running on a parent list that was already
            // emptied by an upstream clear, which would throw an index exception.
            if (parent.getItems().size() > 0 && parent.getItems().get(oldValue).isNotEmptyCollection()) {
                if (child.getItems().size() > 0) {
                    child.getItems().removeAll(child.getItems());
                }
            }
        }
        // An index of -1 means the selection was cleared, and then no child list is built.
        if (newValue >= 0) { //create new list to child type ChoiceBox
            if (parent.getItems().get(newValue).isNotEmptyCollection()) {
                List<ReportDevice> listFromForeign = parent.getItems().get(newValue).getListFromForeign();
                child.getItems().addAll(listFromForeign);
                // The first child item is set as the value, and then the selection is cleared
                // below. The child therefore ends with no selected index, and its own listener
                // sees -1 as the new value.
                child.setValue(listFromForeign.get(0));
            }
        }

        child.getSelectionModel().clearSelection();
        // The rf list may just have been refilled from the model, so the N/A placeholder and the
        // disabled state are applied again when radio is off.
        setRf();
    }


    private void setRf() {
        // When ReportsModelMySQL is not in radio mode, rf holds exactly one N/A entry, and all rf
        // controls are disabled so it cannot be changed.
        if (!ReportsModelMySQL.isRadio()) {
            rfChoiceBox.getItems().removeAll(rfChoiceBox.getItems());
            RfFreqDeviceDb rfFreqDeviceDb = new RfFreqDeviceDb("N/A");
            rfChoiceBox.getItems().addAll(rfFreqDeviceDb);
            rfChoiceBox.setValue(rfFreqDeviceDb);
            rfChoiceBox.setDisable(true);
            editRfButton.setDisable(true);
            deleteRfButton.setDisable(true);
            addRfButton.setDisable(true);
        }

    }

    private void toggleGroupBind() {
        visualTestFailedRadioButton.setToggleGroup(visualTestToggleGroup);
        visualTestPassedRadioButton.setToggleGroup(visualTestToggleGroup);
        powerTestFailedRadioButton.setToggleGroup(powerTestToggleGroup);
        powerTestPassedRadioButton.setToggleGroup(powerTestToggleGroup);
    }

    /**
     * add event to create PDF
     * @param allLoggerLIst is list with logger for report
     * @param userQuareTor is user which is log in
     */
    void prepareToCreatePDF(List<MyLoggerNFC> allLoggerLIst, UserQuareTor userQuareTor) {
        // The user's unique id is decrypted once, for every report generated in this window.
        userQuareTor.changeUniqueIdForReport();
        generatePDFButton.setOnAction(event -> {
            MyTask task = new MyTask(Vbox);
            try {
                boolean pdf = createPDF(allLoggerLIst, userQuareTor, task);
                if(pdf){
                    addAlert(resources,resources.getString("correctPDFCreating"));
                }
            } catch (IOException e) {
                e.printStackTrace();
                addAlert(resources,resources.getString("errorOpenPDF"));
            }
            // The processing label is removed here both on success and after an IOException,
            // because cancel() removes the label before delegating.
            task.cancel();
        });
    }

    /**
     * Create PDF file
     * @param loggerNFCS is all logger from current session
     * @param userQuareTor is user which is log in.
     * @param task shows the processing label while the file is chosen
     * @return true if report was created
     * @throws IOException if the report could not be created
     */
    private boolean createPDF(List<MyLoggerNFC> loggerNFCS , UserQuareTor userQuareTor, MyTask task) throws IOException {
        CreatorTestReport creatorTestReport = new CreatorTestReport(
                map(userQuareTor),
                loggerNFCS,
                mapTests());
        // The creator's checks and this controller's radio-button checks must both pass. Because
        // of short-circuit evaluation, the toggle groups are not checked when the creator fails.
        if(creatorTestReport.validate() && validate()){
            Stage stage = new Stage();
            FileChooser fileChooser = new FileChooser();
            FileChooser.ExtensionFilter extensionFilter;
            extensionFilter = new FileChooser.ExtensionFilter("PDF file (*.pdf)","*.pdf");
            fileChooser.getExtensionFilters().add(extensionFilter);

            //create initial name for save pdf test report file
            fileChooser.setInitialFileName("TestReport.pdf");
            Scene scene = new Scene(new AnchorPane(), 700, 600);
            stage.setScene(scene);
            stage.getScene().getWindow().centerOnScreen();
            try {
                // This runs call() synchronously on the calling thread, which adds the processing
                // label to the VBox before the save dialog opens.
                task.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null file means the save dialog was cancelled. Nothing is written or saved, and
            // false is returned without an alert.
            final File file = fileChooser.showSaveDialog(stage);
            stage.close();
            if (file != null){

                // The PDF is written first, and the report info is stored in the database only
                // after that.
                TestReportDb testReportDb = creatorTestReport.create(file);
                testReportDb.saveReportInfoDb(testReportDb);
                return true;
            }
        }else {
            addAlert(resources,resources.getString("compleateAll"));
        }

        return false;
    }

    /**
     * This method is use to map to send information to CreatorTestReport class
     * @param userQuareTor is user witch is login.
     * @return an map of entity.
     */
    private Map<PDFEntityEnum, EntityTestReport> map(UserQuareTor userQuareTor){
        Map<PDFEntityEnum, EntityTestReport> mapReport = new HashMap<>();
        // Every selected value is put in the map, including nulls for empty boxes. It is left to
        // CreatorTestReport.validate() to reject missing ones.
        mapReport.put(PDFEntityEnum.order,orderEntityChoiceBox.getValue());
        mapReport.put(PDFEntityEnum.eut,eutChoiceBox.getValue());
        mapReport.put(PDFEntityEnum.type,typeChoiceBox.getValue());
        mapReport.put(PDFEntityEnum.model,modelChoiceBox.getValue());
        mapReport.put(PDFEntityEnum.rf,rfChoiceBox.getValue());
        mapReport.put(PDFEntityEnum.visualTest,visualTestChoiceBox.getValue());
        mapReport.put(PDFEntityEnum.powerTest,powerTestChoiceBox.getValue());
        mapReport.put(PDFEntityEnum.user, userQuareTor);
        return mapReport;
    }

    /**
     * This method is use to map data to send information to CreatorTestReport class
     * @return an map of visual or power selected.
     */
    private Map<PassedFailedEnum, Boolean> mapTests(){
        Map<PassedFailedEnum,Boolean> mapTest = new HashMap<>();
        // A result is true only when Passed is selected. Because validate() requires a choice in
        // each group, false here means Failed was chosen.
        mapTest.put(PassedFailedEnum.visualPower,visualTestPassedRadioButton.isSelected());
        mapTest.put(PassedFailedEnum.nfcRf,powerTestPassedRadioButton.isSelected());
        return mapTest;
    }

    /**
     * return list with ChoiceBox Entities
     * @param mode is enum use to create list
     * @return for "order" the order entity ChoiceBox, for "user" the power and visual test ChoiceBoxes,
     * otherwise an empty list.
     */
    List<ChoiceBox<EntityTestReport>> getEntityBoxes(ModeChoiceEnum mode) {
        List<ChoiceBox<EntityTestReport>> boxes = new ArrayList<>();
        String modeString = mode.getDescription();

        // Modes are compared by their description string, so a renamed description falls through
        // to an empty list.
        if (modeString.equals("order")) {
            boxes.add(orderEntityChoiceBox);
        } else if (modeString.equals("user")) {
            // The order here is power test box first, then visual test box.
            boxes.add(powerTestChoiceBox);
            boxes.add(visualTestChoiceBox);
        }
        return boxes;
    }

    /**
     * return eutChoiceBox
     * @return eutChoiceBox
     */
    ChoiceBox<ReportDevice> getEutChoiceBox() {
        return eutChoiceBox;
    }

    /**
     * used to create list of ChoiceBox with Report Entity
     * @param mode is mode enum
     * @return list of ChoiceBox with ReportDevice
     */
    List<ChoiceBox<ReportDevice>> getChoiceBoxes(ModeChoiceEnum mode) {
        List<ChoiceBox<ReportDevice>> list = new ArrayList<>();
        int ordinal = mode.ordinal();
        if(mode != ModeChoiceEnum.skip ){
            // The bound is inclusive, so ordinal 0 returns the type box, ordinal 1 returns type
            // and model, and ordinal 2 returns type, model and rf. An ordinal above 2 would index
            // past deviceChoiceBoxes and throw. The skip mode always returns an empty list.
            for (int i = 0; i <= ordinal; i++) {
                list.add(deviceChoiceBoxes.get(i));
            }
        }
        return list;
    }

    /**
     * Checks whether the type is an edit action. Edit actions are every third value of the
     * ActionType enum, starting at editOrderEntity.
     * @param type is ActionType
     * @return true if type is an edit action
     */
    private boolean isEdit(ActionType type) {
        // Edit actions are found by position, not by name: starting at editOrderEntity, every
        // third ActionType constant counts as an edit. Reordering or inserting enum constants
        // silently changes which actions open in edit mode.
        for (int i = ActionType.editOrderEntity.ordinal(); i < ActionType.values().length; i+=3) {
            if(type == ActionType.values()[i]){
                return true;
            }
        }
        return false;
    }

    /**
     * This method is used to check is entered all data.
     * @return true if a result is selected for both the visual and the power test
     */
    private boolean validate(){
        return visualTestToggleGroup.getSelectedToggle()!= null && powerTestToggleGroup.getSelectedToggle()!=null;
    }

    /**
     * This class is internal class that show "processing" label while app create PDF file
     */
    class MyTask extends Task<Integer> {
        /**
         * The label text is read from the outer controller's resources when the task is
         * constructed.
         */
        Label label = new Label(resources.getString("processing")+"...");
        VBox vBox;
        MyTask(VBox vBox){
            this.vBox = vBox;
        }


        @Override
        protected Integer call() throws Exception {
            vBox.getChildren().addAll(label);
            return 0;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // The label is removed before the cancel is delegated, so the label is gone even if
            // the task has already finished running.
            vBox.getChildren().removeAll(label);
            return super.cancel(mayInterruptIfRunning);
        }
    }



}
