/*
 * Picks a parser from a product id string. For two of the ids it uses a shared revision flag,
 * which applies only after setRevisionFromId has run. An unrecognized id returns null.
 */
package unnamed;

import android.util.Log;

import com.renreria.android.library.RenreriaLibrary;

public class ParserFactory {
    private static boolean isRevisionB;

    public static void setRevisionFromId(int firmwareVersion) {
        // Clears the low byte: 26400 minus 32 gives 26368, which counts as revision B.
        int revision=firmwareVersion-(firmwareVersion & 255);

        isRevisionB = revision == 26368;
    }

    static ParserBase createParser(String deviceName, RenreriaLibrary.RenreriaParserCallback parserCallback) {
        if (deviceName.equals("0x320")) {
            return new ChamomileParser(parserCallback);
        }
        if (deviceName.equals("0x329")) {
            return new ElbaParser(parserCallback);
        }
        if (deviceName.equals("0x328") || deviceName.equals("0x341")) {
            if (isRevisionB) {
                return new TasmaniaAltParser(parserCallback);
            } else {
                return new TasmaniaParser(parserCallback);
            }
        }
        Log.e("ParserFactory", "product id " + deviceName + " not recognized");
        return null;
    }
}
