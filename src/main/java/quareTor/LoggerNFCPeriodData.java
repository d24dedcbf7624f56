package quareTor;

import obdaFen.LoggerNFC;
import obdaFen.LoggerUtility;
import obdaFen.PeriodData;

import java.util.Date;

public class LoggerNFCPeriodData extends PeriodData{
	
	protected String title;
    protected String description;
    /**
     * -9999 marks "no reading yet" for temperature and humidity, and -1 does the same for the
     * date. Getters of the formatted text return "" for these markers.
     */
    private short lastRecordedTemp = (short) -9999;
    private short lastRecordedHumidity = (short) -9999;
    private long lastMeasurementDate = -1;
	private long loggerId;
	private long id;

	
	public LoggerNFCPeriodData(byte[] encode) {
		super(encode);
	}

	public LoggerNFCPeriodData() {
		super();
	}
	
	public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


	public long getLoggerId() {
		return loggerId;
	}

	public void setLoggerId(long loggerId) {
		this.loggerId = loggerId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Return minTemperature as string 
	 * @return minTemperature as formatted(0.1) string with unit as from config
	 * default unit: °C
	 */
	public String getMinTempS() {
		return LoggerUtility.tempConverterFromCelsius(getMinTemp());
	}
	
	/**
	 * Return maxTemperature as string 
	 * @return maxTemperature as formatted(0.1) string with unit as from config
	 * default unit: °C
	 */
	public String getMaxTempS() {
		return LoggerUtility.tempConverterFromCelsius(getMaxTemp());
	}
	
	public short getLastRecordedTemp() {
		return lastRecordedTemp;
	}
	/**
	 * Return lastRecordedTemp as string 
	 * @return lastRecordedTemp as formatted(0.1) string with unit as from config
	 * default unit: °C
	 */
	public String getLastRecordedTempS() {
		// Unlike humidity, the -9999 marker is not filtered here and is passed to the converter.
		return LoggerUtility.tempConverterFromCelsius(this.lastRecordedTemp);
	}
	public void setLastRecordedTemp(short lastRecordedTemp) {
		this.lastRecordedTemp = lastRecordedTemp;
	}
	
	public short getLastRecordedHumidity() {
		return lastRecordedHumidity;
	}
	
	/**
	 * 
	 * @return lastRecordedHumidity as formatted(0.1) string
	 */
	public String  getLastRecordedHumidityS() {
		if(lastRecordedHumidity == -9999)
			return "";
		
		// The value is stored in tenths: 523 gives "52.3%". The decimal separator follows the
		// default locale.
		return String.format("%.1f%%",lastRecordedHumidity/10.0);
			
	}
	
	public void setLastRecordedHumidity(short lastRecordedHumidity) {
		this.lastRecordedHumidity = lastRecordedHumidity;
	}
	public long getLastMeasurementDate() {
		return lastMeasurementDate;
	}
	
	/**
	 * Formatted Measurement time and date of last recreded value
	 * @return String with format "yyyy-MM-dd HH:mm"
	 */
	public String  getLastMeasurementTime() {
		if(lastMeasurementDate == -1)
			return "";
			
		// lastMeasurementDate is milliseconds since the epoch, as taken by new Date(long).
		return LoggerNFC.formatData(new Date(lastMeasurementDate), "yyyy-MM-dd HH:mm");
	}
	
	/**
	 * set Measurement time and date of last recreded value
	 * @param lastMeasurementDate - time and date of last recreded value
	 */
	public void setLastMeasurementDate(long lastMeasurementDate) {
		this.lastMeasurementDate = lastMeasurementDate;
	}

	
}
