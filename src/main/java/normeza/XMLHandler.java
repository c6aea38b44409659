/*
 * Sends REST requests to the server and feeds each XML reply to an event listener that collects
 * the data. XMLRequest loads the stored credentials, builds the URL, adds a Basic authorization
 * header and parses the response stream. The three public helpers each pick a listener and a
 * command and return what the listener collected, or null when the request failed with lastError
 * set.
 */
package normeza;

import com.alsutton.xmlparser.XMLEventListener;
import com.alsutton.xmlparser.XMLParser;

import biz.source_code.base64Coder.Base64Coder;

import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class XMLHandler {

    public static boolean XMLRequest(XMLEventListener listener, String command) {

        HttpConnection connection = null;
        InputStreamReader istream = null;
        XMLParser xmlparser = new XMLParser(listener);

        try {
            Credentials cred = RecordData.getData();
            if (cred == null) {
                return false;
            }

            // The password part is the stored hex digest, not the typed password.
            String login = cred.username + ":" + cred.password;
            // The whole command is escaped, but '?', '&' and '=' pass through, so the query still
            // splits into parameters.
            command = RecordData.urlEncode(command);

            // The normeza.server system property replaces the default host when it is set.
            String server = System.getProperty("normeza.server");
            connection = (HttpConnection) Connector.open((server != null ? server : "https://www.normeza.com") + "/api/rest/" + command);
            connection.setRequestProperty("Authorization", "Basic " + Base64Coder.encodeString(login));

            istream = new InputStreamReader(connection.openInputStream());

            xmlparser.parse(istream);
            
        } catch (Exception e) {
            RecordData.lastError = e.getMessage();
            return false;
        } finally {
            // Releases the stream and the connection on every path, failed ones included.
            try {
                if (istream != null) {
                    istream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }

        // True means the reply was parsed, not that the server accepted the command; the listener
        // holds the outcome.
        return true;
    }

    public static Vector XMLGetProjects() {
        XMLProjects listener = new XMLProjects();
        if (!XMLRequest(listener, "listProjects")) {
            return null;
        }
        return listener.projects;
    }

    public static String XMLInsertTransaction(String project, String description, double amount, String tags, String date) {
        XMLCommand listener = new XMLCommand();
        // urlEncodeValue escapes the typed values before urlEncode is applied, so an '&' or '='
        // in them stays part of the value. Double.toString renders 12.5 as "12.5".
        if (!XMLRequest(listener, "insertTransaction?project=" + project + "&description=" + RecordData.urlEncodeValue(description) + "&amount=" + Double.toString(amount) + "&tags=" + RecordData.urlEncodeValue(tags) + "&date="+date)) {
            return null;
        }
        return listener.error;
    }

     public static Vector XMLGetTags(String project) {
         System.out.println(project);
        XMLTags listener = new XMLTags();
        // The project id is appended after only the escaping urlEncode applies.
        if (!XMLRequest(listener, "getTags?project="+project)) {
            return null;
        }
        return listener.tags;
    }
}
