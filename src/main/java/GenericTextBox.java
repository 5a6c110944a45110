/*
 * Text box whose commands are replaced as a group: setMenus removes those it added before, then
 * adds and records the new ones, so a reused box shows only its latest menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

public class GenericTextBox extends TextBox {
    public GenericTextBox(String title, String content, int maxLength, int constraints) {
        super(title, content, maxLength, constraints);
    }
    public void setMenus(Command[] array) {
        for(int i=0; i<this.commands.size(); i++) {
            this.removeCommand((Command)this.commands.elementAt(i));
        }
        for(int n=0; n<array.length; n++) {
            this.addCommand(array[n]);
            this.commands.addElement(array[n]);
        }
    }
    private Vector commands = new Vector();
}
