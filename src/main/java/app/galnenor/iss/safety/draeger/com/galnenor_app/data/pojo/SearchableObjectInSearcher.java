/*
 * Implementers expose an int getLfdNr and three column strings, and must be Serializable.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public interface SearchableObjectInSearcher extends Serializable {

    int getLfdNr();
    String getFirstColumnText();
    String getSecondColumnText();
    String getThirdColumnText();
}
