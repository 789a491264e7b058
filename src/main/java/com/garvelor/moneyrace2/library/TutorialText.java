/*
 * Supplies tutorial strings by tag. Titles, descriptions and one-line tooltip texts come straight
 * from string resources, while multi-part tutorial content is loaded into a static queue and
 * handed out one message at a time. The expected order is loadTutorialMessages for a tag, then
 * getTutorialContent for the same tag to get its first message, then nextPendingMessage until
 * hasPendingMessages is false. The queue and its index are static, so loading a new tag discards
 * whatever remains of the previous one. tutorialKeyForStep turns a numeric step into one of the
 * tags that have loaded content.
 */
package com.garvelor.moneyrace2.library;

import android.content.Context;

import java.util.ArrayList;

public class TutorialText {

	/**
	 * Holds the messages for the most recently loaded tag only; messageIndex is the position of
	 * the next message to hand out.
	 */
	private static ArrayList<String> pendingMessages = new ArrayList<String>();
	private static int messageIndex = 0;
		
	public static void loadTutorialMessages(String tag, Context context){
		// Resetting before loading means an unknown tag leaves an empty queue, with
		// hasPendingMessages false, rather than old messages. The tag must be non-null, since
		// every branch calls tag.equals.
		messageIndex = 0;
		pendingMessages.clear();
		
		if (tag.equals("tutorial_game_first_enter")){
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_enter_content1));
		}
		else if (tag.equals("tutorial_game_first_action_business")){
			// This tag has four parts: after getTutorialContent returns the first,
			// nextPendingMessage yields parts two to four and then null.
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_action_business_content1));
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_action_business_content2));
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_action_business_content3));
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_action_business_content4));
		}
		else if (tag.equals("tutorial_game_first_loan_downpayment")){
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_loan_downpayment_content1));
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_loan_downpayment_content2));
		}
		else if (tag.equals("tutorial_game_first_casual_expenses")){
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_casual_expenses_content1));
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_casual_expenses_content2));
		}
		else if (tag.equals("tutorial_game_first_surprise")){
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_surprise_content1));
		}
		else if (tag.equals("tutorial_game_first_payday")){
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_payday_content1));
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_payday_content2));
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_payday_content3));
		}
		else if (tag.equals("tutorial_game_first_income_statement")){
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_income_statement_title_content1));
		}
		else if (tag.equals("tutorial_game_first_balance_sheet")){
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_balance_sheet_title_content1));
		}
		else if (tag.equals("tutorial_game_tip_menu_options")){
			pendingMessages.add(context.getString(StringIds.tutorial_game_tip_menu_options_content1));
		}
		else if (tag.equals("tutorial_game_first_stocks_market")){
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_stocks_market_content1));
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_stocks_market_content2));		
		}
		else if (tag.equals("tutorial_game_first_real_estate_market")){
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_real_estate_market_content1));
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_real_estate_market_content2));
		}
		else if (tag.equals("tutorial_game_first_bank")){
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_bank_content1));
			pendingMessages.add(context.getString(StringIds.tutorial_game_first_bank_content2));
		}
		
		else if (tag.equals("tutorial_dashboard_multiplayer_first_enter")){
			// The dashboard tag uses the same static queue as the game tags, so loading it
			// replaces any game tutorial still in progress.
			pendingMessages.add(context.getString(StringIds.tutorial_dashboard_multiplayer_first_enter_content1));
			pendingMessages.add(context.getString(StringIds.tutorial_dashboard_multiplayer_first_enter_content2));
		}

	}
	
	public static String getTutorialContent(String tag, Context context){
		// Content (type 2) also moves messageIndex to 1, so this call must follow
		// loadTutorialMessages with the same tag.
		return getTutorialText(tag, context, 2);
	}
	
	/**
	 * Type 1; returns "" for tags that define only a title.
	 */
	public static String getTutorialDescription(String tag, Context context){
		return getTutorialText(tag, context, 1);
	}
	
	/**
	 * Type 0; for tags with only a one-line tooltip or crouton text, this is the whole text.
	 */
	public static String getTutorialTitle(String tag, Context context){
		return getTutorialText(tag, context, 0);
	}
	
    public static String nextPendingMessage(){
    	String content = null;
    	// Returns null once the queue is used up, so callers can loop until null; each non-null
    	// call advances the index by one.
    	if (hasPendingMessages()){
    		content = pendingMessages.get(messageIndex);
    		messageIndex++;
    	}
    	return content;
    }
    
    public static int getMessageIndex(){
    	return messageIndex;
    }
    
    public static Boolean hasPendingMessages(){
    	// Example: after loading the payday tag (3 messages) and reading the first through
    	// getTutorialContent, 1 < 3 is true. After two more nextPendingMessage calls the index is
    	// 3 and this returns false.
    	return messageIndex < pendingMessages.size();
    }
	
	/**
	 * textType 0 is the title, 1 the description and 2 the first content message; tooltip and
	 * crouton tags answer only type 0. Any tag or type without a branch falls through to the empty
	 * string at the end, so callers get "" rather than null.
	 */
	public static String getTutorialText(String tag, Context context, int textType){
		
		/* Basic tutorials */
		if (tag.equals("dashboard_tooltip_first_level")){
			if (textType == 0){
				return context.getString(StringIds.dashboard_tooltip_first_level);
			}
		}
		else if (tag.equals("tutorial_game_first_enter")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_first_enter_title);
			}
			else if (textType == 1){
				return context.getString(StringIds.tutorial_game_first_enter_descrip);
			}
			else if (textType == 2){
				// Type 2 reads from the queue rather than from resources, so loadTutorialMessages
				// must have run for this tag. With an empty queue, get(0) throws
				// IndexOutOfBoundsException; with another tag loaded, it returns that tag's
				// message. Setting the index to 1 makes nextPendingMessage continue from the
				// second message instead of repeating the first.
				messageIndex = 1;
				return pendingMessages.get(0);
			}
		}
		else if (tag.equals("tutorial_game_crouton_understand_concepts")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_crouton_understand_concepts);
			}
		}
		else if (tag.equals("tutorial_game_tooltip_available_spins")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_tooltip_available_spins);
			}
		}
		else if (tag.equals("tutorial_game_tooltip_spin")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_tooltip_spin);
			}
		}
		else if (tag.equals("tutorial_game_first_action_business")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_first_action_business_title);
			}
			else if (textType == 1){
				return context.getString(StringIds.tutorial_game_first_action_business_descrip);
			}
			else if (textType == 2){
				// For this tag the queue holds four messages, so an index of 1 leaves three for
				// nextPendingMessage.
				messageIndex = 1;
				return pendingMessages.get(0);
			}
		}
		else if (tag.equals("tutorial_game_tooltip_available_money")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_tooltip_available_money);
			}
		}		
		else if (tag.equals("tutorial_game_tooltip_passive_income")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_tooltip_passive_income);
			}
		}
		else if (tag.equals("tutorial_game_first_loan_downpayment")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_first_loan_downpayment_title);
			}
			else if (textType == 1){
				return context.getString(StringIds.tutorial_game_first_loan_downpayment_descrip);
			}
			else if (textType == 2){
				messageIndex = 1;
				return pendingMessages.get(0);
			}
		}
		else if (tag.equals("tutorial_game_first_casual_expenses")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_first_casual_expenses_title);
			}
			else if (textType == 1){
				return context.getString(StringIds.tutorial_game_first_casual_expenses_descrip);
			}
			else if (textType == 2){
				messageIndex = 1;
				return pendingMessages.get(0);
			}
		}
		else if (tag.equals("tutorial_game_first_surprise")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_first_surprise_title);
			}
			else if (textType == 1){
				return context.getString(StringIds.tutorial_game_first_surprise_descrip);
			}
			else if (textType == 2){
				messageIndex = 1;
				return pendingMessages.get(0);
			}
		}
		else if (tag.equals("tutorial_game_first_payday")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_first_payday);
			}
			else if (textType == 1){
				return context.getString(StringIds.tutorial_game_first_payday_descrip);
			}
			else if (textType == 2){
				messageIndex = 1;
				return pendingMessages.get(0);
			}
		}
		else if (tag.equals("tutorial_game_tooltip_cashflow")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_tooltip_cashflow);
			}
		}
		else if (tag.equals("tutorial_game_tooltip_payday_indicator")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_tooltip_payday_indicator);
			}
		}
		else if (tag.equals("tutorial_game_first_income_statement")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_first_income_statement_title);
			}
			else if (textType == 1){
				return context.getString(StringIds.tutorial_game_first_income_statement_title_descrip);
			}
			else if (textType == 2){
				messageIndex = 1;
				return pendingMessages.get(0);
			}
		}
		else if (tag.equals("tutorial_game_first_balance_sheet")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_first_balance_sheet_title);
			}
			else if (textType == 1){
				return context.getString(StringIds.tutorial_game_first_balance_sheet_title_descrip);
			}
			else if (textType == 2){
				messageIndex = 1;
				return pendingMessages.get(0);
			}
		}
		else if (tag.equals("tutorial_game_tip_menu_options")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_tip_menu_options_title);
			}
			else if (textType == 1){
				return context.getString(StringIds.tutorial_game_tip_menu_options_descrip);
			}
			else if (textType == 2){
				messageIndex = 1;
				return pendingMessages.get(0);
			}
		}
		else if (tag.equals("tutorial_game_tooltip_menu_options")){
			// Unlike tutorial_game_tip_menu_options above, this tag answers only a title, with no
			// description or queued content.
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_tooltip_menu_options);
			}
		}
		else if (tag.equals("tutorial_game_first_stocks_market")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_first_stocks_market_title);
			}
			else if (textType == 1){
				return context.getString(StringIds.tutorial_game_first_stocks_market_descrip);
			}
			else if (textType == 2){
				messageIndex = 1;
				return pendingMessages.get(0);
			}
		}
		else if (tag.equals("tutorial_game_first_real_estate_market")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_first_real_estate_market_title);
			}
			else if (textType == 1){
				return context.getString(StringIds.tutorial_game_first_real_estate_market_descrip);
			}
			else if (textType == 2){
				messageIndex = 1;
				return pendingMessages.get(0);
			}
		}
		else if (tag.equals("tutorial_game_first_bank")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_first_bank_title);
			}
			else if (textType == 1){
				return context.getString(StringIds.tutorial_game_first_bank_descrip);
			}
			else if (textType == 2){
				messageIndex = 1;
				return pendingMessages.get(0);
			}
		}
		
		else if (tag.equals("tutorial_dashboard_multiplayer_first_enter")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_dashboard_multiplayer_first_enter_title);
			}
			else if (textType == 1){
				return context.getString(StringIds.tutorial_dashboard_multiplayer_first_enter_descrip);
			}
			else if (textType == 2){
				messageIndex = 1;
				return pendingMessages.get(0);
			}
		}
		else if (tag.equals("tutorial_dashboard_multiplayer_tooltip_join")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_dashboard_multiplayer_tooltip_join);
			}
		}
		
		else if (tag.equals("tutorial_game_crouton_first_business_acceptable_roi")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_crouton_first_business_acceptable_roi);
			}
		}
		
		else if (tag.equals("tutorial_game_multiplayer_first_players_list")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_multiplayer_first_players_list);
			}
		}
		else if (tag.equals("tutorial_game_tooltip_first_increaser_buttons")){
			if (textType == 0){
				return context.getString(StringIds.tutorial_game_tooltip_first_increaser_buttons);
			}
		}

		// Reached for unknown tags and for types that a matched tag has no branch for, such as
		// tutorial_game_tooltip_spin with type 1.
		return "";
	}
	
	/**
	 * Step numbers map to tags out of order and with gaps. Steps 0 to 3 give the first business,
	 * loan downpayment, casual expenses and surprise tags; 6 and 7 give the income statement and
	 * balance sheet tags; 9 gives payday; 10 to 12 give the stocks market, real estate market and
	 * bank tags. Steps 4, 5, 8, negatives and anything above 12 return null, which must be checked
	 * before passing the result to loadTutorialMessages.
	 */
	public static String tutorialKeyForStep(int nextStep){
		if (nextStep == 0){
			return "tutorial_game_first_action_business";
		}
		else if (nextStep == 1){
			return "tutorial_game_first_loan_downpayment";
		}
		else if (nextStep == 2){
			return "tutorial_game_first_casual_expenses";
		}
		else if (nextStep == 3){
			return "tutorial_game_first_surprise";
		}
		else if (nextStep == 9){
			return "tutorial_game_first_payday";
		}
		else if (nextStep == 6){
			return "tutorial_game_first_income_statement";
		}
		else if (nextStep == 7){
			return "tutorial_game_first_balance_sheet";
		}
		else if (nextStep == 10){
			return "tutorial_game_first_stocks_market";
		}
		else if (nextStep == 11){
			return "tutorial_game_first_real_estate_market";
		}
		else if (nextStep == 12){
			return "tutorial_game_first_bank";
		}
		return null;
	}
}
