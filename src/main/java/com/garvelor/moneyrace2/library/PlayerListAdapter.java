/*
 * Binds each PlayerItem to a recycled player row showing the avatar, name, premium badge, turn
 * label, bankruptcy stamp, level and profession, and a passive income bar. A row's child views are
 * looked up once and cached in a PlayerViewHolder stored as the view's tag. The bar width is
 * scaled from the background width measured on the first row where it is nonzero, and that width
 * is then reused for every row.
 */
package com.garvelor.moneyrace2.library;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.image.loader.ImageDisplay;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class PlayerListAdapter extends ArrayAdapter<PlayerItem> {
    private ArrayList<PlayerItem> players;
    private Activity activity;
    private Boolean showTurnNumbers;
    // -- bar width shared by all rows, taken from the first measured bar background
    private int barWidth = 0;

    public PlayerListAdapter(Activity a, int textViewResourceId, ArrayList<PlayerItem> objects, Boolean showNumbers) {
        super(a, textViewResourceId, objects);
        players = objects;
        activity = a;
        showTurnNumbers = showNumbers;
    }

    /**
     * Caches a row's child views so recycled rows skip the findViewById lookups.
     */
    public static class PlayerViewHolder {
        public CircleImageView avatar;
        public TextView nameView;
        public TextView turnView;
        public TextView professionView;
        public ImageView passiveBarBg;
        public ImageView passiveBar;
        public TextView incomeView;
        public ImageView bankruptStamp;
        public ImageView premiumBadge;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        PlayerViewHolder holder;

        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder attached; otherwise the holder comes back from the tag.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listitem_for_playerslist, null);

            holder = new PlayerViewHolder();
            holder.avatar = (CircleImageView) v.findViewById(R.id.iv_profile_pic);
            holder.nameView = (TextView) v.findViewById(R.id.tv_player_name);
            holder.turnView = (TextView) v.findViewById(R.id.tv_player_turn);
            holder.professionView = (TextView) v.findViewById(R.id.tv_player_profession_and_level);
            holder.passiveBarBg = (ImageView) v.findViewById(R.id.iv_player_passive_income_bar_bg);
            holder.passiveBar = (ImageView) v.findViewById(R.id.iv_player_passive_income_bar);
            holder.incomeView = (TextView) v.findViewById(R.id.tv_player_passive_income);

            holder.bankruptStamp = (ImageView) v.findViewById(R.id.iv_bankruptcy_stamp);
            holder.premiumBadge = (ImageView) v.findViewById(R.id.iv_premium_badge);

            v.setTag(holder);
        } else {
            holder = (PlayerViewHolder) v.getTag();
        }

        PlayerItem p = players.get(position);

        if (p != null) {
            // The literal "nopic" marks a player without a picture; any other value is handed to
            // the shared ImageDisplay as an image URL.
            if (!p.picUrl.equals("nopic")) {
                ImageDisplay.getInstance().displayWithOptions(p.picUrl, holder.avatar);
            } else {
                holder.avatar.setImageResource(R.drawable.profile_pic_placeholder);
            }

            // -- add player name to text view
            holder.nameView.setText(p.name);

            // -- show premium badge if player is premium member
            if (p.premium) {
                // Each visibility is set in both branches because a recycled row may still show
                // the previous player's state.
                holder.premiumBadge.setVisibility(View.VISIBLE);
            } else {
                holder.premiumBadge.setVisibility(View.GONE);
            }

            // -- show turn order numbers
            if (showTurnNumbers) {
                // Numbers are 1-based, so position 0 shows 1 on the green background.
                holder.turnView.setText(String.valueOf((position + 1)));

                if (position == 0) {
                    holder.turnView.setBackgroundResource(R.drawable.card_item_value_green_bg);
                } else {
                    holder.turnView.setBackgroundResource(R.drawable.card_item_value_bg);
                }
            } else {
                // -- show current turn or "next" label for turn indicator
                // -- we're always assuming player at index 0 is the player on current turn
                if (position == 0) {
                    holder.turnView.setText(activity.getString(StringIds.current_turn));
                    holder.turnView.setBackgroundResource(R.drawable.card_item_value_green_bg);
                    holder.turnView.setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    holder.turnView.setText(activity.getString(StringIds.next_turn));
                    holder.turnView.setBackgroundResource(R.drawable.card_item_value_bg);
                    holder.turnView.setVisibility(View.VISIBLE);
                } else {
                    // Rows from the third one on hide the label entirely.
                    holder.turnView.setVisibility(View.GONE);
                }
            }

            // -- hide bankruptcy stamp if player is still in race, show stamp if bankrupt
            if (p.inRace) {
                holder.bankruptStamp.setVisibility(View.GONE);
            } else {
                holder.bankruptStamp.setVisibility(View.VISIBLE);
            }

            // -- show profession and level number
            String proflvl = "Lv. " + p.level + " - " + p.profession;
            holder.professionView.setText(proflvl);

            // -- SHOW PASSIVE INCOME STATISTICS -----------------------------

            // -- passive income percentage
            int passiveIncome = p.passiveIncome;


            // -- format passive income digits
            holder.incomeView.setText(AppUtils.formatNumber(passiveIncome) + "%");

            // -- clamp the value to 0..100 for the progress bar
            int value = passiveIncome;

            // The text above shows the raw percentage and only the bar uses the clamped value, so
            // 150 is printed as 150 with a percent sign while the bar is drawn full.
            if (value > 100) {
                value = 100;
            } else if (value < 0) {
                value = 0;
            }

            // -- measure the full width of the passive income bar background once
            if (barWidth == 0) {
                // getMeasuredWidth is 0 before the row has been measured, so early rows keep
                // barWidth 0 and draw a zero-width bar until a later bind finds a measured width.
                int tempWidth = holder.passiveBarBg.getMeasuredWidth();

                if (tempWidth > 0) {
                    barWidth = tempWidth;
                }
            }

            // -- draw a 1% bar as 2% wide
            if (value == 1) {
                value = 2;
            }

            // Example: barWidth 300 and value 45 give 300 * 45 / 100 = 135 px; a value of 1,
            // raised to 2, gives 6 px. Multiplying before dividing keeps small percentages from
            // truncating to zero.
            int width = barWidth * value / 100;

            // The cast requires the bar's parent in the row layout to be a RelativeLayout; any
            // other parent throws ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.passiveBar.getLayoutParams();
            params.width = width;
            holder.passiveBar.setLayoutParams(params);

            // After clamping, only exactly 100 reaches this branch, so the full image is used for
            // any income at or above the cap.
            if (value >= 100) {
                holder.passiveBar.setImageResource(R.drawable.passive_income_bar_full);
            } else {
                holder.passiveBar.setImageResource(R.drawable.passive_income_bar_progress);
            }
        }

        return v;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is dropped here instead of being passed to the base class.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

}
