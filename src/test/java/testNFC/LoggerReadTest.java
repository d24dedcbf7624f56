package testNFC;

import quareTor.MyLoggerNFC;
import quareTor.TestSupport;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** The logger memory read from the reader parses into the sample logger's number and samples. */
class LoggerReadTest {

    @Test
    void memoryImageParsesIntoLogger() throws Exception {
        TestSupport.freshSqlite();
        TestSupport.putOnReader("logger1");

        BluEngineT engine = new BluEngineT();
        Card card = engine.cardConnect().orElseThrow();
        MyLoggerNFC logger = new MyLoggerNFC(engine.readMemoryInTotal(card).orElseThrow());

        assertEquals("2001A001", logger.getLoggerNo());
        List<Short> temperatures = new ArrayList<>(logger.getTemperatures().values());
        assertEquals(42, temperatures.size());
        assertEquals(39, (int) temperatures.get(0));
        assertEquals(48, (int) temperatures.get(41));
    }

    @Test
    void noTagMeansNoCard() throws Exception {
        TestSupport.putOnReader(null);

        assertFalse(new BluEngineT().cardConnect().isPresent());
    }
}
