package com.garvelor.moneyrace2.library;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.billing.BillingManager.ProductSummary;
import com.garvelor.moneyrace2.library.billing.ShopItem;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

/**
 * Adapter for store items; the buy controls appear only once a price is known or the item is free.
 */
public class StoreAdapter extends ArrayAdapter<ShopItem> {
    private ArrayList<ShopItem> items;
    private Activity activity;

    /**
     * Null until setPrices is called; until then every non-free item has no price and its buy
     * controls are hidden.
     */
    private List<ProductSummary> prices = null;

    public StoreAdapter(Activity a, int textViewResourceId, ArrayList<ShopItem> objects) {
        super(a, textViewResourceId, objects);
        items = objects;
        activity = a;
    }

    public static class StoreViewHolder {
        public ImageView ribbonFree;
        public ImageView topDeal;
        public FButton buyButton;
        public AutofitTextView priceView;
        public ImageView icon;
        public TextView nameView;
        public TextView descriptionView;
    }

    private void hideBuyControls(StoreViewHolder holder) {
        // -- hides buy button and price text
        holder.buyButton.setVisibility(View.GONE);
        holder.priceView.setVisibility(View.GONE);
    }

    private void showBuyControls(StoreViewHolder holder) {
        // -- shows buy button and price text
        holder.buyButton.setVisibility(View.VISIBLE);
        holder.priceView.setVisibility(View.VISIBLE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        StoreViewHolder holder;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listitem_for_storelist, null);

            // -- initialize the view holder
            holder = new StoreViewHolder();
            holder.ribbonFree = (ImageView) v.findViewById(R.id.iv_ribbon_free);
            holder.topDeal = (ImageView) v.findViewById(R.id.iv_top_deal);
            holder.buyButton = (FButton) v.findViewById(R.id.button_buy);
            holder.priceView = (AutofitTextView) v.findViewById(R.id.tv_price);
            holder.icon = (ImageView) v.findViewById(R.id.iv_icon);
            holder.nameView = (TextView) v.findViewById(R.id.tv_name);
            holder.descriptionView = (TextView) v.findViewById(R.id.tv_descrip);

            v.setTag(holder);
        } else {
            holder = (StoreViewHolder) v.getTag();
        }

        ShopItem item = items.get(position);

        if (item != null) {
            // -- show free ribbon on item icon if item is available for free
            holder.ribbonFree.setVisibility(item.isFreeItem() ? View.VISIBLE : View.GONE);

            // -- grab the formatted price for this product
            String formattedPrice = getPriceText(item);

            // An empty price string means the product was not found in the price list, so it
            // cannot be bought yet.
            if (AppUtils.isNotEmptyText(formattedPrice)) {
                // -- show or hide top deal icon based on whether item is marked as featured or not
                holder.topDeal.setVisibility(item.featured ? View.VISIBLE : View.GONE);

                // -- show buy button and price text
                showBuyControls(holder);
                holder.priceView.setText(formattedPrice);
            } else {
                // -- no price available: hide top deal icon
                holder.topDeal.setVisibility(View.GONE);

                // -- hide buy button and price text
                hideBuyControls(holder);
            }

            // -- remove the buy button and price text for grayed out items
            if (!item.isEnabled(activity)) {
                // Runs after the price branch so a disabled item loses its buy controls even when
                // a price exists.
                v.setAlpha(0.2f);
                hideBuyControls(holder);
            } else {
                // Restores full opacity for recycled rows that were dimmed.
                v.setAlpha(1.0f);
            }

            // -- set the product image from item object
            holder.icon.setImageDrawable(item.icon);

            // -- set product name and description
            holder.nameView.setText(item.title);
            // The description is parsed as HTML, so markup in it is rendered rather than shown as
            // text.
            holder.descriptionView.setText(Html.fromHtml(item.description));
        }

        return v;
    }

    private String getPriceText(ShopItem item) {
        // Free items skip the price lookup entirely and show the localized "free" text.
        if (item.isFreeItem()) {
            return activity.getString(StringIds.free);
        } else {
            // -- look up the price set for this product
            if (prices != null) {
                String key = item.getKey();

                // Linear scan by product id; the first match wins if ids repeat.
                for (int i = 0; i < prices.size(); i++) {
                    ProductSummary price = prices.get(i);

                    if (key.equals(price.productId)) {
                        return price.formattedPrice;
                    }
                }
            }
        }
        // An empty string signals "no price" to getView.
        return "";
    }

    /**
     * Does not refresh the list; callers must trigger a redraw to show the new prices.
     */
    public void setPrices(List<ProductSummary> formattedPrices) {
        prices = formattedPrices;
    }
}
