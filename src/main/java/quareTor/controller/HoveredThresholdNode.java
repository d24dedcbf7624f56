/*
 * Draws a chart data point as a 5 px circle that, on hover, replaces the content of a shared info
 * pane with that point's value, time and date. On exit it restores the default content through
 * ChartController.
 */
package quareTor.controller;

import quareTor.helpers.CsWindow;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;

class HoveredThresholdNode extends Circle {

	HoveredThresholdNode(Pane pointInfo, float value, Timestamp time, String type) {
		setRadius(5);
		// The type, such as "temp" or "humid", is also added as a style class, so CSS can style
		// points by series.
		getStyleClass().addAll("chart-line-symbol", type);

		// Built once per point and reused on every hover.
		VBox label = getSingleInfoBox(value, time, type);

		setOnMouseEntered(event -> {
			pointInfo.getChildren().setAll(label);
			setCursor(Cursor.HAND);
		});
		setOnMouseExited(event -> {
			// Cleared first so the default content is not stacked under the old point box.
			pointInfo.getChildren().clear();
			ChartController.generateInfoBoxContent(pointInfo);
		});

	}

	protected static VBox getSingleInfoBox(float value, Timestamp time, String type) {
		VBox label = temperatureThreshold(value, time, type);

		// set Anchor
		AnchorPane.setTopAnchor(label, 0.0);
		AnchorPane.setRightAnchor(label, 0.0);
		AnchorPane.setBottomAnchor(label, 0.0);
		AnchorPane.setLeftAnchor(label, 0.0);

		return label;
	}

	

	protected static VBox temperatureThreshold(float value, Timestamp time, String type) {

		// Both formats use the default time zone; the date string keeps a trailing space.
		String timeF = new SimpleDateFormat("HH:mm:ss").format(time);
		String dateF = new SimpleDateFormat("yyyy-MM-dd ").format(time);

		ResourceBundle boundle = CsWindow.getLangBundle();
		
		VBox vb = new VBox();

		// Specyfikacja gridPane
		GridPane gp = new GridPane();
		gp.setHgap(5);
		gp.setVgap(5);

		// Specyfikacja labeli zawartości
		Label timeLabel = new Label(boundle.getString("Label.Time") + ":");
		Label dateLabel = new Label(boundle.getString("Label.Date") + ":");

		Label timeValue = new Label(timeF);
		Label dateValue = new Label(dateF);


		// Only "temp" and "humid" get a value row; any other type leaves row 0 empty and shows
		// just time and date. For example, 21.5 with "temp" shows "21.5°C".
		if ("temp".equals(type)) {
			Label tempLabel = new Label(boundle.getString("Label.Temperature") + ":");
			Label tempValue = new Label(value + "°C");
			gp.add(tempLabel, 0, 0);
			gp.add(tempValue, 1, 0);
		}
		
		if ("humid".equals(type)) {
			Label humidLabel = new Label(boundle.getString("Label.Humidity") + ":");
			Label humidValue = new Label(value + "%");
			gp.add(humidLabel, 0, 0);
			gp.add(humidValue, 1, 0);
		}
		
		gp.add(timeLabel, 0, 1);
		gp.add(timeValue, 1, 1);
		gp.add(dateLabel, 0, 2);
		gp.add(dateValue, 1, 2);

		vb.getChildren().addAll(gp);

		return vb;
	}
}
