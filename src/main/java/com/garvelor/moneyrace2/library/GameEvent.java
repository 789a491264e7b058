/*
 * Holds one game event parsed from server JSON: its id, its numeric type and a details object kept
 * as JSON text. Each details getter parses that text again and returns a default when the key is
 * absent or parsing fails, so no JSON exception reaches callers. findItem resolves the event's
 * item from the embedded item, then from player inventories, then from the property list.
 * isRelevantTo and the static getEventText compare buyer and seller ids with a player's id to
 * decide whether an event concerns that player and to build localized feed text from StringIds
 * formats.
 */
package com.garvelor.moneyrace2.library;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

public class GameEvent {
	private String eventId;
	private int type;
	private String details;
	
	public GameEvent(){
		eventId="";
		type=0;
		details="";
	}
	public GameEvent(String json){
		loadFromJson(json);
	}
	/**
	 * Exceptions are printed and dropped, so fields set before a failure keep their values and
	 * later ones stay unset.
	 */
	public void loadFromJson(String json){
		try {
			JSONObject item = new JSONObject(json);
			eventId = item.getString("_id");
			type = item.getInt("event");
			// The value is discarded, but a missing "time" key throws here, so details is not
			// loaded.
			item.getInt("time");
			if (item.has("details"))
				details = item.getJSONObject("details").toString();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * @return Buyer id, null for the market.
	 */
	public String getBuyerId(){
		// Three results: a missing key or unparseable details gives "", a JSON null gives null,
		// meaning the market, and otherwise the id string. getPlayerId, getSellerId and getSender
		// follow the same pattern.
		String buyerId="";
		try {
			JSONObject detailsObject = new JSONObject(details);
			if (detailsObject.has("buyer_id"))
				buyerId = (detailsObject.isNull("buyer_id"))? null : detailsObject.getString("buyer_id");
		} catch (Exception e){
			e.printStackTrace();
		}
		return buyerId;
	}
	/**
	 * @return Whether or not the offer is a breaking offer
	 */
	public Boolean isBreaking(){
		Boolean isBreaking=false;
		try {
			JSONObject detailsObject = new JSONObject(details);
			if (detailsObject.has("is_breaking"))
				isBreaking = detailsObject.getBoolean("is_breaking");
		} catch (Exception e){
			e.printStackTrace();
		}
		return isBreaking;
	}
	/**
	 * @return Negotiated item.
	 */
	public GameItem getItem(){
		GameItem item=null;
		try {
			JSONObject detailsObject = new JSONObject(details);
			if (detailsObject.has("item"))
				item = new GameItem(detailsObject.getJSONObject("item").toString());
		} catch (Exception e){
			e.printStackTrace();
		}
		return item;
	}
	public String getItemId(){
		String itemId=null;
		try {
			JSONObject detailsObject = new JSONObject(details);
			if (detailsObject.has("item_id"))
				itemId = detailsObject.getString("item_id");
		} catch (Exception e){
			e.printStackTrace();
		}
		return itemId;
	}
	public String getName(){
		String name="";
		try {
			JSONObject detailsObject = new JSONObject(details);
			if (detailsObject.has("name"))
				name = detailsObject.getJSONObject("name").toString();
		} catch (Exception e){
			e.printStackTrace();
		}
		return name;
	}
	public String getPlayerId(){
		String playerId="";
		try {
			JSONObject detailsObject = new JSONObject(details);
			if (detailsObject.has("player_id"))
				playerId = (detailsObject.isNull("player_id"))? null : detailsObject.getString("player_id");
		} catch (Exception e){
			e.printStackTrace();
		}
		return playerId;
	}
	/**
	 * @return Seller id, null for the market.
	 */
	public String getSellerId(){
		String sellerId="";
		try {
			JSONObject detailsObject = new JSONObject(details);
			if (detailsObject.has("seller_id"))
				sellerId = (detailsObject.isNull("seller_id"))? null : detailsObject.getString("seller_id");
		} catch (Exception e){
			e.printStackTrace();
		}
		return sellerId;
	}
	public String getSender(){
		String sender="";
		try {
			JSONObject detailsObject = new JSONObject(details);
			if (detailsObject.has("sender"))
				sender = (detailsObject.isNull("sender"))? null : detailsObject.getString("sender");
		} catch (Exception e){
			e.printStackTrace();
		}
		return sender;
	}
	public int getType(){
		return type;
	}
	public String getId(){
		return eventId;
	}
	/**
	 * An item embedded in details wins. Otherwise the break leaves only the current inventory, so
	 * if two players hold the id, the later player's item is returned. Properties are matched by
	 * pid as a decimal string, so pid 12 matches item_id "12". The result is null when nothing
	 * matches.
	 */
	public GameItem findItem(ArrayList<GameState> players,ArrayList<GameItem> properties){
		GameItem found = getItem();
		if (found==null){
			String itemId = getItemId();
			for (int i=0;i<players.size();i++){
				GameState s = players.get(i);
				for (int j=0;j<s.inventory.size();j++){
					GameItem item = s.inventory.get(j);
					if (item.getObjectId().equals(itemId)){
						found=item;
						break;
					}
				}
			}
			// Not owned by any player: look it up among the properties
			if (found==null){
				for (int h=0;h<properties.size();h++){
					GameItem p = properties.get(h);
					if (String.valueOf(p.pid).equals(itemId)){
						return p;
					}
				}
			}
		}
		return found;
	}
	/**
	 * Gives the same result as the two-argument lookup.
	 */
	public GameItem findItem(ArrayList<GameState> players, ArrayList<GameItem> properties,Context context,String msg){
		return findItem(players, properties);
	}
	public int getAmount(){
		int amount=0;
		try {
			JSONObject detailsObject = new JSONObject(details);
			if (detailsObject.has("amount"))
				amount = detailsObject.getInt("amount");
		} catch (Exception e){
			e.printStackTrace();
		}
		return amount;
	}
	/**
	 * All other types, including 500 and 514, are never relevant. Type 513 only checks the buyer
	 * side, through isSentBy.
	 */
	public Boolean isRelevantTo(GameState player){
		Boolean relevant=false;
		switch (type){
		case 501://item purchased
			relevant = isSoldBy(player) || isSentBy(player);
			break;
		case 511://offer made
			relevant=isSoldBy(player);
			break;
		case 513: 
			relevant=isSentBy(player);
			break;
		}
		return relevant;
	}
	/**
	 * Compares the details' buyer_id, not sender, with the player's id; a null (market) or missing
	 * buyer never matches.
	 */
	public Boolean isSentBy(GameState player){
		Boolean result=false;
		String sender = getBuyerId();
		if ((sender!=null) && (sender.equals(player.user.getPlayerId())))
			result=true;
		return result;
	}
	/**
	 * Compares seller_id with the player's id; a market seller (null) never matches.
	 */
	public Boolean isSoldBy(GameState player){
		Boolean result=false;
		String seller = getSellerId();
		if ((seller!=null) && (seller.equals(player.user.getPlayerId())))
			result=true;
		return result;
	}
	/**
	 * Returns true at the first event with a matching type, and false for an empty list.
	 */
	public static Boolean hasEventOfType(ArrayList<GameEvent> gameEvents,int eventType) {
		for (int i=0;i<gameEvents.size();i++){
			if (gameEvents.get(i).type==eventType){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlisted types such as 513 give "". Some builders return null, such as a loan paid off by
	 * another player or a not-enough-money event whose item is not found, so callers can get text,
	 * "" or null.
	 */
	public static String getEventText(Activity act,GameEvent e,ArrayList<GameState> players,ArrayList<GameItem> properties){
		String text="";
		switch (e.type){
		case 500:
		case 501:
		case 511:
		case 514:
			text = getMarketEventText(act, e, players, properties);
			break;
		case 502:
			text = getWinningText(act,e,players);
			break;
		case 503:
			text = getPlayerJoinedText(act,e,players);
			break;
		case 504:
			text = getPlayerLostText(act,e,players);
			break;
		case 505:
			text = getPlayerResignedText(act,e,players);
			break;
		case 508:
			text = getPlayerTurnText(act,e,players);
			break;
		case 509:
			text = getSpinGeneratedText(act);
			break;
		case 510:
			text = getLoanPaidOffText(act,e,players);
			break;
		case 550:
			text = getSpinsSentText(act,e);
			break;
		}
		return text;
	}
	private static String getWinningText(Activity act,GameEvent e,ArrayList<GameState> players){
		GameState winner = AppUtils.findPlayerById(players, e.getPlayerId());
		// The winner is found by player_id among players, and that user's name fills the format;
		// the other single-player builders below work the same way.
		return act.getString(StringIds.event_winning,winner.user.name);
	}
	private static String getPlayerJoinedText(Activity act,GameEvent e,ArrayList<GameState> players){
		GameState player = AppUtils.findPlayerById(players, e.getPlayerId());
		return act.getString(StringIds.event_player_joined,player.user.name);
	}
	private static String getPlayerLostText(Activity act,GameEvent e,ArrayList<GameState> players){
		GameState player = AppUtils.findPlayerById(players, e.getPlayerId());
		return act.getString(StringIds.event_player_lost,player.user.name);		
	}
	private static String getPlayerResignedText(Activity act,GameEvent e,ArrayList<GameState> players){
		GameState player = AppUtils.findPlayerById(players, e.getPlayerId());
		return act.getString(StringIds.event_player_resigned,player.user.name);
	}
	private static String getPlayerTurnText(Activity act,GameEvent e,ArrayList<GameState> players){
		GameState player = AppUtils.findPlayerById(players, e.getPlayerId());
		// The client player gets the name-free "your turn" text; anyone else gets their name in
		// the format.
		return (player.isClient)?act.getString(StringIds.event_its_your_turn):act.getString(StringIds.event_its_player_turn,player.user.name);
	}
	private static String getSpinGeneratedText(Activity act){
		return act.getString(StringIds.event_spin_generated);
	}
	private static String getLoanPaidOffText(Activity act,GameEvent e,ArrayList<GameState> players){
		GameState player = AppUtils.findPlayerById(players, e.getPlayerId());
		// Loan payoffs are only announced to the client player; null is returned for everyone
		// else.
		if (!player.isClient)
			return null;
		// If the localized name equals the credit_cards string, it becomes credit_cards_debt. If
		// it equals mortgage, it is kept as is. Any other name, for example "Car", is wrapped in
		// the item_credit format.
		String type = AppUtils.getLocalizedText(e.getName());
		if (type.equals(act.getString(StringIds.credit_cards))){
			type = act.getString(StringIds.credit_cards_debt);
		} else if (type.equals(act.getString(StringIds.mortgage))){
		}else {
			type=act.getString(StringIds.item_credit,type);
		}
		return act.getString(StringIds.event_loan_paid_off,type);		
	}
	private static String getSpinsSentText(Activity act,GameEvent e){
		int amount = e.getAmount();
		String spinsText = act.getString(StringIds.spins_single);
		// With amount 3 the plural word is used; with 1, or 0 when the key is missing, the
		// singular one is used.
		if (amount>1)
			spinsText = act.getString(StringIds.spins);
		return act.getString(StringIds.someone_sent_you_spins, e.getSender(),amount,spinsText);
	}
	/**
	 * Each side is classed as the market bot (null id), the client (id equals the client's player
	 * id) or another player. text starts as "" and stays "" when no branch sets it, for example an
	 * offer (511) between two other players, or a purchase involving the client whose item cannot
	 * be found.
	 */
	private static String getMarketEventText(Activity act,GameEvent e,ArrayList<GameState> players,ArrayList<GameItem> properties){
		String text = "";
		boolean buyerIsBot=false, sellerIsBot=false, buyerIsClient=false, sellerIsClient=false;
		String botName = null;
		if (e.type==514){
			// Only the item name is used; the text is null when the item is not found.
			GameItem p = e.findItem(players,properties,MyApplication.getAppContext(),"getTextForMarketEvent with event NOT ENOUGH MONEY");
			if (p!=null) text=act.getString(StringIds.event_market_offer_not_enough_money,p.getName());
			else text=null;
		} else {
			GameState client = AppUtils.findClientPlayer(players);
			String buyer = e.getBuyerId();
			String seller = e.getSellerId();			
			if (buyer==null){
				buyerIsBot=true;
			} else if (buyer.equals(client.user.getPlayerId())){
				buyerIsClient=true;
			}
			if (seller==null){
				sellerIsBot=true;
			} else if (seller.equals(client.user.getPlayerId())){
				sellerIsClient=true;
			}
			if (buyerIsBot || sellerIsBot){
				// botName is set only when a side is the market, and only the 500 and 501 branches
				// use it.
				botName=act.getString(StringIds.bot_name_on_market);
			}
			if (e.type==511){//offer made
				if (sellerIsClient){
					// The client is the seller, so the name shown is the buyer's, or the market
					// name when the buyer is the market.
					String seller_text = (buyerIsBot)?act.getString(StringIds.bot_name_on_market):AppUtils.findPlayerById(players, buyer).user.name;
					text = act.getString(StringIds.event_market_offer_made,seller_text);
				} else if (buyerIsClient){//buyer is client
					// The mirror case: the client is buying, so the seller's name, or the market
					// name, is shown.
					String buyer_text = (sellerIsBot)?act.getString(StringIds.bot_name_on_market):AppUtils.findPlayerById(players, seller).user.name;
					text = act.getString(StringIds.event_market_offer_made_client_is_buyer,buyer_text);
				}
			}
			if (e.type==500){//item added to the market
				if (sellerIsBot){
					text = act.getString(StringIds.event_market_property_added, botName);
				} else if (sellerIsClient){
					text = act.getString(StringIds.event_market_property_added_by_you);						
				} else {
					text = act.getString(StringIds.event_market_property_added, AppUtils.findPlayerById(players, seller).user.name);
				}
			}
			// Example: seller_id null and buyer_id equal to the client's id leads to findItem,
			// then the "you bought from" text with the market name and the item name.
			if (e.type==501){//item purchased
				if (sellerIsBot){
					if (buyerIsBot){
						text = act.getString(StringIds.event_market_property_someone_bought_from_someone,botName,botName);
					} else {//client or someone else
						if (buyerIsClient){
							GameItem p = e.findItem(players,properties,MyApplication.getAppContext(),"getTextForMarketEvent with event PROPERTY PURCHASED 0");
							if (p!=null) text = act.getString(StringIds.event_market_property_you_bought_from_someone,botName,p.getName());
						} else {
							text = act.getString(StringIds.event_market_property_someone_bought_from_someone,AppUtils.findPlayerById(players, buyer).user.name,botName);
						}
					}
				} else {//client or someone else
					// The seller is the client or another player and the market is buying, so the
					// market name goes first.
					if (buyerIsBot){
						if (sellerIsClient){
							GameItem p = e.findItem(players,properties);
							if (p!=null) text = act.getString(StringIds.event_market_property_someone_bought_from_you,botName,p.getName());
						} else {
							text = act.getString(StringIds.event_market_property_someone_bought_from_someone,botName,AppUtils.findPlayerById(players, seller).user.name);
						}
					} else {
						if (buyerIsClient){
							GameItem p = e.findItem(players,properties,MyApplication.getAppContext(),"getTextForMarketEvent with event PROPERTY PURCHASED 1");
							if (p!=null) text = act.getString(StringIds.event_market_property_you_bought_from_someone,AppUtils.findPlayerById(players, seller).user.name,p.getName());
						} else if (sellerIsClient){
							GameItem p = e.findItem(players,properties);
							if (p!=null) text = act.getString(StringIds.event_market_property_someone_bought_from_you,AppUtils.findPlayerById(players, buyer).user.name,p.getName());
						} else {
							// Neither side is the client or the market: the buyer's name then the
							// seller's name.
							text = act.getString(StringIds.event_market_property_someone_bought_from_someone,AppUtils.findPlayerById(players, buyer).user.name, AppUtils.findPlayerById(players, seller).user.name);					
						}
					}
				}
			}
		}
		return text;
	}
}
