/*
 * Builds each row of the games list: the turn deadline or a waiting notice, up to four player
 * pictures, and the first player's passive income as a percentage with a proportional bar. A row
 * is highlighted when that first player is the signed-in user. The first entry of each game's
 * player list is treated as the player whose turn it is. The bar's full pixel width is measured
 * from a laid-out row and cached in the adapter for later rows. Rows are recycled, so the views a
 * row changes are reset or set again on each call.
 */
package com.garvelor.moneyrace2.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import com.garvelor.moneyrace2.library.dashboard.DashboardData;
import com.garvelor.moneyrace2.library.image.loader.ImageDisplay;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class GamesListAdapter extends ArrayAdapter<DashboardData.Game> {
	private Activity activity;
	private ArrayList<DashboardData.Game> games;
	/**
	 * Signed-in user, compared by player id with the first player of each game to decide the
	 * your-turn highlight.
	 */
	private UserStore currentUser;
	/**
	 * Cached pixel width of the bar background. It stays 0 until a row has been measured; rows
	 * drawn while it is 0 get a 0px bar and are drawn again once laid out.
	 */
	private int passiveBarWidth = 0;
	
	public GamesListAdapter(Activity activity, int textViewResourceId, ArrayList<DashboardData.Game> games, UserStore currentUser){
        super(activity, textViewResourceId, games);
        this.games = games;
        this.activity = activity;
		this.currentUser = currentUser;
	}
    
	/**
	 * Unlike the friends list, this makes no tag check, so each call requests the picture again;
	 * "nopic" selects the placeholder, and the url must not be null.
	 */
	private void loadProfilePic(UserStore playerProfile, ImageView profileImageView) {

		// Load profile picture image
		String url = playerProfile.getProfilePicUrl();
		if (!url.equals("nopic")) {
			// url is not blank.. Load image
			ImageDisplay.getInstance().displayWithOptions(url, profileImageView);
		} else {
			// use default profile picture (no picture)
			profileImageView.setImageResource(R.drawable.profile_pic_placeholder);
		}
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder viewHolder;
            
            if(v == null){
            	// if it's not recycled, initialize some attributes
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.listitem_for_gameslist_new, null);
                
                viewHolder = new ViewHolder();
                viewHolder.layout = (RelativeLayout) v.findViewById(R.id.layoutGameItem);
                viewHolder.timeToPlay = (TextView) v.findViewById(R.id.tv_time_to_play);
                viewHolder.profilePicTurn0 = (CircleImageView) v.findViewById(R.id.iv_profile_pic_turn_0);
                viewHolder.profilePicTurn1 = (CircleImageView) v.findViewById(R.id.iv_profile_pic_turn_1);
                viewHolder.profilePicTurn2 = (CircleImageView) v.findViewById(R.id.iv_profile_pic_turn_2);
                viewHolder.profilePicTurn3 = (CircleImageView) v.findViewById(R.id.iv_profile_pic_turn_3);
                viewHolder.currentTurnPlayerName = (TextView) v.findViewById(R.id.tv_current_turn_player_name);
                viewHolder.passiveIncomeLabel = (TextView) v.findViewById(R.id.tv_passive_income_label);
                viewHolder.passiveIncomeBarBg = (ImageView) v.findViewById(R.id.iv_player_passive_income_bar_bg);
                viewHolder.passiveIncomeBar = (ImageView) v.findViewById(R.id.iv_player_passive_income_bar);
                viewHolder.passiveIncome = (TextView) v.findViewById(R.id.tv_player_passive_income);
                viewHolder.miniWheel = (ImageView) v.findViewById(R.id.iv_mini_wheel);
                viewHolder.premiumBadge = (ImageView) v.findViewById(R.id.iv_premium_badge);

                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            DashboardData.Game g = games.get(position);
            if (g != null) {

	    	    Boolean isCurrentPlayerGame = false;
                // Types 1 and 5 set this flag. It later keeps the player name, passive label,
                // your-turn highlight and premium badge from being applied.
                Boolean isWaitingForPlayers = false;
                // game types 1 and 5 are still waiting for players to join
    	    	if(g.type == 1 || g.type == 5) {
                    isWaitingForPlayers = true;
    	    		viewHolder.currentTurnPlayerName.setText(activity.getString(StringIds.stand_by));
    	    		viewHolder.passiveIncomeLabel.setText(activity.getString(StringIds.passive_income));
					viewHolder.timeToPlay.setText(activity.getString(StringIds.waiting_for_players_to_join));
    	    	} else {
					Date now = new Date();
					// A zero or negative difference means the deadline has passed and is shown as
					// 0 seconds.
					long difference = g.turnExpireTime - now.getTime();

					String humanReadbleTime = "";
					String timeToPlayInfo = "";
					if (difference > 0) {
						// Only the first non-zero entry of the split is shown, tried as hours,
						// then minutes, then seconds; a split of [2, 30, 0] shows just 2 with the
						// hours label. If every entry is 0, no branch runs and humanReadbleTime
						// stays empty.
						long[] splitTime = AppUtils.splitDuration(difference);
						if (splitTime[0] > 0) {
							// display higher time frame (e.g. 12 hours)
							humanReadbleTime = splitTime[0] + " " + activity.getString(StringIds.hours);
						} else if (splitTime[1] > 0) {
							// display lower time frame (e.g. 12 minutes)
							humanReadbleTime = splitTime[1] + " " + activity.getString(StringIds.minutes);
						} else if (splitTime[2] > 0) {
							// difference in seconds
							humanReadbleTime = splitTime[2] + " " + activity.getString(StringIds.seconds);
						}
					} else {
						// passed deadline, display '0 seconds left'
						humanReadbleTime = "0 " + activity.getString(StringIds.seconds);
					}

					// The template is filled only when a time string was built; otherwise the
					// empty default is set, which still clears a recycled row's old time text.
					if (AppUtils.isNotEmptyText(humanReadbleTime)) {
		    			timeToPlayInfo = activity.getString(StringIds.time_to_play, humanReadbleTime);
		    		}

					viewHolder.timeToPlay.setText(timeToPlayInfo);
    	    	}
	    	
    	    	// Hide all profile picture views
	    	    viewHolder.profilePicTurn0.setVisibility(View.GONE);
	    	    // Clearing the drawables as well as hiding the views means a slot that is shown
	    	    // again starts without the previous game's picture.
	    	    viewHolder.profilePicTurn0.setImageDrawable(null);
	    	    viewHolder.profilePicTurn1.setVisibility(View.GONE);
	            viewHolder.profilePicTurn1.setImageDrawable(null);
	    		viewHolder.profilePicTurn2.setVisibility(View.GONE);
	            viewHolder.profilePicTurn2.setImageDrawable(null);
	    		viewHolder.profilePicTurn3.setVisibility(View.GONE);
	            viewHolder.profilePicTurn3.setImageDrawable(null);
                // Hidden on every call; only the final step of this method may show it, and the
                // early return for the user's own turn skips that step.
                viewHolder.premiumBadge.setVisibility(View.GONE);
	            
	            // iterate over all player to retrieve player data
    	    	int playerIndex = 0;
   		    	// Every player is visited, but only indexes 0 to 3 have a picture slot; a fifth or
   		    	// later player changes nothing.
   		    	while(playerIndex < g.players.size()) {
    			
    				GameState playerGameState = g.players.get(playerIndex);
    				// Player 0 drives the turn text, the passive income label and the bar; the
    				// others only get a picture.
    				if(playerIndex == 0){
    					
    					viewHolder.profilePicTurn0.setVisibility(View.VISIBLE);
    					loadProfilePic(playerGameState.user, viewHolder.profilePicTurn0);
    					
    					if (!isWaitingForPlayers) {
							// the default value is set above
                            viewHolder.currentTurnPlayerName.setText(activity.getString(StringIds.players_turn, playerGameState.user.name));
                            viewHolder.passiveIncomeLabel.setText(activity.getString(StringIds.players_passive_income, playerGameState.user.name));
						}
    					
    					// Set width of passive income bar whenever the width has not been set
    					if (passiveBarWidth == 0) {
                            int currentPassiveBarWidth = viewHolder.passiveIncomeBarBg.getMeasuredWidth();
                            if (currentPassiveBarWidth > 0) {
                                // Once cached, the width is never measured again, so every later
                                // row uses this first measured width.
                                passiveBarWidth = currentPassiveBarWidth;
                            } else {
                                // not measured yet: draw the rows again once they are laid out
                                v.post(new Runnable() {
                                    public void run() {
                                        // Runs getView again for the visible rows, which can then
                                        // read the measured width.
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        }

                        // Both keys must be present, since each Long is unboxed into a long and a
                        // missing entry would throw a NullPointerException.
                        Map<String, Long> incomeSummary = playerGameState.getIncomeSummary();

                        long totalExpenses = incomeSummary.get("total_expenses");
                        long totalPassiveIncome = incomeSummary.get("passive_income");
                        // The percentage shown as text is this unclamped value, so results above
                        // 100 or below 0 appear as computed.
                        int passiveIncomeVsExpenses = AppUtils.percentage(totalPassiveIncome, totalExpenses);

                        viewHolder.passiveIncome.setText(AppUtils.formatNumber(passiveIncomeVsExpenses) + "%");

                        // The bar uses a copy clamped to 0..100, so 250 percent fills the bar and
                        // -10 leaves it empty.
                        int newBarPercentage = passiveIncomeVsExpenses;
                        if (newBarPercentage > 100) {
                            newBarPercentage = 100;
                        } else if (newBarPercentage < 0) {
                            newBarPercentage = 0;
                        }

						// When the percentage is 1, then don't display image as the image width is 1px
						if (newBarPercentage == 1) {
							newBarPercentage = 2;
						}

                        // Multiplying before dividing keeps integer precision: with a 300px
                        // background, 45 percent gives 45 * 300 / 100 = 135px, whereas 45 / 100
                        // first would give 0. The bumped value 2 gives 6px, and while
                        // passiveBarWidth is still 0 the result is 0px.
                        int newPassiveBarWidth = newBarPercentage * passiveBarWidth / 100;
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.passiveIncomeBar.getLayoutParams();
                        layoutParams.width = newPassiveBarWidth;
                        viewHolder.passiveIncomeBar.setLayoutParams(layoutParams);

                        // Only a clamped 100 selects the full-bar image; any smaller value uses
                        // the progress image.
                        if (newBarPercentage >= 100) {
                            viewHolder.passiveIncomeBar.setImageResource(R.drawable.passive_income_bar_full);
                        } else {
                            viewHolder.passiveIncomeBar.setImageResource(R.drawable.passive_income_bar_progress);
                        }

    				} else if(playerIndex == 1){
    					viewHolder.profilePicTurn1.setVisibility(View.VISIBLE);
    					loadProfilePic(playerGameState.user, viewHolder.profilePicTurn1);
    				} else if(playerIndex == 2) {
    					viewHolder.profilePicTurn2.setVisibility(View.VISIBLE);
    					loadProfilePic(playerGameState.user, viewHolder.profilePicTurn2);
    				} else if(playerIndex == 3) {
    					viewHolder.profilePicTurn3.setVisibility(View.VISIBLE);
    					loadProfilePic(playerGameState.user, viewHolder.profilePicTurn3);
    				}
    				
    				playerIndex++;
    			}

                // The first player in the list is the one taking the turn
                GameState currentPlayerGameState = g.players.get(0);

                // Requires a non-empty players list, since index 0 is read here even when the loop
                // above ran zero times; the first player's id must not be null because equals is
                // called on it.
                isCurrentPlayerGame = currentPlayerGameState.user.getPlayerId().equals(
                    currentUser.getPlayerId());

                // The white background, the wheel and the your-turn text appear only on the
                // signed-in user's turn in a started game. This branch returns early, so the
                // wheel-hiding and premium-badge steps below never run for it.
                if (isCurrentPlayerGame && !isWaitingForPlayers) {

                    viewHolder.layout.setBackgroundColor(
                            activity.getResources().getColor(R.color.white));

                    // Display wheel
                    viewHolder.miniWheel.setVisibility(View.VISIBLE);

                    // Check player that is currently taking turn
                    if (!isWaitingForPlayers) {

                        // It's the current player's turn
                        viewHolder.currentTurnPlayerName.setText(StringIds.event_its_your_turn);
                        // The your-turn text set just above replaces the player-turn text from the
                        // loop; this dark blue colour stays on a recycled row until the else
                        // branch below resets it.
                        viewHolder.currentTurnPlayerName.setTextColor(
                                activity.getResources().getColor(R.color.background_darkblue_darker));
                    }

                    return v;

                } else {
                    // Reset background
                    viewHolder.layout.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    // Restores the transparent background and black text that a recycled your-turn
                    // row would otherwise keep.
                    viewHolder.currentTurnPlayerName.setTextColor(
                            activity.getResources().getColor(R.color.black));
                }

                // Hide wheel
                viewHolder.miniWheel.setVisibility(View.GONE);

                // Check if player is premium user
                if (currentPlayerGameState.user.isPremium()) {

                    // Do not display badge on pending games
                    if (!isWaitingForPlayers) {
                        // The badge follows the first player's premium flag, not the signed-in
                        // user's, and is skipped for games still waiting for players.
                        viewHolder.premiumBadge.setVisibility(View.VISIBLE);
                    }

                }

    		}
   		    return v;
    	}
	    
	    /**
	     * Caches every view getView changes; it is stored as the row's tag so recycled rows skip
	     * findViewById.
	     */
	    public static class ViewHolder{
	    	public TextView timeToPlay;
	    	public RelativeLayout layout;
	    	public CircleImageView profilePicTurn0;
	        public CircleImageView profilePicTurn1;
	        public CircleImageView profilePicTurn2;
	        public CircleImageView profilePicTurn3;
	        public TextView currentTurnPlayerName;
            public TextView passiveIncomeLabel; // passive income description label
            public ImageView passiveIncomeBarBg;
            public ImageView passiveIncomeBar;
            public TextView passiveIncome;
	    	public ImageView miniWheel;
            public ImageView premiumBadge;
	    }
}
