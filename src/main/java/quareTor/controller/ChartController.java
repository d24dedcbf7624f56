/*
 * Shows a data logger's stored readings (temperature, secondary temperature and humidity, held as
 * tenths in time-keyed maps) as a time-based line chart, with rubber-band zooming, right-click
 * zoom-back and a date-picker range filter. The static logger must be set through setLogger before
 * the deferred setup in initialize runs; create does this after the view is loaded and before the
 * window is shown. The visible range lives in four parallel stacks (X lower/upper in epoch
 * milliseconds, Y lower/upper): a zoom or picker change pushes onto them, a right-click pops them,
 * and clearBoundCurrent rebuilds them from the defaults computed from the data. Dashed lines mark
 * the period's min and max temperature, and a draggable vertical marker looks up the point it
 * crosses and fills the info pane through the static hoverTime and record maps.
 */
package quareTor.controller;

import quareTor.AppSettings;
import quareTor.MyLoggerNFC;
import quareTor.helpers.CsAlertBox;
import quareTor.helpers.CsContextMenu;
import quareTor.helpers.CsDateTimePicker;
import quareTor.helpers.CsWindow;
import quareTor.helpers.DateAxis;

import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.stage.Stage;

/**
 * FXML Controller class
 */
public class ChartController implements Initializable {

    // DateTimePicker start
    public CsDateTimePicker calenderFrom;
    public CsDateTimePicker calenderTo;
    public Button buttonReset;
    public Button buttonSet;
    // DateTimePicker end
    
    
    
        //#### Chart
        @FXML
        Pane content;

        @FXML
        Parent root;

        @FXML
        ScrollPane scrollPane;

        @FXML
        Button btnLatest;

        @FXML
        Button btnOldest;

        @FXML
        Button btnNext;

        @FXML
        Button btnPrev;

        /**
         * Target pane filled by generateInfoBoxContent when the vertical marker lands on a point;
         * it is also handed to every point node built in getRecordsForGraph.
         */
        public Pane pointInfo;
        
        /**
         * Shown until the data is loaded, then removed from the content pane's parent, which is
         * cast to AnchorPane at that point.
         */
        public Label loadingLabel;
 
        /**
         * Static so that the static create and generateInfoBoxContent can reach it; it stays null
         * until setLogger is called.
         */
        static MyLoggerNFC logger = null;
        /**
         * Epoch-millisecond key of the point last hit by the vertical marker; 0 means no point is
         * hit, and generateInfoBoxContent then leaves the info pane unchanged.
         */
        static long hoverTime = 0L;
            
        /**
         * Pixel shift added to mouse coordinates on the plot background so they line up with the
         * content pane, where the zoom rectangle and marker line are drawn; it is also the
         * marker's leftmost allowed position.
         */
        final double offsetX = 38;
        final double offsetY = 15;

        /**
         * Rubber-band selection rectangle; it is added to the content pane on top of the chart and
         * set unmanaged so layout does not move or resize it.
         */
        final Rectangle zoomRect = new Rectangle();

        /**
         * 0 acts as "not set yet", so the first map passed to setDefaultDateBounds always sets the
         * lower default.
         */
        long lowerBoundXDefault = 0;
        long upperBoundXDefault = 0;
        
        /**
         * Zoom history stacks; the top entry is the range shown now, and the bottom entry is the
         * default range pushed by clearBoundCurrent.
         */
        Stack<Long> lowerBoundXCurrent;
        Stack<Long> upperBoundXCurrent;

        /**
         * Starting Y range; setDefaultNumberBounds only widens it, so the default Y axis always
         * covers at least -10 to 10.
         */
        Double lowerBoundYDefault = -10.0;
        Double upperBoundYDefault = 10.0;
        
        /**
         * Y-range history, popped together with the X stacks on right-click release.
         */
        Stack<Double> lowerBoundYCurrent;
        Stack<Double> upperBoundYCurrent;

        // 30Min Threshold
        long offsetInMilliseconds = 30*60*1000;

        /**
         * Padding in axis units added below the smallest and above the largest reading when the Y
         * defaults are computed.
         */
        double offsetOfNumber = 10.0;

        ResourceBundle bundle ;
        
        /**
         * One series per data type the logger reports, added in the order temperature, secondary
         * temperature, humidity; checkShapeIntersection reads only the first.
         */
        final ObservableList<Series<Date, Number>> series = FXCollections.observableArrayList();
        
        final DateAxis dateAxis = new DateAxis();
        
        final NumberAxis numberAxis = new NumberAxis();
        
        final LineChart<Date, Number> lineChart =  new LineChart<>(dateAxis, numberAxis);
        
        /**
         * Static maps from epoch milliseconds to a reading in tenths; generateInfoBoxContent reads
         * them by hoverTime, so every enabled type is looked up by the same timestamp.
         */
        static TreeMap<Long,Short> records = new TreeMap<>();
        static TreeMap<Long,Short> secondaryTemperatureRecords = new TreeMap<>();
        static TreeMap<Long,Short> humidityRecords = new TreeMap<>();
        
        
        
        Stage myStage ;
        

        /**
         * Stores the window the controller is shown in; create calls it right after loading the
         * view.
         */
        public void setStage(Stage stage) {
    	
    		this.myStage = stage;
    		
    	}

        /**
         * Defers all setup with Platform.runLater so it runs after the current FX event has
         * finished, by which time create has set the logger. Each data type the logger reports
         * widens the default bounds and adds a series. Any exception while reading is printed and
         * setup goes on with the series loaded so far. If all three maps are empty, only an alert
         * is shown; otherwise the chart, handlers, threshold lines and marker are installed and
         * the pickers and buttons are enabled.
         */
        @Override
        public void initialize(URL location, ResourceBundle resources) {
            bundle = resources;
            Platform.runLater(() -> {
                
            // DateTimePicker
            this.calenderFrom.setDisable(true);
            this.calenderTo.setDisable(true);
            calenderFrom.getEditor().setContextMenu(CsContextMenu.getContextMenu());
                        
            try {
				if (logger.hasTemperature()){
					records = logger.getTemperatures();
					setDefaultDateBounds(records);
					setDefaultNumberBounds(records);

					series.add(new XYChart.Series<Date,Number>("Temp", getRecordsForGraph(records, "temp")));
             	}

				if (logger.hasSecondaryTemperature()){
					secondaryTemperatureRecords = logger.getSecondaryTemperatures();
					setDefaultDateBounds(secondaryTemperatureRecords);
					setDefaultNumberBounds(secondaryTemperatureRecords);

					series.add(new XYChart.Series<Date,Number>("Temp Ext", getRecordsForGraph(secondaryTemperatureRecords, "temp-2")));
             	}

				if (logger.hasHumidity()){
					humidityRecords = logger.getHumidities();
					setDefaultDateBounds(humidityRecords);
					setDefaultNumberBounds(humidityRecords);

					series.add(new XYChart.Series<Date,Number>("Humidity", getRecordsForGraph(humidityRecords, "humid")));
             	}
            } catch (Exception e) {
				e.printStackTrace();
            }
            
            // Checked after all loading attempts, so the error alert appears only when no type
            // produced any reading.
            if (records.size() <= 0 && secondaryTemperatureRecords.size() <= 0 && humidityRecords.size() <= 0){
            	CsAlertBox.display("Diagram - Error", "This item don't have any data yet");
            } else {
            	 
                // Has to run before the chart is filled and before any handler fires, because it
                // creates the bound stacks and fixes both axes to the default range.
                clearBoundCurrent();
            	lineChart.getData().setAll(series);

                zoomRect.setManaged(false);
                zoomRect.setFill(Color.web("rgba(0, 158, 224,0.2)"));

                // Reset discards the whole zoom history and hides any half-drawn selection
                // rectangle.
                buttonReset.setOnAction(event -> {
                    clearBoundCurrent();
                    zoomRect.setWidth(0);
                    zoomRect.setHeight(0);

                });

                // Apply the time range chosen in the date pickers
                buttonSet.setOnAction(event -> {
                    // The picker's local date-time is read in the system zone and turned into
                    // epoch milliseconds through whole seconds, so sub-second parts are dropped;
                    // 14:30:00 local becomes that instant's second count times 1000.
                    long newFromDate = (calenderFrom.getDateTimeValue().atZone(ZoneId.systemDefault()).toEpochSecond())*1000L;
                    long newToDate = (calenderTo.getDateTimeValue().atZone(ZoneId.systemDefault()).toEpochSecond())*1000L;
                    // Pushes only when either end differs from the current top, so pressing Set
                    // twice with the same values adds one history entry, not two.
                    if(lowerBoundXCurrent.peek() != newFromDate || upperBoundXCurrent.peek() != newToDate) {
                        lowerBoundXCurrent.push(newFromDate);
                        upperBoundXCurrent.push(newToDate);

                        dateAxis.setAutoRanging(false);
                        dateAxis.setLowerBound(new Date(lowerBoundXCurrent.peek()));
                        dateAxis.setUpperBound(new Date(upperBoundXCurrent.peek()));
                    }
                });

 		        ((AnchorPane)content.getParent()).getChildren().remove(loadingLabel);
                // The chart goes in first and the rectangle second, so the rectangle is drawn
                // above the plot.
                content.getChildren().addAll(lineChart, zoomRect);
                
                // Binding the chart's preferred size to the pane makes it follow window resizes;
                // that in turn changes the chart bounds that the marker and threshold bindings
                // listen to.
                lineChart.prefHeightProperty().bind(content.heightProperty());
                lineChart.prefWidthProperty().bind(content.widthProperty());
                
                // The min and max limits are stored in tenths like the readings, so dividing by 10
                // puts them in the same units as the plotted values; the integer division drops
                // the fraction, e.g. 255 gives 25.
                if (logger.hasTemperature()){
                    content.getChildren().add(
                            createHorizontalLine(lineChart, dateAxis, numberAxis, content, Color.BLUE,  (short) (logger.getPeriodData().getMinTemp()/10)));

                   content.getChildren().add(
                           createHorizontalLine(lineChart, dateAxis, numberAxis, content,Color.RED,  (short) (logger.getPeriodData().getMaxTemp()/10)));

                   content.getChildren().add(createVerticalDragLine(lineChart, dateAxis, numberAxis, content));
                }
                
                // Has to run after the chart is added to the scene, because setUpZooming finds the
                // plot background by CSS lookup.
                setUpZooming(zoomRect, lineChart);
                
                this.calenderFrom.setDisable(false);
                this.calenderTo.setDisable(false);
                this.buttonReset.setDisable(false);
                this.buttonSet.setDisable(false);
           	}
           // End of Platform.runLater(
            });
        }

    	public void runAfter(){

    	}
        
        /**
         * Replaces all four stacks with new ones holding only the default bounds, fixes both axes
         * to those bounds so they no longer auto-range, and copies the X range into the date
         * pickers. It is the recovery path whenever a right-click empties a stack.
         */
        private void clearBoundCurrent() {
            // Initial
            lowerBoundXCurrent = new Stack<>();
            upperBoundXCurrent = new Stack<>();

            lowerBoundYCurrent = new Stack<>();
            upperBoundYCurrent = new Stack<>();

            lowerBoundXCurrent.push(lowerBoundXDefault);
            upperBoundXCurrent.push(upperBoundXDefault);

            lowerBoundYCurrent.push(lowerBoundYDefault);
            upperBoundYCurrent.push(upperBoundYDefault);

            dateAxis.setAutoRanging(false);
            dateAxis.setLowerBound(new Date(lowerBoundXCurrent.peek()));
            dateAxis.setUpperBound(new Date(upperBoundXCurrent.peek()));

            numberAxis.setAutoRanging(false);
            numberAxis.setLowerBound(lowerBoundYCurrent.peek());
            numberAxis.setUpperBound(upperBoundYCurrent.peek());

            fillCalender();
        }   
        
        /**
         * Turns a map of tenths into chart points: key 1700000000000 with value 215 becomes a
         * point at that instant with Y 21.5. Each point gets a HoveredThresholdNode built from the
         * same value, time and type tag as its visible node, and that node is what
         * checkShapeIntersection tests against the marker line.
         */
        private ObservableList<Data<Date, Number>> getRecordsForGraph(TreeMap<Long,Short> records, String type){

            ObservableList<Data<java.util.Date, Number>> tempData;

            tempData = FXCollections.observableArrayList();

             for (java.util.Map.Entry<Long,Short> item : records.entrySet()) {
                 java.util.Date date = new java.util.Date(item.getKey());

                 Data<java.util.Date, Number> data = new Data<>(date, (float) item.getValue()/10);
                 
                 data.setNode(
                     new HoveredThresholdNode(
                         pointInfo, (float) item.getValue()/10, new java.sql.Timestamp(item.getKey()), type
                     )
                 );
                 tempData.add(data);
             }

            return tempData;
        }         

         /**
          * Widens the default X range to cover this map's first and last timestamps, each padded
          * by 30 minutes. An empty map stands for the current time, padded the same way. Called
          * once per data type, so the result spans all loaded types.
          */
         private void setDefaultDateBounds(TreeMap<Long, Short> records) {
             long lower = System.currentTimeMillis();
             long upper = System.currentTimeMillis();

             if(records.size() > 0) {
                 lower = records.firstEntry().getKey();
                 upper = records.lastEntry().getKey();
             }

             lower -= offsetInMilliseconds;
             upper += offsetInMilliseconds;

             // The lower default only moves earlier and the upper only later, so loading a shorter
             // series after a longer one never shrinks the range.
             if(lowerBoundXDefault == 0 || lower < lowerBoundXDefault) {
                 lowerBoundXDefault = lower;
             }

             if(upperBoundXDefault <= upper) {
                 upperBoundXDefault = upper;
             }
         }

         /**
          * Finds the smallest and largest reading, converts them to axis units and adds
          * offsetOfNumber on each side. The division by 10 acts on the integer reading before the
          * padding is applied, so min 215 and max 312 give 21 - 10 = 11.0 and 31 + 10 = 41.0. An
          * empty map yields 0.0 for both, which never widens the -10 to 10 start range.
          */
         private void setDefaultNumberBounds(TreeMap<Long, Short> records) {
             Double lower = 0.0;
             Double upper = 0.0;

             if(records.size() > 0) {
                 lower = (records.values().stream().min(Short::compare).get()/10 - offsetOfNumber);
                 upper = (records.values().stream().max(Short::compare).get()/10 + offsetOfNumber);
             }

             if (lower <= lowerBoundYDefault) {
                 lowerBoundYDefault = lower;
             }

             if (upper >= upperBoundYDefault) {
                 upperBoundYDefault = upper;
             }
         }
         
        /**
         * Has to be called before initialize's deferred block runs, since every data lookup goes
         * through this static field.
         */
        public static void setLogger(MyLoggerNFC _logger){ logger = _logger;}
        
        /**
         * Attaches press, drag and release handlers to the plot background, which is found by its
         * CSS class, so only clicks inside the plot area zoom. With the primary button, press
         * anchors the rectangle, drag resizes it and release zooms to it. With the secondary
         * button, release steps back one zoom level.
         */
        private void setUpZooming(final Rectangle rect, final LineChart<Date,Number> lineChart) {
            final Node zoomingNode = lineChart.lookup(".chart-plot-background");
            final DateAxis xAxis = (DateAxis) lineChart.getXAxis();
            final NumberAxis yAxis = (NumberAxis) lineChart.getYAxis();
            final ObjectProperty<Point2D> mouseAnchor = new SimpleObjectProperty<>();
       
            zoomingNode.setOnMousePressed(event -> {
   
                switch (event.getButton()) {
                    
                    case PRIMARY:
                        
                        drawRectangleOnPressed(event, mouseAnchor, rect);
                        
                        break;
                        
                    case SECONDARY:
                        
                        break;
             
                }
            });

            zoomingNode.setOnMouseDragged(event -> {
                
                switch (event.getButton()){

                    case PRIMARY:
                        drawRectangleOnDragged(event, mouseAnchor, rect);
        
                        break;
                    case SECONDARY:
                        
                        
                        break;
                }
  
            });
            
            zoomingNode.setOnMouseReleased(event -> {
                
                
                switch(event.getButton()){
                    case PRIMARY:
                        doZoom(zoomRect, lineChart);
                        break;
                        
                    case SECONDARY:
                        
                        // Pops all four stacks at once. After one zoom each stack holds two
                        // entries, so the first right-click returns to the default range. A second
                        // right-click empties them, and clearBoundCurrent then rebuilds them with
                        // the defaults.
                        lowerBoundXCurrent.pop();
                        upperBoundXCurrent.pop();
                        lowerBoundYCurrent.pop();
                        upperBoundYCurrent.pop();
                        
                        if(lowerBoundXCurrent.empty() || upperBoundXCurrent.empty() || lowerBoundYCurrent.empty() || upperBoundYCurrent.empty()) {
                            clearBoundCurrent();
                        }
                        else {
                            // Only refreshes the pickers here, because clearBoundCurrent already
                            // does that in the other branch.
                            fillCalender();
                        }

                        xAxis.setAutoRanging(false);
                        xAxis.setLowerBound(new Date(lowerBoundXCurrent.peek()));
                        xAxis.setUpperBound(new Date(upperBoundXCurrent.peek()));

                        xAxis.setAutoRanging(false);

                        // The Y axis needs no separate auto-range switch-off here, because
                        // clearBoundCurrent already fixed it to manual bounds.
                        yAxis.setLowerBound(lowerBoundYCurrent.peek());
                        yAxis.setUpperBound(upperBoundYCurrent.peek());
                        break;
                }
                
            });

        }
        
        
        /**
         * Resizes the selection from the anchor to the pointer and accepts drags to the left or
         * upward by taking the smaller coordinate as the corner and the absolute size. Events at
         * or left of / above the plot origin are ignored. A width or height that would extend past
         * the plot background's size is not applied, so the rectangle keeps its last in-range size
         * on that axis.
         */
        private void drawRectangleOnDragged(MouseEvent event, ObjectProperty<Point2D> mouseAnchor, Rectangle rect) {
            
            final Node zoomingNode = lineChart.lookup(".chart-plot-background");
            
            double x = event.getX() + offsetX;
            double y = event.getY() + offsetY;
           
            if(event.getX()>0 && event.getY()>0){
                             
                rect.setX(Math.min(x,mouseAnchor.get().getX()));
                rect.setY(Math.min(y,mouseAnchor.get().getY()));
                double width = x-mouseAnchor.get().getX();
                double height = y-mouseAnchor.get().getY();

                double widthAbs = Math.abs(width);
                double heightAbs = Math.abs(height);

                double currentMaxWidth = zoomingNode.getBoundsInParent().getWidth() - rect.getX() + offsetX;
                double currentMaxHeight = zoomingNode.getBoundsInParent().getHeight() - rect.getY() + offsetY;

                if(heightAbs <= currentMaxHeight) {
                    rect.setHeight(heightAbs);
                }

                if(widthAbs <= currentMaxWidth) {
                    rect.setWidth(widthAbs);
                }
                
            }
            
        }
        
        /**
         * Stores the press point, shifted into content-pane coordinates, as the fixed corner, and
         * collapses any earlier rectangle.
         */
        private void drawRectangleOnPressed(MouseEvent event, ObjectProperty<Point2D> mouseAnchor, Rectangle rect) {
            mouseAnchor.set(new Point2D(event.getX() + offsetX, event.getY() + offsetY));
            
            rect.setWidth(0);
            rect.setHeight(0);
        }

        /**
         * Maps the selection rectangle's pixel edges to axis values in proportion to the current
         * top-of-stack range and pushes the new range. Selections 2 pixels wide or less count as
         * plain clicks and change nothing. The rectangle is hidden in every case.
         */
        private void doZoom(Rectangle zoomRect, LineChart<Date,Number> chart) {

            if(zoomRect.getWidth() > 2) {

                final DateAxis xAxis = (DateAxis) chart.getXAxis();
                final NumberAxis yAxis = (NumberAxis) chart.getYAxis();
                final Node zoomingNode = chart.lookup(".chart-plot-background");

                double chartWidth = zoomingNode.getBoundsInParent().getWidth();
                double chartHeight = zoomingNode.getBoundsInParent().getHeight();

                // Calculate springs for zooming

                // Zooming the X-Axis
                double lengthFromLeft = zoomRect.getX() - offsetX;
                // Example: range 0 to 6,000,000 ms, plot 600 px wide, rectangle starting 150 px in
                // and 300 px wide gives 1,500,000 cut from each side, leaving 1,500,000 to
                // 4,500,000.
                long different = upperBoundXCurrent.peek() - lowerBoundXCurrent.peek();

                long dateFromLeft = (long) (lengthFromLeft * different / chartWidth);
                long dateFromRight = (long) ((chartWidth - (lengthFromLeft + zoomRect.getWidth())) * different / chartWidth);

                lowerBoundXCurrent.push(lowerBoundXCurrent.peek() + dateFromLeft);
                upperBoundXCurrent.push(upperBoundXCurrent.peek() - dateFromRight);

                // Zooming the Y-Axis

                double lengthFromTop = zoomRect.getY() - offsetY;
                double differentY = upperBoundYCurrent.peek() - lowerBoundYCurrent.peek();

                double numberFromTop = (lengthFromTop * differentY / chartHeight);
                double numberFromBottom = ((chartHeight - (lengthFromTop + zoomRect.getHeight())) * differentY / chartHeight);

                upperBoundYCurrent.push(upperBoundYCurrent.peek() - numberFromTop);
                lowerBoundYCurrent.push(lowerBoundYCurrent.peek() + numberFromBottom);

                // Set the new boundaries for X and Y Axis

                xAxis.setAutoRanging(false);
                xAxis.setLowerBound(new Date(lowerBoundXCurrent.peek()));
                xAxis.setUpperBound(new Date(upperBoundXCurrent.peek()));

                yAxis.setLowerBound(lowerBoundYCurrent.peek());
                yAxis.setUpperBound(upperBoundYCurrent.peek());

                // Update the date pickers
                fillCalender();
            }
                // Runs even when the selection was too small to zoom, so a stray click never
                // leaves a visible rectangle.
                zoomRect.setWidth(0);
                zoomRect.setHeight(0);
            }

    /**
     * Opens the chart window for the given logger.
     * @param logger
     */

	public static void create(MyLoggerNFC logger) {
                // Loads the view through CsWindow, gives its controller the window and stores the
                // logger statically before the window is shown. showAndWait blocks the caller
                // until the chart window is closed.
                ResourceBundle bundle = CsWindow.getLangBundle();
		CsWindow window = new CsWindow("ChartView.fxml");

		ChartController controller = window.getLoader().getController();
		controller.setStage(window);

        setLogger(logger);
		
		window.setTitle(AppSettings.appName + " - " + bundle.getString("windowsTitleShowData") + ": " + logger.getLoggerNo());

		window.showAndWait();
	}

    // DateTimePicker - start
    private void fillCalender() {
        // Writes both the picker value and the editor text, so the field shows seconds in the
        // pattern used here even if the picker formats values differently.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime dateFrom = LocalDateTime.ofInstant(Instant.ofEpochMilli(lowerBoundXCurrent.peek()), ZoneId.systemDefault());
        calenderFrom.setDateTimeValue(dateFrom);
        calenderFrom.getEditor().setText(dateFrom.format(formatter));

        LocalDateTime dateTo = LocalDateTime.ofInstant(Instant.ofEpochMilli(upperBoundXCurrent.peek()), ZoneId.systemDefault());
        calenderTo.setDateTimeValue(dateTo);
        calenderTo.getEditor().setText(dateTo.format(formatter));
    }
    // DateTimePicker - end

    // Draggable vertical marker; on release the values under it are shown in the info box
    private Line createVerticalDragLine(LineChart<Date, Number> chart, DateAxis xAxis, NumberAxis yAxis, Pane content){
        // Creates a gray marker that spans the plot height and can only be dragged sideways. Its X
        // position is kept in a one-element array so the listener, bindings and handlers can all
        // read and change it. Releasing the mouse runs checkShapeIntersection, which colors the
        // line and updates the info pane.
        Line line = new Line();
        line.setStroke(Color.GRAY);
        line.setStrokeWidth(2);

        final double[] position = {offsetX};

        chart.boundsInParentProperty().addListener((observable, oldValue, newValue) -> {
            // Keeps the marker at the same fraction of the chart width on resize: at 300 px, a
            // width change from 600 to 900 moves it to 450. When the old width is 0 (first
            // layout), the quotient is not used and the marker returns to the left edge.
            double newXpos = position[0] * newValue.getWidth() / oldValue.getWidth();

            if(oldValue.getWidth() > 0) {
                position[0] = newXpos;
                if(newXpos < offsetX){
                    position[0] = offsetX;
                }
            }
            else {
                position[0] = offsetX;
            }

            line.setStartX(position[0]);
            line.setEndX(position[0]);



        });

        line.setStartX(position[0]);
        line.setEndX(position[0]);

        // The vertical ends follow the Y axis's lower and upper bound positions, mapped through
        // the scene into the content pane, and are shortened by one and two pixels. They are
        // recomputed only when the chart's bounds change.
        line.endYProperty().bind(
                Bindings.createDoubleBinding(
                        () -> {
                            double xInAxis = position[0];
                            double yInAxis = yAxis.getDisplayPosition(yAxis.getLowerBound());
                            Point2D pointInScene = yAxis.localToScene(xInAxis, yInAxis);
                            double yInContainer = content.sceneToLocal(pointInScene).getY();
                            return yInContainer - 1;
                        },
                        chart.boundsInParentProperty()
                )
        );

        line.startYProperty().bind(
                Bindings.createDoubleBinding(
                        () -> {
                            double xInAxis = position[0];
                            double yInAxis = yAxis.getDisplayPosition(yAxis.getUpperBound());
                            Point2D pointInScene = yAxis.localToScene(xInAxis, yInAxis);
                            double yInContainer = content.sceneToLocal(pointInScene).getY();
                            return yInContainer + 2;
                        },
                        chart.boundsInParentProperty()
                )
        );

        line.setOnMousePressed(new EventHandler<>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                line.setCursor(Cursor.W_RESIZE);

            }
        });
        line.setOnMouseReleased(new EventHandler<>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                checkShapeIntersection(line);
            }
        });

        line.setOnMouseDragged(new EventHandler<>() {
            @Override
            public void handle(MouseEvent event) {
                line.setStroke(Color.GRAY);
                // Keeps the marker between the plot's left edge and 12 px short of the pane's
                // right edge; moves outside that band are ignored rather than clamped.
                if(event.getX() >= offsetX && event.getX() < (content.getWidth()-12)) {
                    position[0] = event.getX();
                    line.setStartX(position[0]);
                    line.setEndX(position[0]);

                }
            }
        });

        line.setOnMouseDragReleased(new EventHandler<>() {
            @Override
            public void handle(MouseDragEvent event) {
                line.setCursor(Cursor.DEFAULT);
            }
        });

        return line;
    }


    /**
     * Tests the marker line against the node of each point in the first series only.
     * Shape.intersect returns an empty shape whose bounds width is -1 when nothing overlaps.
     * Points are visited in ascending time order, so if several overlap, hoverTime ends up as the
     * latest one. A hit turns the line green and rebuilds the info pane; a miss clears hoverTime
     * and turns it gray.
     */
    private void checkShapeIntersection(Line line) {
        boolean collisionDetected = false;

        for(Data<java.util.Date, Number> shape : lineChart.getData().get(0).getData()) {
            Shape static_bloc = (Shape) shape.getNode();

            if(static_bloc != line) {
                Shape intersect = Shape.intersect(line, static_bloc);

                if(intersect.getBoundsInLocal().getWidth() != -1) {
                    hoverTime = shape.getXValue().getTime();
                    collisionDetected = true;
                }
            }
        }

        if (collisionDetected) {
            line.setStroke(Color.GREEN);
            generateInfoBoxContent(pointInfo);
        }
        else {
            hoverTime = 0;
            line.setStroke(Color.GRAY);
        }

    }
    
    /**
     * Rebuilds the info pane with one block per data type the logger reports, all read at the same
     * hoverTime key, so each enabled map needs a reading at that exact timestamp. The inner box is
     * anchored on all four sides so it fills an AnchorPane parent. Secondary temperature uses a
     * different HoveredThresholdNode builder from the other two types.
     */
    static  void generateInfoBoxContent(Pane pointInfo){
        
        if (hoverTime > 0){
            VBox innerContent = new VBox();
            VBox label;

            pointInfo.getChildren().clear();
            innerContent.getChildren().clear();

            
            AnchorPane.setTopAnchor(innerContent, 0.0);
            AnchorPane.setRightAnchor(innerContent, 0.0);
            AnchorPane.setBottomAnchor(innerContent, 0.0);
            AnchorPane.setLeftAnchor(innerContent, 0.0);
            
            if (logger.hasTemperature()){
                label = HoveredThresholdNode.temperatureThreshold((float) records.get(hoverTime)/10, new java.sql.Timestamp(hoverTime), "temp");                         
                label.setPadding(new Insets(0,0,10,0));
                innerContent.getChildren().addAll(label);
            }
            
            if (logger.hasHumidity()){
                label = HoveredThresholdNode.temperatureThreshold((float) humidityRecords.get(hoverTime)/10, new java.sql.Timestamp(hoverTime), "humid");
                label.setPadding(new Insets(0,0,10,0));
                innerContent.getChildren().addAll(label);
            }
            
            if (logger.hasSecondaryTemperature()){
                label = HoveredThresholdNode.getSingleInfoBox((float) secondaryTemperatureRecords.get(hoverTime)/10, new java.sql.Timestamp(hoverTime), "temp");
                label.setPadding(new Insets(0,0,10,0));
                innerContent.getChildren().addAll(label);
            }
            
            pointInfo.getChildren().addAll(innerContent);
                        
        }  
        
    }
    
    /**
     * Creates a dashed horizontal line at the given Y value (axis units) running from the current
     * lower to the current upper X bound. Each endpoint is converted from axis position to scene
     * to container coordinates. The bindings depend only on the chart's bounds, so the line is
     * re-placed when the chart resizes, reading the top of the X stacks at that moment.
     */
    private Line createHorizontalLine(XYChart<Date, Number> chart,  DateAxis xAxis, NumberAxis yAxis, Pane container, Paint value, short position) {
        Line line = new Line();
        line.setStroke(value);
        line.setStrokeWidth(3);

        line.getStrokeDashArray().setAll(10d, 17d);

        chart.boundsInParentProperty().addListener((observable, oldValue, newValue) ->
        {
        });

        line.startXProperty().bind(
                Bindings.createDoubleBinding(
                        () -> {
                            double xInAxis = xAxis.getDisplayPosition(new Date(lowerBoundXCurrent.peek()));
                            double yInAxis = yAxis.getDisplayPosition(position);
                            Point2D pointInScene = xAxis.localToScene(xInAxis, yInAxis);
                            double xInContainer = container.sceneToLocal(pointInScene).getX();
                            // Starts two pixels right of the axis position of the lower bound.
                            return xInContainer + 2;
                        },
                        chart.boundsInParentProperty()
                )
        );

        line.startYProperty().bind(
                Bindings.createDoubleBinding(
                        () -> {
                            double xInAxis = xAxis.getDisplayPosition(new Date(lowerBoundXCurrent.peek()));
                            double yInAxis = yAxis.getDisplayPosition(position);
                            Point2D pointInScene = yAxis.localToScene(xInAxis, yInAxis);
                            double yInContainer = container.sceneToLocal(pointInScene).getY();
                            return yInContainer;
                        },
                        chart.boundsInParentProperty()
                )
        );

        line.endXProperty().bind(
                Bindings.createDoubleBinding(
                        () -> {
                            double xInAxis = xAxis.getDisplayPosition(new Date(upperBoundXCurrent.peek()));
                            double yInAxis = yAxis.getDisplayPosition(position);
                            Point2D pointInScene = xAxis.localToScene(xInAxis, yInAxis);
                            double xInContainer = container.sceneToLocal(pointInScene).getX();
                            return xInContainer;
                        },
                        chart.boundsInParentProperty()
                )
        );

        line.endYProperty().bind(
                Bindings.createDoubleBinding(
                        () -> {
                            double xInAxis = xAxis.getDisplayPosition(new Date(upperBoundXCurrent.peek()));
                            double yInAxis = yAxis.getDisplayPosition(position);
                            Point2D pointInScene = yAxis.localToScene(xInAxis, yInAxis);
                            double yInContainer = container.sceneToLocal(pointInScene).getY();
                            return yInContainer;
                        },
                        chart.boundsInParentProperty()
                )
        );

        return line;
    }
}
