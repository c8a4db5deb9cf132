/*
 * Parses numbers typed with either ',' or '.' as the decimal separator and reformats them through
 * DecimalFormat patterns, which use the default locale's symbols. Invalid input yields an empty
 * string, null, 0 or false, depending on the method.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Helper class for managing of number formatting
 */
public class NumberFormatUtil {

    public static final String ACCEPTED_NUMBERS = "0123456789";
    /**
     * Built once from the locale in effect when the class loads.
     */
    public static final DecimalFormatSymbols decimalFormatSymbol = new DecimalFormatSymbols(Locale.getDefault());

    private NumberFormatUtil() {
    }

    /**
     * Parses a number written with ',' or '.' as delimiter and formats it with up to three fraction digits
     * in the default locale; returns an empty string if the text is not a number.
     */
    public static String changeDelimiterForTextView(String str) {
        NumberFormat formatter = new DecimalFormat("#####.###");
        if (isNumber(str))
            return formatter.format(replaceDelimiter(str));
        else
            return "";
    }

    public static String changeDelimiterForAdditionalFieldTextView(String str) {
        // Keeps up to six fraction digits, rounding half-even; for example, "1,2345678" gives
        // 1.234568 with the locale's separator.
        NumberFormat formatter = new DecimalFormat("#####.######");
        if (isNumber(str))
            return formatter.format(replaceDelimiter(str));
        else
            return "";
    }

    public static String changeDelimiterForDiscount(String str) {
        // Always gives two fraction digits and at least one integer digit, so "0,5" and ".5" both
        // give 0.50.
        NumberFormat formatter = new DecimalFormat("####0.00");
        if (isNumber(str))
            return formatter.format(replaceDelimiter(str));
        else
            return "";
    }

    /**
     * Returns 0 for null or unparsable text, so callers cannot tell "0" from invalid input.
     */
    public static double replaceDelimiter(String str) {
        if (str == null)
            return 0;
        double num = 0.0;
        try {
            num = Double.parseDouble(str.replace(',', '.'));
        } catch (NumberFormatException nfe) {
            // not a number, 0.0 is returned
        }
        return num;
    }

    /**
     * Returns Double's own string form, so "3,5" gives "3.5" and "7" gives "7.0". Returns null for
     * null or invalid text.
     */
    public static String replaceDelimiterForString(String str) {
        if (str == null)
            return null;
        String num = "0.0";
        try {
            num = String.valueOf(Double.parseDouble(str.replace(',', '.')));
        } catch (NumberFormatException nfe) {
            return null;
        }
        return num;
    }

    public static boolean isNumber(String str) {
        if (str != null) {
            try {
                // For invalid text the helper returns null, whose string form "null" fails to
                // parse, so the method returns false. Double.parseDouble also accepts forms such
                // as "1e3" or text with surrounding whitespace.
                Double.parseDouble(String.valueOf(replaceDelimiterForNumberCheck(str)));
            } catch (NumberFormatException nfe) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static Double replaceDelimiterForNumberCheck(String str) {
        if (str == null)
            return null;
        Double num = 0.0;
        try {
            num = Double.parseDouble(str.replace(',', '.'));
        } catch (NumberFormatException nfe) {
            return null;
        }
        return num;
    }

    /**
     * Integer.parseInt rejects separators and values outside the int range, so "1,0" and
     * "3000000000" both give false, as does null.
     */
    public static boolean isIntegerValid(String intString)
    {
        try
        {
            if (intString != null)
            {
                Integer.parseInt(intString);
                return true;
            }
        }
        catch (NumberFormatException nfe)
        {
            // nothing to do
        }

        return false;
    }
}
