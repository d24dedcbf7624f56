/*
 * Extends the NFC logger record with an application id and name and with period data decoded from
 * the last NDEF period bytes. It exposes these values as strings and JavaFX labels for table
 * cells. The byte-based constructors decode the period data right after the superclass constructor
 * has run; the no-argument one leaves it to be created empty on first access. Measurement counts
 * are not stored here but looked up in the MeasurementsCountInfo singleton by the period data's
 * logger id, and give an empty string when none is found. Equality and hashing use the id, name
 * and period data.
 */
package quareTor;

import obdaFen.LoggerNFC;

import quareTor.helpers.CsWindow;
import quareTor.helpers.actionColumn.MeasurementsCount;
import quareTor.helpers.actionColumn.MeasurementsCountInfo;
import quareTor.model.Tooltip;

import prineNo.BLCommands;

import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.shape.SVGPath;

public class MyLoggerNFC extends LoggerNFC implements Tooltip {
    /**
     * Stays -1 until setId is called.
     */
    private int id = -1;
    private String name = "";
    /**
     * equals and hashCode read this field directly, so their results can change once getPeriodData
     * has filled it in.
     */
    private LoggerNFCPeriodData periodData = null;
    /**
     * The language bundle is fetched once per instance, at construction.
     */
    private final ResourceBundle bundle = CsWindow.getLangBundle();
    
    public MyLoggerNFC() {
        super();
    }
    
    public MyLoggerNFC(BLCommands.NfcRawData nfcRawData) throws NullPointerException {
        super(nfcRawData);
        // ndefFileLastPeriod is an inherited field, read here only after the superclass
        // constructor has run.
        setPeriodData(ndefFileLastPeriod);
    }
    
    public MyLoggerNFC(byte[] basicNFCData) {
        super(basicNFCData);
        setPeriodData(ndefFileLastPeriod);
    }
    
    public MyLoggerNFC(byte[] systemFileRawData, byte[] ndefFileRawData) {
        super(systemFileRawData, ndefFileRawData);
        setPeriodData(ndefFileLastPeriod);
    }
    
    @Override
    public void setPeriodData(byte[] encode) {
        // Replaces any earlier period data with a new decode of the given bytes.
        this.periodData = new LoggerNFCPeriodData(encode);
    }
    
    @Override
    public LoggerNFCPeriodData getPeriodData() {
        // Created lazily, so the getters below never return null.
        if ( this.periodData == null ) {
            this.periodData = new LoggerNFCPeriodData();
        }
        
        return this.periodData;
    }
    
    public String getNoMeasurements() {
        // Looked up again on every call; the logger id comes from the period data, which
        // getPeriodData creates if it is missing.
        Optional<MeasurementsCount> measurementsCountById = MeasurementsCountInfo.getInstance().getMeasurementsCountById(getPeriodData().getLoggerId());

        if (measurementsCountById.isPresent()) {
            return measurementsCountById.get().getStored();
        }
        
        return "";
    }
    
    public String getLastCountMeasurements() {
        Optional<MeasurementsCount> measurementsCountById = MeasurementsCountInfo.getInstance().getMeasurementsCountById(getPeriodData().getLoggerId());

        if (measurementsCountById.isPresent()) {
            return measurementsCountById.get().getValue();
        }
        
        return "";
    }
    
    public String getLastRecord() {
        Optional<MeasurementsCount> measurementsCountById = MeasurementsCountInfo.getInstance().getMeasurementsCountById(getPeriodData().getLoggerId());

        if (measurementsCountById.isPresent()) {
            return measurementsCountById.get().getLastRead();
        }
        
        return "";
    }
    
    public void setPeriodData(LoggerNFCPeriodData periodData) {
        this.periodData = periodData;
    }
    
    /**
     * Unboxing a null Integer here throws NullPointerException.
     */
    public void setId(Integer id) {
        this.id = id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public Integer getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getHumidityTable() {
        // Table text for the humidity column: "1" with a humidity sensor, "0" without.
        return hasHumidity() ? "1" : "0";
    }
    
    public Label getHumiditySVGTable() {
        // Equipped loggers get a two-path icon scaled to 70%, others a single black path scaled to
        // 50%, and each icon gets its own localized tooltip.
        if (hasHumidity()) {
            Group group = new Group(new Node[]{
                createPath("M28,19c0,6.62-5.38,12-12,12S4,25.62,4,19C4,12.58,14.83,1.75,15.3,1.29c0.39-0.39,1.01-0.39,1.4,0 C17.17,1.75,28,12.58,28,19z", "svgBlue"),
                createPath("M14,26c-3.3086,0-6-2.6914-6-6c0-0.5527,0.4478-1,1-1s1,0.4473,1,1c0,2.2061,1.7944,4,4,4 c0.5522,0,1,0.4473,1,1S14.5522,26,14,26z", "svgWhite")
            });
            
            Label label = new Label();
            setStyle(l -> {
                group.setScaleX(.7);
                group.setScaleY(.7);
                l.setGraphic(group);
                toolTip(bundle.getString("equippedHumidity"), l);
            }, label);
            
            return label;
        }
        
        Group group = new Group(new Node[]{
            createPath("M16,0C7.164,0,0,7.164,0,16s7.164,16,16,16s16-7.164,16-16S24.836,0,16,0z M16,4 c2.59,0,4.973,0.844,6.934,2.242L6.238,22.93C4.84,20.969,4,18.586,4,16C4,9.383,9.383,4,16,4z M16,28 c-2.59,0-4.973-0.844-6.934-2.242L25.762,9.07C27.16,11.031,28,13.414,28,16C28,22.617,22.617,28,16,28z", "svgBlack")
        });
        
        Label label = new Label();
        setStyle(l -> {
            group.setScaleX(.5);
            group.setScaleY(.5);
            l.setGraphic(group);
            toolTip(bundle.getString("notEquippedHumidity"), l);
        }, label);
        
        return label;
    }
    
    private void setStyle(Consumer<Label> consumer, Label label) {
        // Applies the consumer to the label at once, before the label is returned.
        consumer.accept(label);
    }
    
    private SVGPath createPath(String d, String svgStyle) {
        new Region();
        SVGPath p    = new SVGPath();

        p.getStyleClass().add(svgStyle);
        p.setContent(d);
        return p;
    }
    
    @Override
    public String getMinTemp() {
        return this.getPeriodData().getMinTempS();
    }
    
    @Override
    public String getMaxTemp() {
        return this.getPeriodData().getMaxTempS();
    }
    
    public String getPeriodTime() {
        return this.getPeriodData().getMeasurementCycleS();
    }
    
    public String getLastRecordedTemp() {
        return this.getPeriodData().getLastRecordedTempS();
    }
    
    public String getLastRecordedHumidity() {
        // Empty for loggers without a humidity sensor, whatever the period data holds.
        if (!this.hasHumidity()) {
            return "";
        }
        
        return this.getPeriodData().getLastRecordedHumidityS();
    }
    
    public String getLastMeasurementTime() {
        return this.getPeriodData().getLastMeasurementTime();
    }
    
    public String getRegistrationStartS() {
        // A registration start equal to this fixed timestamp string is shown as the localized
        // "viaButton" text instead of a time.
        if ("2038-01-19 04:14:07".equals(getRegistrationStart())) {
            return bundle.getString("viaButton");
        }

        return this.getRegistrationStart();
    }
    
    public String getRegistrationStartSWithoutSeconds() {
        // Same substitution as above, for the form without seconds.
        if ("2038-01-19 04:14:07".equals(getRegistrationStart())) {
            return bundle.getString("viaButton");
        }

        return this.getRegistrationStartWithoutSeconds();
    }
    
    public static void main(String[] args) {
        
        try {
            // Reads the whole memory through BLCommands and builds a logger from its system and
            // NDEF files; any failure is only printed.
            BLCommands.NfcRawData nfcRawData = BLCommands.readMemoryInTotal();
            new MyLoggerNFC(nfcRawData.getSystemFileRawData(), nfcRawData.getNdefFileRawData());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means an instance of a subclass never equals a MyLoggerNFC.
        if (o == null || getClass() != o.getClass()) return false;
        MyLoggerNFC that = (MyLoggerNFC) o;
        return id == that.id &&
            Objects.equals(name, that.name) &&
            Objects.equals(periodData, that.periodData);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(id, name, periodData);
    }
}
