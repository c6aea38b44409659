/*
 * Runs the phone app. At start it checks whether login credentials are stored, then shows either a
 * credentials form or a form for adding a transaction. Screens, items and commands are built
 * lazily by getters and cached in fields, and commandAction routes every command from both forms.
 * initTransForm fills the project and tag choices from server replies and keeps them in the
 * parallel projects and tags vectors, which Add reads back by index. Failures are shown through
 * one shared alert, usually carrying RecordData.lastError.
 */
package normeza;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.netbeans.microedition.util.Executable;
import org.netbeans.microedition.util.SimpleCancellableTask;

public class NormeZa extends MIDlet implements CommandListener {
    // information about pause
    private boolean midletPaused = false;
    /**
     * Holds MoneyProject objects in the same order as the entries of projectChoiceGroup, so a
     * selected index there is an index here. initTransForm replaces it on each reload and sets it
     * to null when the project request fails.
     */
    private Vector projects; 
    /**
     * Holds tag strings in the same order as the tagChoiceGroup entries; Add maps each checked
     * flag to the element at the same index.
     */
    private Vector tags;

    private Form formTransaction;
    private TextField descriptionField;
    private ChoiceGroup projectChoiceGroup;
    private TextField amountField;
    private ChoiceGroup tagChoiceGroup;
    private TextField tagsField;
    private DateField dateField;
    private Form formCredentials;
    private TextField usernameField;
    private TextField passwordField;
    private Alert alert;
    private Command addCommand;

    private Command exitCommand;
    private Command credSaveCommand;
    private Command backCommand;
    private Command credCommand;
    private Command credExitCommand;
    private Command updateCommand;
    private Command minCommand;

    private SimpleCancellableTask task;
    private SimpleCancellableTask task1;

    private void initialize() {
    }

    /**
     * Runs from startApp on a fresh start; checkLogin picks the first screen.
     */
    public void startMIDlet() {
        checkLogin();
    }

    public void resumeMIDlet() {
    }

    /**
     * When an alert is given it is shown first, and the display moves on to nextDisplayable once
     * the alert is dismissed. Minimize and exit pass null for both arguments, so no screen is set
     * as current.
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay();
        if (!display.equals(alert)) {
            if (alert == null) {
                display.setCurrent(nextDisplayable); // no alert, display a screen
            } else {
                display.setCurrent(alert, nextDisplayable); // alert, nextDisplayable
            }
        }
    }

    /**
     * Builds the form on the first call only. That first call also shows it and loads the choice
     * lists from the server; later calls just return the cached form.
     */
    public Form getFormTransaction() {
        if (formTransaction == null) {
            formTransaction = new Form("Add Transaction", new Item[]{
                        getProjectChoiceGroup(),
                        getDescriptionField(),
                        getAmountField(),
                        getDateField(),
                        getTagsField(),
                        getTagChoiceGroup()
                    });
            formTransaction.addCommand(getAddCommand());
            formTransaction.addCommand(getExitCommand());
            formTransaction.addCommand(getCredCommand());
            formTransaction.addCommand(getMinCommand());
            formTransaction.setCommandListener(this);

            // initTransForm uses the projectChoiceGroup and tagChoiceGroup fields, so it must run
            // after the getters above have created them. The form is shown first, so that on
            // failure the error alert stays over it, with empty choices, until it is dismissed.
            switchDisplayable(null, formTransaction);
            if (!initTransForm()) {
                showAlert(RecordData.lastError);
            }
        }
        return formTransaction;
    }

    /**
     * A POPUP group allows one selection, and once items are appended one of them is selected, so
     * getSelectedIndex returns -1 only when the group is empty.
     */
    public ChoiceGroup getProjectChoiceGroup() {
        if (projectChoiceGroup == null) {
            projectChoiceGroup = new ChoiceGroup("Project", Choice.POPUP);
            projectChoiceGroup.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
        }
        return projectChoiceGroup;
    }

    /**
     * Called by the system to indicate that a command has been invoked on a
     * particular displayable. Application developers should never call this
     * method directly -
     * it is called by the system in response to user interaction.
     *
     * @param c the <code>Command</code> that was invoked
     * @param d the <code>Displayable</code> on which this event has occurred
     */
    public void commandAction(Command c, Displayable d) {
        // commandAction for Displayables
        if (d == formCredentials) {
            if (c == backCommand) {

                checkLogin();
            } else if (c == credSaveCommand) {

                saveLogin();
            } else if (c == credExitCommand) {

                exitMIDlet();
            }
        } else if (d == formTransaction) {

            if (c == addCommand) {

                // An index of -1, meaning no projects are loaded, sends an empty project id.
                int selected = projectChoiceGroup.getSelectedIndex();
                String projectName = "";
                if (selected > -1) {
                    MoneyProject project = (MoneyProject) projects.elementAt(selected);
                    projectName = project.ID;
                }
                // Joins the typed tags and each checked tag with spaces: typed "food" with "lunch"
                // checked gives "food lunch". With nothing typed, the trim before sending removes
                // the leading space.
                String tagString = tagsField.getString().trim();
                boolean[] tagsSelected = new boolean[tagChoiceGroup.size()];
                tagChoiceGroup.getSelectedFlags(tagsSelected);
                for (int i = 0; i < tagsSelected.length; i++) {
                    if (tagsSelected[i]) {
                        tagString=tagString.concat(" ");
                        tagString=tagString.concat((String)tags.elementAt(i));
                    }
                }
                // Formats the chosen date as year-month-day with a two-digit month and day.
                // Calendar counts months from zero, so a MONTH of 2 becomes "3" and then "03".
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateField.getDate());
                String year=Integer.toString(cal.get(Calendar.YEAR));
                String month=Integer.toString(cal.get(Calendar.MONTH)+1);
                String day=Integer.toString(cal.get(Calendar.DATE));
                if(month.length()==1)
                    month="0"+month;

                if(day.length()==1)
                    day="0"+day;

                String dateString=year+"-"+month+"-"+day;

                // An empty amount, or one of only a sign or a dot, is no number and is not sent.
                double amount;
                try {
                    amount = Double.parseDouble(amountField.getString());
                } catch (NumberFormatException e) {
                    showAlert("The amount is not a number.");
                    return;
                }
                // The result is null when the request failed, with lastError holding the reason,
                // or when the reply had no done result. It is the server's error text when the
                // reply sent one, and an empty string only on success.
                String error = XMLHandler.XMLInsertTransaction(projectName, descriptionField.getString(), amount, tagString.trim(), dateString);

                // Only an empty string counts as success; null or any text is shown as an error.
                if (error == null || error.length() > 0) {
                    showAlert(error);
                } else {
                    // On success the inputs are cleared, a confirmation is shown, and projects and
                    // tags are reloaded, which puts the project selection back on the first entry.
                    emptyForm();
                    showAlert("Transaction completed succesfully!", "Information");
                    initTransForm();
                }
            }
            else if (c == credCommand) {

                // The credentials form is built once, so its username is prefilled only on that
                // first build.
                switchDisplayable(null, getFormCredentials());
            } else if (c == exitCommand) {

                exitMIDlet();
            }
            else if (c == minCommand) {

                // notifyPaused does not call pauseApp, so midletPaused stays false. A later
                // startApp therefore runs startMIDlet and checkLogin again instead of
                // resumeMIDlet.
                notifyPaused();
                switchDisplayable(null, null);
            }
        }
    }

    public TextField getDescriptionField() {
        if (descriptionField == null) {
            // The description is capped at 128 characters and escaped with urlEncodeValue before
            // sending.
            descriptionField = new TextField("Description", "", 128, TextField.ANY);
        }
        return descriptionField;
    }

    public TextField getAmountField() {
        if (amountField == null) {
            amountField = new TextField("Amount", "", 32, TextField.DECIMAL);
        }
        return amountField;
    }

    public Command getAddCommand() {
        if (addCommand == null) {
            addCommand = new Command("Add", Command.OK, 0);
        }
        return addCommand;
    }

    public Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand;
    }

    public Form getFormCredentials() {
        if (formCredentials == null) {
            formCredentials = new Form("Login Credentials", new Item[]{
                        getUsernameField(),
                        getPasswordField()
                    });
            formCredentials.addCommand(getCredSaveCommand());
            formCredentials.addCommand(getBackCommand());
            formCredentials.addCommand(getCredExitCommand());
            formCredentials.setCommandListener(this);
            // setCredentials writes into usernameField, so it must follow the item creation above.
            // Only the username is prefilled.
            setCredentials();
        }
        return formCredentials;
    }

    public TextField getUsernameField() {
        if (usernameField == null) {
            usernameField = new TextField("Username", "", 32, TextField.ANY);
        }
        return usernameField;
    }

    public TextField getPasswordField() {
        if (passwordField == null) {
            passwordField = new TextField("Password", "", 32, TextField.PASSWORD);
        }
        return passwordField;
    }

    public Command getCredSaveCommand() {
        if (credSaveCommand == null) {
            credSaveCommand = new Command("Save", Command.OK, 0);
        }
        return credSaveCommand;
    }

    public Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 0);
        }
        return backCommand;
    }

    public Command getCredCommand() {
        if (credCommand == null) {
            // Priority 1 ranks below the priority 0 of Add and Minimize, so devices that order
            // commands by priority list this one after them.
            credCommand = new Command("Credentials", Command.OK, 1);
        }
        return credCommand;
    }

    /**
     * Credentials count as stored only when getData can read both records. Any failure there,
     * including a store that cannot be opened, leads to the credentials form.
     */
    public void checkLogin() {
        boolean loginStored = true;
        Credentials cred = RecordData.getData();
        if (cred == null) {
            loginStored = false;
        }
        if (loginStored && formTransaction == null) {
            // The first build shows the form itself, under any error alert that it raises.
            getFormTransaction();
        } else if (loginStored) {
            switchDisplayable(null, getFormTransaction());
        } else {
            switchDisplayable(null, getFormCredentials());
        }
    }

    public Command getCredExitCommand() {
        if (credExitCommand == null) {
            credExitCommand = new Command("Exit", Command.EXIT, 0);
        }
        return credExitCommand;
    }

    public void saveLogin() {
        // Stores the username and the MD5 digest of the typed password, then clears the password
        // from its field.
        if (RecordData.setData(usernameField.getString(), passwordField.getString())) {
            passwordField.setString("");
            // checkLogin now finds the records and shows the transaction form, building and
            // loading it first if it does not exist yet.
            checkLogin();
            // Reloads the lists with the saved account; when checkLogin has just built the form,
            // this is a second load.
            if (formTransaction != null) {
                initTransForm();
            }
        } else {
            showAlert(RecordData.lastError);
        }
    }

    /**
     * One alert serves every message. FOREVER keeps it up until the user dismisses it, and
     * showAlert sets its title on each use.
     */
    public Alert getAlert() {
        if (alert == null) {
            alert = new Alert("Error", "", null, null);
            alert.setTimeout(Alert.FOREVER);
        }
        return alert;
    }

    public TextField getTagsField() {
        if (tagsField == null) {
            tagsField = new TextField("Tags", "", 128, TextField.ANY);
        }
        return tagsField;
    }

    public ChoiceGroup getTagChoiceGroup() {
        if (tagChoiceGroup == null) {
            tagChoiceGroup = new ChoiceGroup("Other tags", Choice.MULTIPLE);
        }
        return tagChoiceGroup;
    }

    public DateField getDateField() {
        if (dateField == null) {
            dateField = new DateField("Date", DateField.DATE);
            dateField.setDate(new java.util.Date(System.currentTimeMillis()));
        }
        return dateField;
    }

    public Command getUpdateCommand() {
        if (updateCommand == null) {
            updateCommand = new Command("Update", "Update form tags", Command.OK, 0);
        }
        return updateCommand;
    }

    public SimpleCancellableTask getTask() {
        if (task == null) {
            task = new SimpleCancellableTask();
            task.setExecutable(new Executable() {

                public void execute() throws Exception {
                }
            });
        }
        return task;
    }

    public SimpleCancellableTask getTask1() {
        if (task1 == null) {
            task1 = new SimpleCancellableTask();
            task1.setExecutable(new Executable() {

                public void execute() throws Exception {
                }
            });
        }
        return task1;
    }

    public Command getMinCommand() {
        if (minCommand == null) {
            minCommand = new Command("Minimize", Command.OK, 0);
        }
        return minCommand;
    }

    /**
     * Returns a display instance.
     * @return the display instance.
     */
    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Exits MIDlet.
     */
    public void exitMIDlet() {
        // destroyApp is called here by hand because notifyDestroyed does not call it.
        switchDisplayable(null, null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Called when MIDlet is started.
     * Checks whether the MIDlet have been already started and initialize/starts or resumes the MIDlet.
     */
    public void startApp() {
        // The flag set by pauseApp sends a restart to resumeMIDlet; otherwise this is treated as a
        // first start and the screens are set up.
        if (midletPaused) {
            resumeMIDlet();
        } else {
            initialize();
            startMIDlet();
        }
        midletPaused = false;
    }

    /**
     * Called when MIDlet is paused.
     */
    public void pauseApp() {
        midletPaused = true;
    }

    /**
     * Called to signal the MIDlet to terminate.
     * @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
     */
    public void destroyApp(boolean unconditional) {
    }

    public void showAlert(String msg, String title) {
        // When an Alert is shown alone, the display returns to the screen that was current before
        // it once the alert is dismissed.
        alert = getAlert();
        alert.setString(msg);
        alert.setTitle(title);
        // lastError is reset only after its text is in the alert, so the next alert starts from an
        // empty value.
        RecordData.lastError = "";
        switchDisplayable(null, alert);
    }

    /**
     * Shows alert dialog with error message.
     * @param msg Error message
     */
    public void showAlert(String msg) {
        showAlert(msg, "Error");
    }

    /**
     * The project selection and date are left as they are. Every tag flag is set to false, since a
     * new boolean array holds only false.
     */
    private void emptyForm() {
        descriptionField.setString("");
        amountField.setString("");
        tagsField.setString("");
        boolean[] selected = new boolean[tagChoiceGroup.size()];
        tagChoiceGroup.setSelectedFlags(selected);
    }

    /**
     * The username is prefilled only when both stored values are non-empty; the password field is
     * never filled here.
     */
    private void setCredentials() {
        Credentials cred = RecordData.getData();
        if (cred != null) {
            if (cred.username.length() > 0 && cred.password.length() > 0) {
                usernameField.setString(cred.username);
            }
        }
    }

    /**
     * Empties both choice groups, then fetches the projects and the tags of the project selected
     * after loading, which is the first one. It returns false as soon as either request fails,
     * with lastError set and the tag group left empty.
     */
    private boolean initTransForm() {
        // Deleting from the last index down keeps the lower indices valid while the group shrinks.
        for(int i=projectChoiceGroup.size()-1;i>=0;i--){
            projectChoiceGroup.delete(i);
        }
        for(int i=tagChoiceGroup.size()-1;i>=0;i--){
            tagChoiceGroup.delete(i);
        }
        projects = XMLHandler.XMLGetProjects();
        if (projects == null) {
            return false;
        }
        for (int i = 0; i < projects.size(); i++) {
            MoneyProject project = (MoneyProject) projects.elementAt(i);
            // Each entry reads as name and currency, for example "Home (USD)", in the same order
            // as projects.
            projectChoiceGroup.append(project.name + " (" + project.currency + ")", null);
        }

        int selected = projectChoiceGroup.getSelectedIndex();
        String projectName = "";
        // With no projects the id stays empty, and tags are requested for an empty project.
        if (selected > -1) {
            MoneyProject project = (MoneyProject) projects.elementAt(selected);
            projectName = project.ID;
        }

        tags = XMLHandler.XMLGetTags(projectName);
        if(tags==null){
            return false;
        }
        for (int i = 0; i < tags.size(); i++) {
            String tag = (String) tags.elementAt(i);
            tagChoiceGroup.append(tag, null);
        }
        return true;
    }
}
