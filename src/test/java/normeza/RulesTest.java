/*
 * Checks the app's XML listeners and URL encoder on their own, feeding literal responses through
 * XMLParser into XMLCommand and XMLProjects and reading their fields.
 */
package normeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alsutton.xmlparser.XMLEventListener;
import com.alsutton.xmlparser.XMLParser;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class RulesTest {

    private static void parse(XMLEventListener listener, String xml) throws IOException {
        new XMLParser(listener).parse(new StringReader(xml));
    }

    @Test
    public void commandResultIsEmptyWhenDoneTheErrorTextOrNull() throws IOException {
        // error is empty for a done result, the error element's text for a failed one, and stays
        // null when no result element appears, as in an HTML page.
        XMLCommand done = new XMLCommand();
        parse(done, "<result code=\"done\"/>");
        assertEquals("", done.error);

        XMLCommand failed = new XMLCommand();
        parse(failed, "<result code=\"error\"><error>Unknown project.</error></result>");
        assertEquals("Unknown project.", failed.error);

        XMLCommand noResult = new XMLCommand();
        parse(noResult, "<html><body>Not found</body></html>");
        assertNull(noResult.error);
    }

    @Test
    public void urlEncodeEscapesItsCharactersAndKeepsTheQuery() {
        // Space, slash, colon, minus and angle brackets are encoded, while ?, = and & are kept and
        // + stays literal, which RestServer.decode keeps as a plus.
        assertEquals("insertTransaction?description=a%20b%2Fc%3Ad%2De%3Cf%3E+g&tags=x",
                RecordData.urlEncode("insertTransaction?description=a b/c:d-e<f>+g&tags=x"));
    }

    @Test
    public void projectsGetEveryFieldOfTheirOwnElement() throws IOException {
        XMLProjects listener = new XMLProjects();
        // Indented and compact projects must give the same fields, with &amp;euro; decoded once
        // and -4 read as -4.0.
        parse(listener, "<projects>\n"
                + " <project id=\"11\">\n  <name>Home budget</name>\n  <balance>250.5</balance>\n"
                + "  <currency>EUR</currency>\n  <htmlchar>&amp;euro;</htmlchar>\n </project>\n"
                + " <project id=\"12\"><name>Trip</name><balance>-4</balance><currency>USD</currency>"
                + "<htmlchar>$</htmlchar></project>\n</projects>");
        assertEquals(2, listener.projects.size());
        MoneyProject first = (MoneyProject) listener.projects.elementAt(0);
        MoneyProject second = (MoneyProject) listener.projects.elementAt(1);
        assertEquals("11 Home budget 250.5 EUR &euro;",
                first.ID + " " + first.name + " " + first.balance + " " + first.currency + " " + first.htmlchar);
        assertEquals("12 Trip -4.0 USD $",
                second.ID + " " + second.name + " " + second.balance + " " + second.currency + " " + second.htmlchar);
    }
}
