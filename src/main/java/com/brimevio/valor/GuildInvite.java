/*
 * Holds one guild invite in either of two forms: a player form (numeric id stored as a string,
 * plus name) or a guild form (name and id). Whichever constructor is used leaves the other form's
 * fields null.
 */
package com.brimevio.valor;

public class GuildInvite {
	private String mGuildName;
	private String mGuildId;
	private String mUserId;
	private String mName;

	public GuildInvite(int userId, String name) {
		mUserId = Integer.toString(userId);
		mName = name;
	}
	
	public GuildInvite(String name, String id) {
		mGuildName = name;
		mGuildId = id;
	}

	protected String getGuildName() {
		return mGuildName;
	}

	protected void setGuildName(String guildName) {
		mGuildName = guildName;
	}

	protected String getGuildId() {
		return mGuildId;
	}

	protected void setGuildId(String guildId) {
		mGuildId = guildId;
	}

	protected String getPlayerName() {
		return mName;
	}

	protected String getPlayerId() {
		return mUserId;
	}
}
