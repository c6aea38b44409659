/*
 * Keeps the login in a device record store and provides the URL escaping used to build server
 * requests. The username sits in record 1 and the MD5 digest of the password in record 2. setData
 * writes them, and getData reads them back with the digest as hex text. Every failure is caught
 * and its message put in lastError for the caller to show.
 */
package normeza;

import com.twmacinta.util.MD5;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class RecordData {

    static final String REC_STORE = "normeza10";
    /**
     * Shared error text set by failures here and in XMLHandler; NormeZa shows it in alerts, and
     * showAlert resets it to empty.
     */
    public static String lastError;

    public static RecordStore openRecordStore() {
        try {
            return RecordStore.openRecordStore(REC_STORE, true);
        } catch (Exception e) {
            lastError = e.getMessage();
            return null;
        }
    }

    public static boolean closeRecordStore(RecordStore rec) {
        try {
            rec.closeRecordStore();
            return true;
        } catch (Exception e) {
            lastError = e.getMessage();
            return false;
        }
    }

    public static boolean setData(String username, String password) {
        
        // Only the digest of the password bytes is kept; the plain password is never written to
        // the store.
        MD5 md5 = new MD5(password.getBytes());
        byte[] byteUsername = username.getBytes();
        byte[] bytePassword = md5.doFinal();
        RecordStore rec = openRecordStore();
        try {

            // Overwrites records 1 and 2 when they exist. A new store has neither, and the
            // fallback below relies on the record store numbering the first two added records 1
            // and 2.
            rec.setRecord(1, byteUsername, 0, byteUsername.length);
            rec.setRecord(2, bytePassword, 0, bytePassword.length);
            
        } catch (InvalidRecordIDException e) {
            // records do not exist yet, create them
            try {
                rec.addRecord(byteUsername, 0, byteUsername.length);
                rec.addRecord(bytePassword, 0, bytePassword.length);

            } catch (Exception ex) {
                lastError = ex.getMessage();
                return false;
            }
            
        } catch (Exception e) {
            lastError = e.getMessage();
            return false;
        } finally {
            // Closes the store on every path, including the early returns in the catches above.
            closeRecordStore(rec);
        }
        
        return true;

    }

    public static Credentials getData() {
        RecordStore rec = openRecordStore();
        Credentials cred = new Credentials();
        try {
            // Each buffer is sized from its record. A missing record or an unopened store throws,
            // which makes the result null.
            byte[] recData = new byte[rec.getRecordSize(1)];
            int len = rec.getRecord(1, recData, 0);
            cred.username = new String(recData, 0, len);

            recData = new byte[rec.getRecordSize(2)];
            len = rec.getRecord(2, recData, 0);
            // The digest is returned as hex text, and XMLHandler sends that text as the password.
            cred.password = MD5.toHex(recData);
        } catch (Exception e) {
            lastError = e.getMessage();
            return null;
        } finally {
            closeRecordStore(rec);
        }

        return cred;
    }

    /**
     * Escapes only these six characters. All others, including '%', '?', '&' and '=', pass
     * through, so a query keeps its structure and earlier escapes survive; for example "a b/c"
     * becomes "a%20b%2Fc".
     */
    public static String urlEncode(String sUrl) {

        StringBuffer urlOK = new StringBuffer();
        for (int i = 0; i < sUrl.length(); i++) {
            char ch = sUrl.charAt(i);
            switch (ch) {
                case '<':
                    urlOK.append("%3C");
                    break;
                case '>':
                    urlOK.append("%3E");
                    break;
                case '/':
                    urlOK.append("%2F");
                    break;
                case ' ':
                    urlOK.append("%20");
                    break;
                case ':':
                    urlOK.append("%3A");
                    break;
                case '-':
                    urlOK.append("%2D");
                    break;
                default:
                    urlOK.append(ch);
                    break;
            }
        }
        return urlOK.toString();
    }

    /**
     * Escapes '%', '&', '=' and '#' in a query value, which would otherwise end or split it, for
     * example "Fish & chips #2" becomes "Fish %26 chips %232". urlEncode keeps these escapes.
     */
    public static String urlEncodeValue(String value) {
        StringBuffer valueOK = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if ("%&=#".indexOf(ch) >= 0) {
                valueOK.append("%").append(Integer.toHexString(ch).toUpperCase());
            } else {
                valueOK.append(ch);
            }
        }
        return valueOK.toString();
    }
}
