package prineNo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.ResponseAPDU;

/** 
 * 
 * APDU exception class
 *
 */
public class ApduException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private static final Map<String, String> errorCodes;

	 static {
	        Map<String, String> codes = new HashMap<>();
	        codes.put( "9000", "Command completed successfully / The interrupt has been sent" );
	        codes.put( "6280", "File overflow (Le error)" );
	        codes.put( "6282", "End of file or record reached before reading Le bytes" );
	        codes.put( "6300", "Password is required" );
	        codes.put( "63CX", "Password is incorrect, X further retries allowed (X can take value 0,1, 2)" );
	        codes.put( "6581", "Unsuccessful updating" );
	        codes.put( "6700", "Wrong length" );
	        codes.put( "6981", "Cmd is incompatible with the file structure" );
	        codes.put( "6982", "Security status not satisfied" );
	        codes.put( "6984", "Reference data not usable" );
	        codes.put( "6A80", "Incorrect parameters Le or Lc / The GPO is not configured as an interrupt mode" );
	        codes.put( "6A82", "File or application not found" );
	        codes.put( "6A84", "File overflow (Lc error)" );
	        codes.put( "6A86", "INS field not supported / Incorrect P1 or P2 values" );
	        codes.put( "6D00", "INS field not supported" );
	        codes.put( "6E00", "Class not supported" );
	        // Wrapped as unmodifiable so the shared static table cannot be changed after class
	        // initialisation.
	        errorCodes = Collections.unmodifiableMap( codes );
	    }

	    private ResponseAPDU response;
	    
	    /**
	     * Get the APDU response
	     *
	     * @return ResponseAPDU
	     */
	    public ResponseAPDU getResponse() {
	        return response;
	    }
	    
	    /**
	     * Set the response
	     *
	     * @param response The response
	     */
	    public void setResponse( ResponseAPDU response ) {
	        // Replacing the response changes the text getMessage returns afterwards.
	        this.response = response;
	    }
	    
	    /**
	     * Constructor for passing the response 
	     * @param response the response, which will be set into the parameter for later use
	     */
	    public ApduException( ResponseAPDU response ) {
	        // getMessage dereferences the response, so it must be non-null, also after
	        // setResponse.
	        this.response = response;
	    }

	    /**
	     * Get the message for the Exception based on the SW response 
	     * to provide the action and status as text
	     */
	    @Override
	    public String getMessage() {
	        // two hex digits per status byte, matching the keys of errorCodes
	        String sw1 = String.format( "%02X", response.getSW1() );
	        // %X gives uppercase letters, so 0x6a becomes 6A, as the keys expect.
	        String sw2 = String.format( "%02X", response.getSW2() );
	        // The lookup needs the exact four uppercase digits, for example 6A82; a wrong password
	        // (63Cx, x retries left) uses the key 63CX. Codes absent from the table give null,
	        // which the concatenation prints as the word null.
	        String allert = errorCodes.get(sw1.equals("63") && sw2.startsWith("C") ? "63CX" : sw1 + sw2);
	        return "ApduException: SW1(hex)=" + sw1 + ", SW2(hex)=" + sw2
	                + " " + allert;
	    }


}
