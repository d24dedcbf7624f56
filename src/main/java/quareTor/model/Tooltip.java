/*
 * Gives a JavaFX control a tooltip with the given text. It first tries, through reflection, to
 * replace the Tooltip class's internal BEHAVIOR object with a new instance of that class's first
 * nested class. A failure anywhere along the way falls back to a plain tooltip, so one is attached
 * unless building the plain tooltip also fails.
 */
package quareTor.model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javafx.scene.control.Control;
import javafx.util.Duration;

public interface Tooltip {

    default void toolTip(String text, Control textField) {
        try {
            javafx.scene.control.Tooltip tooltip = new javafx.scene.control.Tooltip(text);
            try {
                // Takes the first entry returned by getDeclaredClasses, whose order the reflection
                // API does not specify.
                Class<?> clazz = tooltip.getClass().getDeclaredClasses()[0];
                Constructor<?> constructor = null;
                
                try {
                    // Try to get the constructor with timing parameters
                    constructor = clazz.getDeclaredConstructor(Duration.class, Duration.class, Duration.class, boolean.class);
                } catch (NoSuchMethodException e1) {
                    // If that fails, take the first declared constructor
                    try {
                        Constructor<?>[] constructors = clazz.getDeclaredConstructors();
                        if (constructors.length > 0) {
                            constructor = constructors[0];
                        }
                    } catch (Exception e2) {
                    }
                }
                
                // When no constructor was found, the tooltip keeps its default behavior.
                if (constructor != null) {
                    constructor.setAccessible(true);
                    Object tooltipBehavior;
                    try {
                        // Try constructing with parameters first if it matches the signature
                        tooltipBehavior = constructor.newInstance(new Duration(10), new Duration(5000), new Duration(200), false);
                    } catch (Exception e) {
                        // If that fails, try without arguments
                        tooltipBehavior = constructor.newInstance();
                    }
                    
                    // BEHAVIOR is set through this tooltip instance, but if the field is static
                    // the new object applies to every tooltip, not only this one.
                    Field fieldBehavior = tooltip.getClass().getDeclaredField("BEHAVIOR");
                    fieldBehavior.setAccessible(true);
                    fieldBehavior.set(tooltip, tooltipBehavior);
                }
            } catch (Exception e) {
                // Reflection failed, just use the tooltip as is
            }
            textField.setTooltip(tooltip);
        } catch (Exception e) {
            javafx.scene.control.Tooltip tooltip = new javafx.scene.control.Tooltip(text);
            textField.setTooltip(tooltip);
        }

    }
}
