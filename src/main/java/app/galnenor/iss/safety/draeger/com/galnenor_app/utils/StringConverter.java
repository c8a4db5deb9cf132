package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;

/**
 * String helpers: hex encoding of byte arrays (password hashes, tag ids), place paths and notes.
 */
public class StringConverter {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private StringConverter() {
    }

    /**
     * Two upper-case hex digits per byte, e.g. {0x0F, (byte) 0xA0} gives "0FA0".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * The reverse of byteArrayToHexString; digits may be upper or lower case, e.g. "0fa0" gives
     * {0x0F, (byte) 0xA0}.
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    /**
     * The names of the place and its parents from the top level down, e.g. "Building, Floor 1,
     * Room 12". No place gives "".
     */
    public static String getFullLocationStringFromPlace(Place place) {
        StringBuilder builder = new StringBuilder();
        for (Place p = place; p != null; p = p.getParentPlace()) {
            builder.insert(0, builder.length() == 0 ? p.getBezeich() : p.getBezeich() + ", ");
        }
        return builder.toString();
    }

    /**
     * Appends text, preceded by the separator when the builder already holds text. A null or empty
     * text adds nothing, and a null separator joins without one.
     */
    public static void addTextWithSeparatorToBuilder(StringBuilder builder, String text, String separator) {
        if (text == null || text.isEmpty()) {
            return;
        }
        if (builder.length() > 0 && separator != null) {
            builder.append(separator);
        }
        builder.append(text);
    }
}
