/*
 * Binds each SettingItem to a recycled two-text row that shows the localized title and the current
 * value. Values are read from the PreferencesStore on every bind, so notifyDataSetChanged after a
 * setting changes is enough to show the new on or off text.
 */
package com.garvelor.moneyrace2.library;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsAdapter extends ArrayAdapter<SettingItem> {
    private ArrayList<SettingItem> items;
    private Activity activity;
    private PreferencesStore settings;

    public SettingsAdapter(Activity a, int textViewResourceId, ArrayList<SettingItem> objects, PreferencesStore userSettings) {
        super(a, textViewResourceId, objects);
        items = objects;
        activity = a;
        settings = userSettings;
    }

    public static class SettingViewHolder {
        public TextView nameView;
        public TextView valueView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        SettingViewHolder holder;

        // Reuses the cards-list row layout, whose tv_name and tv_value views hold the title and
        // the value; the holder saves these lookups when rows are recycled.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listitem_for_cardslist, null);

            // -- initialize the view holder
            holder = new SettingViewHolder();
            holder.nameView = (TextView) v.findViewById(R.id.tv_name);
            holder.valueView = (TextView) v.findViewById(R.id.tv_value);

            v.setTag(holder);
        } else {
            holder = (SettingViewHolder) v.getTag();
        }

        SettingItem item = items.get(position);

        if (item != null) {
            holder.nameView.setText(item.getTitle(activity));

            // -- skip the "on/off" text for delete game account setting
            if (item.getType() == 99) {
                // setText with an int treats it as a string resource id, so this row shows a fixed
                // label instead of on or off.
                holder.valueView.setText(StringIds.setting_delete_game_account_value);
            } else {
                holder.valueView.setText((item.isEnabled(settings)) ? activity.getString(StringIds.on) : activity.getString(StringIds.off));
            }
        }

        return v;
    }
}
