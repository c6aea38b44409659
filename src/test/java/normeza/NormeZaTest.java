/*
 * Drives the NormeZa MIDlet end to end. Before each test a RestServer is loaded from the data file
 * and bound to a free loopback port, and its URL is put into the normeza.server property before
 * the MIDlet is started. Tests act by calling the MIDlet's commandAction with its own commands and
 * forms. They then wait in awaitShown for the screen with the expected title and check the fields,
 * the stored Credentials and the transactions the server recorded. The server, http and midlet
 * fields are shared by the helpers and set anew for each test.
 */
package normeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import restserver.RestServer;

/** Runs the MIDlet in MicroEmulator without a window, against the REST server replacement. */
public class NormeZaTest {

    private RestServer server;
    private HttpServer http;
    private NormeZa midlet;

    @Before
    public void startServerAndMIDlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        server = new RestServer("stubs/restserver/data.txt");
        // Port 0 lets the system pick a free port, and the port actually bound is read back from
        // the server's address on the next line.
        http = server.listen(0);
        System.setProperty("normeza.server", "http://localhost:" + http.getAddress().getPort());
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "normeza.NormeZa"});
        // The cast holds only if the MIDlet that Headless.main made current is a NormeZa.
        midlet = (NormeZa) MIDletBridge.getCurrentMIDlet();
    }

    @After
    public void stopServer() {
        // Only the HTTP server is stopped; the MIDlet is left as the test ended it.
        http.stop(0);
    }

    /**
     * Polls the current screen every 50 ms, at most 100 times (about five seconds), and returns
     * the first one whose title equals the given one. On timeout it fails, naming the last title
     * seen, or null if nothing was shown.
     */
    private Displayable awaitShown(String title) throws InterruptedException {
        Displayable shown = null;
        for (int i = 0; i < 100; i++) {
            shown = Display.getDisplay(midlet).getCurrent();
            if (shown != null && title.equals(shown.getTitle())) {
                return shown;
            }
            Thread.sleep(50);
        }
        fail("\"" + title + "\" is not shown, but " + (shown == null ? null : shown.getTitle()));
        // fail throws, so this return is never reached, but Java still needs one on this path.
        return null;
    }

    /**
     * Fills in the user demo and the given password, then presses save on the credentials form
     * without waiting for the outcome.
     */
    private void saveLogin(String password) {
        midlet.getUsernameField().setString("demo");
        midlet.getPasswordField().setString(password);
        midlet.commandAction(midlet.getCredSaveCommand(), midlet.getFormCredentials());
    }

    /**
     * Uses the password the other tests treat as valid and waits until the transaction form is up.
     */
    private void saveLogin() throws InterruptedException {
        saveLogin("secret");
        awaitShown("Add Transaction");
    }

    /**
     * Copies the entries in display order so that whole lists can be compared with
     * assertArrayEquals.
     */
    private static String[] strings(ChoiceGroup group) {
        String[] strings = new String[group.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = group.getString(i);
        }
        return strings;
    }

    @Test
    public void firstStartShowsTheCredentialsForm() throws Exception {
        awaitShown("Login Credentials");
    }

    @Test
    public void saveLoginStoresTheDigestAndLoadsProjectsAndTags() throws Exception {
        saveLogin();
        Credentials stored = RecordData.getData();
        assertEquals("demo", stored.username);
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", stored.password);
        // The password field is emptied after saving, while the stored value is a hex digest, the
        // form that RestServer.login compares after the username.
        assertEquals("", midlet.getPasswordField().getString());
        assertArrayEquals(new String[] {"Home budget (EUR)", "Trip to Lisbon (USD)"}, strings(midlet.getProjectChoiceGroup()));
        assertArrayEquals(new String[] {"food", "rent"}, strings(midlet.getTagChoiceGroup()));
    }

    @Test
    public void aRefusedLoginLeavesItsErrorOverTheEmptyForm() throws Exception {
        saveLogin("wrong");
        // With a wrong password RestServer.login finds no match and the server answers 401 with no
        // body, so the alert text must carry that code.
        Alert alert = (Alert) awaitShown("Error");
        assertTrue(alert.getString(), alert.getString().contains("401"));
        // After half a second the same alert must still be current, so no later screen replaces
        // the error, and no projects were loaded.
        Thread.sleep(500);
        assertSame(alert, Display.getDisplay(midlet).getCurrent());
        assertEquals(0, midlet.getProjectChoiceGroup().size());
    }

    @Test
    public void addSendsTheTransactionEmptiesTheFormAndOffersTheNewTag() throws Exception {
        saveLogin();
        // The & and # must reach the server unchanged, through the app's URL encoding and the
        // server's decoding.
        midlet.getDescriptionField().setString("Fish & chips #2");
        midlet.getAmountField().setString("12.5");
        midlet.getTagsField().setString("lunch");
        // Index 1 is rent in the tag list checked in the login test, so the sent tags are the
        // typed lunch followed by rent.
        midlet.getTagChoiceGroup().setSelectedIndex(1, true);
        Calendar date = Calendar.getInstance();
        // Only the day is sent, as yyyy-MM-dd, which the server checks with LocalDate.parse; the
        // hour set here is dropped.
        date.set(2026, Calendar.MARCH, 5, 12, 0);
        midlet.getDateField().setDate(date.getTime());
        midlet.commandAction(midlet.getAddCommand(), midlet.getFormTransaction());

        awaitShown("Information");
        Map<String, String> expected = new HashMap<String, String>();
        // No project is chosen, so the first listed one, id 11, is the one expected.
        expected.put("project", "11");
        expected.put("description", "Fish & chips #2");
        expected.put("amount", "12.5");
        expected.put("tags", "lunch rent");
        expected.put("date", "2026-03-05");
        // Exactly one transaction with exactly these five values must be stored; map equality
        // ignores the order of the server's LinkedHashMap.
        assertEquals(Arrays.asList(expected), server.transactions);
        // Joining the three fields checks in one assertion that all of them were emptied.
        assertEquals("", midlet.getDescriptionField().getString() + midlet.getAmountField().getString()
                + midlet.getTagsField().getString());
        assertEquals(-1, midlet.getTagChoiceGroup().getSelectedIndex());
        // The server adds typed tags to the project on insert, and the new tag must then be among
        // the offered ones.
        assertTrue(Arrays.asList(strings(midlet.getTagChoiceGroup())).contains("lunch"));
    }

    @Test
    public void addWithoutAnAmountOrADescriptionShowsTheError() throws Exception {
        saveLogin();
        // A lone minus sign is no number; the description is empty too, yet the amount error is
        // the one expected first.
        midlet.getAmountField().setString("-");
        midlet.commandAction(midlet.getAddCommand(), midlet.getFormTransaction());
        assertEquals("The amount is not a number.", ((Alert) awaitShown("Error")).getString());

        midlet.getAmountField().setString("3");
        midlet.commandAction(midlet.getAddCommand(), midlet.getFormTransaction());

        Alert alert = (Alert) awaitShown("Error");
        assertEquals("The description is empty.", alert.getString());
        // Neither rejected add may store a transaction.
        assertTrue(server.transactions.isEmpty());
    }

    @Test
    public void credentialsShowsTheUsernameAndBackReturns() throws Exception {
        saveLogin();
        midlet.commandAction(midlet.getCredCommand(), midlet.getFormTransaction());
        awaitShown("Login Credentials");
        assertEquals("demo", midlet.getUsernameField().getString());

        midlet.commandAction(midlet.getBackCommand(), midlet.getFormCredentials());
        awaitShown("Add Transaction");
    }

    @Test
    public void minimizeChecksTheLoginOnResumeAndExitEnds() throws Exception {
        saveLogin();
        midlet.commandAction(midlet.getMinCommand(), midlet.getFormTransaction());
        // Another screen is up while the MIDlet is in the background.
        Display.getDisplay(midlet).setCurrent(midlet.getFormCredentials());
        awaitShown("Login Credentials");
        // Calling startApp through MIDletAccess acts as the platform resuming the MIDlet; it must
        // bring the transaction form back over the other screen.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        awaitShown("Add Transaction");

        // A context exists while the MIDlet runs and is gone after the exit command, so that
        // command ended it.
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        midlet.commandAction(midlet.getExitCommand(), midlet.getFormTransaction());
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
