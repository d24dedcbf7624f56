/*
 * Builds a localized text-editing context menu with cut, copy, paste, delete and select all, whose
 * labels come from the bundle returned by CsWindow.getLangBundle. getContextMenu returns a menu
 * that rebuilds its items each time it is shown. It casts the anchor to TextInputControl, so every
 * item acts on the control the menu was opened for.
 */
package quareTor.helpers;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputControl;

public class CsContextMenu {

    private static List<MenuItem> createDefaultMenuItems(TextInputControl t) {
        ResourceBundle bundle = CsWindow.getLangBundle();

        MenuItem cut = new MenuItem(bundle.getString("TextInputControl.menu.Cut"));
        cut.setOnAction(e -> t.cut());

        MenuItem copy = new MenuItem(bundle.getString("TextInputControl.menu.Copy"));
        copy.setOnAction(e -> t.copy());

        MenuItem paste = new MenuItem(bundle.getString("TextInputControl.menu.Paste"));
        paste.setOnAction(e -> t.paste());

        MenuItem delete = new MenuItem(bundle.getString("TextInputControl.menu.Delete"));
        delete.setOnAction(e -> t.deleteText(t.getSelection()));

        MenuItem selectAll = new MenuItem(bundle.getString("TextInputControl.menu.SelectAll"));
        selectAll.setOnAction(e -> t.selectAll());

        // The binding recomputes whenever the selection changes. Cut, copy and delete are disabled
        // while the selection length is 0, and paste and select all stay enabled.
        BooleanBinding emptySelection = Bindings.createBooleanBinding(
                () -> t.getSelection().getLength() == 0,
                t.selectionProperty());

        cut.disableProperty().bind(emptySelection);
        copy.disableProperty().bind(emptySelection);
        delete.disableProperty().bind(emptySelection);

        return Arrays.asList(cut, copy, paste, delete, new SeparatorMenuItem(), selectAll);
    }

    public static ContextMenu getContextMenu(){
        // The items are built when the menu is shown, to act on the text control it is shown on:
        // the control the menu is set on passes itself as the anchor.
        return new ContextMenu() {
            @Override
            public void show(Node anchor, double screenX, double screenY) {
                // The anchor must be a TextInputControl or the cast throws ClassCastException.
                // setAll replaces the old items, so repeated shows never pile up duplicates.
                getItems().setAll(createDefaultMenuItems((TextInputControl) anchor));
                super.show(anchor, screenX, screenY);
            }
        };
    }
}
