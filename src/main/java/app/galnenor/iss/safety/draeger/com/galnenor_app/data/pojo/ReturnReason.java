/*
 * Serializable record with two text lines, an image string, a mangel string, a barcode and three
 * int fields. getFullText joins both text lines, while toString returns only one, preferring text,
 * so the two labels can differ for the same object.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class ReturnReason implements Serializable {

    private int id;
    private String text;
    private String text2;
    private String image;
    private int setNotFunction;
    private String mangel;
    private String barcode;
    private int setTrennen;
    private int setAutoConfirm;

    public ReturnReason() {
    }

    /**
     * Fills six fields; id, setTrennen and setAutoConfirm stay 0 and must be set separately.
     */
    public ReturnReason(String text, String text2, String image, int setNotFunction, String mangel, String barcode) {
        this.text = text;
        this.text2 = text2;
        this.image = image;
        this.setNotFunction = setNotFunction;
        this.mangel = mangel;
        this.barcode = barcode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText2() {
        return text2;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getSetNotFunction() {
        return setNotFunction;
    }

    public void setSetNotFunction(int setNotFunction) {
        this.setNotFunction = setNotFunction;
    }

    public String getMangel() {
        return mangel;
    }

    public void setMangel(String mangel) {
        this.mangel = mangel;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public int getSetTrennen() {
        return setTrennen;
    }

    public void setSetTrennen(int setTrennen) {
        this.setTrennen = setTrennen;
    }

    public int getSetAutoConfirm() {
        return setAutoConfirm;
    }

    public void setSetAutoConfirm(int setAutoConfirm) {
        this.setAutoConfirm = setAutoConfirm;
    }

    // Function to return concatenated string of text and text2
    public String getFullText() {
        // Example: text "Broken" and text2 "seal" give "Broken seal"; text null and text2 "seal"
        // give " seal" before the trim; both null give "".
        String fullText = "";  // Start with an empty string
        if (text != null) {
            fullText += text;  // Append text if it is not null
        }
        if (text2 != null) {
            fullText += " " + text2;  // Append text2 if it is not null
        }
        // trim also strips leading or trailing spaces that text or text2 carry themselves, and an
        // empty text with text2 "B" still yields "B".
        return fullText.trim();  // Return the concatenated string
    }

    @Override
    public String toString() {
        // Empty counts as missing here: text "" with text2 "B" gives "B", and when both are
        // missing the result is "" rather than null.
        return text == null || text.isEmpty() ? ((text2 == null || text2.isEmpty()) ? "" : text2) : text;
    }


}
