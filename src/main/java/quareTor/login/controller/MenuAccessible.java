package quareTor.login.controller;

import java.util.List;

import javafx.scene.control.Menu;

/**
 * Implementors change which menus are available for the current role.
 */
public interface MenuAccessible {
    /**
     * Change menu structure for role.
     *
     * @param itemList - menu structure
     */
    void changeAccess(List<Menu> itemList);
}
