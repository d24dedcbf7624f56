/*
 * Wraps a smart-card reply whose status word is not success and builds a readable message from a
 * fixed table of known status words. The message is produced from the stored response each time
 * getMessage runs.
 */
package quareTor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.ResponseAPDU;

public class ApduException extends Exception {

	/**
	 * Keys are four uppercase hex digits, SW1 then SW2, as produced by the "%02X" formatting in
	 * getMessage.
	 */
	private static final Map<String, String> errorCodes;

	static {
		Map<String, String> codes = new HashMap<>();
		codes.put("9000", "Command completed successfully / The interrupt has been sent");
		codes.put("6280", "File overflow (Le error)");
		codes.put("6282", "End of file or record reached before reading Le bytes");
		codes.put("6300", "Password is required");
		// A wildcard key: getMessage maps any SW2 starting with C after SW1 63 to this entry.
		codes.put("63CX", "Password is incorrect, X further retries allowed (X can take value 0,1, 2)");
		codes.put("6581", "Unsuccessful updating");
		codes.put("6700", "Wrong length");
		codes.put("6981", "Cmd is incompatible with the file structure");
		codes.put("6982", "Security status not satisfied");
		codes.put("6984", "Reference data not usable");
		codes.put("6A80", "Incorrect parameters Le or Lc / The GPO is not configured as an interrupt mode");
		codes.put("6A82", "File or application not found");
		codes.put("6A86", "INS field not supported / Incorrect P1 or P2 values");
		codes.put("6D00", "INS field not supported");
		codes.put("6E00", "Class not supported");
		codes.put("6A84", "File overflow (Lc error)");
		// Wrapped read-only after filling, so the shared table cannot change after class loading.
		errorCodes = Collections.unmodifiableMap(codes);
	}

	private static final long serialVersionUID = 1L;
	private ResponseAPDU response;

	
	
	
	public ResponseAPDU getResponse() {
		return response;
	}
	public void setResponse(ResponseAPDU response) {
		this.response = response;
	}
	public ApduException(ResponseAPDU response) {
		this.response = response;
	}
	
	/**
	 * Builds the text from the stored response, so the response must be non-null by now. A status
	 * with no entry in the table is appended as the word null; 63CX stands for any 63C0 to 63CF.
	 */
	public String getMessage() {
		String sw1 = String.format("%02X", response.getSW1());
		String sw2 = String.format("%02X", response.getSW2());
		// For SW1=0x63 and SW2=0xC2 the lookup key is 63CX; for 0x6A and 0x82 it is 6A82, matching
		// the table's uppercase keys.
		String allert = errorCodes.get(sw1 + (sw1.equals("63") && sw2.startsWith("C") ? "CX" : sw2));
		return "ApduException: SW1(hex)=" + sw1 + ", SW2(hex)=" + sw2 + " "+ allert;
	}
	
}
