/*
 * Drives an NFC Type 4 tag through a PC/SC reader with javax.smartcardio. initialize takes the
 * first listed reader, connects to the card, opens its basic channel and sends the application
 * select. The terminal, card and channel fields hold that connection, and every later call reuses
 * the same channel, so initialize (or connectTerminal then cardConnect) must run first. File
 * selects report success as a boolean. Reads and writes build command arrays from the static
 * templates, send them, and pass the reply to testResp, which turns any status but 90 00 into an
 * ApduException.
 */
package prineNo;


import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class BluEngine {

	public static byte[] selectNfcT4Application = {(byte)0x00, (byte)0xA4 , (byte)0x04, (byte)0x00, (byte)0x07, (byte)0xD2, (byte)0x76, (byte)0x00, (byte)0x00, (byte)0x85, (byte)0x01, (byte)0x01, (byte)0x00};// Wybór aplikacji NFC Type 4 Tag
	public static byte[] selectNDEFfile = {(byte)0x00, (byte)0xA4 , (byte)0x00, (byte)0x0C, (byte)0x02, (byte)0x00, (byte)0x01};// Wybór pliku NDEF
	public static byte[] selectCCfile = {(byte)0x00, (byte)0xA4 , (byte)0x00, (byte)0x0C, (byte)0x02, (byte)0xE1, (byte)0x03};// Wybór pliku Capability Container
	public static byte[] selectSystemFile = {(byte)0x00, (byte)0xA4 , (byte)0x00, (byte)0x0C, (byte)0x02, (byte)0xE1, (byte)0x01};// Wybór pliku systemowego

    public static byte[] sendInterrupt = {(byte)0xA2, (byte)0xD6 , (byte)0x00, (byte)0x1E, (byte)0x00};// Przerywamy aktualne polecenie i ustawiamy w stan główny
	/**
	 * readBytes copies normalReadFile or extendedReadFile and sets index 4 in the copy, and
	 * writeBytes copies writeFile the same way, so these templates keep their bytes between calls.
	 */
	public static byte[] normalReadFile = {(byte)0x00, (byte)0xB0 , (byte)0x00, (byte)0x00, (byte)0x00};// Comenda do odczytu danych z aktualnie wybranego pliku
	public static byte[] extendedReadFile = {(byte)0xA2, (byte)0xB0 , (byte)0x00, (byte)0x00, (byte)0x00};
	/**
	 * readTempBytes writes its offset and length into this array itself, not a copy, so bytes 2 to
	 * 4 keep the values of the last call for every caller.
	 */
	public static byte[] extendedReadFile2 = {(byte)0xA2, (byte)0xB0 , (byte)0x05, (byte)0x00, (byte)0x00};
	public static byte[] writeFile = {(byte)0x00, (byte)0xD6 , (byte)0x00, (byte)0x00, (byte)0x00};// Comenda do zapisu danych do pliku
	
	//DO UJPRAWIENIA
	public static byte[] CCGetLength = {(byte)0x00, (byte)0xB0 , (byte)0x00, (byte)0x00, (byte)0x02};
	public static byte[] CCReadLength = {(byte)0x00, (byte)0xB0 , (byte)0x00, (byte)0x00, (byte)0x0F};
	
	public static byte[] NDEFReadMessageLength = {(byte)0x00, (byte)0xB0 , (byte)0x00, (byte)0x00, (byte)0x02};
	public static byte[] NDEFReadMessage = {(byte)0x00, (byte)0xB0 , (byte)0x00, (byte)0x02, (byte)0x27};
	
	
	

	/**
	 * Set by connectNfcTerminalAndLogger: true only when both a reader and a card with a basic
	 * channel were obtained, false after any failure.
	 */
	private boolean transmitionRedy = false;
	private static boolean DEBUG = true; 
	
	//NFC Terminal variables
	CardTerminal terminal = null;
	/**
	 * card and channel stay null until cardConnect succeeds; selectFile, readBytes and
	 * readTempBytes check channel, while sendCommand and getNDEFMessageLength need it set.
	 */
	Card card = null;
	CardChannel channel =null;
		
	
	public BluEngine() {
	}

	/**
	 * Wykonuje inicjalizację połączenia z NFC
	 */
	public void initialize() {
		// Order matters: the select needs the channel opened during connection, and selectFile
		// returns false without a channel.
		connectNfcTerminalAndLogger();	
		selectNfcT4Application();
	}
	
	
	
	/**
	 * Funkcja nawiązuje połączenie z danym terminalem
	 * 
	 * @throws CardException
	 */
	public boolean cardConnect() throws CardException{
		// The result is true only when connect returns a card and that card yields a basic
		// channel; a failed or null connect leaves it false.
		boolean connected = false;
		try{
			// The "*" protocol string lets smartcardio pick any protocol the card supports.
			card = terminal.connect("*");
			connected = true;


			if (card == null) {
				connected = false;
		        throw new CardException("CardTerminal.connect returned null");
			}
			
	        channel = card.getBasicChannel();
	        if (channel == null) {
	        	connected = false;
	            throw new CardException("CardChannel.getBasicChannel returned null");
	        }
			return connected;

		}catch (CardException e) {
			connected = false;
			throw e;	
		}
		finally {
			return connected;
		}
			
	}
	
	public CardTerminal getTerminal(){
		return terminal;
	}
	
	/**
	 * Funkcja uruchamiania TerminalFactory i wykrywa dostępne terminale
	 */
	public boolean connectTerminal(){
		boolean isConnected = false;
		try{
			TerminalFactory factory = TerminalFactory.getDefault();
			// Every reader the platform lists is returned, but only the first is used below.
			List terminals = factory.terminals().list();
			
			if (terminals == null || terminals.isEmpty()) {
				System.out.println("No terminals detected [connectTerminal]: No NFC/SmartCard readers found");
				throw new CardException("No NFC/SmartCard readers found");
			}
			
			// With several readers attached, the first one in list order is chosen; with none, the
			// method returns false.
			terminal = (CardTerminal) terminals.get(0);
			if(terminal != null) {
				isConnected = true;
			}
			return isConnected;

		}catch(CardException e){
			System.out.println("No terminals detected [connectTerminal]: " + e.getMessage());
			isConnected = false;
			throw e;
		}catch(IndexOutOfBoundsException e){
			System.out.println("No terminals detected [connectTerminal]: Terminal list is empty");
			isConnected = false;
			throw new CardException("No NFC/SmartCard readers found", e);
		}
		finally {
			return isConnected;
		}
	}
	
	public void connectNfcTerminalAndLogger(){
		boolean isConnected = false;
		try {
			// The && short-circuits, so cardConnect runs only after connectTerminal has set a
			// non-null terminal.
			if(connectTerminal() && cardConnect()) {
				isConnected = true;
			}else {
				isConnected = false;
			}
		} catch (CardException e) {
			System.out.println("No terminals detected [connectNfcTerminalAndLogger]:" + e.getMessage());
			isConnected = false;
			e.printStackTrace();
		}
		finally {
			// Runs on success and on failure, so the flag always reflects this attempt rather than
			// an earlier one.
			transmitionRedy = isConnected;
		}
	}
	
	/**
	 * Sprawdza obecność karty w znalezionym terminalu nfc
	 * 
	 * @throws CardException
	 */
	public void terminalInfo() throws CardException{
		if(terminal != null){
			try{				
				 if (terminal.isCardPresent()) {
		        }
			}
			catch(CardException e){
				System.out.println(e.getMessage());
				throw e;
			}
		}
	}
	

	/**
	 * Odczytuje ATR karty NFC
	 */
	public void getATR(){
		card.getATR().getBytes();
	}
	
	
	public void testResp(ResponseAPDU response) throws ApduException{
		// Only the exact pair 90 00 passes; for example a reply of 6A 82 throws an ApduException
		// carrying that response.
		if (response.getSW1()!=0x90 || response.getSW2()!=0x00){
			throw new ApduException(response);
		}						
	}
	
	/**
	 * Wybiera aplikacje NFC Type 4 Tag
	 * 
	 * @return status udanej komunikacji
	 */
		public boolean selectNfcT4Application(){
			return selectFile(selectNfcT4Application);
		}
		
		
		/**
		 * Turns every outcome into a boolean: false with no channel, on a card error or on any
		 * status other than 90 00, so the cause is not passed on.
		 */
		private boolean selectFile(byte[] command){
			try{
				if(channel != null) {
					ResponseAPDU response = channel.transmit(new CommandAPDU(command));
					testResp(response);
								
					return true;
				}
				return false;
			}catch(CardException | ApduException e){
				return false;
			}
		}
		
		public boolean selectNDEFfile(){
			return selectFile(selectNDEFfile);
		}
		
		public boolean selectCCfile(){
			return selectFile(selectCCfile);
		}
		
		public boolean selectSystemfile(){
			return selectFile(selectSystemFile);
		}
		
		
	public void close(){
		try{
			if(card != null){
				// disconnect(true) asks smartcardio to reset the card after disconnecting; a
				// failure is only printed.
				card.disconnect(true);
			}
		}
		catch(CardException e){
			
			System.out.println(e.getMessage());
		}
	}
	
	public void sendInterruptCommand() throws CardException, ApduException {
		// The boolean from the system-file select is ignored, so the interrupt is sent even if
		// that select fails.
		selectSystemfile();
		sendCommand(BluEngine.sendInterrupt);
	}
	
	private void sendCommand(byte[] command) throws CardException, ApduException {
		try {
			// Only CardException is caught to print it; an ApduException from testResp goes
			// straight to the caller.
			ResponseAPDU response = channel.transmit(new CommandAPDU(command));
			testResp(response);

		}catch(CardException e){
			System.out.println(e.getMessage());
			throw e;
		}
	}
	
	public void writeBytes(byte[] data) throws CardException, ApduException {
		// For 3 data bytes the buffer is 8 bytes: the 5 template bytes, then the data from index
		// 5, with index 4 set to 3. A length above 255 keeps only its low eight bits, so 300
		// becomes 0x2C.
		byte[] result = new byte[data.length + writeFile.length];
		System.arraycopy(writeFile, 0, result, 0, writeFile.length);
		result[4]=(byte) data.length;
		System.arraycopy(data, 0, result,5,data.length);		
		
		sendCommand(result);
		
	}
	
	public void writeBytesChunk(byte[] data) throws CardException, ApduException {
		// The buffer holds the command header and exactly the data, as the length byte says.
		byte[] result = new byte[data.length + writeFile.length];
		System.arraycopy(writeFile, 0, result, 0, writeFile.length);
		result[4]=(byte) data.length;
		System.arraycopy(data, 0, result,5,data.length);		
		
		sendCommand(result);
		
		
	}
	
	public void getNDEFMessageLength() throws CardException, ApduException {
		try{
			// Sends the fixed two-byte read of the selected file and prints each returned byte as
			// two hex digits, for example 01 A0.
			ResponseAPDU respons = channel.transmit(new CommandAPDU(NDEFReadMessageLength));
			testResp(respons);
			byte[] messageLength = respons.getData();
			for (int i = 0; i < messageLength.length; i++) {
			    System.out.printf("%02X ", messageLength[i]);
			}
		}
		catch(CardException e){
			System.out.println(e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Requests length bytes and returns bytes from to length-1. For example, from=2 and length=10
	 * return 8 bytes. Requires 0 <= from <= length and a reply of at least length bytes. Without a
	 * channel the result is empty.
	 */
	public byte[] readBytes(int from, int length, boolean extend) throws CardException, ApduException {
		byte[] readFile = normalReadFile;
		if(extend == true)
			readFile = extendedReadFile;
		// The template is copied so the length written at index 4 does not change the shared
		// array.
		byte[] result = new byte[readFile.length];
		byte[] crop_result = new byte[length-from];
		System.arraycopy(readFile, 0, result, 0, readFile.length);
		// The cast keeps the low eight bits, so a length of 200 is sent as 0xC8.
		result[4] = (byte)length;
		
		try{
			if(channel != null) {
				ResponseAPDU respons = channel.transmit(new CommandAPDU(result));
				testResp(respons);
				
				System.arraycopy(respons.getData(), from, crop_result,0,length-from);
			}else {
				crop_result = new byte[0];
			}
		}
		catch(CardException e){
			System.out.println(e.getMessage());
			throw e;
		}
		return crop_result;
	}
	
	public byte[] readTempBytes(int from, int numberOfBytesToGrab, int numberOffsetBytes) throws CardException, ApduException {
		byte[] readFileCommand = extendedReadFile2;
				
		//2 bajty offset do komendy, i offset do tablicy z bajtami
		byte[] offsetBytes = Util.int2twoBytes(numberOffsetBytes);
		// The bytes from Util.int2twoBytes are placed from index 2 onward, forming the read offset
		// inside the command.
		System.arraycopy(offsetBytes, 0, readFileCommand, 2, offsetBytes.length);		
		readFileCommand[4] = (byte)numberOfBytesToGrab;
		// Holds the requested bytes minus the first from; for from=0 and numberOfBytesToGrab=16
		// all 16 bytes are kept.
		byte[] crop_result = new byte[numberOfBytesToGrab-from];
		
		try{
			// Without a channel (no card was connected) the read fails like a card error.
			if (channel == null) {
				throw new CardException("No card channel");
			}
			ResponseAPDU respons = channel.transmit(new CommandAPDU(readFileCommand));
			testResp(respons);
			
			// The reply must hold at least numberOfBytesToGrab bytes, since the copy reads up to
			// that index.
			System.arraycopy(respons.getData(), from, crop_result, 0, numberOfBytesToGrab-from);
						
		}
		catch(CardException e){
			System.out.println(e.getMessage());
			throw e;
		}
		return crop_result;
	}
	
}
