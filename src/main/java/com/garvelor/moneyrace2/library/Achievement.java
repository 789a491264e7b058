/*
 * Maps a numeric achievement id to its localized title, description and icon, and records whether
 * it starts unlocked. Each lookup switches on the id and resolves a string or drawable through the
 * Context held by the instance. The three-argument constructor or setContext must supply that
 * Context before any lookup of a known id. Ids 600 to 699 are the achievements listed in
 * VALID_IDS; ids 700 to 704 are level-up and maximum-level entries that the same switches handle,
 * that are absent from that list and that are created already unlocked. An id no case matches
 * yields an empty title and description and a null icon.
 */
package com.garvelor.moneyrace2.library;

import android.content.Context;
import android.graphics.drawable.Drawable;

/*
 * When defining new achievement, do remember to add the ID defined here to Achievement.VALID_IDS!!
 * */
public class Achievement {

	// Achievement IDs
	private static final int ACHIEVEMENT_LEVEL_1_COMPLETED = 600;
	private static final int ACHIEVEMENT_LEVEL_2_COMPLETED = 601;
	private static final int ACHIEVEMENT_LEVEL_3_COMPLETED = 602;
	private static final int ACHIEVEMENT_LEVEL_4_COMPLETED = 603;
	private static final int ACHIEVEMENT_LEVEL_5_COMPLETED = 604;
	private static final int ACHIEVEMENT_ALL_LEVELS_COMPLETED = 605;
	private static final int ACHIEVEMENT_ALL_LEVELS_2_STARS = 606;
	private static final int ACHIEVEMENT_ALL_LEVELS_3_STARS = 607;
	
	/**
	 * The numbering skips 608 and 623 to 626; no constant, switch case or VALID_IDS entry uses
	 * those values.
	 */
	private static final int ACHIEVEMENT_PLAY_1_GAME_RACE = 609;
	private static final int ACHIEVEMENT_PLAY_10_GAME_RACE = 610;
	private static final int ACHIEVEMENT_PLAY_25_GAME_RACE = 611;
	private static final int ACHIEVEMENT_PLAY_1_GAME_MULTIPLAYER = 612;
	private static final int ACHIEVEMENT_PLAY_10_GAME_MULTIPLAYER = 613;
	private static final int ACHIEVEMENT_PLAY_25_GAME_MULTIPLAYER = 614;
	private static final int ACHIEVEMENT_PLAY_100_GAME_MULTIPLAYER = 615;
	private static final int ACHIEVEMENT_PLAY_500_GAME_MULTIPLAYER = 616;

	private static final int ACHIEVEMENT_WIN_1_MULTIPLAYER = 617;
	private static final int ACHIEVEMENT_WIN_10_MULTIPLAYER = 618;
	private static final int ACHIEVEMENT_WIN_25_MULTIPLAYER = 619;
	private static final int ACHIEVEMENT_WIN_100_MULTIPLAYER = 620;

	private static final int ACHIEVEMENT_GET_1M_GAME = 621;
	private static final int ACHIEVEMENT_GET_10M_GAME = 622;

	private static final int ACHIEVEMENT_ACCUM_1M_VALUATION = 627;
	private static final int ACHIEVEMENT_ACCUM_100M_VALUATION = 628;
	private static final int ACHIEVEMENT_ACCUM_1B_VALUATION = 629;

	private static final int ACHIEVEMENT_GAME_COMPLETED = 699;
	/**
	 * Base of four consecutive level-up ids, 700 to 703, written in the switches as
	 * ACHIEVEMENT_LEVEL_UP plus 0 to 3; together with 704 they are the ids the constructor marks
	 * unlocked.
	 */
	private static final int ACHIEVEMENT_LEVEL_UP = 700;
	/**
	 * Sits directly after the four level-up ids, so ACHIEVEMENT_LEVEL_UP + 4 would be the same
	 * value as this id.
	 */
	private static final int ACHIEVEMENT_MAX_FINANCIAL_LEVEL = 704;
	
	/**
	 * Lists all 26 regular ids from 600 to 699, in an order that differs from the declarations
	 * (the win ids come before the play ids). None of the ids 700 to 704 appear here, although
	 * every lookup switch below has cases for them.
	 */
	public static final int[] VALID_IDS = {ACHIEVEMENT_LEVEL_1_COMPLETED, 
											ACHIEVEMENT_LEVEL_2_COMPLETED, 
											ACHIEVEMENT_LEVEL_3_COMPLETED,
											ACHIEVEMENT_LEVEL_4_COMPLETED, 
											ACHIEVEMENT_LEVEL_5_COMPLETED, 
											ACHIEVEMENT_ALL_LEVELS_COMPLETED, 
											ACHIEVEMENT_ALL_LEVELS_2_STARS,
											ACHIEVEMENT_ALL_LEVELS_3_STARS,
											ACHIEVEMENT_WIN_1_MULTIPLAYER,
											ACHIEVEMENT_WIN_10_MULTIPLAYER,
											ACHIEVEMENT_WIN_25_MULTIPLAYER,
											ACHIEVEMENT_WIN_100_MULTIPLAYER,
											ACHIEVEMENT_PLAY_1_GAME_RACE,
											ACHIEVEMENT_PLAY_10_GAME_RACE,
											ACHIEVEMENT_PLAY_25_GAME_RACE,
											ACHIEVEMENT_PLAY_1_GAME_MULTIPLAYER,
											ACHIEVEMENT_PLAY_10_GAME_MULTIPLAYER,
											ACHIEVEMENT_PLAY_25_GAME_MULTIPLAYER,
											ACHIEVEMENT_PLAY_100_GAME_MULTIPLAYER,
											ACHIEVEMENT_PLAY_500_GAME_MULTIPLAYER,
											ACHIEVEMENT_GET_1M_GAME,
											ACHIEVEMENT_GET_10M_GAME,
											ACHIEVEMENT_ACCUM_1M_VALUATION,
											ACHIEVEMENT_ACCUM_100M_VALUATION,
											ACHIEVEMENT_ACCUM_1B_VALUATION,
											ACHIEVEMENT_GAME_COMPLETED
								};
	
	// Achievement Attributes
	private int id = 0;
	/**
	 * Opaque key passed to the three-argument constructor and returned by getKey; no lookup in
	 * this class reads it.
	 */
	private String key = "";
	/**
	 * Boxed, so it stays null when the no-argument constructor is used; only the three-argument
	 * constructor assigns it.
	 */
	private Boolean unlocked;
	/**
	 * Source of all strings and drawables; it is null until the three-argument constructor or
	 * setContext provides one, and each later setContext call replaces it.
	 */
	private Context context;
	
	/**
	 * Leaves id 0, an empty key, a null unlocked flag and a null context; id 0 matches no case, so
	 * the lookups return empty text or null without touching the context, and only the context has
	 * a setter here.
	 */
	public Achievement() {}

	public int getId() {
		return id;
	}

	/**
	 * Returns the localized description for the id, or an empty string when no case matches. The
	 * four level-up cases fill one shared template with an ordinal word and a number, and the
	 * maximum-level case fills its own template with the number 5.
	 */
	public String getDescription() {
		
		switch (id) {
		case ACHIEVEMENT_LEVEL_1_COMPLETED:
			return context.getString(StringIds.achievement_level_1_completed_descrip);
			
		case ACHIEVEMENT_LEVEL_2_COMPLETED:
			return context.getString(StringIds.achievement_level_2_completed_descrip);
			
		case ACHIEVEMENT_LEVEL_3_COMPLETED:
			return context.getString(StringIds.achievement_level_3_completed_descrip);
			
		case ACHIEVEMENT_LEVEL_4_COMPLETED:
			return context.getString(StringIds.achievement_level_4_completed_descrip);
			
		case ACHIEVEMENT_LEVEL_5_COMPLETED:
			return context.getString(StringIds.achievement_level_5_completed_descrip);
			
		case ACHIEVEMENT_ALL_LEVELS_COMPLETED:
			return context.getString(StringIds.achievement_all_levels_completed_descrip);
			
		case ACHIEVEMENT_ALL_LEVELS_2_STARS:
			return context.getString(StringIds.achievement_2_stars_all_levels_descrip);
			
		case ACHIEVEMENT_ALL_LEVELS_3_STARS:
			return context.getString(StringIds.achievement_3_stars_all_levels_descrip);
			
		case ACHIEVEMENT_PLAY_1_GAME_RACE:
			return context.getString(StringIds.achievement_play_1_game_race_descrip);
			
		case ACHIEVEMENT_PLAY_10_GAME_RACE:
			return context.getString(StringIds.achievement_play_10_game_race_descrip);
			
		case ACHIEVEMENT_PLAY_25_GAME_RACE:
			return context.getString(StringIds.achievement_play_25_game_race_descrip);
			
		case ACHIEVEMENT_PLAY_1_GAME_MULTIPLAYER:
			return context.getString(StringIds.achievement_play_1_game_multiplayer_descrip);
			
		case ACHIEVEMENT_PLAY_10_GAME_MULTIPLAYER:
			return context.getString(StringIds.achievement_play_10_game_multiplayer_descrip);
			
		case ACHIEVEMENT_PLAY_25_GAME_MULTIPLAYER:
			return context.getString(StringIds.achievement_play_25_game_multiplayer_descrip);
			
		case ACHIEVEMENT_PLAY_100_GAME_MULTIPLAYER:
			return context.getString(StringIds.achievement_play_100_game_multiplayer_descrip);
			
		case ACHIEVEMENT_PLAY_500_GAME_MULTIPLAYER:
			return context.getString(StringIds.achievement_play_500_game_multiplayer_descrip);
			
		case ACHIEVEMENT_WIN_1_MULTIPLAYER:
			return context.getString(StringIds.achievement_win_1_multiplayer_descrip);
			
		case ACHIEVEMENT_WIN_10_MULTIPLAYER:
			return context.getString(StringIds.achievement_win_10_multiplayer_descrip);
			
		case ACHIEVEMENT_WIN_25_MULTIPLAYER:
			return context.getString(StringIds.achievement_win_25_multiplayer_descrip);
			
		case ACHIEVEMENT_WIN_100_MULTIPLAYER:
			return context.getString(StringIds.achievement_win_100_multiplayer_descrip);
			
		case ACHIEVEMENT_GET_1M_GAME:
			return context.getString(StringIds.achievement_get_1m_game_descrip);
			
		case ACHIEVEMENT_GET_10M_GAME:
			return context.getString(StringIds.achievement_get_10m_game_descrip);

		case ACHIEVEMENT_ACCUM_1M_VALUATION:
			return context.getString(StringIds.achievement_accum_1m_valuation_descrip);

		case ACHIEVEMENT_ACCUM_100M_VALUATION:
			return context.getString(StringIds.achievement_accum_100m_valuation_descrip);

		case ACHIEVEMENT_ACCUM_1B_VALUATION:
			return context.getString(StringIds.achievement_accum_1b_valuation_descrip);

		case ACHIEVEMENT_GAME_COMPLETED:
			return context.getString(StringIds.achievement_game_completed_descrip);

		// For id 700 the template receives the StringIds.second text and 1; each next id steps
		// both, so 701 gets StringIds.third and 2, up to 703 with StringIds.fifth and 4.
		case ACHIEVEMENT_LEVEL_UP:
			return context.getString(StringIds.level_up_descrip, context.getString(StringIds.second), 1);

		case ACHIEVEMENT_LEVEL_UP + 1:
			return context.getString(StringIds.level_up_descrip, context.getString(StringIds.third), 2);

		case ACHIEVEMENT_LEVEL_UP + 2:
			return context.getString(StringIds.level_up_descrip, context.getString(StringIds.fourth), 3);

		case ACHIEVEMENT_LEVEL_UP + 3:
			return context.getString(StringIds.level_up_descrip, context.getString(StringIds.fifth), 4);

		// 704 passes only the number 5 to its own template, with no ordinal word.
		case ACHIEVEMENT_MAX_FINANCIAL_LEVEL:
			return context.getString(StringIds.pseudo_achievement_max_financial_level_descrip, 5);

		}
		
		// Reached for any id without a case, including 0 from the no-argument constructor; the
		// context is not used on this path.
		return "";
	}

	/**
	 * Returns the drawable for the id from the context's resources, or null when no case matches,
	 * so callers must accept a null icon. Each call performs the resource lookup again; nothing is
	 * cached in this class.
	 */
	public Drawable getIcon() {
		
		switch (id) {
		case ACHIEVEMENT_LEVEL_1_COMPLETED:
			return context.getResources().getDrawable(R.drawable.achievement_level_1_completed);
			
		case ACHIEVEMENT_LEVEL_2_COMPLETED:
			return context.getResources().getDrawable(R.drawable.achievement_level_2_completed);
			
		case ACHIEVEMENT_LEVEL_3_COMPLETED:
			return context.getResources().getDrawable(R.drawable.achievement_level_3_completed);
			
		case ACHIEVEMENT_LEVEL_4_COMPLETED:
			return context.getResources().getDrawable(R.drawable.achievement_level_4_completed);
			
		case ACHIEVEMENT_LEVEL_5_COMPLETED:
			return context.getResources().getDrawable(R.drawable.achievement_level_5_completed);
			
		case ACHIEVEMENT_ALL_LEVELS_COMPLETED:
			return context.getResources().getDrawable(R.drawable.achievement_all_levels_completed);
			
		case ACHIEVEMENT_ALL_LEVELS_2_STARS:
			return context.getResources().getDrawable(R.drawable.achievement_2_stars_all_levels);
			
		case ACHIEVEMENT_ALL_LEVELS_3_STARS:
			return context.getResources().getDrawable(R.drawable.achievement_3_stars_all_levels);
			
		case ACHIEVEMENT_PLAY_1_GAME_RACE:
			return context.getResources().getDrawable(R.drawable.achievement_play_1_game_race);
			
		case ACHIEVEMENT_PLAY_10_GAME_RACE:
			return context.getResources().getDrawable(R.drawable.achievement_play_10_games_race);
			
		case ACHIEVEMENT_PLAY_25_GAME_RACE:
			return context.getResources().getDrawable(R.drawable.achievement_play_25_games_race);
			
		case ACHIEVEMENT_PLAY_1_GAME_MULTIPLAYER:
			return context.getResources().getDrawable(R.drawable.achievement_play_1_game_multiplayer);
			
		case ACHIEVEMENT_PLAY_10_GAME_MULTIPLAYER:
			return context.getResources().getDrawable(R.drawable.achievement_play_10_games_multiplayer);
			
		case ACHIEVEMENT_PLAY_25_GAME_MULTIPLAYER:
			return context.getResources().getDrawable(R.drawable.achievement_play_25_games_multiplayer);
			
		case ACHIEVEMENT_PLAY_100_GAME_MULTIPLAYER:
			return context.getResources().getDrawable(R.drawable.achievement_play_100_games_multiplayer);
			
		case ACHIEVEMENT_PLAY_500_GAME_MULTIPLAYER:
			return context.getResources().getDrawable(R.drawable.achievement_play_500_games_multiplayer);
			
		case ACHIEVEMENT_WIN_1_MULTIPLAYER:
			return context.getResources().getDrawable(R.drawable.achievement_win_1_multiplayer);
			
		case ACHIEVEMENT_WIN_10_MULTIPLAYER:
			return context.getResources().getDrawable(R.drawable.achievement_win_10_multiplayer);
			
		case ACHIEVEMENT_WIN_25_MULTIPLAYER:
			return context.getResources().getDrawable(R.drawable.achievement_win_25_multiplayer);
			
		case ACHIEVEMENT_WIN_100_MULTIPLAYER:
			return context.getResources().getDrawable(R.drawable.achievement_win_100_multiplayer);
			
		case ACHIEVEMENT_GET_1M_GAME:
			return context.getResources().getDrawable(R.drawable.achievement_get_1m_game);
			
		case ACHIEVEMENT_GET_10M_GAME:
			return context.getResources().getDrawable(R.drawable.achievement_get_10m_game);

		case ACHIEVEMENT_ACCUM_1M_VALUATION:
			return context.getResources().getDrawable(R.drawable.achievement_accum_1m_valuation);

		case ACHIEVEMENT_ACCUM_100M_VALUATION:
			return context.getResources().getDrawable(R.drawable.achievement_accum_100m_valuation);

		case ACHIEVEMENT_ACCUM_1B_VALUATION:
			return context.getResources().getDrawable(R.drawable.achievement_accum_1b_valuation);

		case ACHIEVEMENT_GAME_COMPLETED:
			return context.getResources().getDrawable(R.drawable.achievement_game_completed);

		// Unlike the title, which the level-up ids share, each of the four level-up ids has its
		// own image, numbered 2 to 5 for ids 700 to 703.
		case ACHIEVEMENT_LEVEL_UP:
			return context.getResources().getDrawable(R.drawable.pseudo_achievement_level_2);
			
		case ACHIEVEMENT_LEVEL_UP + 1:
			return context.getResources().getDrawable(R.drawable.pseudo_achievement_level_3);
			
		case ACHIEVEMENT_LEVEL_UP + 2:
			return context.getResources().getDrawable(R.drawable.pseudo_achievement_level_4);
			
		case ACHIEVEMENT_LEVEL_UP + 3:
			return context.getResources().getDrawable(R.drawable.pseudo_achievement_level_5);

		case ACHIEVEMENT_MAX_FINANCIAL_LEVEL:
			return context.getResources().getDrawable(R.drawable.pseudo_achievement_max_financial_level);
		}
		
		// Null, not a placeholder, for an unmatched id; an ImageView given this drawable shows no
		// image.
		return null;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Returns the localized title for the id, or an empty string when no case matches; like the
	 * other lookups it needs a context for every matched id.
	 */
	public String getTitle() {
		
		switch (id) {
		case ACHIEVEMENT_LEVEL_1_COMPLETED:
			return context.getString(StringIds.achievement_level_1_completed_title);
			
		case ACHIEVEMENT_LEVEL_2_COMPLETED:
			return context.getString(StringIds.achievement_level_2_completed_title);
			
		case ACHIEVEMENT_LEVEL_3_COMPLETED:
			return context.getString(StringIds.achievement_level_3_completed_title);
			
		case ACHIEVEMENT_LEVEL_4_COMPLETED:
			return context.getString(StringIds.achievement_level_4_completed_title);
			
		case ACHIEVEMENT_LEVEL_5_COMPLETED:
			return context.getString(StringIds.achievement_level_5_completed_title);
			
		case ACHIEVEMENT_ALL_LEVELS_COMPLETED:
			return context.getString(StringIds.achievement_all_levels_completed_title);
			
		case ACHIEVEMENT_ALL_LEVELS_2_STARS:
			return context.getString(StringIds.achievement_2_stars_all_levels_title);
			
		case ACHIEVEMENT_ALL_LEVELS_3_STARS:
			return context.getString(StringIds.achievement_3_stars_all_levels_title);
			
		case ACHIEVEMENT_PLAY_1_GAME_RACE:
			return context.getString(StringIds.achievement_play_1_game_race_title);
			
		case ACHIEVEMENT_PLAY_10_GAME_RACE:
			return context.getString(StringIds.achievement_play_10_game_race_title);
			
		case ACHIEVEMENT_PLAY_25_GAME_RACE:
			return context.getString(StringIds.achievement_play_25_game_race_title);
			
		case ACHIEVEMENT_PLAY_1_GAME_MULTIPLAYER:
			return context.getString(StringIds.achievement_play_1_game_multiplayer_title);
			
		case ACHIEVEMENT_PLAY_10_GAME_MULTIPLAYER:
			return context.getString(StringIds.achievement_play_10_game_multiplayer_title);
			
		case ACHIEVEMENT_PLAY_25_GAME_MULTIPLAYER:
			return context.getString(StringIds.achievement_play_25_game_multiplayer_title);
			
		case ACHIEVEMENT_PLAY_100_GAME_MULTIPLAYER:
			return context.getString(StringIds.achievement_play_100_game_multiplayer_title);
			
		case ACHIEVEMENT_PLAY_500_GAME_MULTIPLAYER:
			return context.getString(StringIds.achievement_play_500_game_multiplayer_title);
			
		case ACHIEVEMENT_WIN_1_MULTIPLAYER:
			return context.getString(StringIds.achievement_win_1_multiplayer_title);
			
		case ACHIEVEMENT_WIN_10_MULTIPLAYER:
			return context.getString(StringIds.achievement_win_10_multiplayer_title);
			
		case ACHIEVEMENT_WIN_25_MULTIPLAYER:
			return context.getString(StringIds.achievement_win_25_multiplayer_title);
			
		case ACHIEVEMENT_WIN_100_MULTIPLAYER:
			return context.getString(StringIds.achievement_win_100_multiplayer_title);
			
		case ACHIEVEMENT_GET_1M_GAME:
			return context.getString(StringIds.achievement_get_1m_game_title);
			
		case ACHIEVEMENT_GET_10M_GAME:
			return context.getString(StringIds.achievement_get_10m_game_title);

		case ACHIEVEMENT_ACCUM_1M_VALUATION:
			return context.getString(StringIds.achievement_accum_1m_valuation_title);

		case ACHIEVEMENT_ACCUM_100M_VALUATION:
			return context.getString(StringIds.achievement_accum_100m_valuation_title);

		case ACHIEVEMENT_ACCUM_1B_VALUATION:
			return context.getString(StringIds.achievement_accum_1b_valuation_title);

		case ACHIEVEMENT_GAME_COMPLETED:
			return context.getString(StringIds.achievement_game_completed_title);

		// All four level-up ids share one title; only their description and icon tell them apart.
		case ACHIEVEMENT_LEVEL_UP:
		case ACHIEVEMENT_LEVEL_UP + 1:
		case ACHIEVEMENT_LEVEL_UP + 2:
		case ACHIEVEMENT_LEVEL_UP + 3:
			return context.getString(StringIds.level_up);

		case ACHIEVEMENT_MAX_FINANCIAL_LEVEL:
			return context.getString(StringIds.pseudo_achievement_max_financial_level_title);

		}
		
		// Same fallback as getDescription, so a list row for an unknown id shows a blank title.
		return "";
	}

	/**
	 * May return null for an instance built with the no-argument constructor, so callers that
	 * unbox it must handle null.
	 */
	public Boolean getUnlocked() {
		return unlocked;
	}
	
	/**
	 * Lets an instance built without a context resolve text and icons; the achievement list
	 * adapter calls it before every icon and title lookup.
	 */
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * The only place id, key and unlocked are set together; the context is kept for the later
	 * lookups.
	 */
	public Achievement(int id, String key, Context context){
		this.id = id;
		this.key = key;
		this.context = context;
		// Only ids 700 to 704 start unlocked; every other id, including all of VALID_IDS, starts
		// locked, and nothing in this class changes the flag afterwards.
		this.unlocked = (id == ACHIEVEMENT_LEVEL_UP || 
							id == ACHIEVEMENT_LEVEL_UP + 1 || 
							id == ACHIEVEMENT_LEVEL_UP + 2 || 
							id == ACHIEVEMENT_LEVEL_UP + 3 || 
							id == ACHIEVEMENT_MAX_FINANCIAL_LEVEL);
	}
	
}
