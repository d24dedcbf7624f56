/*
 * Drives a mapjfx map in two modes. initializeMapViewFromSettings plots the positions stored under
 * "$$pos" in a period's data as markers, centers on the last one and adds a button that flies back
 * to it. initializeMapFromDetect instead shows one movable marker at a detected position and
 * returns a confirm button; the caller then reads the chosen spot through getMarkerClick. Both
 * modes start the map through setMapProjection, and markers are added only from listeners that
 * fire once the map reports it is initialized. cords, markers and isClicked are shared between
 * those listeners and the button handler.
 */
package quareTor.controller;

import quareTor.model.ButtonSVG;
import quareTor.model.GeoPosKey;
import quareTor.model.Tooltip;

import com.sothawo.mapjfx.Configuration;
import com.sothawo.mapjfx.Coordinate;
import com.sothawo.mapjfx.MapType;
import com.sothawo.mapjfx.MapView;
import com.sothawo.mapjfx.Marker;
import com.sothawo.mapjfx.Projection;
import com.sothawo.mapjfx.WMSParam;
import com.sothawo.mapjfx.XYZParam;
import com.sothawo.mapjfx.event.MapViewEvent;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PositionController implements Tooltip {
    @FXML
    private java.net.URL location;
    @FXML
    private ResourceBundle resources;
    @FXML
    private BorderPane mainBorder;
    @FXML
    private MapView mapView;
    // Domyślny poziom przybliżenia mapy
    private static final int ZOOM_DEFAULT = 6;
    private List<Marker> markers;
    private List<Coordinate> cords;
    private boolean isClicked;
    private Marker markerClick;


    // Parametry mapy renderowanej przze serwer wms
    private final WMSParam wmsParam;
    // Parametry mapy renderowanej przze serwer xyz
    private final XYZParam xyzParams;

    /**
     * Builds the tile-server parameters once per controller; setMapProjection applies the XYZ set
     * to the map.
     */
    public PositionController() {
        wmsParam=new WMSParam()
                .setUrl("http://ows.terrestris.de/osm/service?")
                .addParam("layers", "OSM-WMS");
        xyzParams =new XYZParam()
                .withUrl("https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}");
    }

    public void initialize() {
    }

    /**
     * Initialize the map
     */
    void initializeMapViewFromSettings(double latitude, double longitude, JSONObject jsonObject) {
        //Do  tablicy markerów dodawane są kolejne markery, koordynaty tworzone są z pozycji zapisanych w danych JSON ($$pos)
        markers = new ArrayList<>();
        cords = new ArrayList<>();
        // "$$pos" may hold either a JSON array or a string containing one. A missing key or bad
        // text throws JSONException, which is printed and leaves jsonArray null, so only the
        // default position is used.
        JSONArray jsonArray = null;
        if (jsonObject != null) {
            try {
                if (jsonObject.get("$$pos") instanceof String) {
                    JSONTokener tokener = new JSONTokener(jsonObject.getString("$$pos"));
                    jsonArray = new JSONArray(tokener);
                }
                else
                    jsonArray = jsonObject.getJSONArray("$$pos");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    double lon, lat;
                    // An entry without a numeric lat or lon falls back to the given default
                    // coordinates, so every array element yields one coordinate and index i stays
                    // aligned with the array.
                    try {
                        lon = jsonArray.getJSONObject(i).getDouble("lon");
                        lat = jsonArray.getJSONObject(i).getDouble("lat");
                    } catch (Exception e) {
                        lon = longitude;
                        lat = latitude;
                    }
                    // Ta konkretna pozycja jest zamieniana na pozycję domyślną
                    if (lon == 16.5111921 && lat == 52.3569763) {
                        lat = 52.385352;
                        lon = 16.885037;
                    }
                    cords.add(i, new Coordinate(lat, lon));
                }
            }
        }
        // brak zapisanych pozycji - używana jest pozycja domyślna
        if (cords.isEmpty())
            cords.add(0, new Coordinate(latitude, longitude));

        // The last stored coordinate is treated as the latest position. The map starts centered
        // there, and the center listener and the return button use the same element.
        setMapProjection(cords.get(cords.size() - 1));
        //gdy mapa zostanie zainicjalizowana ustawiane są markery
        mapView.initializedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                setMarker();
            }
        });
        // Whenever the center lands exactly on the last position, the zoom goes to 15 after 750
        // ms, so the zoom-in follows the pan. Every center change also clears isClicked.
        mapView.centerProperty().addListener(observable -> {
            if (mapView.getCenter().equals(cords.get(cords.size() - 1))) {
                Timeline timeline = new Timeline(new KeyFrame(Duration.millis(750),
                        evt -> {
                            mapView.setZoom(15);
                        }));
                timeline.play();
            }
            if (isClicked)
                isClicked = false;
        });


        //przycisk powrotu do ostatniej zapisanej pozycji logera
        setLastPostButton();
    }

    //Metoda ustawiająca startowe parametry tj. współrzędne, zoom oraz inicjalizuje mapę z podanymi atrybutami.
    private void setMapProjection(Coordinate coordinate) {
        mapView.setCenter(coordinate);
        mapView.setZoom(ZOOM_DEFAULT);
        mapView.setXYZParam(xyzParams);
        mapView.setMapType(MapType.XYZ);
        mapView.initialize(Configuration.builder()
                .projection(Projection.WEB_MERCATOR)
                .interactive(true)
                .showZoomControls(true)
                .build());
    }

    //Metoda ustawiająca domyślne markery w miejscu ostatnich pozycji.
    private void setMarker() {
        for (int i = 0; i < cords.size(); i++) {
            // Each coordinate gets its own marker, in the same order as cords. The image is drawn
            // offset 16 pixels left and 32 pixels up from the position.
            markers.add(i, new Marker(getClass().getResource("/images/Asset.png"), -16, -32).setVisible(true));
            markers.get(i).setPosition(cords.get(i));
            mapView.addMarker(markers.get(i));
        }
    }

    //Metoda odpowiedzialna za ustawienie przycisku powrotu do ostatniej zapisanej pozycji
    private void setLastPostButton() {
        ButtonSVG svg = new ButtonSVG();
        Button position = svg.returnButtonSVG("POSITION");
        mainBorder.setBottom(position);
        // The injected resources bundle must contain "lastRecordedPos"; otherwise getString throws
        // MissingResourceException.
        toolTip(resources.getString("lastRecordedPos"), position);
        BorderPane.setAlignment(position, Pos.CENTER);
        position.setAlignment(Pos.CENTER);
        BorderPane.setMargin(position, new Insets(10, 0, 0, 0));
        // A click zooms out to 5 and, 750 ms later, recenters on the last position and zooms to 15
        // unless isClicked is set. The first recentering is skipped when the map is already
        // centered there.
        position.setOnAction((event) -> {
            mapView.setAnimationDuration(750);
            if (!mapView.getCenter().equals(cords.get(cords.size() - 1))) {
                mapView.setCenter(cords.get(cords.size() - 1));
            }
            mapView.setZoom(5);
            Timeline timeline = new Timeline(new KeyFrame(Duration.millis(750),
                    evt -> {
                        mapView.setCenter(cords.get(cords.size() - 1));
                        if (!isClicked) {
                            mapView.setZoom(15);
                        }
                    }));
            timeline.play();
        });
    }

    Button initializeMapFromDetect(Map<GeoPosKey, String> pos) {
        // Both values are parsed with Double.valueOf, so a missing or non-numeric lat or lon
        // throws before the map is touched.
        Coordinate coordinate = new Coordinate(Double.valueOf(pos.get(GeoPosKey.lat)), Double.valueOf(pos.get(GeoPosKey.lon)));
        setMapProjection(coordinate);
        Label label = new Label(resources.getString("setCurrentPosition"));
        label.getStyleClass().add("headerLabel");
        label.setUnderline(true);
        mainBorder.setTop(label);
        BorderPane.setAlignment(label, Pos.CENTER);
        BorderPane.setMargin(label, new Insets(15, 10, 15, 10));
        BorderPane.setMargin(mapView, new Insets(0, 20, 0, 20));
        // The confirm button gets no handler here; the caller attaches one and reads the marker
        // through getMarkerClick.
        Button button = new Button(resources.getString("buttonSaveConfirm"));
        mainBorder.setBottom(button);
        BorderPane.setAlignment(button, Pos.CENTER);
        BorderPane.setMargin(button, new Insets(15, 10, 15, 10));
        // Once the map is initialized, it zooms to 8 and places the movable marker at the detected
        // position. Only then is the click handler registered, because that handler needs
        // markerClick to exist.
        mapView.initializedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                mapView.setZoom(8);
                markerClick = new Marker(getClass().getResource("/images/Asset.png"), -10, -32)
                        .setVisible(true);
                markerClick.setPosition(coordinate);
                mapView.addMarker(markerClick);
                mapViewSetNewPosition();
            }
        });
        return button;
    }

    /**
     * Metoda przenosząca marker w miejsce kliknięcia na mapie
     */
    private void mapViewSetNewPosition() {
        // Each map click is consumed and moves the single marker to the clicked point, after
        // mapjfx normalizes the coordinate.
        mapView.addEventHandler(MapViewEvent.MAP_CLICKED, e -> {
            e.consume();
            Coordinate newPosition = e.getCoordinate().normalize();
            markerClick.setPosition(newPosition);
        });
    }

    /**
     * Null until the map has finished initializing in initializeMapFromDetect; after that, its
     * position is the user's latest choice.
     */
    Marker getMarkerClick() {
        return markerClick;
    }

    /**
     * The view must already be in a scene attached to a window. This replaces any close-request
     * handler already set on that window.
     */
    void setOnCloseRequest(Runnable onclose) {
        // set a custom handler for the close event
        mainBorder.getScene().getWindow().setOnCloseRequest(evt -> {
            onclose.run();
        });
    }

    /**
     * Closes the window directly, without firing a close request, so the handler set by
     * setOnCloseRequest does not run.
     */
    void closeStage() {
        ((Stage) mainBorder.getScene().getWindow()).close();
    }
}
