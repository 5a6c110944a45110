/*
 * Tests DataSafe by starting it in MicroEmulator's headless mode with file-backed record stores
 * and firing its commands, checking which titled screen comes next. Each test chains helpers:
 * start launches the app, enter fills the current screen's fields, fire runs a command through act
 * and then polls waitFor, and fireAndEnd waits for the MIDlet to stop being current. The midlet
 * field holds the most recently started instance, and display and screen read through it, so start
 * must run before the other helpers. Record stores are wiped before each test, so each test begins
 * with a first start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Drives DataSafe in MicroEmulator's headless device as a user does.
public class DataSafeTest {

    @Test
    public void firstStartSetsThePassword() throws Exception {
        this.start("Set password");
        // Blank passwords are expected to end the app, so the next start still asks to set a
        // password.
        this.enter("", "");
        this.fireAndEnd("Done");
        this.start("Set password");
        this.enter("pw", "other");
        // A mismatch shows an alert, and dismissing it returns to the same form for another try.
        this.fire("Done", "Mismatch!");
        this.fire(Alert.DISMISS_COMMAND, "Set password");
        this.enter("pw", "pw");
        this.fire("Done", "Summary");
        assertArrayEquals(new String[0], this.summary());
    }

    @Test
    public void laterStartAsksForThePassword() throws Exception {
        this.firstStart();
        this.fireAndEnd("Save & exit");
        this.start("Enter password");
        // A wrong password ends the app, so the following start asks for the password again.
        this.enter("wrong");
        this.fireAndEnd("Done");
        this.laterStart("pw");
    }

    @Test
    public void addItemListsItsFirstLine() throws Exception {
        this.firstStart();
        this.add("first");
        this.add("second\nmore");
        this.fire("Add item", "Content");
        // Cancel discards the typed text, so only the two added items stay listed, each by its
        // first line.
        this.enter("dropped");
        this.fire("Cancel", "Summary");
        assertArrayEquals(new String[] {"first", "second"}, this.summary());
    }

    @Test
    public void selectShowsAnItemAndBrowsesAround() throws Exception {
        this.firstStart();
        this.add("a");
        this.add("b\nmore");
        this.add("c");
        this.select(1, "b");
        assertEquals("b\nmore", this.body());
        // Browsing wraps around: next from the last item (c) shows the first (a), and previous
        // from a shows c again.
        this.fire("Next valuable", "c");
        this.fire("Next valuable", "a");
        this.fire("Previous valuable", "c");
        this.fire("To summary", "Summary");
    }

    @Test
    public void editChangesTheShownItem() throws Exception {
        this.firstStart();
        this.add("old\ntext");
        this.select(0, "old");
        this.fire("Edit", "Content");
        // The edit box is expected to open filled with the item's full text.
        assertEquals("old\ntext", ((TextBox) this.screen()).getString());
        this.enter("new\ntext");
        this.fire("Done", "new");
        assertEquals("new\ntext", this.body());
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        this.firstStart();
        this.add("a");
        this.add("b");
        this.select(0, "a");
        this.fire("Delete", "Are you sure?");
        assertEquals("Delete valuable a?", ((Alert) this.screen()).getString());
        this.fire("No", "Summary");
        assertArrayEquals(new String[] {"a", "b"}, this.summary());
        this.select(0, "a");
        this.fire("Delete", "Are you sure?");
        this.fire("Yes", "Summary");
        assertArrayEquals(new String[] {"b"}, this.summary());
    }

    @Test
    public void changePassword() throws Exception {
        this.firstStart();
        this.fire("Change password", "Change password");
        // A wrong current password ends the app without a change, so the next start still opens
        // with pw.
        this.enter("wrong", "new", "new");
        this.fireAndEnd("Done");
        this.laterStart("pw");
        this.fire("Change password", "Change password");
        this.enter("pw", "new", "other");
        this.fire("Done", "Mismatch!");
        this.fire(Alert.DISMISS_COMMAND, "Change password");
        this.enter("pw", "new", "new");
        this.fire("Done", "Summary");
        this.fireAndEnd("Save & exit");
        this.start("Enter password");
        this.enter("pw");
        // After the change, the old password ends the app and only the new one opens it.
        this.fireAndEnd("Done");
        this.laterStart("new");
    }

    @Test
    public void anEmptyNewPasswordKeepsTheOldOne() throws Exception {
        this.firstStart();
        this.fire("Change password", "Change password");
        // Empty new entries are accepted but leave pw as the password, which the next start
        // confirms.
        this.enter("pw", "", "");
        this.fire("Done", "Summary");
        this.fireAndEnd("Save & exit");
        this.laterStart("pw");
    }

    @Test
    public void saveAndExitKeepsTheItemsForTheNextStart() throws Exception {
        this.firstStart();
        this.fireAndEnd("Save & exit");
        this.laterStart("pw");
        assertArrayEquals(new String[0], this.summary());
        this.add("a");
        this.add("b\nmore");
        // This takes the first entry under .microemulator, relying on the @Before wipe having left
        // only the directory the emulator made for this app's stores.
        File store = new File(new File(System.getProperty("user.home"), ".microemulator").listFiles()[0], "data.rs");
        assertTrue(store.delete() && store.mkdir()); // the store can't be written
        // With a directory where the file belongs, the save fails and the alert leads back to the
        // summary, not to the end of the app.
        this.fire("Save & exit", "Not saved!");
        this.fire(Alert.DISMISS_COMMAND, "Summary");
        // Removing the empty directory lets the next save write the store normally.
        assertTrue(store.delete());
        this.fireAndEnd("Save & exit");
        this.laterStart("pw");
        assertArrayEquals(new String[] {"a", "b"}, this.summary());
        // as the host does when its window is minimized and restored
        MIDletBridge.getMIDletAccess(this.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(this.midlet).startApp();
        // Resuming is expected to ask for the password again before the items show.
        this.waitFor("Enter password");
        this.enter("pw");
        this.fire("Done", "Summary");
        assertArrayEquals(new String[] {"a", "b"}, this.summary());
        this.select(1, "b");
        assertEquals("b\nmore", this.body());
    }

    private MIDlet midlet;

    @Before
    public void emptyRecordStores() {
        // Each test gets an empty store directory, so every app start behaves as the very first
        // one.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles gives null for plain files and missing paths, which ends the recursion, and
        // children go first because File.delete fails on a non-empty directory.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    // the next start of the app, as the host does it
    private void start(String title) throws Exception {
        // Using --rms file puts the stores on disk, so data lasts from one start to the next
        // within a test and the test can block the store file.
        Headless.main(new String[] {"--rms", "file", "DataSafe"});
        this.midlet = MIDletBridge.getCurrentMIDlet();
        this.waitFor(title);
    }

    private void firstStart() throws Exception {
        this.start("Set password");
        this.enter("pw", "pw");
        this.fire("Done", "Summary");
    }

    private void laterStart(String password) throws Exception {
        this.start("Enter password");
        this.enter(password);
        this.fire("Done", "Summary");
    }

    private void add(String text) throws Exception {
        this.fire("Add item", "Content");
        this.enter(text);
        this.fire("Done", "Summary");
    }

    private void select(int index, String title) throws Exception {
        ((ChoiceGroup) ((Form) this.screen()).get(0)).setSelectedIndex(index, true);
        this.fire("Select", title);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
    }

    private Displayable screen() {
        return this.display().getCurrent();
    }

    private String[] summary() {
        // The summary form's first item is a ChoiceGroup, and its strings are the listed items in
        // order.
        ChoiceGroup group = (ChoiceGroup) ((Form) this.screen()).get(0);
        String[] items = new String[group.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = group.getString(i);
        }
        return items;
    }

    private String body() {
        return ((StringItem) ((Form) this.screen()).get(0)).getText();
    }

    // sets the strings of the current screen's text fields, in order
    private void enter(String... strings) {
        Displayable screen = this.screen();
        for (int i = 0; i < strings.length; i++) {
            // A TextBox holds one string, so each further string overwrites the last one, while on
            // a Form the i-th item must be a TextField.
            if (screen instanceof TextBox) {
                ((TextBox) screen).setString(strings[i]);
            } else {
                ((TextField) ((Form) screen).get(i)).setString(strings[i]);
            }
        }
    }

    private void fire(String label, String title) throws Exception {
        this.fire(this.command(label), title);
    }

    private void fire(Command command, String title) throws Exception {
        this.act(command);
        this.waitFor(title);
    }

    private void fireAndEnd(String label) throws Exception {
        this.act(this.command(label));
        // This polls every 10 ms, about five seconds in all, until the current MIDlet is no longer
        // the started one.
        for (int i = 0; MIDletBridge.getCurrentMIDlet() == this.midlet; i++) {
            if (i > 500) {
                fail("the MIDlet did not end after " + label);
            }
            Thread.sleep(10);
        }
    }

    // as a key press does: on the emulator's event thread, after the events queued before it
    private void act(final Command command) throws Exception {
        final DisplayAccess display = this.display();
        // The screen is captured now, so the command goes to the screen it was found on even if
        // the screen changes before the task runs.
        final Displayable screen = this.screen();
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially queues the action behind pending UI events, and countDown sits in finally
        // so a throwing handler still releases the wait below.
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    display.commandAction(command, screen);
                } finally {
                    done.countDown();
                }
            }
        });
        assertTrue("no answer to " + command.getLabel(), done.await(5, TimeUnit.SECONDS));
    }

    private Command command(String label) {
        // Commands are matched by label on the current screen only, and with duplicate labels the
        // first one wins.
        Vector commands = this.display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        throw new AssertionError("no command " + label + " on " + this.screen().getTitle());
    }

    private void waitFor(String title) throws Exception {
        // A null screen counts as not yet shown, and the poll gives up after about five seconds,
        // at 501 tries of 10 ms.
        for (int i = 0; this.screen() == null || !title.equals(this.screen().getTitle()); i++) {
            if (i > 500) {
                fail("expected the screen " + title + ", not " + (this.screen() == null ? null : this.screen().getTitle()));
            }
            Thread.sleep(10);
        }
    }
}
