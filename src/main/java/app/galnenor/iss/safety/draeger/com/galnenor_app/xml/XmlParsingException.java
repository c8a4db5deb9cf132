/*
 * Checked exception carrying a short message for file, parser-setup and parsing failures.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.xml;

public class XmlParsingException extends Exception {


    public XmlParsingException(String message){
        super(message);
    }
}
