/*
 * Builds JavaFX icon buttons from a fixed set of keys. returnButtonSVG makes a bare button and
 * hands it to styleSVGtoButton, which looks up the key's path data in getContent and wraps it in a
 * filled SVGPath from createPath. An unknown key throws before any graphic is set, so the button
 * keeps whatever graphic it had.
 */
package quareTor.model;

import quareTor.AppSettings;

import javafx.scene.control.Button;
import javafx.scene.paint.Color;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.SVGPath;

/**
 * Icon buttons: each key gets an SVG icon filled with the colour from the app properties
 * (colorButtonSVG). The paths use the even-odd rule, so inner shapes are cut out of outer ones.
 */
public class ButtonSVG {

    public Button returnButtonSVG(String key) {
        Button button = new Button();
        styleSVGtoButton(button, key);
        return button;
    }

    /**
     * Replaces the current graphic, so it can also restyle a button built elsewhere. Each call
     * creates a new SVGPath, so buttons never share a path node.
     */
    public void styleSVGtoButton(Button button, String key) {
        button.setGraphic(createPath(getContent(key)));
    }

    private String getContent(String key) {
        switch (key) {
            case "ADD":
                return "M7,2h2v5h5v2h-5v5h-2v-5h-5v-2h5z";
            case "EDIT":
                return "M2,11l8-8l3,3l-8,8h-3z";
            case "DELETE":
                return "M6,1h4v1h-4z M3,3h10v1h-10z M4,5h8v10h-8z M6,7h1v6h-1z M9,7h1v6h-1z";
            case "REFRESH":
                return "M8,2a6,6 0 1,0 6,6h-2a4,4 0 1,1 -4,-4v3l4,-4l-4,-4z";
            case "POSITION":
                return "M8,1a5,5 0 0,1 5,5c0,4 -5,9 -5,9s-5,-5 -5,-9a5,5 0 0,1 5,-5z M8,4a2,2 0 1,0 0.01,0z";
            case "PARAMS":
                return "M1,2h3v3h-3z M6,3h9v1h-9z M1,7h3v3h-3z M6,8h9v1h-9z M1,12h3v3h-3z M6,13h9v1h-9z";
            case "GRAPH":
                return "M1,1h2v12h12v2h-14z M4,10l3,-4l3,2l4,-5l1,1l-5,6l-3,-2l-2,3z";
            case "QC":
                return "M8,1a7,7 0 1,0 0.01,0z M4,8l1,-1l2,2l4,-4l1,1l-5,5z";
            case "HISTORY":
                return "M8,1a7,7 0 1,0 0.01,0z M7,4h2v4h3v2h-5z";
            case "PDF":
                return "M3,1h7l4,4v10h-11z M5,7h7v1h-7z M5,9h7v1h-7z M5,11h7v1h-7z";
            case "CSV":
                return "M3,1h7l4,4v10h-11z M5,8h2v2h-2z M8,8h1v3h-1z M10,8h2v2h-2z";
            case "XLSX":
                return "M3,1h7l4,4v10h-11z M5,7h3v2h-3z M9,7h3v2h-3z M5,10h3v2h-3z M9,10h3v2h-3z";
            // Keys match exactly and are case-sensitive, so "add" lands here and throws.
            default:
                throw new IllegalArgumentException("Unknown SVG button: " + key);
        }
    }

    /**
     * Reads the colour from AppSettings on every call, so a changed colour only reaches icons
     * created after the change.
     */
    private SVGPath createPath(String d) {
        SVGPath p = new SVGPath();
        p.setFillRule(FillRule.EVEN_ODD);
        p.setFill(Color.web(AppSettings.getColor()));
        p.setContent(d);
        return p;
    }
}
