/*
 * Collects the non-empty text of each valortag element of a tags reply, in document order, as
 * strings.
 */
package normeza;

import com.alsutton.xmlparser.XMLEventListener;

import java.util.Hashtable;
import java.util.Vector;

public class XMLTags implements XMLEventListener {

    public Vector tags = new Vector();
    private String current = "";

    /**
     * current keeps the name of the last started tag, which decides whether incoming text counts
     * as a tag.
     */
    public void tagStarted(String tagName, Hashtable tagAttributes) {
        this.current = tagName;
    }

    public void plaintextEncountered(String string) {
        if (string.length() > 0) {
            if (this.current.compareTo("valortag") == 0) {
                tags.addElement(string);
            }
        }
    }

    public void tagEnded(String tagName) {
    }
}
