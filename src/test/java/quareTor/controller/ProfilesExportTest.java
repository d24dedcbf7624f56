package quareTor.controller;

import quareTor.AppSettings;
import quareTor.TestSupport;
import quareTor.helpers.ConnOrm;
import quareTor.helpers.CsWindow;
import quareTor.helpers.Profile;
import quareTor.helpers.ProfileField;
import quareTor.model.profileModel;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * Profiles > Export all profiles: exportAllProfiles asks for the file in a native save dialog and hands
 * it to SaveDbProfile, which does the work; the tests call that work with a file of their own.
 * importAllProfiles reads the file in the same method that shows its open dialog, so it has no part a
 * test can call without that dialog.
 */
class ProfilesExportTest {
    private Path dir;
    private ResourceBundle bundle;
    private LoggerController main;

    @BeforeEach
    void mainWindow() throws Exception {
        // The folder is kept so the export file is written inside this test's own database folder.
        dir = TestSupport.freshSqlite();
        bundle = CsWindow.getLangBundle();
        main = TestSupport.mainView();
    }

    @Test
    void exportHoldsProfilesTheirFieldsAndTheProfileFile() throws Exception {
        profileModel model = new profileModel();
        Profile profile = new Profile();
        profile.setName("Cold chain");
        model.addProfile(profile);
        ProfileField field = new ProfileField("Carrier", "DHL");
        field.setProfilesId(ConnOrm.getDaoProfiles().queryForEq("name", "Cold chain").get(0).getId());
        model.addProfileField(field);
        // profileDirectory names a file, and its text is expected as the last token of the export.
        Files.writeString(Path.of(AppSettings.profileDirectory), "{\"Cold chain\":{\"Carrier\":\"UPS\"}}");
        File file = dir.resolve("profilesData.quareTor").toFile();

        String message = export(file);

        List<String> tokens = Arrays.asList(Files.readString(file.toPath()).split(";:"));
        // Profiles come first as id and name pairs in id order: the three built-in ones, then the
        // added one as 4. A marker token follows them.
        assertEquals(List.of("1", "Default", "2", "Basic", "3", "Shipping", "4", "Cold chain", "b)&5#$@(^"), tokens.subList(0, 9));
        // Each field is written as its name, its value and the id of its profile.
        assertNotEquals(-1, Collections.indexOfSubList(tokens, List.of("Carrier", "DHL", "4")));
        assertNotEquals(-1, Collections.indexOfSubList(tokens, List.of("__tempHistBins", "-10;0;2;30;40;70", "3")));
        assertEquals("{\"Cold chain\":{\"Carrier\":\"UPS\"}}" + System.lineSeparator(), tokens.get(tokens.size() - 1));
        // The profile file's text follows its own marker and ends with the platform line
        // separator.
        assertEquals("b)(&5#$@#^", tokens.get(tokens.size() - 2));
        assertEquals(bundle.getString("messageDataExportTrue"), message);
    }

    @Test
    void exportToPlaceThatCannotBeWrittenReportsFailure() throws Exception {
        // A directory cannot be written as a file, so the failure message is shown.
        assertEquals(bundle.getString("messageDataExportFalse"), export(dir.toFile()));
    }

    /** Runs the export's work on the chosen file and returns the message shown in the status line. */
    private String export(File file) throws Exception {
        // SaveDbProfile is private, so it is reached by reflection. It runs on the FX thread
        // because it sets the status label.
        Method save = LoggerController.class.getDeclaredMethod("SaveDbProfile", File.class);
        save.setAccessible(true);
        return TestSupport.onFx(() -> {
            save.invoke(main, file);
            return main.isConnected.getText();
        });
    }
}
