/*
 * Saves an entity from the add/edit dialog, then brings the report window's choice boxes in line
 * with it. afterButtonAction checks the name, and for a user also the first name and surname, then
 * looks in the database for another entity with the same name. It then either shows a localized
 * alert or saves; edits go through a yes/no confirmation first. After a save, createOrUpdate
 * refreshes the EUT list or the boxes that show the entity, and closes the dialog stage it was
 * given. Devices form chains of foreign instances, and the helpers walk up these chains to find
 * the parent shown in each box.
 */
package quareTor.controller.testReport;

import quareTor.AppSettings;
import quareTor.controller.OverwriteDeleteSettingsController;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.ConnOrmHelper;
import quareTor.helpers.enums.testReportEnum.ReportEnumParent;
import quareTor.model.databaseModel.entityTestReport.UserQuareTor;
import quareTor.model.databaseModel.entityTestReport.device.EutReportDb;
import quareTor.model.databaseModel.entityTestReport.device.ModelDeviceReportDb;
import quareTor.model.databaseModel.entityTestReport.device.RfFreqDeviceDb;
import quareTor.model.databaseModel.entityTestReport.device.interfaces.ReportDevice;
import quareTor.model.databaseModel.entityTestReport.interfaces.EntityTestReport;

import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

class AddEditHelper
    implements AlertsViewable{

  private EntityTestReport                         entity;
  private HashMap<ReportEnumParent, TextField>     textFieldMap;
  private boolean                                  isEdit;
  private Stage                                    stage;
  private TestReportController                     reportController;
  /**
   * Supplies the DAO for the entity and the fresh EUT list used when boxes are reloaded.
   */
  private ConnOrmHelper                            helper;
  private ResourceBundle                           resourceBundle;

  AddEditHelper(EntityTestReport entity, HashMap<ReportEnumParent, TextField> textFieldMap,
                boolean isEdit, Stage stage, TestReportController reportController,
                ResourceBundle resource){
    this.resourceBundle = resource;
    this.entity = entity;
    this.isEdit = isEdit;
    this.reportController = reportController;
    this.stage = stage;
    this.textFieldMap = textFieldMap;
    this.helper = new ConnOrmHelper();
  }

  void afterButtonAction(){
    try{
      // A name made only of spaces, or a user with no first name or surname, brings up the "blank"
      // alert and nothing is saved.
      boolean emptyUserSurname = userCheck();
      if( !entity.getName().trim().equals("") && !emptyUserSurname){
        Dao<EntityTestReport, Integer> daoEntity = helper.returnDaoEntity(entity);
        String name = entity.getName();
        EntityTestReport entityAfterCheck;
        // Non-device entities and EUTs need a name that is unique across their whole table. Other
        // devices need one unique only within their parent, so the query also matches the parent's
        // id in the foreign column: two devices named "A" under different parents do not clash.
        if( !(entity instanceof ReportDevice) || (entity instanceof EutReportDb)){
          List<EntityTestReport> sameName = daoEntity.queryBuilder().where().eq("name",
              name).query();
          entityAfterCheck = getEntityAfterCheck(sameName, name);
        } else{
          int id = ((ReportDevice)entity).getForeignInstance().getId();
          String colName = ((ReportDevice)entity).getForeignColumnName();
          List<EntityTestReport> sameName = daoEntity.queryBuilder().where().eq("name",
              name).and().eq(colName, id).query();
          entityAfterCheck = getEntityAfterCheck(sameName, name);
        }
        // Null means there is no clash: edits go to the confirmation dialog, and new entities are
        // saved at once.
        if(entityAfterCheck == null){
          if(isEdit){
            update(daoEntity);
          } else{
            createOrUpdate(daoEntity);
          }
        } else
          showAlert(resourceBundle.getString("cannotAddReportEntity"));
      } else{
        showAlert(resourceBundle.getString("blank"));
      }
    } catch(SQLException e){
      // A database error is only printed; the dialog stays open because nothing closes it.
      e.printStackTrace();
    }
  }

  /*asks for confirmation before saving the edited entity*/
  private void update(Dao<EntityTestReport, Integer> daoEntity){
    try{
      FXMLLoader loader =
          new FXMLLoader(getClass().getResource("/view/OverwriteDeleteSettingsView.fxml"),
              resourceBundle);
      // This local stage is the confirmation window and shadows the field. Yes closes it, and
      // createOrUpdate then closes the edit dialog held in the field. No closes only the
      // confirmation and leaves the edit dialog open.
      Stage stage = new Stage();
      Parent parent = loader.load();
      Scene scene = new Scene(parent);
      stage.setScene(scene);
      // APPLICATION_MODAL blocks the other windows of the application until the user answers.
      stage.initModality(Modality.APPLICATION_MODAL);
      stage.setTitle(AppSettings.appName);
      stage.getIcons().add(new Image("images/icon.png"));
      stage.setMaximized(false);
      stage.setResizable(false);
      OverwriteDeleteSettingsController controller = loader.getController();
      stage.show();
      Label label = controller.getOverwriteOrDeleteLabel();
      Button no = controller.getOverwriteDeleteNoButton();
      Button yes = controller.getOverwriteDeleteYesButton();
      label.setText(resourceBundle.getString("areYouSure"));
      label.getStyleClass().add("mainLabel");
      no.setText(resourceBundle.getString("no"));
      yes.setText(resourceBundle.getString("yes"));
      no.setOnAction(event -> {
        stage.close();
      });
      yes.setOnAction(event -> {
        try{
          stage.close();
          createOrUpdate(daoEntity);
        } catch(SQLException e){
          e.printStackTrace();
        }
      });
    } catch(IOException exception){
      exception.printStackTrace();
    }
  }

  /**
   * Example: when editing the entity with id 5 named "A", a row with id 5 named "A" is ignored,
   * but a row with id 7 named "A" is returned and blocks the save.
   */
  private EntityTestReport getEntityAfterCheck(List<EntityTestReport> entityTestReportList,
                                               String name){
    // Exact, case-sensitive match; on an edit the entry itself is no clash. Null means no clash.
    Optional<EntityTestReport> first =
        entityTestReportList.parallelStream().filter(e -> e.getName().equals(name))
            .filter(e -> !isEdit || e.getId() != entity.getId()).findFirst();
    return first.orElse(null);
  }

  private void createOrUpdate(Dao<EntityTestReport, Integer> daoEntity)
      throws SQLException{
    // For a new model, two RfFreqDeviceDb rows labelled 869 MHz and 920 MHz are created in one
    // call through the frequency DAO, each with the model as its foreign instance.
    if(entity instanceof ModelDeviceReportDb){
      if( !isEdit){
        List<RfFreqDeviceDb> rf = new ArrayList<>();
        rf.add(new RfFreqDeviceDb("869 MHz", (ModelDeviceReportDb)entity));
        rf.add(new RfFreqDeviceDb("920 MHz", (ModelDeviceReportDb)entity));
        ConnOrm.getDaoRfFreqReport().create(rf);
      } else{
        daoEntity.createOrUpdate(entity);
      }
    } else{
      daoEntity.createOrUpdate(entity);
    }
    // An edited EUT may have a new name, so the EUT box is emptied, reloaded from the database,
    // and the entry with the saved name is selected again.
    if(isEdit && entity instanceof EutReportDb){
      ChoiceBox<ReportDevice> eutChoiceBox = reportController.getEutChoiceBox();
      eutChoiceBox.getSelectionModel().clearSelection();
      eutChoiceBox.getItems().removeAll(eutChoiceBox.getItems());
      eutChoiceBox.getItems().addAll(helper.getEutList());
      Optional<ReportDevice> first = eutChoiceBox.getItems().stream()
          .filter(e -> e.getName().equals(entity.getName()))
          .findFirst();
      first.ifPresent(eutChoiceBox::setValue);
      stage.close();
    } else{
      setChoiceBoxesValue();
      stage.close();
    }
  }

  /*setting values to correct choiceBoxes, add reportDevice/entity to it's choiceBox*/
  private void setChoiceBoxesValue(){
    // For a device, selects its root EUT and then the device's chain in the boxes for its mode.
    // For any other entity, puts the saved copy into each box that lists entities of its mode.
    ChoiceBox<ReportDevice> eutChoiceBox = reportController.getEutChoiceBox();
    if(entity instanceof ReportDevice){
      eutChoiceBox.getSelectionModel().clearSelection();
      ReportDevice device = (ReportDevice)entity;
      ReportDevice foreignInstance = device.getForeignInstance();
      // The walk starts at the parent, so the device itself is never returned as the EUT.
      ReportDevice eut = getTopDevice(foreignInstance);
      String nameFinal = eut.getName();
      addEUT(eutChoiceBox, nameFinal);
      List<ChoiceBox<ReportDevice>> choiceBoxes =
          reportController.getChoiceBoxes(((ReportDevice)entity).returnMode());
      if(choiceBoxes.size() > 0){
        // Each box is matched against the device that lies ordinal foreign links up, and ordinal
        // drops by one per box. With ordinal 2 and three boxes, the boxes are matched against the
        // grandparent, the parent and the device itself.
        int ordinal = ((ReportDevice)entity).returnMode().ordinal();
        for(ChoiceBox<ReportDevice> box : choiceBoxes){
          String name = returnDevice(ordinal, device).getName();
          Optional<ReportDevice> first = box.getItems().stream()
              .filter(reportDevice -> reportDevice.getName().equals
                  (name)).findFirst();
          // A box that has no item with that name keeps its current selection.
          if(first.isPresent()){
            box.getSelectionModel().clearSelection();
            box.setValue(first.get());
          }
          ordinal--;
        }
      }
    } else{
      List<ChoiceBox<EntityTestReport>> entityBoxes =
          reportController.getEntityBoxes(entity.returnMode());
      // The old entry with the same id is removed before the saved one is added, so an edit
      // replaces the entry rather than duplicating it. The list is then sorted by name, ignoring
      // case, and the entity is selected.
      for(ChoiceBox<EntityTestReport> next : entityBoxes){
        Optional<EntityTestReport> first = next.getItems().stream()
            .filter(e -> e.getId() == entity.getId()).findFirst();
        first.ifPresent(e -> next.getItems().removeAll(e));
        next.getItems().addAll(entity);
        next.getItems().sort(
            (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName())
        );
        next.setValue(entity);
      }
    }
  }

  /**
   * Follows mode foreign links upward from the device; a mode of 0 returns the device itself.
   */
  private ReportDevice returnDevice(int mode, ReportDevice entity){
    ReportDevice device = entity;
    for(int i = 0; i < mode; i++){
      device = device.getForeignInstance();
    }
    return device;
  }

  /**
   * Selects the EUT named nameFinal. If the box does not hold it, the list is reloaded from the
   * database once and the search is repeated. A null name does nothing.
   */
  private void addEUT(ChoiceBox<ReportDevice> eutChoiceBox, String nameFinal){
    if(nameFinal != null){
      Optional<ReportDevice> first = getEut(eutChoiceBox, nameFinal);
      if(first.isPresent()){
        ReportDevice fromChoiceBox = first.get();
        eutChoiceBox.setValue(fromChoiceBox);
      } else{
        try{
          eutChoiceBox.getItems().removeAll(eutChoiceBox.getItems());
          eutChoiceBox.getItems().addAll(helper.getEutList());
          eutChoiceBox.getSelectionModel().clearSelection();
          first = getEut(eutChoiceBox, nameFinal);
          if(first.isPresent()){
            ReportDevice fromChoiceBox = first.get();
            eutChoiceBox.setValue(fromChoiceBox);
          }
        } catch(SQLException e){
          e.printStackTrace();
        }
      }
    }
  }

  private Optional<ReportDevice> getEut(ChoiceBox<ReportDevice> eutChoiceBox, String nameFinal){
    return eutChoiceBox.getItems()
        .stream()
        .filter(e -> e.getName().equals(nameFinal))
        .findFirst();
  }

  /**
   * Follows foreign links while isForeign is true and returns the first device for which it is
   * false.
   */
  private ReportDevice getTopDevice(ReportDevice foreignInstance){
    if(foreignInstance.isForeign()){
      foreignInstance = foreignInstance.getForeignInstance();
      foreignInstance = getTopDevice(foreignInstance);
    }
    return foreignInstance;
  }

  /**
   * True only for a user whose surname or first name is blank after trimming; every other entity
   * passes this check.
   */
  private boolean userCheck(){
    if(entity instanceof UserQuareTor){
      UserQuareTor user = (UserQuareTor)entity;
      return user.getSurname().trim().equals("") || user.getFirstName().trim().equals("");
    }
    return false;
  }

  private void showAlert(String message){
    addAlert(resourceBundle, message);
  }

}
