/*
 * Alert whose command set can be swapped as a whole: setMenus removes the commands it added on
 * earlier calls and then adds the given ones, recording each in a vector kept per instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class GenericAlert extends Alert {
    public GenericAlert(String title, String text, Image image, AlertType type) {
        super(title, text, image, type);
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
