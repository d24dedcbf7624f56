/*
 * Declares one callback that changes the state of a given check box.
 */
package quareTor.login.controller;

import javafx.scene.control.CheckBox;

public interface CheckBoxDisableAble {
    void changeState(CheckBox checkBox);
}
