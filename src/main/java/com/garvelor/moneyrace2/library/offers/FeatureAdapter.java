/*
 * List adapter that shows each offer feature string as one row, rendering the text as HTML so
 * markup in the remote text is formatted. Rows are recycled: a new row is inflated only when the
 * list supplies no convertView. A holder kept in the row's tag avoids repeating the text view
 * lookup.
 */
package com.garvelor.moneyrace2.library.offers;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.R;

import java.util.ArrayList;

public class FeatureAdapter extends ArrayAdapter<String> {

    private Activity activity;
    private ArrayList<String> features;

    /**
     * Caches the row's text view so recycled rows skip findViewById.
     */
    public static class FeatureViewHolder {
        public TextView descriptionView;
    }

    public FeatureAdapter(Activity context, int textViewResourceId, ArrayList<String> features) {
        super(context, textViewResourceId, features);
        this.features = features;
        this.activity = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        FeatureViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means layout parameters on the item's root element are
            // not applied by the list.
            view = inflater.inflate(R.layout.iap_offer_feature_listitem, null);

            viewHolder = new FeatureViewHolder();
            viewHolder.descriptionView = view.findViewById(R.id.tv_feature_description);

            view.setTag(viewHolder);
        } else {
            // Assumes every recycled row was inflated by this adapter and so carries a
            // FeatureViewHolder tag.
            viewHolder = (FeatureViewHolder) convertView.getTag();
        }

        String feature = this.features.get(position);
        // A null entry leaves whatever text the recycled row showed before.
        if (feature != null) {

            viewHolder.descriptionView.setText(Html.fromHtml(feature));
        }
        return view;
    }
}
