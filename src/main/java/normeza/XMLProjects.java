/*
 * Builds MoneyProject objects from a project list reply. Each project element starts a new entry
 * keyed by its id attribute, and the text of the name, balance, currency and htmlchar elements
 * that follow fills the latest entry.
 */
package normeza;

import com.alsutton.xmlparser.XMLEventListener;

import java.util.Hashtable;
import java.util.Vector;

public class XMLProjects implements XMLEventListener {

    public Vector projects = new Vector();
    private int index;
    private String current = "";

    public void tagStarted(String tagName, Hashtable tagAttributes) {
        if (tagName.compareTo("project") == 0) {
            projects.addElement(new MoneyProject(tagAttributes.get("id").toString()));
            // index points at the newest project, so field text applies to the project element
            // that precedes it.
            index = projects.size() - 1;
        }
        this.current = tagName;
    }

    public void plaintextEncountered(String string) {
        if (string.length() > 0) {
            if (this.current.compareTo("name") == 0) {
                MoneyProject project = (MoneyProject) projects.elementAt(index);
                project.name = string;
            }
            if (this.current.compareTo("balance") == 0) {
                MoneyProject project = (MoneyProject) projects.elementAt(index);
                // Balance text is parsed as a double; for example "12.50" gives 12.5.
                project.balance = Double.parseDouble(string);
            }
            if (this.current.compareTo("currency") == 0) {
                MoneyProject project = (MoneyProject) projects.elementAt(index);
                project.currency = string;
            }
            if (this.current.compareTo("htmlchar") == 0) {
                MoneyProject project = (MoneyProject) projects.elementAt(index);
                project.htmlchar = string;
            }
        }
    }

    public void tagEnded(String tagName) {
    }
}
