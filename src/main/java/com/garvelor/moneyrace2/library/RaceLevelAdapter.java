package com.garvelor.moneyrace2.library;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.dashboard.DashboardData.RaceLevel;

import java.util.ArrayList;
import java.util.Map;

// -- This is the custom race level adapter
public class RaceLevelAdapter extends ArrayAdapter<RaceLevel> {

    /**
     * Adapter for race level rows; only the level of the running race (it has a player and a game
     * id) shows its passive income bar.
     */
    private ArrayList<RaceLevel> levels;
    private Activity activity;
    private int maxBarWidth = 0;
    private String currentGameId = null;

    public RaceLevelAdapter(Activity a, int textViewResourceId, ArrayList<RaceLevel> objects) {
        super(a, textViewResourceId, objects);
        levels = objects;
        activity = a;

        // -- remember the game id of the last level that has both a player and a game id
        for (int i = 0; i < levels.size(); i++) {
            RaceLevel level = levels.get(i);

            if (level.player != null) {
                if (level.gameId != null) {
                    currentGameId = level.gameId;
                }
            }
        }
    }

    public static class RaceLevelViewHolder {
        public ImageView icon;
        public ImageView star1;
        public ImageView star2;
        public ImageView star3;
        public ImageView miniWheel;

        public TextView levelNumber;
        public TextView levelName;

        public RelativeLayout passiveBarLayout;
        public ImageView passiveBarBg;
        public ImageView passiveBar;
        public TextView passiveIncomeView;
    }

    @Override
    public int getCount() {
        // -- return the actual number of available levels
        return levels.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        RaceLevelViewHolder holder;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listitem_for_racelevel, null);

            holder = new RaceLevelViewHolder();
            holder.passiveIncomeView = (TextView) v.findViewById(R.id.tv_player_passive_income);
            holder.passiveBar = (ImageView) v.findViewById(R.id.iv_player_passive_income_bar);
            holder.passiveBarBg = (ImageView) v.findViewById(R.id.iv_player_passive_income_bar_bg);
            holder.passiveBarLayout = (RelativeLayout) v.findViewById(R.id.rl_passive_income_bar);
            holder.levelNumber = (TextView) v.findViewById(R.id.tv_level_number);
            holder.levelName = (TextView) v.findViewById(R.id.tv_level_name);
            holder.miniWheel = (ImageView) v.findViewById(R.id.iv_mini_wheel);
            holder.icon = (ImageView) v.findViewById(R.id.iv_icon);
            holder.star1 = (ImageView) v.findViewById(R.id.iv_stars1);
            holder.star2 = (ImageView) v.findViewById(R.id.iv_stars2);
            holder.star3 = (ImageView) v.findViewById(R.id.iv_stars3);

            v.setTag(holder);
        } else {
            holder = (RaceLevelViewHolder) v.getTag();
        }

        RaceLevel currentLevel = levels.get(position);

        if (currentLevel != null) {
            // Every row resets its stars and visibility because recycled rows carry the previous
            // level's state.
            holder.icon.setImageResource(currentLevel.iconRes);
            holder.levelNumber.setText(activity.getString(StringIds.level) + " " + currentLevel.level);
            holder.levelName.setText(currentLevel.name);
            holder.star1.setVisibility(View.GONE);
            holder.star2.setVisibility(View.GONE);
            holder.star3.setVisibility(View.GONE);

            // Only the first three stars have views; counts above 3 show three, and 0 or negative
            // shows none.
            for (int i = 0; i < currentLevel.stars; i++) {
                if (i == 0) {
                    holder.star1.setVisibility(View.VISIBLE);
                }
                if (i == 1) {
                    holder.star2.setVisibility(View.VISIBLE);
                }
                if (i == 2) {
                    holder.star3.setVisibility(View.VISIBLE);
                }
            }

            // -- show the passive income bar only for the level of the running race
            if (currentLevel.player != null && currentLevel.gameId != null) {
                holder.miniWheel.setVisibility(View.VISIBLE);
                holder.passiveBarLayout.setVisibility(View.VISIBLE);

                // -- measure the full width of the passive income bar background once
                if (maxBarWidth == 0) {
                    int tempWidth = holder.passiveBarBg.getMeasuredWidth();

                    if (tempWidth > 0) {
                        maxBarWidth = tempWidth;
                    } else {
                        // -- not measured yet: draw the rows again once they are laid out
                        v.post(new Runnable() {
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                }

                // -- grab target and passive income values
                Map<String, Long> expenses = currentLevel.player.getIncomeSummary();
                // Both keys must be present in the summary, or unboxing the missing value throws.
                long targetIncome = expenses.get("total_expenses");
                long currentIncome = expenses.get("passive_income");
                // Percentage of passive income against total expenses, so 100 means expenses are
                // covered.
                int value = AppUtils.percentage(currentIncome, targetIncome);

                // -- format passive income digits
                holder.passiveIncomeView.setText(AppUtils.formatNumber(value) + "%");

                // The text above shows the unclamped value; only the bar is clamped to 0..100.
                if (value > 100) {
                    value = 100;
                } else if (value < 0) {
                    value = 0;
                }

                // -- draw a 1% bar as 2% wide
                if (value == 1) {
                    value = 2;
                }

                // Truncating integer math: a 200 px background at 45% gives 90 px.
                int barWidth = maxBarWidth * value / 100;

                // -- set width and image based on passive income
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.passiveBar.getLayoutParams();
                params.width = barWidth;
                holder.passiveBar.setLayoutParams(params);

                if (value >= 100) {
                    holder.passiveBar.setImageResource(R.drawable.passive_income_bar_full);
                } else {
                    holder.passiveBar.setImageResource(R.drawable.passive_income_bar_progress);
                }

                // -- set to fully opaque
                v.setAlpha(1.0f);
            } else {
                // -- don't show passive income bar for this level
                holder.passiveBarLayout.setVisibility(View.GONE);
                holder.miniWheel.setVisibility(View.GONE);


                // -- dim this level if another level has a running race
                if (currentGameId != null) {
                    // Alpha is never reset to 1 on this branch, so a reused dimmed row stays
                    // dimmed; only the other branch restores it.
                    v.setAlpha(0.5f);
                }
            }
        }

        return v;
    }
}
