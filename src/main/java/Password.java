/*
 * Keeps the single app password in static state, backed by record 1 of the "password" record
 * store. load reads it, setPassword replaces and saves it, and isSet and validate answer from the
 * in-memory copy, so load must run before they reflect the stored value.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class Password {
    public static boolean isSet() {
        // content stays null until load finds a record or a non-empty password is set.
        return Password.content != null;
    }

    public static boolean validate(String s) {
        return Password.content.equals(s);
    }

    private static void save() {
        if(isSet()) {
            try {
                recordStore=RecordStore.openRecordStore("password",true);
                byte[] data=Password.content.getBytes();
                // A next record ID of 1 means nothing was saved yet, so the record is added; later
                // saves overwrite record 1.
                if(recordStore.getNextRecordID()==1) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
                recordStore.closeRecordStore();
            } catch(RecordStoreException rse) {
                System.out.println(rse);
                rse.printStackTrace();
                try { recordStore.closeRecordStore(); } catch(Exception e) {}
            }
        }
    }

    public static void load() {
        try {
            recordStore = RecordStore.openRecordStore("password",false);
            byte[] data=recordStore.getRecord(1);
            content = new String(data);
            recordStore.closeRecordStore();
        } catch(RecordStoreException rse) {
            try { recordStore.closeRecordStore(); } catch(Exception e) {}
        }
    }

    public static void setPassword(String s) {
        //empty passwords are ignored
        if(s.length()>0) {
            content = s;            
        }
        // save runs even when the input was ignored, rewriting the current password if one is set.
        save();
    }

    private static String content;
    private static RecordStore recordStore;
}
