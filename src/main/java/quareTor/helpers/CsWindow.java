/*
 * A Stage that loads an FXML view from /view/ with the language bundle, puts its root in a new
 * scene, and sets the title and icon. The first constructor sizes the scene to its content and
 * shows the app name plus version. The second fixes the scene at 400 by 300, shows only the name,
 * and keeps the given owner in the stage field.
 */
package quareTor.helpers;

import quareTor.AppSettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class CsWindow extends Stage {
    Stage stage = this;
    Scene scene = null;
    FXMLLoader loader = null;
    Parent root = null;
    String viewPath = "/view/";

    public FXMLLoader getLoader(){
        return loader;
    }
    public Parent getRoot(){
        return root;
    }

    public CsWindow(String resources){

        try {
            loader = new FXMLLoader(getClass().getResource(viewPath + resources), getLangBundle());
            root = loader.load();
        } catch (IOException e) {
            // A load failure is thrown on with its cause, as no scene can be built without root.
            throw new UncheckedIOException(e);
        }

        scene = new Scene(root);
        setScene(scene);
        setTitle(AppSettings.appName + " " + AppSettings.appVersion);
        getIcons().add(new Image("images/icon.png"));

    }

    public CsWindow(String resources,Stage owner){
        this.stage = owner;

        try {
            loader = new FXMLLoader(getClass().getResource(viewPath + resources), getLangBundle());
            root = loader.load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        scene = new Scene(root, 400.0, 300.0);
        setScene(scene);
        setTitle(AppSettings.appName);
        getIcons().add(new Image("images/icon.png"));

    }


    public static ResourceBundle getLangBundle(){
        ResourceBundle bundle;

        // The language is read from the settings map under the key appLanguage.name(). The value
        // "auto" gives Locale("auto"), and any other value is used as the language code: for
        // example "de" makes ResourceBundle look for lang.quareTor_de before its fallbacks.
        if(ConnOrm.orm.getSettings().get(DbSettings.appLanguage.name()).equals("auto")){
            bundle = ResourceBundle.getBundle("lang.quareTor", new Locale("auto"));
        }else{
            bundle = ResourceBundle.getBundle("lang.quareTor", new Locale(ConnOrm.orm.getSettings().get(DbSettings.appLanguage.name())));
        }

        return bundle;
    }

    /**
     * Returns the same bundle as the "auto" case but never queries ConnOrm settings.
     */
    public static ResourceBundle getLangBundleBeforeDbIsLoaded(){
        return ResourceBundle.getBundle("lang.quareTor", new Locale("auto"));
    }
}
