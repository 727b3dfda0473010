/*
 * Keeps one table, shared by the whole process, that maps text keys to the English texts the game
 * shows, and answers lookups from it. Until translationDefaults has run, and for any key it does
 * not fill, translate hands back the key itself, so a caller that passes a ready phrase still gets
 * that phrase shown. Texts with %s placeholders come back unformatted, and the caller formats
 * them. Only put writes to the table.
 */
package com.brimevio.valor_utils;

import java.util.HashMap;

/**
 * The texts the game shows, looked up by key. translationDefaults fills the table with the
 * English texts; a key without a text (a phrase used as its own key, or a name sent by the
 * server) is shown as it is. Texts that callers pass to String.format take their values through
 * %s placeholders, in the order the callers give them.
 */
public class Translator {

	/**
	 * Static and shared by every caller. It starts empty, and calling translationDefaults a second
	 * time only rewrites the same entries with the same texts.
	 */
	private static final HashMap<String, String> sTexts = new HashMap<String, String>();

	/**
	 * The text for key, or key itself when there is none.
	 */
	public static String translate(String key) {
		// HashMap.get gives null for a key with no entry, and also for a null key, so
		// translate(null) returns null.
		String text = sTexts.get(key);
		// translate("b_f") finds "Farm". translate("Tap to continue") finds no entry and returns
		// "Tap to continue" itself. Lookups are case sensitive, so "B_F" also comes back
		// unchanged.
		return (text != null) ? text : key;
	}

	/**
	 * Fills the table with the English texts. Called once, when the application starts.
	 */
	public static void translationDefaults() {
		// Buildings, by the keys the server and CityHallBuilding use
		put("b_hq", "City Hall");
		// Each building key maps to one display name: translate("b_wa") gives "Wall". A building
		// key missing from this block is shown as the raw key.
		put("b_b", "Barracks");
		put("b_st", "Stable");
		put("b_wo", "Workshop");
		put("b_a", "Academy");
		put("b_s", "Forge");
		put("b_r", "Rally Point");
		put("b_m", "Market");
		put("b_w", "Lumber Mill");
		put("b_c", "Quarry");
		put("b_i", "Iron Mine");
		put("b_f", "Farm");
		put("b_wh", "Warehouse");
		put("b_h", "Hiding Place");
		put("b_wa", "Wall");

		// Troops, by the keys of RallyPointTroops.TROOP_KEYS
		put("t_sf", "Lancer");
		// Troop keys work the same way: translate("t_sc") gives "Scout".
		put("t_sw", "Sentry");
		put("t_a", "Berserker");
		put("t_sc", "Scout");
		put("t_lc", "Knight");
		put("t_hc", "Guardian");
		put("t_r", "Ram");
		put("t_c", "Ballista");
		put("t_n", "Scholar");

		// General
		put("_on", "On");
		// The underscore is part of the key. translate("_on") gives "On", while translate("on")
		// finds no entry and returns "on".
		put("_off", "Off");
		put("ok", "OK");
		put("or", "or");
		put("submit", "Submit");
		put("attack", "Attack");
		put("support", "Support");
		put("default_error", "Something went wrong. Please try again.");
		put("gen_warning", "Warning");
		// Meant for String.format: String.format(translate("general_level"), 3) gives "Level 3".
		// String.format throws if it gets no value for the placeholder.
		put("general_level", "Level %s");
		put("general_potty_mouth", "Please keep the chat clean. Your message was not sent.");
		put("general_today", "today");
		put("general_tomorrow", "tomorrow");
		// Given 5, this becomes "5 days".
		put("days_num", "%s days");
		put("name_taken", "That name is already taken. Please choose another one.");
		put("invalid_coords", "Please enter valid coordinates.");
		put("invalid_troops", "Please select the troops to send.");
		put("target_coords", "Target Coordinates");
		put("privacy_policy", "Privacy Policy");
		put("terms_of_use", "Terms of Use");
		put("rimmed_text", "Your last city has been conquered. You can start over in this world or try another one.");
		put("tutorial_login_text", "You finished the tutorial! Now choose the name other lords will know you by.");
		put("tutorial_step_two", "Upgrade the Quarry so your city makes more clay.");
		put("zero_purchase_error", "Please choose an amount to buy.");

		// Notifications set up by ValorNotification
		put("notification_queue_finished", "%s is finished.");
		// This text is shown without String.format, so it has no placeholder. The queue text just
		// before it takes the building title, e.g. "Farm (Level 3) is finished."
		put("notification_beginners_protection_ended", "Your beginner's protection has ended.");

		// City overview and info screens
		put("co_beginners_protection", "Beginner's Protection");
		// Two placeholders, filled in order with the name and then the level: "Farm" and 3 give
		// "Farm (Level 3)".
		put("gco_building_name_and_level", "%s (Level %s)");
		put("gco_fortune", "Wheel of Fortune");
		put("gco_loyalty", "Loyalty");
		// It has the same text as general_level but its own key, so changing one leaves the other
		// as it is.
		put("get_info_level", "Level %s");
		put("get_info_max_level", "Maximum Level");
		put("loyalty_info_tag", "Loyalty");
		put("loyalty_info_description", "Loyalty shows how firmly your city stands by you. Enemy scholars lower it; at zero the city is conquered. It recovers over time.");
		put("loyalty_info_beginners_protection_tag", "Beginner's Protection ends in");
		put("loyalty_info_beginners_protection_description", "Your city is under beginner's protection and cannot be attacked until it ends.");
		put("no_incoming_movement", "No incoming troop movements.");
		put("no_outgoing_movement", "No outgoing troop movements.");

		// City hall and forge
		put("add_food_req", "Upgrade your farm first: not enough people.");
		put("add_resources", "Enough resources %s");
		put("unupgradable_capacity_text", "Upgrade your warehouse first: not enough capacity.");
		put("unupgradable_all_research_points_are_allocated", "All research points are allocated.");
		put("forge_research", "Research");
		put("forge_revoke", "Revoke");
		put("forge_research_do_research", "Research level %s");
		put("forge_research_revoke_research", "Revoke to level %s");
		put("forge_research_max_level_reached", "Maximum level reached");
		put("forge_research_unrevokable", "This research cannot be revoked.");
		put("forge_research_points_allocated", "Research points allocated:");
		// Given 4 and 10, this gives "4 / 10".
		put("forge_research_points_ratio", "%s / %s");

		// Instant resources and gold
		put("instant_resources_title", "Instant Resources");
		put("instant_resources_acquire_resources_now", "Get resources now");
		put("instant_resources_buy_for", "Buy for %s Gold");
		put("instant_resources_get_more_gold", "Get More Gold");
		put("instant_resources_instareport", "InstaReport");
		put("instant_resources_items_purchased_fine_print", "Resources bought are added to your city at once.");
		// It ends in a space, so text appended after it does not run into "need".
		put("instant_resources_purchase_context", "To build %s (Level %s) you still need ");
		// The values are filled in order: 500 and "Clay" give "500 Clay".
		put("instant_resources_purchase_amount", "%s %s");
		put("gold_text_base", "%s Gold");
		// The plus sign is part of the text, so 50 gives "+50 Bonus".
		put("gold_text_bonus", "+%s Bonus");
		put("gold_text_sale", "%s on sale");
		put("change_for_gold", "Change for %s Gold");
		put("change_name", "Change your name");
		put("change_city", "Change your city's name");
		put("speedup_warning", "Speed ups are used at once and cannot be undone.");

		// Settings
		put("email_explain", "Add your email address so you can recover your account.");
		put("email_validated", "Your email address has been validated.");
		put("validation", "A validation email has been sent. Please follow its link.");

		// Guild
		put("add_announcement", "Add Announcement");
		put("edit_announcement", "Edit Announcement");
		put("guild_forum", "Guild Forum");
		put("forum_could_not_load_page", "The forum page could not be loaded.");
		put("guild_diplomacy_no_type", "Please choose a diplomacy type.");
		put("join_guild_message", "Ask a guild leader to invite you, or establish a guild of your own.");
		put("no_guild_invites", "You have no guild invitations.");
		put("guild_chat", "Guild Chat");
		put("guild_chat_momentarily_unavailable", "Guild chat is momentarily unavailable.");
		put("guild_chat_no_members", "No members present.");
		put("guild_chat_present", "Present");
		put("guild_chat_send", "Send");
		put("guild_chat_you_joined", "You joined the guild chat.");
		put("guild_chat_member_joined", "%s joined the chat.");
		put("guild_chat_member_left", "%s left the chat.");

		// Mail and reports
		put("no_mail", "You have no mail.");
		put("no_reports", "You have no reports.");
		put("mail_delete_prompt_title", "Delete Mail");
		put("mail_delete_prompt_body", "Are you sure you want to delete this mail?");
		put("report_delete_prompt_title", "Delete Report");
		put("report_delete_prompt_body", "Are you sure you want to delete this report?");
		// Three placeholders, filled in order. Values A, B and C give a blank line, then "--- A, B
		// wrote:", then C on the next line.
		put("mail_forward_format", "\n\n--- %s, %s wrote:\n%s");
		put("all_attacking_dead", "All attacking troops died.");

		// Map
		put("map_go_to_my_city", "Go to my city");

		// Market
		put("market_available_merchants_text", "Available merchants:");
		put("market_summary_text", "Trade resources with other players, or send resources to any city.");
		put("market_send_resources_text", "Send Resources");
		put("market_target_coordinates_text", "Target coordinates:");
		put("market_send_resources_error_no_coords_set_title", "No Target");
		put("market_send_resources_error_no_coords_set_body", "Please enter the coordinates of the target city.");
		put("market_send_resources_error_no_resources_set_title", "No Resources");
		put("market_send_resources_error_no_resources_set_body", "Please choose the resources to send.");
		put("market_create_new_offer", "Create New Offer");
		put("market_create_new_offer_offer", "Offer");
		put("market_create_new_offer_for", "For");
		put("market_create_new_offer_transport_time", "Max. transport time (hours)");
		put("market_create_new_offer_num_offers", "Number of offers");
		put("market_create_new_offer_new_offer", "Create Offer");
		put("market_create_new_offer_no_offers_created", "You have not created any offers.");
		put("market_create_new_offer_not_enough_merchants", "Not enough merchants available.");
		put("market_create_offer_created_offers_offer", "Offer");
		put("market_create_offer_created_offers_for", "For");
		put("market_create_offer_created_offers_num_offers", "Offers");
		put("market_create_offer_created_offers_transport_time", "Time");
		put("market_other_offers_search_offer", "Search Offers");
		put("market_other_offers_no_offers_available", "No offers available.");
		put("market_other_offers_search", "Search");
		put("market_other_offer_details_accept_offer", "Accept Offer");
		put("market_other_offer_details_city", "City");
		put("market_other_offer_details_player", "Player");
		put("market_other_offer_details_offering", "Offering");
		put("market_other_offer_details_for", "For");
		put("market_other_offer_details_number_of_offers", "Number of offers");
		put("market_other_offer_details_transport_time", "Transport time");
		// The trailing space keeps appended text apart from "with".
		put("market_other_offer_details_trade_with", "Trade with ");
		put("market_track_movement_transports", "Transports");
		put("market_track_movement_arrivals", "Arrivals");
		put("market_track_movement_no_movements", "No merchants on the way.");
		put("market_track_movement_for", "for %s");
		put("market_track_movement_receiving", "Receiving");
		put("market_track_movement_receiving_from", "Receiving from %s");
		put("market_track_movement_sending_to", "Sending to %s");
		put("market_track_movement_returning_from", "Returning from %s");
		put("market_track_movement_trading_with", "Trading with %s");
		// Given 3, this gives "3 merchants returning".
		put("market_track_movement_merchants_returning", "%s merchants returning");
		put("market_trade_details", "Trade Details");
		put("market_trade_details_sending_details", "Sending Details");
		put("market_trade_details_receiving_details", "Receiving Details");
		put("market_trade_details_origin_city", "Origin city");
		put("market_trade_details_target_city", "Target city");
		put("market_trade_details_resources", "Resources");
		put("market_trade_details_incoming_resources", "Incoming resources");
		put("market_trade_details_outgoing_resources", "Outgoing resources");
		put("market_trade_details_time_remaining", "Time remaining");
		put("market_trade_details_time_until_return", "Time until return");

		// Quests and go-to buttons
		put("prompt_quest_resources", "Your warehouse cannot hold all of the reward. Resources over its capacity will be lost.");
		put("quest_aurora", "Aurora's Quest");
		put("quest_aurora_level", "Level %s");
		put("quest_aurora_objective_completed", "Completed");
		// Same pattern as forge_research_points_ratio: 2 and 5 give "2 / 5".
		put("quest_aurora_objective_progress", "%s / %s");
		put("quest_aurora_rest_title", "Aurora is resting");
		put("quest_aurora_rest_body", "Come back later for a new quest.");
		put("goto_academy", "Go to Academy");
		put("goto_change_city_name", "Change City Name");
		put("goto_city_hall", "Go to City Hall");
		put("goto_guild", "Go to Guild");
		put("goto_mail", "Go to Mail");
		put("goto_map", "Go to Map");
		put("goto_market", "Go to Market");
		put("goto_player_details", "Go to Player Details");
		put("goto_quests", "Go to Quests");
		put("goto_recruit", "Go to Recruit");
		put("goto_settings", "Go to Settings");
		put("goto_stable", "Go to Stable");
		put("goto_workshop", "Go to Workshop");

		// Rankings
		put("rankings", "Rankings");
		put("rankings_header_cities", "No rankings to show.");
		// Given 12, this gives "My Rank: 12".
		put("rankings_my_rank", "My Rank: %s");

		// Troops
		put("recruit_too_few_recruited", "Please choose at least one troop to recruit.");
		put("troops_from_city", "Troops from this city");
		put("troops_total_from_city", "Total troops from this city");
		put("troops_support_local", "In City");
		put("troops_support_abroad", "Abroad");
		put("troops_total_abroad", "Total abroad");
		put("troops_total_foreign", "Foreign troops");
		put("troops_total_foreign_and_native", "Total in city");

		// Wheel of fortune
		put("wheel_of_fortune_add_amulet", "Add Amulets");
		// Given 7, this gives "Amulets owned: 7".
		put("wheel_of_fortune_amulets_owned", "Amulets owned: %s");
		put("wheel_of_fortune_buy", "Buy Amulets");
		put("wheel_of_fortune_play", "Spin");
	}

	/**
	 * HashMap.put replaces any text already stored under key, so the last put for a key wins. A
	 * null text would make translate fall back to the key, because get returns null for that
	 * entry.
	 */
	private static void put(String key, String text) {
		sTexts.put(key, text);
	}
}
