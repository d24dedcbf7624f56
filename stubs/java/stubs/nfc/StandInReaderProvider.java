// Stand-in for the NFC card reader's PC/SC driver (a device: plain stand-in). This javax.smartcardio
// provider registers the terminal factory type "StandInReader"; it is chosen by JVM settings only:
//   -Djava.security.properties=stubs/nfc.security  (adds this provider to the provider list)
//   -Djavax.smartcardio.TerminalFactory.DefaultType=StandInReader
// so TerminalFactory.getDefault() in the program returns the stand-in reader.
package stubs.nfc;

import java.security.Provider;

public final class StandInReaderProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "StandInReader";

    public StandInReaderProvider() {
        super("StandInReader", "1.0", "Stand-in NFC reader; the logger tag on it is read from a file");
        put("TerminalFactory." + TYPE, StandInTerminalFactory.class.getName());
    }
}
