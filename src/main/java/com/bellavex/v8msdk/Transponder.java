/*
 * Holds a transponder id and its type, stored as an ordinal of Types, with helpers that parse both
 * from a text line and turn the type back into a name.
 */
package com.bellavex.v8msdk;

public class Transponder {
    public String id = "";
    public byte type = 0;

    public String typename() {
        // type indexes Types.values(), so a value outside 0 to 6 throws
        // ArrayIndexOutOfBoundsException, and 0 (none) gives "UNKNOWN".
        return typename(Types.values()[type]);
    }

    public String typename(Types t) {
        switch (t) {
            case HDX:
                return "HDX";
            case iHDX:
                return "iHDX";
            case FDXA:
                return "FDXA";
            case FDXB:
                return "FDXB";
            case iFDXB:
                return "iFDXB";
            case EM4102:
                return "EM4102";
        }
        return "UNKNOWN";
    }

    @Override
    public String toString() {
        return String.format("%s: %s", typename(), id);
    }

    /**
     * Maps the first space-separated word to a Types ordinal; for example "FDXB 123" gives 4, and
     * an unrecognised or empty word gives 0 (none).
     */
    static byte decode_type(String line) {
        int type = Types.none.ordinal();
        String[] parts = line.split(" ");
        if (parts.length > 0)
            switch (parts[0]) {
                case "HDX":
                    type = Types.HDX.ordinal();
                    break;
                case "iHDX":
                    type = Types.iHDX.ordinal();
                    break;
                case "FDXA":
                    type = Types.FDXA.ordinal();
                    break;
                case "FDXB":
                    type = Types.FDXB.ordinal();
                    break;
                case "iFDXB":
                    type = Types.iFDXB.ordinal();
                    break;
                case "EM4102":
                    type = Types.EM4102.ordinal();
                    break;
            }
        return (byte) type;
    }

    /**
     * Takes the 15 characters at positions 9 to 23; a line shorter than 24 characters throws
     * StringIndexOutOfBoundsException.
     */
    static String decode_id(String line) {
        return line.substring(9, 24);
    }

    public enum Types {
        none, HDX, iHDX, FDXA, FDXB, iFDXB, EM4102
    }
}
