/*
 * Reads a command reply into error. It becomes empty when a result element carries code "done",
 * and later non-empty text inside an error element replaces it; if neither appears it stays null.
 */
package normeza;

import com.alsutton.xmlparser.XMLEventListener;

import java.util.Hashtable;

public class XMLCommand implements XMLEventListener {

    private String current = "";
    public String error = null;

    public void tagStarted(String tagName, Hashtable tagAttributes) {
        if (tagName.compareTo("result") == 0) {
            if (tagAttributes.containsKey("code") && tagAttributes.get("code").toString().compareTo("done") == 0) {
                error = "";
            }
        }
        this.current = tagName;
    }

    public void plaintextEncountered(String string) {
        if (string.length() > 0) {
            if (this.current.compareTo("error") == 0) {
                this.error = string;
            }
        }
    }

    public void tagEnded(String tagName) {
    }
}
