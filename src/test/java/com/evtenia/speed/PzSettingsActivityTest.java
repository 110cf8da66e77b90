/*
 * Exercises the proxy settings screen under Robolectric, reading and writing the "EvteNiaClient"
 * shared preferences that the activity itself uses. Each test opens the screen, reaches its text
 * fields, check boxes and buttons by walking the view tree, then clicks Save or Cancel. Fields are
 * picked by their position in that walk, so the tests depend on the order of the four text fields
 * in the layout. The Cancel and empty-port tests assert that keys are absent, so they need the
 * preferences to start without those keys.
 */
package com.evtenia.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PzSettingsActivityTest {

    /**
     * Mode 0 is Context.MODE_PRIVATE, and the name must match the file the activity writes, or
     * every read here would return the fallback value.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("EvteNiaClient", 0);
    }

    /**
     * Depth-first pre-order walk: a matching view is added before its children, so the list
     * follows layout order. The same list is filled and returned, and the tests index into it.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
        return out;
    }

    private static Button button(PzSettingsActivity activity, String text) {
        for (Button b : find(activity.getWindow().getDecorView(), Button.class, new ArrayList<Button>())) {
            // CheckBox extends Button, so check boxes are skipped to match only real buttons by
            // their label. If no button has the label, an AssertionError carrying that label fails
            // the test.
            if (!(b instanceof CheckBox) && text.contentEquals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError(text);
    }

    /**
     * By the save assertions, index 0 is the server, 1 its port, 2 the collector IP and 3 the
     * collector port.
     */
    private static List<EditText> fields(PzSettingsActivity activity) {
        return find(activity.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
    }

    @Test
    public void opensWithDefaultsAndSaves() {
        PzSettingsActivity activity = Robolectric.setupActivity(PzSettingsActivity.class);
        List<EditText> fields = fields(activity);
        // Defaults: empty server, port 8811, collector port 56789. The collector IP default is not
        // checked.
        assertEquals("", fields.get(0).getText().toString());
        assertEquals("8811", fields.get(1).getText().toString());
        assertEquals("56789", fields.get(3).getText().toString());

        fields.get(0).setText("10.0.0.1");
        fields.get(1).setText("9000");
        fields.get(2).setText("127.0.0.1");
        fields.get(3).setText("4000");
        // Every box is ticked, so both dev_enabled and use_pz are expected true. The test doesn't
        // show which box drives which key.
        List<CheckBox> checks = find(activity.getWindow().getDecorView(), CheckBox.class, new ArrayList<CheckBox>());
        for (CheckBox check : checks) {
            check.setChecked(true);
        }
        button(activity, "Save").performClick();

        assertTrue(activity.isFinishing());
        assertEquals("10.0.0.1", prefs().getString("dev_server", null));
        // Ports are read back with getLong, so Save parses the text "9000" into a number before
        // storing it.
        assertEquals(9000, prefs().getLong("dev_port", 0));
        assertEquals("127.0.0.1", prefs().getString("dev_collector_ip", null));
        assertEquals(4000, prefs().getLong("dev_collector_port", 0));
        assertTrue(prefs().getBoolean("dev_enabled", false));
        assertTrue(prefs().getBoolean("use_pz", false));

        // A fresh activity must load the saved values back into its fields rather than show the
        // defaults.
        PzSettingsActivity reopened = Robolectric.setupActivity(PzSettingsActivity.class);
        assertEquals("10.0.0.1", fields(reopened).get(0).getText().toString());
        assertEquals("4000", fields(reopened).get(3).getText().toString());
    }

    @Test
    public void cancelStoresNothing() {
        PzSettingsActivity activity = Robolectric.setupActivity(PzSettingsActivity.class);
        fields(activity).get(0).setText("10.0.0.1");
        // Cancel closes the screen and drops the typed server, so dev_server is never written.
        button(activity, "Cancel").performClick();

        assertTrue(activity.isFinishing());
        assertFalse(prefs().contains("dev_server"));
    }

    @Test
    public void emptyPortStoresNothingAndStaysOpen() {
        PzSettingsActivity activity = Robolectric.setupActivity(PzSettingsActivity.class);
        List<EditText> fields = fields(activity);
        fields.get(0).setText("10.0.0.2");
        // One empty port blocks the whole save: the screen stays open and even the valid server
        // and collector IP are not stored. Validation therefore happens before any write.
        fields.get(1).setText("");
        fields.get(2).setText("127.0.0.1");
        button(activity, "Save").performClick();

        assertFalse(activity.isFinishing());
        assertFalse(prefs().contains("dev_server"));
        assertFalse(prefs().contains("dev_port"));
        assertFalse(prefs().contains("dev_collector_ip"));
    }
}
