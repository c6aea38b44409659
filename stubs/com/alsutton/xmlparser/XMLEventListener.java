// Stand-in for the XMLEventListener interface of the com.alsutton.xmlparser library, which no
// registry serves: the three callbacks that the XMLHandler listeners implement.
package com.alsutton.xmlparser;

import java.util.Hashtable;

public interface XMLEventListener {

    void tagStarted(String name, Hashtable attributes);

    void tagEnded(String name);

    void plaintextEncountered(String text);
}
