/*
 * Reads a logger's memory image through the engine and checks how MyLoggerNFC, BLCommands and
 * PeriodData decode it. Each reading test first puts a named tag file on the reader with
 * TestSupport.putOnReader, then connects a card and reads the whole memory, which readMemory does
 * in one step. The slot test edits the tag file on disk before one read and edits the read bytes
 * in place before another, so the same samples decode under other probe layouts. The last test
 * builds a period block by hand and needs no reader.
 */
package testNFC;

import obdaFen.LoggerNFC;
import obdaFen.PeriodData;

import quareTor.MyLoggerNFC;
import quareTor.TestSupport;

import prineNo.ApduException;
import prineNo.BLCommands;
import prineNo.BluEngine;
import prineNo.Util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.smartcardio.Card;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The logger memory read from the reader parses into the sample logger's number and samples. */
class LoggerReadTest {

    @Test
    void memoryImageParsesIntoLogger() throws Exception {
        TestSupport.freshSqlite();
        TestSupport.putOnReader("logger1");

        BluEngineT engine = new BluEngineT();
        Card card = engine.cardConnect().orElseThrow();
        // A missing card or memory image makes orElseThrow fail the test at once.
        MyLoggerNFC logger = new MyLoggerNFC(engine.readMemoryInTotal(card).orElseThrow());

        // Samples come back in tenths of a degree and in ascending key order, so index 0 is the
        // first slot and index 41 the last.
        assertEquals("2001A001", logger.getLoggerNo());
        List<Short> temperatures = new ArrayList<>(logger.getTemperatures().values());
        assertEquals(42, temperatures.size());
        assertEquals(39, (int) temperatures.get(0));
        assertEquals(48, (int) temperatures.get(41));
    }

    @Test
    void noTagMeansNoCard() throws Exception {
        TestSupport.putOnReader(null);

        // With no tag on the reader, the connect gives an empty Optional instead of throwing.
        assertFalse(new BluEngineT().cardConnect().isPresent());
    }

    @Test
    void twoAndFourProbeSlotsKeepTheirNewestSample() throws Exception {
        TestSupport.freshSqlite();
        // logger 1 under a number of the four-probe list, with two groups of four samples
        TestSupport.putOnReader("logger1");
        // The property names the tag file that putOnReader placed, so rewriting it changes what
        // the next read returns.
        Path tag = Path.of(System.getProperty("stubs.nfc.tag"));
        // The eight samples split four per slot: probe 1 gets 3.9 and 4.6, probe 2 gets 4.3 and
        // 4.7, probe 3 gets 4.4 and 4.8, and probe 4 gets 4.5 twice, which are the tenths asserted
        // below.
        Files.writeString(tag, Files.readString(tag).replace("number=2001A001", "number=20017F18")
                .replaceAll("temperatures=.*", "temperatures=3.9 4.3 4.4 4.5 4.6 4.7 4.8 4.5"));
        MyLoggerNFC fourProbes = new MyLoggerNFC(readMemory());
        assertEquals(List.of((short) 39, (short) 46), new ArrayList<>(fourProbes.getTemperatures().values()));
        assertEquals(List.of((short) 43, (short) 47), new ArrayList<>(fourProbes.getSecondaryTemperatures().values()));
        assertEquals(List.of((short) 44, (short) 48), new ArrayList<>(fourProbes.getTemperatures3().values()));
        assertEquals(List.of((short) 45, (short) 45), new ArrayList<>(fourProbes.getTemperatures4().values()));

        // logger 1's 42 samples read as a two-temperature logger (representation byte of the general data)
        TestSupport.putOnReader("logger1");
        BLCommands.NfcRawData memory = readMemory();
        // This is the key of the last slot when the 42 values are read as one probe each.
        long slotEnd = new MyLoggerNFC(memory).getTemperatures().lastKey();
        // The general data starts at byte 43, and its byte 2 holds the data representation;
        // switching it pairs the 42 values into 21 two-probe samples.
        memory.getNdefFileRawData()[43 + 2] = (byte) LoggerNFC.DATA_REP_TEMP_TEMP;
        MyLoggerNFC twoProbes = new MyLoggerNFC(memory);
        assertEquals(21, twoProbes.getTemperatures().size());
        // Both probes' newest samples must keep the key of the last one-probe slot.
        assertEquals(slotEnd, twoProbes.getTemperatures().lastKey());
        assertEquals(slotEnd, twoProbes.getSecondaryTemperatures().lastKey());
    }

    @Test
    void recordedDataCommandDecodesTheSlotsAsTheReadDoes() throws Exception {
        TestSupport.freshSqlite();
        TestSupport.putOnReader("logger1");
        MyLoggerNFC logger = new MyLoggerNFC(readMemory());

        // The reference temperature, measurement cycle and start date come from the parsed logger,
        // so both decodings start from the same inputs.
        TreeMap<Long, Short> recorded = BLCommands.getRecordedData((short) logger.getReferenceTemp(),
                logger.getPeriodData().getMeasurementCycle(), logger.getRegistrationStartDate());
        assertEquals(logger.getTemperatures(), recorded);
    }

    @Test
    void cardErrorDuringABlockReadIsThrown() throws Exception {
        TestSupport.putOnReader("logger1");
        BluEngine engine = new BluEngine();
        engine.initialize();
        // Offset 8100 leaves only 92 bytes before 8192, fewer than the 246 requested.
        engine.selectNDEFfile();

        // the NDEF file ends at 8192, so 246 bytes from 8100 end early (status 6282)
        assertThrows(ApduException.class, () -> engine.readTempBytes(0, 246, 8100));
    }

    @Test
    void logisticDataKeepsItsFieldsThroughTheBlockAndTheSummary() throws Exception {
        TestSupport.freshSqlite();
        // a period block that ends with its compressed logistic data
        byte[] json = Util.compress("{\"__shippingBill\":\"WB-1\"}");
        // Bytes 22-23 carry the compressed length and byte 24 onward the GZIP JSON, as in a period
        // block's layout.
        byte[] block = new byte[24 + json.length];
        System.arraycopy(Util.int2twoBytes(json.length), 0, block, 22, 2);
        System.arraycopy(json, 0, block, 24, json.length);
        assertEquals("WB-1", new PeriodData(block).getLogisticData().getString("__shippingBill"));

        PeriodData period = new PeriodData();
        period.setLogisticData("{\"driver\":\"Jan\"}");
        // A plain key is rendered as key:value.
        assertEquals("driver:Jan", period.getLogisticConvertedToHumanReadable());
        period.setLogisticData("{\"__productDescription\":\"Vaccines\"}");
        // For a key starting with two underscores, only the value is required to appear.
        assertTrue(period.getLogisticConvertedToHumanReadable().contains("Vaccines"));

        period.setLogisticData("{\"__shippingBill\":\"WB-1\",\"ExtLogInfo\":[{\"prod\":\"\",\"trackNo\":\"WB-0\",\"utc\":\"1714975200\","
                + "\"lat\":\"52.4\",\"lon\":\"16.9\"}],\"$$pos\":[{\"d\":\"1714978800\",\"lat\":\"52.5\",\"lon\":\"16.8\"}]}");
        // The returned text is discarded; afterwards the posting form holds two ExtLogInfo entries
        // while the stored logistic data keeps its one.
        period.getLogisticConvertedToHumanReadable();
        assertEquals(2, period.getLogisticToPost().getJSONArray("ExtLogInfo").length());
        assertEquals(1, period.getLogisticData().getJSONArray("ExtLogInfo").length());
    }

    /**
     * Fails the test with NoSuchElementException when no card connects or no memory image is read.
     */
    private static BLCommands.NfcRawData readMemory() throws Exception {
        BluEngineT engine = new BluEngineT();
        return engine.readMemoryInTotal(engine.cardConnect().orElseThrow()).orElseThrow();
    }
}
