package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Simple settings store for one byte values, -1 marks a value that is not set.
 * All values are saved in one RecordStore called {MidletName}_settings.
 */
public class SettingsStore {
    private String appName;
    private int[] keys;
    private byte[] values;

    /**
     * Create settings store. A new store is filled with -1 for every key,
     * which getSetting() replaces with the given default value.
     *
     * @param app The MIDlet whose name is used for the RecordStore.
     * @param keys The keys of the settings, one record per key.
     */
    public SettingsStore(MIDlet app, int[] keys) {
        // Store name comes from the MIDlet-Name property, so every MIDlet with the same name
        // shares these settings.
        appName = app.getAppProperty("MIDlet-Name");
        this.keys = keys;
        values = new byte[keys.length];
        // Values that cannot be read stay unset.
        for (int i = 0; i < keys.length; i++) {
            values[i] = -1;
        }

        RecordStore rsSettings = null;
        try {
            rsSettings = RecordStore.openRecordStore(appName + "_settings", true);

            // check if record must be filled with unset values
            if (rsSettings.getNumRecords() == 0) {
                for (int i = 0; i < keys.length; i++) {
                    // Record IDs start at 1, so record i + 1 holds keys[i]; the records must be
                    // added in key order.
                    rsSettings.addRecord(new byte[]{-1}, 0, 1);
                }
            } else { // read values
                for (int i = 0; i < keys.length; i++) {
                    // This assumes the store has at least keys.length records; if keys are added
                    // later, reading the missing records fails.
                    values[i] = rsSettings.getRecord(i + 1)[0];
                }
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } finally {
            // close, also after a failed read
            try {
                rsSettings.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    public byte getSetting(int key, byte defaultValue) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {

                // if value is 0xFF use default value instead
                if (values[i] == -1) {
                    // A value of -1 can never be stored on purpose, because it is read back as
                    // "unset".
                    values[i] = defaultValue;
                    save(i);
                }
                return values[i];
            }
        }
        // An unknown key returns the default but stores nothing.
        return defaultValue;
    }

    public void setSetting(int key, byte value) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                values[i] = value;
                save(i);
            }
        }
    }

    private void save(int pos) {
        RecordStore rsSettings = null;
        try {
            rsSettings = RecordStore.openRecordStore(appName + "_settings", false);
            // Each save opens and closes the store, so every setting change is written at once.
            rsSettings.setRecord(pos + 1, new byte[]{values[pos]}, 0, 1);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } finally {
            try {
                rsSettings.closeRecordStore();
            } catch (Exception e) {}
        }
    }
}
