/*
 * Anything with a bezeich, an lfdNr and settable text.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

public interface MAT {
    String getBezeich();
    int getLfdNr();
    void setText(String text);
}
