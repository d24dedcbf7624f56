/*
 * Lists a profile's fields in a two-column table and lets the user add, delete and edit the value
 * of fields, writing each change through profileModel and asking the parent controller to refresh
 * its own table. Stored names that start with "__" are shown under their translation from the
 * bundle key "profile." plus the name, so delete and edit first map a shown name back to its
 * stored name. The case-insensitive mapFromFields holds name to value pairs and fixes the sorted
 * row order whenever the rows are rebuilt. The handlers and editProfileFields need profile, bundle
 * and the list from editProfileFields already set.
 */
package quareTor.controller;

import quareTor.helpers.Profile;
import quareTor.helpers.ProfileField;
import quareTor.model.profileModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;

public class ProfileFieldsController {

    private ProfileField profileField;
    private Profile profile;
    private profilController parentController;
    private ObservableList<ProfileField> fieldObservableList;
    private TreeMap<String, String> mapFromFields;
    private profileModel model;
    private ResourceBundle bundle;
    @FXML
    private TableView<ProfileField> table;

    @FXML
    private TextField nameFieldTextField;

    @FXML
    private TextField valueFieldTextField;

    @FXML
    private Button saveFieldButton;

    @FXML
    private Button deleteFieldButton;

    @FXML
    private Label fieldAddLabel;

    @FXML
    private Label nameFieldLabel;

    @FXML
    private Label valueFieldLabel;

    public void initialize() {
        // Keys compare ignoring case, so "Color" and "color" share one entry and rows come out
        // sorted alphabetically regardless of case.
        mapFromFields = new TreeMap<>(String::compareToIgnoreCase);
        saveFieldButton.setOnAction(event -> {
            String name = nameFieldTextField.getText().trim();
            String value = valueFieldTextField.getText().trim();
            boolean contains = false;
            try {
                // The duplicate check ignores case, matching the map, so an existing "Color" row
                // blocks adding "color".
                Iterator<ProfileField> profileFieldIterator = fieldObservableList.iterator();
                ProfileField profileField;
                while (profileFieldIterator.hasNext() & !contains) {
                    profileField = profileFieldIterator.next();
                    contains = profileField.getName().equalsIgnoreCase(name);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty name, including one made only of spaces that trim reduced, is not saved; an
            // empty value is allowed.
            boolean notEmpty = !name.equals("");
            if (nameFieldTextField != null & valueFieldTextField != null & !contains & notEmpty) {
                ProfileField profileField = new ProfileField();
                profileField.setProfilesId(profile.getId());
                profileField.setName(name);
                profileField.setStructureName(value);
                // The new pair is put in the map before refreshTableView runs, which merges in the
                // current rows and rebuilds them in sorted order.
                mapFromFields.put(name, value);
                try {
                    model.addProfileField(profileField);
                    parentController.refreshTable();
                    refreshTableView();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        deleteFieldButton.setOnAction(event -> {
            ProfileField pr = table.getSelectionModel().getSelectedItem();
            if (pr != null) {
                try {
                    // Table rows can show a translated label instead of the stored name, so the
                    // stored fields are reloaded to find which one the selected label belongs to.
                    try {
                        List<ProfileField> profileList = model.getAllFieldsForProfile(profile.getId());
                        Iterator<ProfileField> iterator = profileList.iterator();
                        boolean contain = false;
                        while (iterator.hasNext() & !contain) {
                            ProfileField profileField = iterator.next();
                            String key = profileField.getName();
                            // For example, a stored name "__abc" whose bundle entry
                            // "profile.__abc" equals the selected row's text is deleted under
                            // "__abc"; the loop stops once the delete call returns true.
                            if (key.length() > 2 && key.substring(0, 2).equals("__") && bundle.containsKey("profile." + key)) {
                                bundle.getString("profile." + key);
                                if (bundle.getString("profile." + key).equals(pr.getName())) {
                                    contain = model.deleteOneProfileFields(key, profile.getId());
                                }
                            }
                        }
                        // With no translated match, or when the delete call returned false, the
                        // row text is taken as the stored name itself.
                        if (!contain) {
                            model.deleteOneProfileFields(pr.getName(), profile.getId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The row is removed from the table even if the database calls above threw,
                    // since their exceptions are caught inside.
                    fieldObservableList.remove(pr);
                    parentController.refreshTable();
                    // The next save's refreshTableView rebuilds the map from the rows left in the
                    // table, so the deleted field does not come back.
                    mapFromFields.clear();
                    table.setPlaceholder(new Label(this.bundle.getString("messageDbProfileFieldData")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    @SuppressWarnings("unchecked")
    public void editProfileFields() {
        // Each call creates a new model instance that the save, delete and edit handlers then
        // share.
        model = new profileModel();
        ArrayList<ProfileField> profileFieldArray = new ArrayList<>();
        try {
            List<ProfileField> fieldList = model.getAllFieldsForProfile(profile.getId());
            Iterator<ProfileField> iterator = fieldList.iterator();
            while (iterator.hasNext()) {
                ProfileField pf = iterator.next();
                boolean error = false;
                // Only names longer than two characters are checked for the "__" prefix, so a name
                // that is exactly "__" is shown as stored.
                if (pf.getName().length() > 2) {
                    try {
                        if (pf.getName().substring(0, 2).equals("__")) {
                            mapFromFields.put(bundle.getString("profile." + pf.getName()), pf.getStructureName());
                        } else {
                            mapFromFields.put(pf.getName(), pf.getStructureName());
                        }
                    } catch (MissingResourceException e) {
                        // A "__" name with no "profile." entry in the bundle throws
                        // MissingResourceException and is then shown under its stored name.
                        error = true;
                    }
                } else {
                    mapFromFields.put(pf.getName(), pf.getStructureName());
                }
                if (error) {
                    mapFromFields.put(pf.getName(), pf.getStructureName());
                }

            }
            // Rows are built from the map rather than from the database list, so they come out
            // sorted by name ignoring case, and stored names that differ only in case or map to
            // the same label collapse to one row.
            for (Map.Entry<String, String> entry : mapFromFields.entrySet()) {

                profileFieldArray.add(new ProfileField(entry.getKey(), entry.getValue()));

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        TableColumn<ProfileField, String> nameCol = new TableColumn<>(bundle.getString("name"));
        nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
        nameCol.setSortable(false);
        TableColumn<ProfileField, String> valueCol = new TableColumn<>(bundle.getString("value"));
        valueCol.setCellValueFactory(new PropertyValueFactory<>("structureName"));
        valueCol.setSortable(false);
        // The table's own item list is kept so that later adds and removes show up directly in the
        // view.
        fieldObservableList = table.getItems();
        fieldObservableList.addAll(profileFieldArray);

        valueCol.setEditable(true);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setEditable(true);
        table.getColumns().addAll(nameCol, valueCol);
        if (table.getItems().isEmpty()) {
            table.setPlaceholder(new Label(this.bundle.getString("messageDbProfileFieldData")));
        }
        // Only the value column gets a text-field cell, so only values can be edited in place;
        // names are changed through add and delete.
        valueCol.setCellFactory(TextFieldTableCell.forTableColumn());
        valueCol.setOnEditCommit(event -> {

            String value = event.getNewValue();
            // The row's shown name is read by its position, which may be a translated label that
            // must be mapped back to a stored name below.
            String name = event.getTableView().getItems().get(event.getTablePosition().getRow()).getName();
            try {
                List<ProfileField> profileList = model.getAllFieldsForProfile(profile.getId());
                Iterator<ProfileField> iterator = profileList.iterator();
                boolean contain = false;
                while (iterator.hasNext() & !contain) {
                    ProfileField profileField = iterator.next();
                    String key = profileField.getName();
                    if (key.length() > 2 && key.substring(0, 2).equals("__") && bundle.containsKey("profile." + key)) {
                        bundle.getString("profile." + key);
                        if (bundle.getString("profile." + key).equals(name)) {
                            // editStructureName always returns true, so the first translated match
                            // ends the loop and the fallback below is skipped.
                            contain = editStructureName(key, value, profileField);
                        }
                    }
                }
                if (!contain) {
                    // Without a match the shown name is used as the stored name, with a new
                    // ProfileField carrying the profile id, name and new value.
                    editStructureName(name, value, new ProfileField());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void refreshTableView() {
        List<ProfileField> list = new ArrayList<>();
        List<ProfileField> tmp = new ArrayList<>();
        try {
            HashMap<String, String> map = new HashMap<>();
            // The rows are copied out first because the loop below and the merge need them after
            // the list is cleared.
            for (ProfileField item : fieldObservableList) {
                list.add(item);
            }
            fieldObservableList.removeAll(list);
            Iterator<ProfileField> iterator = list.iterator();
            while (iterator.hasNext()) {
                ProfileField pf = iterator.next();
                // Every current row is written into the case-insensitive map, so a row and a map
                // key that differ only in case end up as one entry.
                mapFromFields.put(pf.getName(), pf.getStructureName());
            }
            for (Map.Entry<String, String> entry : mapFromFields.entrySet()) {
                ProfileField temporary = new ProfileField(entry.getKey(), entry.getValue());
                fieldObservableList.add(temporary);
                tmp.add(temporary);
            }
            // The rebuilt rows are put into a fresh list that becomes both the table's items and
            // fieldObservableList, so later delete and edit calls act on what is shown.
            fieldObservableList = FXCollections.observableArrayList(tmp);
            table.setItems(fieldObservableList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before editProfileFields and the button handlers, since all of them read bundle; it
     * also fills the labels and button texts from the bundle.
     */
    public void setParentController(profilController controllerView, ResourceBundle bundle) {
        this.parentController = controllerView;
        this.bundle = bundle;
        deleteFieldButton.setText(this.bundle.getString("deleteCurrentField"));
        fieldAddLabel.setText(this.bundle.getString("addProfileFiledLabel"));
        saveFieldButton.setText(this.bundle.getString("buttonSaveConfirm"));
        nameFieldLabel.setText(this.bundle.getString("name"));
        valueFieldLabel.setText(this.bundle.getString("value"));
    }

    /**
     * Persists the new value under the stored name, then updates the matching row in place so the
     * table shows the change without reloading; the result is always true.
     */
    private boolean editStructureName(String name, String value, ProfileField pf) {
        pf.setProfilesId(profile.getId());
        pf.setName(name);
        pf.setStructureName(value);
        model.updateProfileFields(pf);
        // A "__" name is turned into its label because that label, not the stored name, is what
        // the table row shows.
        if ((name.length() > 2 && name.substring(0, 2).equals("__"))) {
            name = bundle.getString("profile." + name);

        }
        Iterator<ProfileField> iterator = fieldObservableList.iterator();
        boolean contains = false;
        int index = -1;

        // The row search compares names exactly, including case, and only the first matching row
        // is updated; index counts rows up to and including the match.
        while (iterator.hasNext() && !contains) {
            ProfileField next = iterator.next();
            index++;
            if (next.getName().equals(name)) {
                contains = true;
            }
        }
        if (contains) {
            fieldObservableList.get(index).setStructureName(value);
        }

        return true;
    }
}
