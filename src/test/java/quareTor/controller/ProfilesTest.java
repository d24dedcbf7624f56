/*
 * Drives the Profiles windows through their real controls on the FX thread and checks each outcome
 * twice: in what the tables show and in the rows the DAOs return. Each test starts from a fresh
 * SQLite database with the profile list already open and found by its title. Field windows are
 * found the same way after firing a row's show button. The helpers find nodes by fx:id or style
 * class, so a renamed id or class in the FXML makes them fail with a cast error, a null node or
 * their own AssertionError.
 */
package quareTor.controller;

import quareTor.AppSettings;
import quareTor.TestSupport;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.helpers.Profile;
import quareTor.helpers.ProfileField;
import quareTor.model.databaseModel.ProfilesDb;

import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Profiles menu: the list (profilView.fxml) opened by LoggerController.showProfiles, its add and
 * per-row delete buttons, and a profile's fields (ProfileFieldsEdit.fxml) opened by the row's show
 * button.
 */
class ProfilesTest {
    private ResourceBundle bundle;
    /**
     * The profile list stage, found by its title in openProfileList; every helper that reads or
     * fires the list goes through its scene.
     */
    private Stage profiles;

    @BeforeEach
    void openProfileList() throws Exception {
        // Each test gets its own database; the list assertions below rely on it starting with
        // exactly three profiles, Default, Basic and Shipping.
        TestSupport.freshSqlite();
        bundle = CsWindow.getLangBundle();
        LoggerController main = TestSupport.mainView();
        // showProfiles works on JavaFX nodes, so it is called on the FX thread through onFx.
        TestSupport.onFx(() -> {
            main.showProfiles();
            return null;
        });
        // The title is the app name, a spaced dash and the translated profile-window title; if
        // that format changes, this lookup fails with "no window".
        profiles = window(AppSettings.appName + " - " + bundle.getString("windowsTitleProfile"));
    }

    @AfterEach
    void closeWindows() throws Exception {
        TestSupport.closeWindows();
    }

    @Test
    void addedProfileIsListedAndStored() throws Exception {
        addProfile("Cold chain");

        // The new profile is appended after the three the fresh database holds, in table order.
        assertEquals(List.of("Default", "Basic", "Shipping", "Cold chain"), listedProfiles());
        assertEquals(1, ConnOrm.getDaoProfiles().queryForEq("name", "Cold chain").size());
        assertEquals("", TestSupport.onFx(() -> ((TextField) profiles.getScene().lookup("#inputProfile")).getText()));
    }

    @Test
    void blankProfileNameIsRefused() throws Exception {
        // A name of spaces only is treated as blank: neither the table nor the profiles table
        // gains a row.
        addProfile("   ");

        assertEquals(List.of("Default", "Basic", "Shipping"), listedProfiles());
        assertEquals(3, ConnOrm.getDaoProfiles().countOf());
    }

    @Test
    void deletingProfileDeletesItsFields() throws Exception {
        // The id is read before deleting, because the profile row that holds it is gone afterwards
        // and the field check needs it.
        int id = ConnOrm.getDaoProfiles().queryForEq("name", "Default").get(0).getId();

        rowButton("Default", "Button.Delete");

        assertEquals(List.of("Basic", "Shipping"), listedProfiles());
        assertTrue(ConnOrm.getDaoProfiles().queryForEq("name", "Default").isEmpty());
        // Deleting the profile also removes its rows in the fields table, matched by profiles_id.
        assertTrue(ConnOrm.getDaoProfilesField().queryForEq("profiles_id", id).isEmpty());
    }

    @Test
    void profileWithoutFieldsLeavesTheListWhenDeleted() throws Exception {
        // A new profile has no fields, so this covers deleting when there are no field rows to
        // remove.
        addProfile("Empty");

        rowButton("Empty", "Button.Delete");

        assertEquals(List.of("Default", "Basic", "Shipping"), listedProfiles());
        assertTrue(ConnOrm.getDaoProfiles().queryForEq("name", "Empty").isEmpty());
    }

    @Test
    void fieldsOfProfileAreAddedEditedAndDeleted() throws Exception {
        addProfile("Cold chain");
        Stage fields = openFields("Cold chain");

        saveField(fields, "Carrier", "DHL");
        saveField(fields, "Box", "B1");
        // Carrier was saved first, yet the table lists Box first; storedFields sorts explicitly,
        // so both lists agree.
        assertEquals(List.of("Box=B1", "Carrier=DHL"), listedFields(fields));
        assertEquals(List.of("Box=B1", "Carrier=DHL"), storedFields("Cold chain"));
        // The list's field count for the row already reflects the two saves without the list being
        // reopened.
        assertEquals("2", TestSupport.onFx(() -> profileTable().getItems().stream()
                .filter(p -> p.getName().equals("Cold chain")).findFirst().orElseThrow().getFieldsNumberString()));

        editValue(fields, "Carrier", "UPS");
        assertEquals(List.of("Box=B1", "Carrier=UPS"), listedFields(fields));
        assertEquals(List.of("Box=B1", "Carrier=UPS"), storedFields("Cold chain"));

        deleteField(fields, "Box");
        assertEquals(List.of("Carrier=UPS"), listedFields(fields));
        assertEquals(List.of("Carrier=UPS"), storedFields("Cold chain"));
    }

    @Test
    void fieldNameTakenInProfileIsNotAddedTwice() throws Exception {
        addProfile("Cold chain");
        Stage fields = openFields("Cold chain");

        // Only the first save is kept: an exact repeat, a repeat that differs only in case and a
        // name of spaces are each refused, and the refused UPS does not overwrite DHL.
        saveField(fields, "Carrier", "DHL");
        saveField(fields, "Carrier", "UPS");
        saveField(fields, "carrier", "UPS");
        saveField(fields, "  ", "x");

        assertEquals(List.of("Carrier=DHL"), listedFields(fields));
        assertEquals(List.of("Carrier=DHL"), storedFields("Cold chain"));
    }

    /** Built-in fields are stored as "__name" and shown under their translated label. */
    @Test
    void builtInFieldShownTranslatedIsEditedAndDeletedUnderItsStoredName() throws Exception {
        // Basic comes with two built-in fields, stored as __productDescription and __shippingBill
        // with empty values.
        Stage fields = openFields("Basic");
        String description = bundle.getString("profile.__productDescription");
        String bill = bundle.getString("profile.__shippingBill");

        // The edit is addressed by the translated label the table shows, while the stored row
        // keeps its __ name.
        editValue(fields, description, "Vaccines");
        assertEquals(List.of("__productDescription=Vaccines", "__shippingBill="), storedFields("Basic"));
        assertEquals(List.of(description + "=Vaccines", bill + "="), listedFields(fields));

        deleteField(fields, bill);
        assertEquals(List.of("__productDescription=Vaccines"), storedFields("Basic"));
        assertEquals(List.of(description + "=Vaccines"), listedFields(fields));
    }

    private void addProfile(String name) throws Exception {
        // The name is typed and the add button fired in one FX task, so the add handler reads the
        // text just set.
        TestSupport.onFx(() -> {
            ((TextField) profiles.getScene().lookup("#inputProfile")).setText(name);
            ((Button) profiles.getScene().lookup("#addProfile")).fire();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private TableView<Profile> profileTable() {
        return (TableView<Profile>) profiles.getScene().lookup("#table");
    }

    private List<String> listedProfiles() throws Exception {
        // Read on the FX thread because the item list belongs to the live table.
        return TestSupport.onFx(() -> profileTable().getItems().stream().map(Profile::getName).collect(Collectors.toList()));
    }

    /** Fires the button with the given label in the row of the named profile. */
    private void rowButton(String profile, String label) throws Exception {
        TestSupport.onFx(() -> {
            Parent root = profiles.getScene().getRoot();
            // applyCss and layout make the table build its row cells now; without them lookupAll
            // may find no row for an item added moments before.
            root.applyCss();
            root.layout();
            for (Node node : profileTable().lookupAll(".table-row-cell")) {
                TableRow<?> row = (TableRow<?>) node;
                // Filler rows below the last item have a null item and are skipped.
                if (row.getItem() != null && ((Profile) row.getItem()).getName().equals(profile)) {
                    for (Node button : row.lookupAll(".profileButton")) {
                        // The button is picked by its translated text, so label is a bundle key,
                        // not the visible text.
                        if (((Button) button).getText().equals(bundle.getString(label))) {
                            ((Button) button).fire();
                            return null;
                        }
                    }
                }
            }
            // Reached when no row with that profile name holds a .profileButton with the label's
            // text.
            throw new AssertionError("no " + label + " button for " + profile);
        });
    }

    private Stage openFields(String profile) throws Exception {
        rowButton(profile, "showInnerFields");
        // Unlike the list title, the field window's title is the app name directly followed by the
        // translated editingProfileField text and the profile name, with no separator added here.
        return window(AppSettings.appName + bundle.getString("editingProfileField") + profile);
    }

    private void saveField(Stage fields, String name, String value) throws Exception {
        // Both text fields are filled before the save button fires, so the controller reads name
        // and value as a pair.
        TestSupport.onFx(() -> {
            ((TextField) fields.getScene().lookup("#nameFieldTextField")).setText(name);
            ((TextField) fields.getScene().lookup("#valueFieldTextField")).setText(value);
            ((Button) fields.getScene().lookup("#saveFieldButton")).fire();
            return null;
        });
    }

    /** Commits a new value in the value column, as the table's text cell does on Enter. */
    @SuppressWarnings("unchecked")
    private void editValue(Stage fields, String name, String value) throws Exception {
        TestSupport.onFx(() -> {
            TableView<ProfileField> table = fieldTable(fields);
            // The value column is taken as the table's second column; the name column comes first.
            TableColumn<ProfileField, String> valueCol = (TableColumn<ProfileField, String>) table.getColumns().get(1);
            int row = rowOf(table, name);
            // An editCommit CellEditEvent for that row and column is fired straight at the column,
            // which runs its commit handler as pressing Enter in the cell would, without opening
            // an editor.
            Event.fireEvent(valueCol, new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, row, valueCol),
                    TableColumn.editCommitEvent(), value));
            return null;
        });
    }

    private void deleteField(Stage fields, String name) throws Exception {
        TestSupport.onFx(() -> {
            TableView<ProfileField> table = fieldTable(fields);
            // The delete button acts on the selected row, so the row is selected first in the same
            // FX task.
            table.getSelectionModel().select(rowOf(table, name));
            ((Button) fields.getScene().lookup("#deleteFieldButton")).fire();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static TableView<ProfileField> fieldTable(Stage fields) {
        return (TableView<ProfileField>) fields.getScene().lookup("#table");
    }

    private static int rowOf(TableView<ProfileField> table, String name) {
        // Returns the first index whose shown name equals name exactly; for built-in fields that
        // is the translated label, not the stored __ name.
        for (int i = 0; i < table.getItems().size(); i++) {
            if (table.getItems().get(i).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static List<String> listedFields(Stage fields) throws Exception {
        // Each field as name=value in table order; getStructureName holds the value, as
        // "Carrier=DHL" shows.
        return TestSupport.onFx(() -> fieldTable(fields).getItems().stream()
                .map(f -> f.getName() + "=" + f.getStructureName()).collect(Collectors.toList()));
    }

    private static List<String> storedFields(String profile) throws Exception {
        // get(0) needs the profile to exist; an unknown name throws IndexOutOfBoundsException.
        ProfilesDb stored = ConnOrm.getDaoProfiles().queryForEq("name", profile).get(0);
        // Sorted so the comparison does not depend on the order the database returns rows in.
        return ConnOrm.getDaoProfilesField().queryForEq("profiles_id", stored.getId()).stream()
                .map(f -> f.getName() + "=" + f.getStructureName()).sorted().collect(Collectors.toList());
    }

    /** The shown stage with the given title, looked up after the pulses that build its content. */
    private static Stage window(String title) throws Exception {
        // Window.getWindows lists the showing windows; the first Stage with exactly this title is
        // returned, or an AssertionError names the missing title.
        return TestSupport.onFx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
                .map(w -> (Stage) w).findFirst().orElseThrow(() -> new AssertionError("no window " + title)));
    }
}
