/*
 * Robolectric test of the settings rows. Each of the four toggle types is written through
 * PreferencesStore and then shown as on or off by SettingsAdapter. Reads always use a new store,
 * so the checks see the stored value rather than state held by one object. Type 99 is checked only
 * for the delete-account value it shows.
 */
package com.garvelor.moneyrace2.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings list: each toggle is kept by PreferencesStore and shown as on/off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class SettingItemTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Inflates the row at position with a new adapter and returns the text of its value view.
     */
    private String shown(ArrayList<SettingItem> items, int position, PreferencesStore store) {
        View row = new SettingsAdapter(activity, 0, items, store).getView(position, null, null);
        return ((TextView) row.findViewById(R.id.tv_value)).getText().toString();
    }

    @Test
    public void togglesAreKeptAndShown() {
        ArrayList<SettingItem> items = new ArrayList<>();
        // Types 0 to 3 are the toggles walked by the loop below; 99 becomes the fifth row at index
        // 4.
        for (int type : new int[] {0, 1, 2, 3, 99}) items.add(new SettingItem(type));

        for (int i = 0; i < 4; i++) {
            PreferencesStore store = new PreferencesStore(activity);
            items.get(i).setEnabled(store, false);
            assertFalse(items.get(i).isEnabled(new PreferencesStore(activity)));
            // Both the store and the adapter are new here, so the off text comes from what was
            // stored.
            assertEquals(activity.getString(StringIds.off), shown(items, i, new PreferencesStore(activity)));
            items.get(i).setEnabled(store, true);
            assertEquals(activity.getString(StringIds.on), shown(items, i, new PreferencesStore(activity)));
        }
        // Turning one setting off leaves the others on.
        items.get(3).setEnabled(new PreferencesStore(activity), false);
        // Row 2 still reads on after row 3 was turned off, since the loop left every toggle on.
        assertEquals(activity.getString(StringIds.on), shown(items, 2, new PreferencesStore(activity)));
        assertEquals(activity.getString(StringIds.setting_delete_game_account_value), shown(items, 4, new PreferencesStore(activity)));
    }
}
