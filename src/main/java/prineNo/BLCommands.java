/*
 * Drives an NFC temperature/humidity logger through a BluEngine and decodes what it stores. Most
 * logger commands are built as an opcode byte, two zero bytes, then an optional payload.
 * executeLoggerCommand writes the command to the NDEF file through a Retryer and then reads a
 * short reply whose first three bytes are compared with f0 00 00. Read helpers select the system
 * or NDEF file and copy its bytes in fixed-size chunks. The unpack methods turn bit-packed
 * measurement words into signed shorts with an added offset, stopping at a frame-end marker. Most
 * failures are printed and become a null, false or zero-filled result instead of being thrown.
 */
package prineNo;

import obdaFen.LoggerNFC;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.smartcardio.CardException;

public class BLCommands {
    /**
     * Gates console output in executeLoggerCommand, endInteraction and getCurrentTime. It also
     * gates the copy of the reply status in setCurrentTime, so that method's result depends on
     * this flag.
     */
    static private boolean DEBUG = true;
    /**
     * Milliseconds that endInteraction sleeps after sending its command, since it reads no reply.
     */
    final static private int WAIT_FOR_RESPONSE = 50;
    static Date tempZeroData = new Date(0);
    /**
     * Reads 7 bytes at offset 10 of the system file and returns them as hex, or null if the card
     * calls fail. Because the return is inside finally, the method returns uid even when the try
     * block throws.
     */
    public static String tagUID(){
            long startTime = System.currentTimeMillis();
            String uid = null;
        try {
            BluEngine bluEngine = new BluEngine();
            bluEngine.initialize();
            bluEngine.selectSystemfile();
            byte[] result = bluEngine.readBytes(10, 7,false);
            uid = Util.bytesToHex(result);
            } catch (ApduException | CardException ex) {
            System.out.println(ex);
        } finally {
                Util.speedTest(startTime,"tagUID");
                return uid;
            }
	}

    public static boolean stopCurrentRecording(){
        BluEngine bluEngine = new BluEngine();
        return stopCurrentRecording(bluEngine);
    }
    /**
     * Sends opcode 01 with payload FF FF. It returns true when the reply starts with f0 00 00. If
     * the command throws, selected stays all zero and the result is false.
     */
    public static boolean stopCurrentRecording(BluEngine bluEngine){
        long startTime = System.currentTimeMillis();
        byte[] command = new byte[]{(byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0xFF,(byte) 0xFF};
        byte[] validate = new byte[]{(byte) 0xf0, 0x00, 0x00};
        byte[] selected = new byte[3];
        try {
            byte[] result = executeLoggerCommand(command, "stopCurrentRecording",bluEngine);
            System.arraycopy(result, 0, selected, 0, 3);
        } catch ( ApduException | InterruptedException | CardException ex) {
            ex.printStackTrace();
        }
        // Logs the elapsed time measured from startTime.
        Util.speedTest(startTime,"stopCurrentRecording");
        return Arrays.equals(validate,selected);
    }



    /**
     * Reads 73 bytes starting at offset 43 of the NDEF file. It returns null if initialisation,
     * selection or the read fails, because result is still unset then.
     */
    public static byte[] getBasicNFCData(){
        long startTime = System.currentTimeMillis();
        byte[] result = null;
        try {
            BluEngine bluEngine = new BluEngine();
            bluEngine.initialize();
            bluEngine.selectNDEFfile();
            result = bluEngine.readBytes(43, 73,true);
        } catch (ApduException | CardException ex) {
            ex.printStackTrace();
        } finally {
            Util.speedTest(startTime,"getBasicNFCData");
            return result;
        }
    }

    public static boolean startNextRecording(LoggerNFC lg)throws IOException{
        BluEngine bluEngine = new BluEngine();
        return startNextRecording(lg, bluEngine);

    }
    /**
     * Builds opcode 00, two zero bytes, then the period data from getAsBytes(false), and checks
     * the reply for f0 00 00. sendCommand's Retryer already sends an interrupt after the write; a
     * second interrupt follows the reply read here.
     */
    public static boolean startNextRecording(LoggerNFC lg, BluEngine bluEngine) throws IOException{
        long startTime = System.currentTimeMillis();
        byte[] commandData = lg.getPeriodData().getAsBytes(false);
        byte[] validate = new byte[]{(byte) 0xf0, 0x00, 0x00};
        byte[] selected = new byte[3];
        byte[] commandStart = new byte[]{0x00, 0x00, 0x00};
        byte[] command = new byte[commandStart.length + commandData.length];
        System.arraycopy(commandStart, 0, command, 0, commandStart.length);
        System.arraycopy(commandData, 0, command, 3, commandData.length);
        byte[] result = new byte[0];
        try {
            result = executeLoggerCommand(command, "startNextRecording",bluEngine);
            System.arraycopy(result, 0, selected, 0, 3);
        } catch ( ApduException | InterruptedException | CardException ex) {
            ex.printStackTrace();
        }
        Util.speedTest(startTime,"startNextRecording");
        // This interrupt is sent whether or not the command succeeded; its failure does not change
        // the returned value.
        try{
            bluEngine.sendInterruptCommand();
        }catch (CardException ex){
            ex.printStackTrace();
        }catch(ApduException ex){
            ex.printStackTrace();
        }
        return Arrays.equals(validate,selected);
    }

    public static boolean startNextRecordingWithPeriodClosing(LoggerNFC lg)throws IOException{
        BluEngine bluEngine = new BluEngine();
        return startNextRecordingWithPeriodClosing(lg, bluEngine);

    }
    /**
     * Like startNextRecording but with opcode 70 and getAsBytes(true). The current time then
     * overwrites four command bytes at index 25, which is 3 + 22. The period data must be at least
     * 26 bytes long, otherwise this copy throws ArrayIndexOutOfBoundsException before the try
     * block is reached.
     */
    public static boolean startNextRecordingWithPeriodClosing(LoggerNFC lg, BluEngine bluEngine) throws IOException{
        // Seconds since the Unix epoch, truncated to int.
        int unixTime = (int) (System.currentTimeMillis() / 1000L);
        byte[] validate = new byte[]{(byte) 0xf0, 0x00, 0x00};
        byte[] selected = new byte[3];
        byte[] commandStart = new byte[]{0x70, 0x00, 0x00};
        byte[] commandData = lg.getPeriodData().getAsBytes(true);
        // Big-endian split, e.g. unixTime 0x12345678 gives 12 34 56 78.
        byte[] timeInBytes = new byte[]{(byte) (unixTime >> 24), (byte) (unixTime >> 16), (byte) (unixTime >> 8), (byte) unixTime};
        byte[] command = new byte[commandStart.length + commandData.length];
        System.arraycopy(commandStart, 0, command, 0, commandStart.length);
        System.arraycopy(commandData, 0, command, 3, commandData.length);
        System.arraycopy(timeInBytes, 0, command, commandStart.length + 22, timeInBytes.length);
        try {

            // The name is used only in the debug log line.
            byte[] result = executeLoggerCommand(command, "startNextRecordingWithRestart",bluEngine);
            System.arraycopy(result, 0, selected, 0, 3);
        } catch ( ApduException | InterruptedException | CardException ex) {
            ex.printStackTrace();
        }
        // Prints the three status bytes regardless of DEBUG.
        Util.printHEX(selected);
        return Arrays.equals(validate,selected);
    }


    /**
     * Writes each command byte as a signed decimal followed by a tab and a comma to
     * inputCommand.txt in the working directory. Any existing content of that file is replaced.
     */
    private static void writeDataComandToFile(byte[] command) throws IOException {
        FileWriter writer = new FileWriter(new File("inputCommand.txt"));
        for (int i = 0, len = command.length; i < len; i++) {
            writer.write(command[i]+"\t,");
        }
        writer.close();
    }

    /**
     * Sends 30 00 00 and does not read a reply. It returns false only if sending or the sleep
     * throws.
     */
    public static boolean endInteraction(){
        long startTime = System.currentTimeMillis();
        byte[] command = new byte[]{0x30,0x00,0x00};
        boolean noError = true;
        try {
            if (DEBUG) System.out.println("Wysyłam komendę do loggera: endInteraction");
            Retryer retryer = sendCommand(new BluEngine(), command);
            // Runs the write, select and interrupt block built by sendCommand.
            retryer.process();
            Thread.sleep(WAIT_FOR_RESPONSE);

        } catch (ApduException | InterruptedException |  CardException ex) {
            noError = false;
            ex.printStackTrace();
        }

        Util.speedTest(startTime,"endInteraction");
        return noError;
    }

    public static boolean setCurrentTime(){
        BluEngine bluEngine = new BluEngine();
        return setCurrentTime(bluEngine);
    }
    /**
     * Sends opcode 40 followed by the current Unix seconds as four big-endian bytes. It returns
     * true when the reply status is f0 00 00.
     */
    public static boolean setCurrentTime(BluEngine bluEngine) {
        long startTime = System.currentTimeMillis();
        int unixTime = (int) (System.currentTimeMillis() / 1000L);
        byte[] commandData = new byte[]{(byte) (unixTime >> 24), (byte) (unixTime >> 16), (byte) (unixTime >> 8), (byte) unixTime};
        byte[] validate = new byte[]{(byte) 0xf0, 0x00, 0x00};
        byte[] selected = new byte[3];
        byte[] commandStart = new byte[]{0x40, 0x00, 0x00};
        byte[] command = new byte[commandStart.length + commandData.length];
        System.arraycopy(commandStart, 0, command, 0, commandStart.length);
        System.arraycopy(commandData, 0, command, 3, commandData.length);
        try {
            byte[] result = executeLoggerCommand(command, "setCurrentTime",bluEngine);
            // With DEBUG off, selected stays 00 00 00 and the status comparison below fails.
            if (DEBUG) System.arraycopy(result, 0, selected, 0, 3);
        } catch ( ApduException | InterruptedException | CardException ex) {
            ex.printStackTrace();
        }
        if (DEBUG)  Util.speedTest(startTime,"setCurrentTime");
        return Arrays.equals(validate,selected);
    }

    public static Date getCurrentTime() {
        BluEngine bluEngine = new BluEngine();
        return getCurrentTime(bluEngine);
    }

    /**
     * Sends 50 00 00 and reads the default 7-byte reply: three status bytes, then four time bytes.
     * It returns the logger time as a Date, or null when the status differs from f0 00 00 or the
     * exchange fails.
     */
    public static Date getCurrentTime(BluEngine bluEngine) {
        long startTime = System.currentTimeMillis();
    	byte[] command = new byte[]{0x50,0x00,0x00};
    	byte[] validate = new byte[]{(byte) 0xf0, 0x00, 0x00};
    	byte[] selected  = new byte[3];
    	byte[] data = new byte[4];
    	Date current_date = null;
        try {
            byte[] result = executeLoggerCommand(command, "getCurrentTime",bluEngine);
        	System.arraycopy(result, 0, selected, 0, 3);
        	System.arraycopy(result, 3, data, 0, 4);
        	// The four time bytes are converted with Util.byte2integer and treated as seconds, so
        	// they are multiplied by 1000 for Date.
        	current_date = new Date(Util.byte2integer(data) * 1000L);

        } catch ( ApduException | InterruptedException | CardException ex) {
            ex.printStackTrace();
        } finally {
            if (DEBUG) {
            	Util.speedTest(startTime,"getCurrentTime");
            	System.out.println("Command: ");
                Util.printHEX(command);

                System.out.println("Logger correct validate response: ");
                Util.printHEX(validate);

                System.out.println("Logger current validate response: ");
                Util.printHEX(selected);

                System.out.println("Logger current data response: ");
                Util.printHEX(data);
            }

            // A parsed date is dropped when the status bytes do not match. Returning from finally
            // also swallows exceptions not caught above.
            return  Arrays.equals(validate,selected) ? current_date : null;
        }
    }



    /**
     * Decodes 10-bit words packed low bit first: word 0 is byte 0 plus the low 2 bits of byte 1,
     * and word 1 is the upper 6 bits of byte 1 plus the low 4 bits of byte 2. Every 5 bytes hold 4
     * words. For example, bytes 34 01 give 0x134, which is 308. The result buffer holds ceil(bits
     * / 10) words, e.g. 192 for 240 bytes.
     */
    public static short[] unpackTenBitWordArrayToShortArray(byte[] data, short dataOffset,boolean humidity){
        int wordLen = 10;
        short result[] = new short[data.length * 8 / wordLen + ((data.length * 8 % wordLen == 0) ? 0 : 1)];

        int pos = -1;
        byte younger = 0;
        byte older = 0;
        int splitPoint = 0;
        for (int i = 0; i < data.length; i++) {
            if (splitPoint != 0) {
                pos++;
                // Keeps the low splitPoint bits of the current byte. These complete the word
                // started in younger and are shifted up above its bits.
                older = (byte) (data[i] & ~(0x03FF << splitPoint));
                result[pos] = (short) ((younger & 0xFF) | (older << (wordLen - splitPoint)));
                // A 10-bit value of exactly 0x200 marks the frame end and is not returned. With
                // humidity set, only even positions are checked for it.
                if( ( !humidity || pos % 2 == 0 ) && (result[pos] & 0x03FF) == 0x200 ) {
                    pos--;
                    break; //koniec ramki
                }

                // Sign-extends from bit 9: e.g. raw 0x3FE becomes 0xFFFE, which is -2. With offset
                // 100 it is stored as 98.
                if((result[pos] & (1 << (wordLen - 1))) == (0x200) )
                    result[pos] |=  0xFE00;  // jeśli to wartość ujemna

                result[pos] += dataOffset;

                // Keeps the bits of this byte above splitPoint and moves them down to bit 0; they
                // start the next word.
                younger = (byte) (data[i] & 0x03FF << splitPoint);
                younger = (byte) ((younger & 0xFF) >> splitPoint);
                // Each byte adds 8 bits toward a 10-bit word, so the carry point steps 0, 2, 4, 6,
                // 8, then back to 0. At 0 the next byte starts a fresh word.
                splitPoint = (splitPoint + 2) % wordLen;
            } else {
                younger = data[i];
                splitPoint = (splitPoint + 2) % wordLen;
            }
        }

        // Empty when the first decoded word is the terminator or the data holds fewer than two
        // bytes.
        if(pos < 0)
            return new short[0];

        // Trims the buffer to the words actually decoded, excluding the terminator.
        short[] ret = new short[pos + 1];
        System.arraycopy(result, 0, ret, 0, ret.length);

        return ret;
    }

    /**
     * @param data   Array od bytes to unpack
     * @param dataOffset Offset added to each value in array
     * @return Array od shorts
     */
    static public short[] unpackBitWordArrayToShortArray(byte[] data, int wordLen, short dataOffset, boolean isHumid) {

        // Generalises the 10-bit decoder to wordLen bits, using the same low-bit-first packing.
        // For wordLen 10 the masks are 0x3FF, minVal 0x200 and 0xFFFFFE00. For wordLen 12 the
        // carry point steps 0, 4, 8. Unlike the 10-bit version, the terminator check and sign
        // extension both apply only to even positions when isHumid is set, so odd humidity words
        // stay unsigned.
        int mask = ~(0x80000000 >> (31 - wordLen));
        int minVal = 1 << (wordLen - 1);
        int negativeMask =  0x80000000 >> (32 - wordLen);        // pomocna liczba do zaznaczenia bitow znaku
        int splitPointStep = wordLen - 8;


        short result[] = new short[data.length * 8 / wordLen + ((data.length * 8 % wordLen == 0) ? 0 : 1)];

        int pos = -1;
        byte younger = 0;
        byte older = 0;
        int splitPoint = 0;


        for (int i = 0; i < data.length; i++) {
            if (splitPoint != 0) {

                pos++;
                // older to przepisuje bajt już bezzmian (będe nadpisywał tylko skrawek)
                older = (byte) (data[i] & ~(mask << splitPoint));
                // older is masked to 0xFF before shifting, so a byte with its top bit set does not
                // spill ones into the upper bits.
                result[pos] = (short) ((younger & 0xFF) | ((older & 0xFF) << (wordLen - splitPoint)));
                // RECORD SEPARATOR CHECK

                // jezeli humid = 1 logger pozniej korzysta ze sparowanych wartosci temperatur i wilgotnosci
                if( !isHumid || pos % 2 == 0 ) {
                    if((result[pos] & mask) == (minVal)) {
                        pos--;
                        break; //koniec ramki
                    }
                    // jeśli to wartość ujemna
                    if((result[pos] & (minVal)) == (minVal)) {
                        // Cast to short, negativeMask sets every bit from wordLen - 1 upward,
                        // making the word a two's-complement value.
                        result[pos] |= negativeMask ;
                    }
                }

                // The offset is added to every word, including unsigned humidity words.
                result[pos] += dataOffset;

                // przepisuje starszy bit ze słowa who jest to splitPoint ilosc bitow od konca
                younger = (byte) (data[i] & mask << splitPoint);
                // pushuje te bity tak aby zaczynały sie od LSB a nie od NSB
                younger = (byte) ((younger & 0xFF) >> splitPoint);
                // splitPointStep is how far the carry point moves per byte, for example 2 for
                // 10-bit words.
                splitPoint = (splitPoint + splitPointStep) % wordLen;
            } else {
                younger = data[i];
                splitPoint = (splitPoint + splitPointStep) % wordLen;
            }
        }

        // zabezpieczenie na wypadek gdyby nie znalazł rekzodu separatora
        // i jeszcze wzrosła wartość pos przed breakiem
        if(pos < 0)
            return new short[0];

        short[] ret = new short[pos + 1];
        System.arraycopy(result, 0, ret, 0, ret.length);

        return ret;

    }

    /**
     * Decodes 20-bit pairs: a signed 12-bit temperature then an unsigned 8-bit humidity, with bits
     * read low first across byte boundaries. For example, bytes 34 12 56 give temperature 0x234
     * and humidity 0x61, which is 97. The same offset is added to both values. numPairs rounds
     * down, so 240 bytes give 96 pairs.
     */
    static public short[] unpackRepresentation3Pairs(byte[] data, short dataOffset) {
        int wordLen = 12;
        int bitsPerPair = 20;
        int totalBits = data.length * 8;
        int numPairs = totalBits / bitsPerPair;

        int mask = ~(0x80000000 >> (31 - wordLen));
        int minVal = 1 << (wordLen - 1);
        int negativeMask = 0x80000000 >> (32 - wordLen);

        short[] result = new short[numPairs * 2];

        int bitPos = 0;
        int processedPairs = 0;

        // Główna pętla przetwarzająca
        for (int pairIndex = 0; pairIndex < numPairs; pairIndex++) {
            // Wyciągnij 12-bitową wartość temperatury
            int tempBits = 0;
            // Bit i of the value comes from bit (bitPos + i) % 8 of byte (bitPos + i) / 8.
            for (int i = 0; i < wordLen; i++) {
                int byteIndex = (bitPos + i) / 8;
                if (byteIndex >= data.length) break;

                int bitInByte = (bitPos + i) % 8;
                int bitValue = ((data[byteIndex] & 0xFF) >> bitInByte) & 0x01;
                tempBits |= (bitValue << i);
            }

            // Sprawdź czy to znacznik końca ramki (ustawiony tylko najstarszy bit)
            if ((tempBits & mask) == minVal) {
                // A temperature of exactly 0x800 ends the frame before bitPos advances. These
                // lines print regardless of DEBUG.
                System.out.println("tempBits: " + tempBits);
                System.out.println("mask: " + mask);
                System.out.println("minVal: " + minVal);
                System.out.println("Brake");
                System.out.println("result should be: " + processedPairs*2);
                break; // Koniec ramki
            }

            bitPos += wordLen;

            // Sprawdź znak i przekonwertuj na signed
            short tempValue;
            // Bit 11 set means negative; ORing with 0xF000 makes e.g. 0xFFF become -1.
            if ((tempBits & (1 << (wordLen - 1))) != 0) {
                tempValue = (short) (tempBits | 0xF000);
            } else {
                tempValue = (short) (tempBits & 0xFFF);
            }

            // Dodaj offset i zapisz
            result[pairIndex * 2] = (short) (tempValue + dataOffset);

            // Wyciągnij 8-bitową wartość wilgotności
            int humidityBits = 0;
            for (int i = 0; i < 8; i++) {
                int byteIndex = (bitPos + i) / 8;
                if (byteIndex >= data.length) break;

                int bitInByte = (bitPos + i) % 8;
                int bitValue = ((data[byteIndex] & 0xFF) >> bitInByte) & 0x01;
                humidityBits |= (bitValue << i);
            }

            bitPos += 8;

            // Przekonwertuj na unsigned i dodaj offset
            result[pairIndex * 2 + 1] = (short) ((humidityBits & 0xFF) + dataOffset);

            processedPairs++;
        }

        // Empty when the first pair is the terminator or the data is shorter than 20 bits.
        if(processedPairs == 0)
            return new short[0];

        // Ogranicz tablicę do przetworzonych par
        short[] ret = new short[processedPairs * 2];
        System.arraycopy(result, 0, ret, 0, ret.length);

        return ret;
    }






    /**
     * Uses a 7-byte reply: three status bytes plus four data bytes.
     */
    static public byte[] executeLoggerCommand(byte[] command, String name, BluEngine bluEngine) throws CardException, ApduException, InterruptedException {
        return executeLoggerCommand(command, 7, name,bluEngine);
    }

     /**
      * Sends the command through the sendCommand Retryer, then reads readLength bytes from offset
      * 0 of the NDEF file through a second Retryer, with no pause in between. Exceptions reach the
      * caller.
      */
     static public byte[] executeLoggerCommand(byte[] command, int readLength, String name, BluEngine bluEngine) throws CardException, ApduException, InterruptedException {
        byte[] result;
        if (DEBUG) System.out.println("Wysyłam komendę do loggera: "+name);
        Retryer retryer = sendCommand(bluEngine,command);
            retryer.process();
        if (DEBUG) System.out.println("Oczekuję na odpowiedź zadeklarowane 450ms");
        if (DEBUG) System.out.println("Odpowiedź powinna już być");
        Retryer responseRetryer = getCommandResponse(bluEngine, readLength );
        result = responseRetryer.process();
        return result;

    }

	/**
	 * Fills a 1048-byte buffer in eight 131-byte reads, taken from NDEF offsets offsetData,
	 * offsetData + 131, and so on. It returns null if setup fails, or a partly filled buffer if a
	 * later read fails.
	 */
	public static byte[] lastRecording(int offsetData) {
		byte[] result = null;
        try {
			BluEngine bluEngine = new BluEngine() ;
            bluEngine.initialize();
            bluEngine.selectNDEFfile();
            Integer j = 131;
            result = new byte[1048];
            for (Integer i = 0; i <= result.length - j; i += j) {
            	byte[] temp = bluEngine.readTempBytes(0, j, offsetData + i);
                System.arraycopy(temp, 0, result, i, j);
            }

        } catch (ApduException | CardException ex) {
            ex.printStackTrace();
        }
        return result;
	}

    /**
     * Reads 246-byte blocks at NDEF offsets 1280 + 256 * i, for at most 27 blocks. In each block
     * the first 240 bytes are packed 10-bit temperatures and bytes 240 to 243 are the time of the
     * block's last entry. Reading stops at the first block whose time is not after the recording
     * start.
     */
    public static TreeMap<Long, Short> getRecordedData(short baseTemp, int measurePeriod, long _startRecordingDate) throws CardException, ApduException {
        Date startRecordingDate = new Date(_startRecordingDate);
        byte[] result;
        int i;
        BluEngine bluEngine = new BluEngine();
        bluEngine.initialize();
        bluEngine.selectNDEFfile();
        result = null;
        Map<Long, Short> data = new HashMap<>();
        Long lastEntryDateInPacked = 0L;
        boolean stop = false;
        for(i = 0; true ;i++){
            result = bluEngine.readTempBytes(0,246,1280 + 256*i);
            byte[] tempsInBytes = new byte[240];
            byte[] dateInBytes = new byte[4];
            System.arraycopy(result, 0, tempsInBytes, 0, 240);
            System.arraycopy(result, 240, dateInBytes, 0, 4);
            Util.printHEX(result);
            lastEntryDateInPacked = (Util.bytesToDate(dateInBytes)).getTime();
            System.out.printf("%s %s %s\n", i ,LoggerNFC.formatData(new Date(startRecordingDate.getTime()), "yyyy-MM-dd HH:mm:ss"), LoggerNFC.formatData(new Date(lastEntryDateInPacked), "yyyy-MM-dd HH:mm:ss"));
            if(startRecordingDate.getTime() < lastEntryDateInPacked) {
                short[] dane = unpackTenBitWordArrayToShortArray(tempsInBytes, baseTemp, false);
                for (int j = 0; j < dane.length; j++) {
                    // Timestamps run backwards from the block time: with 3 values, a period of 60
                    // and a last time T, the keys are T - 120000, T - 60000 and T. An equal key
                    // from a later block replaces the earlier value.
                    data.put(lastEntryDateInPacked - (dane.length - 1 - j) * measurePeriod * 1000, dane[j]);
                }
            }
            else
                stop = true;
            if(stop || i >= 26)
                break;
        }

        // The sorted copy is used only for the printout; a new TreeMap is returned.
        Map<Long, Short> treeMap = new TreeMap<>(data);
        int n = 0;
        System.out.println(data.size());
        for (Long key : treeMap.keySet()) {
            System.out.println(LoggerNFC.formatData(new Date(key),"yyyy-MM-dd HH:mm:ss") +
                    ";" + data.get(key) + ";" + n);
            n++;
        }
        return new TreeMap<>(data);
    }

    /**
     * Reads the first 246 bytes of the NDEF file and passes them to LoggerNFC.getHardwareFrimewre.
     * If the read fails, the zero-filled array is passed instead.
     */
    public static float readMemoryForOnlyHF(BluEngine bluEngine) {
        bluEngine.initialize();
        bluEngine.selectNDEFfile();
        int j = 246;
        int i = 0;
        byte[] ndefFilePart = new byte[j];
        try {
            ndefFilePart = bluEngine.readTempBytes(0, j, i);
        } catch (CardException ex) {
            ex.printStackTrace();
        } catch (ApduException ex){
            ex.printStackTrace();

        }

        return LoggerNFC.getHardwareFrimewre(ndefFilePart);
    }

    /**
     * Expects the system file to be selected already, as the no-argument overload does. Bytes 15
     * and 16 of the first 18 system-file bytes are placed in the last two of four bytes and read
     * with Util.bytes2int as the NDEF size. It returns null if the system read is empty or
     * selecting the NDEF file fails.
     */
    public static NfcRawData readMemoryInTotal(BluEngine bluEngine) throws CardException, ApduException {
        byte[] systemFileData = bluEngine.readBytes(0, 18, false);
        if (systemFileData.length == 0) return null;
        byte[] memorySize = new byte[4];
        System.arraycopy(systemFileData, 15, memorySize, 2, 2);
        if (bluEngine.selectNDEFfile()) {

            int j = 246;
            byte[] ndefFileData = new byte[Util.bytes2int(memorySize)];
            int i;
            // Full 246-byte chunks, then one shorter read for the rest. For a size of 1000, chunks
            // start at 0, 246, 492 and 738, and 16 bytes are read at 984.
            for (i = 0; i <= ndefFileData.length - j; i += j) {
                byte[] temp = bluEngine.readTempBytes(0, j, i);
                System.arraycopy(temp, 0, ndefFileData, i, j);
            }
            int byteLeft = ndefFileData.length - i;
            if (byteLeft > 0) {
                byte[] temp = bluEngine.readTempBytes(0, byteLeft, i);
                System.arraycopy(temp, 0, ndefFileData, i, byteLeft);
            }
            LoggerNFC.getHardwareFrimewre(ndefFileData);
            // Results built here report 0 from getLoggertime, while the two-argument constructor
            // leaves -1.
            long time = 0;
            return new NfcRawData(systemFileData, ndefFileData, time);
        }
        return null;
    }

    /**
     * Prints and rethrows any failure. Because the try body throws only CardException and
     * ApduException as checked types, rethrowing the caught Exception still fits the throws
     * clause.
     */
    public static NfcRawData readMemoryInTotal() throws CardException, ApduException {
        try {
            BluEngine bluEngine = new BluEngine();
            bluEngine.initialize();
            bluEngine.selectSystemfile();
            return readMemoryInTotal(bluEngine);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Returns a deferred action: nothing touches the card until process() is called. Each run of
     * block re-initialises the engine, reselects the NDEF file, writes the command and sends an
     * interrupt.
     */
    public static Retryer sendCommand(BluEngine bluEngine,byte[] command ) {
        return new Retryer(){
            @Override
            public byte[] block() throws CardException, ApduException{
                bluEngine.initialize();
                bluEngine.selectNDEFfile();
                bluEngine.writeBytes( command);
                bluEngine.sendInterruptCommand();
                return null;

            }
        };
    }

    /**
     * Deferred read of readLength bytes from offset 0 of the NDEF file. The engine is
     * re-initialised and the file reselected each time block runs.
     */
    private static Retryer getCommandResponse(BluEngine bluEngine, int readLength) {
        return new Retryer(){
            @Override
            public byte[] block() throws CardException, ApduException{
                bluEngine.initialize();
                bluEngine.selectNDEFfile();
                return bluEngine.readBytes(0, readLength,true);
            }
        };
    }

    /**
     * Holds two byte arrays by reference; the constructor stores them without copying.
     */
    public static class TE{
        byte[] ndefFilePart;
        byte[] lastDataBlock;

        public TE(byte[] ndefFilePart, byte[] lastDataBlock) {
            this.ndefFilePart = ndefFilePart;
            this.lastDataBlock = lastDataBlock;
        }

        public byte[] getNdefFilePart() {
            return ndefFilePart;
        }

        public byte[] getLastDataBlock() {
            return lastDataBlock;
        }
    }

    /**
     * Pairs the raw system-file and NDEF-file bytes with a time value. The getters return the
     * stored arrays themselves, so callers share their contents.
     */
    public final static class NfcRawData {

        /**
         * Zawartość pliku systemowego
         */
        private final byte[] systemFile;

        /**
         * Zawartość pliku NDEF
         */
        private final byte[] ndefFile;
        /**
         * Stays -1 unless the three-argument constructor sets it.
         */
        private long time = -1;

        public NfcRawData(byte[] systemFile, byte[] ndefFile) {
            this.systemFile = systemFile;
            this.ndefFile = ndefFile;
        }

        public NfcRawData(byte[] systemFile , byte[] ndefFile,  long time) {
            this( systemFile, ndefFile);
            this.time = time;
        }

        public byte[] getSystemFileRawData() {
            return systemFile;
        }

        public byte[] getNdefFileRawData() {
            return ndefFile;
        }

        public long getLoggertime() {
            return time;
        }

    }

}
