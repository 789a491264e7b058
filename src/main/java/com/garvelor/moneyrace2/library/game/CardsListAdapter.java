/*
 * Binds a list of CardItem rows to views, using either a compact layout with a name and one value
 * or an extended layout with three value columns. The constructor sizes the value column once from
 * the longest value text. getView inflates or reuses a row, then sets its text, colours and
 * backgrounds from the item's highlight flags. In the extended layout it also colours the value3
 * column from the sign or wording of its text. Row views are cached in a ViewHolder stored as the
 * view's tag.
 */
package com.garvelor.moneyrace2.library.game;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.StringIds;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class CardsListAdapter extends ArrayAdapter<CardItem> {

    private ArrayList<CardItem> items;
    private Activity activity;
    /**
     * Pixel width applied to every value cell, computed only in the constructor.
     */
    int valueWidth;
    Boolean extendedLayout = false;

    /**
     * Caches the row's text views so reused rows skip findViewById; value2View and value3View stay
     * null in the compact layout.
     */
    public static class ViewHolder {
        public AutofitTextView nameView;
        public AutofitTextView valueView;
        public AutofitTextView value2View;
        public AutofitTextView value3View;
    }

    /**
     * Set this before rows are created: recycled views keep the layout they were inflated with,
     * and a compact row has no value2 or value3 views to fill.
     */
    public void setExtendedLayout(Boolean isExtended) {
        this.extendedLayout = isExtended;
    }

    public CardsListAdapter(Activity activity, int textViewResourceId, ArrayList<CardItem> items) {
        super(activity, textViewResourceId, items);

        this.items = items;
        this.activity = activity;

        // The width is the longest value length times a per-character size, capped at a maximum;
        // for example 6 characters at 10 px gives 60 px unless the cap is lower. An empty list
        // gives width 0, and items added later do not change it.
        int longestString = 0;
        for(int i = 0; i < items.size(); i++) {
            int length = items.get(i).value.length();
            if(length > longestString) {
                longestString = length;
            }
        }

        int singleCharWidth = this.activity.getResources().getDimensionPixelSize(R.dimen.card_list_values_per_character);
        int maxWidth = this.activity.getResources().getDimensionPixelSize(R.dimen.list_item_value_max_width);

        valueWidth = longestString * singleCharWidth;
        if(valueWidth > maxWidth)
            valueWidth = maxWidth;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(extendedLayout) {
                view = layoutInflater.inflate(R.layout.listitem_for_cardslist_2, null);

                holder = new ViewHolder();
                holder.nameView = (AutofitTextView) view.findViewById(R.id.tv_name);
                holder.valueView = (AutofitTextView) view.findViewById(R.id.tv_value);
                holder.value2View = (AutofitTextView) view.findViewById(R.id.tv_value_2);
                holder.value3View = (AutofitTextView) view.findViewById(R.id.tv_value_3);

            } else {
                view = layoutInflater.inflate(R.layout.listitem_for_cardslist, null);

                holder = new ViewHolder();
                holder.nameView = (AutofitTextView) view.findViewById(R.id.tv_name);
                holder.valueView = (AutofitTextView) view.findViewById(R.id.tv_value);

            }
            // The holder is stored on the view's tag so the recycled branch below can recover it.
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        CardItem i = items.get(position);
        if(i != null) {
            holder.nameView.setText(i.name);
            holder.valueView.setText(i.value);
            holder.valueView.setWidth(valueWidth);

            // A highlighted name gets a red-toned colour when the item uses the red background and
            // the special colour otherwise.
            if(i.highlighted) {

                if(i.backgroundRes == R.drawable.card_item_value_red_bg) {
                    holder.nameView.setTextColor(activity.getResources().getColor(R.color.cancel_darker));

                } else {

                    holder.nameView.setTextColor(activity.getResources().getColor(R.color.special));
                }

                //Set Background
                holder.valueView.setBackgroundResource(i.backgroundRes);
                if(i.highlightExtra && extendedLayout) {
                    holder.value2View.setBackgroundResource(i.backgroundRes);
                    holder.value3View.setBackgroundResource(i.backgroundRes);
                } else if(extendedLayout) {
                    holder.value2View.setBackgroundResource(R.drawable.card_item_value_bg);
                }
            } else {
                holder.nameView.setTextColor(activity.getResources().getColor(R.color.background_darkblue));

                //Set Background
                holder.valueView.setBackgroundResource(R.drawable.card_item_value_bg);
                if(extendedLayout) {
                    holder.value2View.setBackgroundResource(R.drawable.card_item_value_bg);
                    holder.value3View.setBackgroundResource(R.drawable.card_item_value_bg);
                }
            }

            // This runs after the highlight branch, so a non-null value3 always gets its
            // background from its text, replacing any set earlier.
            if(extendedLayout) {
                holder.value2View.setText(i.value2);
                holder.value3View.setText(i.value3);

                if(i.value3 != null) {
                    holder.value3View.setVisibility(View.VISIBLE);

                    //GREEN
                    if(i.value3.startsWith("+") || i.value3.equals(activity.getString(StringIds.yes)) || i.skipValueCheck) {
                        holder.value3View.setBackgroundResource(R.drawable.card_item_value_green_bg);

                        //RED
                    } else if (i.value3.startsWith("-") || i.value3.equals(activity.getString(StringIds.no))) {
                        holder.value3View.setBackgroundResource(R.drawable.card_item_value_red_bg);

                        //Standard
                    } else {
                        holder.value3View.setBackgroundResource(R.drawable.card_item_value_bg);
                    }

                } else {
                    // A null value3 hides the column; an empty string still shows it.
                    holder.value3View.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is ignored instead of being passed to the base adapter.
        if (observer != null)
            super.unregisterDataSetObserver(observer);
    }
}
