/*
 * Runs a password-protected list of text entries on a MIDP phone, moving the user between screens
 * and keeping the entries in memory until they are saved. startApp loads the stored entries once,
 * then sends the user to either a set-password or an enter-password form; after that every screen
 * change happens in commandAction. Each screen method rebuilds its form, recreates the Command
 * objects it shows and stores a task string, and commandAction picks its branch from which Command
 * object arrived and, for Done, Cancel and Yes, from that task. Entries live in the valuables
 * vector, whose order matches the choice list, and are written back as one record only by
 * saveExit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DataSafe extends MIDlet implements CommandListener {

    /**
     * Commands are compared by reference in commandAction, so each field must hold the very object
     * added to the visible screen; the screen methods replace them with new instances each time
     * they build a screen.
     */
    private Command CMD_DONE;
    private Command CMD_CANCEL;
    private Command CMD_ADD_VALUABLE;
    private Command CMD_CHANGE_PASSWORD;
    private Command CMD_EXIT;
    private Command CMD_SELECT;
    private Command CMD_SUMMARY;
    private Command CMD_EDIT;
    private Command CMD_DELETE;
    private Command CMD_YES;
    private Command CMD_NO;
    private Command CMD_NEXT;
    private Command CMD_PREVIOUS;
    /**
     * passwordField and confirmField are shared by the password forms and replaced whenever one of
     * them is built, so commandAction reads the fields of the password form built most recently.
     */
    private TextField passwordField;
    private TextField confirmField;
    private TextField oldPasswordField;
    private Display display;

    public void startApp() {
        // startApp runs again when the MIDlet resumes from pause, so entries are loaded only on
        // the first call; loading again would append duplicates to valuables.
        if(this.display == null) {
            this.display = Display.getDisplay(this);
            this.loadData();
        }

        // The password is reloaded on every start, and the user must pass a password screen before
        // the summary is shown.
        Password.load();
        if(!Password.isSet()) {
            this.setPassword();
        } else {
            this.enterPassword();
        }
    }

    //loads all Valuables stored previously
    public void loadData() {
        // Stays empty when the store or its record is missing, so the loop below adds nothing.
        String wholeString = new String("");
        try {
            // Opening with false makes a missing store throw RecordStoreException instead of
            // creating it; that case ends in the catch with no entries.
            this.recordStore=RecordStore.openRecordStore("data",false);
            byte[] data=this.recordStore.getRecord(1);
            // getRecord returns null for a record with no data, such as the one saveExit writes
            // when the list is empty.
            if(data!=null)wholeString=new String(data);
            this.recordStore.closeRecordStore();
        } catch(RecordStoreException rse) {
            // Any error from closing is ignored, since the store may never have opened.
            try { this.recordStore.closeRecordStore(); } catch(Exception e) {}
        }

        // Each pass takes one entry off the front. Example:
        // "<Valuable>a</Valuable><Valuable>b</Valuable>" yields the line "<Valuable>a</Valuable>"
        // and leaves "<Valuable>b</Valuable>", so the second pass adds b and the loop stops on the
        // empty rest.
        while(wholeString.indexOf("<Valuable>")!=-1) {
            //extract first Valuable
            String[] array=Rehydrate.getLine(wholeString, "Valuable");
            String line = array[0];
            //add Valuable to list
            this.valuables.addElement(new Valuable(new Rehydrate(line)));
            //remove first Valuable from wholeString
            wholeString=array[1];
        }
    }

    /**
     * Rebuilds the summary screen from the current list and shows it; every return to the summary
     * goes through here, so additions, edits and deletions appear in the list.
     */
    public void init() {
        if(this.summaryForm == null) {
            this.summaryForm = new GenericForm("Summary");
            this.summaryForm.setCommandListener(this);
        }
        this.summaryForm.deleteAll();
        // Choices are built in vector order, which lets CMD_SELECT use the selected index directly
        // as a vector index.
        Valuable[] v = new Valuable[this.valuables.size()];
        this.valuables.copyInto(v);
        String[] choiceArray = new String[v.length];
        for(int i=0; i<v.length; i++) {
            choiceArray[i] = v[i].getSummary();
        }
        this.choiceGroup = new ChoiceGroup("Valuables:", Choice.EXCLUSIVE, choiceArray, null);
        this.summaryForm.append(this.choiceGroup);
        // New Command objects are made on every call, so a Command kept from an earlier summary no
        // longer matches in commandAction.
        this.CMD_ADD_VALUABLE = new Command("Add item", "Add", Command.OK, 1);
        this.CMD_CHANGE_PASSWORD = new Command("Change password", "Change pwd", Command.CANCEL, 2);
        this.CMD_EXIT = new Command("Save & exit", "Exit", Command.CANCEL, 2);
        this.CMD_SELECT = new Command("Select", Command.CANCEL, 1);
        Vector vec = new Vector();
        vec.addElement(CMD_ADD_VALUABLE);
        vec.addElement(CMD_CHANGE_PASSWORD);
        // Select is offered only when there is something to select; with an empty choice group
        // getSelectedIndex returns -1.
        if(this.valuables.size()>0)vec.addElement(CMD_SELECT);
        vec.addElement(CMD_EXIT);
        Command[] c = new Command[vec.size()];
        vec.copyInto(c);
        this.summaryForm.setMenus(c);
        this.display.setCurrent(this.summaryForm);
    }

    /**
     * Shown on first run, when no password is stored; Cancel here closes the app because "set" is
     * not one of the tasks that return to the summary.
     */
    public void setPassword() {
        if(this.setPasswordForm == null) {
            this.setPasswordForm = new GenericForm("Set password");
        }
        this.setPasswordForm.deleteAll();
        this.task = "set";
        this.passwordField = new TextField("Password", "", 40, TextField.ANY);
        // The input mode is only a starting hint; the PASSWORD constraint then masks what is
        // typed, up to 40 characters.
        this.passwordField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        this.passwordField.setConstraints(TextField.PASSWORD);
        this.confirmField = new TextField("Confirm password", "", 40, TextField.ANY);
        this.confirmField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        this.confirmField.setConstraints(TextField.PASSWORD);
        this.setPasswordForm.append(this.passwordField);
        this.setPasswordForm.append(this.confirmField);
        Command[] c = new Command[2];
        // The CMD_DONE and CMD_CANCEL made here are reused later by addValuable and editValuable,
        // which do not create their own.
        this.CMD_DONE = new Command("Done", Command.OK, 1);
        this.CMD_CANCEL = new Command("Cancel", Command.EXIT, 1);
        c[0]=this.CMD_DONE;
        c[1]=this.CMD_CANCEL;
        this.setPasswordForm.setMenus(c);
        this.setPasswordForm.setCommandListener(this);
        this.display.setCurrent(this.setPasswordForm);
    }

    /**
     * Shown on every start once a password is stored; a wrong password on Done closes the app
     * instead of allowing another try.
     */
    public void enterPassword() {
        if(this.enterPasswordForm==null) {
            this.enterPasswordForm = new GenericForm("Enter password");
        }
        this.enterPasswordForm.deleteAll();
        this.task = "enter";
        this.passwordField = new TextField("Password", "", 40, TextField.ANY);
        this.passwordField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        this.passwordField.setConstraints(TextField.PASSWORD);
        this.enterPasswordForm.append(this.passwordField);
        this.CMD_DONE = new Command("Done", Command.OK, 1);
        this.CMD_CANCEL = new Command("Cancel", Command.EXIT, 1);
        Command[] c=new Command[2];
        c[0]=this.CMD_DONE;
        c[1]=this.CMD_CANCEL;
        this.enterPasswordForm.setMenus(c);
        this.enterPasswordForm.setCommandListener(this);
        this.display.setCurrent(this.enterPasswordForm);
    }

    /**
     * Reached from the summary; Done checks the old password first, then requires the two new
     * fields to match.
     */
    public void changePassword() {
        if(this.changePasswordForm==null) {
            this.changePasswordForm = new GenericForm("Change password");
        }
        this.changePasswordForm.deleteAll();
        this.task = "change";
        this.oldPasswordField = new TextField("Old password", "", 40, TextField.ANY);
        this.oldPasswordField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        this.oldPasswordField.setConstraints(TextField.PASSWORD);
        this.passwordField = new TextField("New password", "", 40, TextField.ANY);
        this.passwordField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        this.passwordField.setConstraints(TextField.PASSWORD);
        this.confirmField = new TextField("Confirm new password", "", 40, TextField.ANY);
        this.confirmField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        this.confirmField.setConstraints(TextField.PASSWORD);
        this.changePasswordForm.append(this.oldPasswordField);
        this.changePasswordForm.append(this.passwordField);
        this.changePasswordForm.append(this.confirmField);
        this.CMD_DONE = new Command("Done", Command.OK, 1);
        this.CMD_CANCEL = new Command("Cancel", Command.EXIT, 1);
        Command[] c = new Command[2];
        c[0]=this.CMD_DONE;
        c[1]=this.CMD_CANCEL;
        this.changePasswordForm.setMenus(c);
        this.changePasswordForm.setCommandListener(this);
        this.display.setCurrent(this.changePasswordForm);
    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Reuses the single text box for a new entry; it relies on CMD_DONE and CMD_CANCEL already
     * existing, which holds because startApp always shows one of the password forms before the
     * summary can appear.
     */
    public void addValuable() {
        this.textBox.setCommandListener(this);
        // Cleared so text from an earlier add or edit does not carry over.
        this.textBox.setString("");
        this.task = "addValuable";
        Command[] c = new Command[2];
        c[0] = CMD_DONE;
        c[1] = CMD_CANCEL;
        this.textBox.setMenus(c);
        this.display.setCurrent(this.textBox);
    }

    /**
     * Loads the full content of toEdit, not just its summary, into the text box; Done writes it
     * back into the same object, so the vector needs no update.
     */
    public void editValuable() {
        this.textBox.setCommandListener(this);
        this.textBox.setString(this.toEdit.toString());
        this.task = "editValuable";
        Command[] c = new Command[2];
        c[0] = CMD_DONE;
        c[1] = CMD_CANCEL;
        this.textBox.setMenus(c);
        this.display.setCurrent(this.textBox);
    }

    /**
     * Asks before deleting toEdit; Yes removes it and No returns to the summary, and both end in
     * init so the list is redrawn.
     */
    public void deleteValuable() {
        if(this.deleteAlert==null) {
            this.deleteAlert = new GenericAlert("Are you sure?", "", null, AlertType.CONFIRMATION);
            this.deleteAlert.setCommandListener(this);
        }
        // Example: an entry whose first line is "Bank" gives "Delete valuable Bank?".
        this.deleteAlert.setString("Delete valuable ".concat(this.toEdit.getSummary()).concat("?"));
        this.CMD_YES = new Command("Yes", Command.OK, 1);
        this.CMD_NO = new Command("No", Command.CANCEL, 1);
        Command[] c = new Command[2];
        c[0] = this.CMD_YES;
        c[1] = this.CMD_NO;
        this.deleteAlert.setMenus(c);
        this.task = new String("deleteValuable");
        // summaryForm is given as the screen to show once the alert is dismissed.
        this.display.setCurrent(this.deleteAlert, this.summaryForm);
    }

    /**
     * Shows one entry in full with its first line as title; toEdit is set here so Edit, Delete,
     * Next and Previous act on this entry.
     */
    public void showValuable(Valuable v) {
        if(this.showValuableForm==null) {
            this.showValuableForm = new GenericForm("Detail");
        }
        this.showValuableForm.deleteAll();
        this.toEdit=v;
        this.showValuableForm.setTitle(this.toEdit.getSummary());
        this.showValuableForm.append(this.toEdit.toString());
        this.CMD_NEXT = new Command("Next valuable", "Next", Command.OK, 2);
        this.CMD_PREVIOUS = new Command("Previous valuable", "Previous", Command.OK, 2);
        this.CMD_EDIT = new Command("Edit", Command.OK, 2);
        this.CMD_DELETE = new Command("Delete", Command.OK, 2);
        this.CMD_SUMMARY = new Command("To summary", Command.CANCEL, 1);
        this.CMD_EXIT = new Command("Save & exit", "Exit", Command.OK, 2);
        // c[0] is filled last but holds the summary command; setMenus adds the commands in index
        // order, not assignment order.
        Command[] c = new Command[6];
        c[1] = this.CMD_NEXT;
        c[2] = this.CMD_PREVIOUS;
        c[3] = this.CMD_EDIT;
        c[4] = this.CMD_DELETE;
        c[0] = this.CMD_SUMMARY;
        c[5] = this.CMD_EXIT;
        this.showValuableForm.setMenus(c);
        this.showValuableForm.setCommandListener(this);
        this.display.setCurrent(this.showValuableForm);
    }

    /**
     * i must lie within 0..size-1, since elementAt throws otherwise.
     */
    public void showValuable(int i) {
        this.toEdit=(Valuable)this.valuables.elementAt(i);
        this.showValuable(this.toEdit);
    }

    /**
     * Writes all entries as one string into record 1 of the "data" store and exits only when the
     * write succeeds.
     */
    public void saveExit() {
        String record = new String("");
        for(int i=0; i<this.valuables.size(); i++) {
            Valuable v=(Valuable)this.valuables.elementAt(i);
            // Example: entries "a" and "b\nc" give
            // "<Valuable>a</Valuable><Valuable>b\nc</Valuable>", the form loadData splits again.
            record=record.concat(v.dehydrate());
        }
        try {
            // Opening with true creates the store on the first save.
            this.recordStore=RecordStore.openRecordStore("data",true);
            byte[] data=record.getBytes();
            // A next record ID of 1 means no record was ever added, so the record is created;
            // otherwise record 1 is overwritten.
            if(this.recordStore.getNextRecordID()==1) {
                this.recordStore.addRecord(data, 0, data.length);
            } else {
                this.recordStore.setRecord(1, data, 0, data.length);
            }
            this.recordStore.closeRecordStore();
        } catch(RecordStoreException rse) {
            System.out.println(rse);
            rse.printStackTrace();
            try { this.recordStore.closeRecordStore(); } catch(Exception e) {}
            // On failure the app stays open with the entries still in memory, so the user can
            // choose Save & exit again.
            this.display.setCurrent(new Alert("Not saved!", "Your valuables could not be saved", null, AlertType.ERROR));
            return;
        }
        
        this.destroyApp(false);
        this.notifyDestroyed();
    }

    /**
     * Dispatches on the identity of the Command; Done, Cancel and Yes are shared by several
     * screens, so their meaning comes from task, set by the screen method called last.
     */
    public void commandAction(Command cmd, Displayable displayable) {
        // The default dismiss command is only logged; the display moves on by itself.
        if(cmd==Alert.DISMISS_COMMAND) {
            System.out.println("DISMISS_COMMAND received");
        } else if(cmd==CMD_CANCEL) {
            // Cancel on a form opened from the summary goes back to it; on the set and enter forms
            // it closes the app.
            if(this.task.equals("change") || this.task.equals("addValuable") || this.task.equals("editValuable")) {
                this.init();
            } else {
                this.destroyApp(false);
                this.notifyDestroyed();
            }
        } else if(cmd==this.CMD_NO) {  //revert to summary
            this.init();
        } else if(cmd==CMD_DONE) {
            if(this.task.equals("set")) {
                // A mismatch clears both fields and shows an error alert, after which the display
                // returns to this form for another try.
                if(!passwordField.getString().equals(confirmField.getString())) {
                    Alert mismatchAlert = new Alert("Mismatch!", "Your passwords must be identical", null, AlertType.ERROR);
                    this.passwordField.setString("");
                    this.confirmField.setString("");
                    this.display.setCurrent(mismatchAlert);
                } else {
                    Password.setPassword(this.passwordField.getString());
                    // setPassword ignores an empty string, so on first run an empty password
                    // leaves none set and the app closes.
                    if(!Password.isSet()) {
                        this.destroyApp(false);
                        this.notifyDestroyed();
                    } else {
                        this.init();
                    }
                }
            } else if(this.task.equals("enter")) {
                if(!(Password.validate(this.passwordField.getString()))) {
                    this.destroyApp(false);
                    this.notifyDestroyed();
                } else {
                    this.init();
                }
            } else if(this.task.equals("change")) {
                // A wrong old password closes the app, as on the enter form.
                if(!(Password.validate(this.oldPasswordField.getString()))) {
                    this.destroyApp(false);
                    this.notifyDestroyed();
                } else if(!passwordField.getString().equals(confirmField.getString())) {
                    Alert mismatchAlert = new Alert("Mismatch!", "Your passwords must be identical", null, AlertType.ERROR);
                    this.passwordField.setString("");
                    this.confirmField.setString("");
                    this.oldPasswordField.setString("");
                    this.display.setCurrent(mismatchAlert);
                } else {
                    Password.setPassword(this.passwordField.getString());
                    // A password already exists here, so an empty new password keeps the old one
                    // and isSet stays true; the user returns to the summary with the password
                    // unchanged.
                    if(!Password.isSet()) {
                        this.destroyApp(false);
                        this.notifyDestroyed();
                    } else {
                        this.init();
                    }
                }
            } else if(this.task.equals("addValuable")) {
                // The new entry is appended, so it appears last in the summary list.
                this.valuables.addElement(new Valuable(this.textBox.getString()));
                this.init();
            } else if(this.task.equals("editValuable")) {
                this.toEdit.setString(this.textBox.getString());
                this.showValuable(this.toEdit);
            } else {
                System.out.println("Task not implemented");
            }
        } else if(cmd==this.CMD_YES) {
            // Yes deletes only while the delete task is active; removeElement drops the first
            // element equal to toEdit, which here is that same object.
            if(this.task.equals("deleteValuable")) {
                this.valuables.removeElement(this.toEdit);
            }
            this.init();
        } else if(cmd==this.CMD_ADD_VALUABLE) {
            this.addValuable();
        } else if(cmd==this.CMD_EDIT) {
            this.editValuable();
        } else if(cmd==this.CMD_DELETE) {
            this.deleteValuable();
        } else if(cmd==this.CMD_CHANGE_PASSWORD) {
            this.changePassword();
        } else if(cmd==this.CMD_EXIT) {
            this.saveExit();
        } else if(cmd==this.CMD_SELECT) {
            this.showValuable(this.choiceGroup.getSelectedIndex());
        } else if(cmd==this.CMD_SUMMARY) {
            this.init();
        } else if(cmd==this.CMD_NEXT) {
            // Wraps round the list. Example: with 3 entries, Next from index 2 gives 3, which
            // resets to 0.
            int i=this.valuables.indexOf(this.toEdit);
            i++;
            if(i>=this.valuables.size()) {
                i=0;
            }
            this.showValuable(i);
        } else if(cmd==this.CMD_PREVIOUS) {
            // Example: Previous from index 0 gives -1, which becomes size-1, the last entry.
            int i=this.valuables.indexOf(this.toEdit);
            i--;
            if(i<0) {
                i=this.valuables.size()-1;
            }
            this.showValuable(i);
        } else {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Names the action that Done, Cancel or Yes will apply: "set", "enter", "change",
     * "addValuable", "editValuable" or "deleteValuable".
     */
    private String task = new String("");
    /**
     * Holds Valuable objects in the order they are shown, stored and cycled through.
     */
    private Vector valuables = new Vector();
    private ChoiceGroup choiceGroup;
    private Valuable toEdit; //shown, edited or deleted

    private GenericForm summaryForm;
    private GenericForm setPasswordForm;
    private GenericForm enterPasswordForm;
    private GenericForm changePasswordForm;
    private GenericForm showValuableForm;
    /**
     * One text box serves both add and edit, and its 500-character limit bounds each entry's
     * content.
     */
    private GenericTextBox textBox = new GenericTextBox("Content", "", 500, TextField.ANY);
    private GenericAlert deleteAlert;


    /**
     * Shared by loadData and saveExit; each opens and closes it within one call.
     */
    private RecordStore recordStore;
}
