/*
 * Callbacks GuildChatActivity implements, one for each chat event type that its dispatchEvent
 * routes.
 */
package com.brimevio.valor;

public interface GuildChatMessageObserver {
	public abstract void OnGuildMemberAdded(GuildChat.Event aEvent);
	public abstract void OnGuildMemberRemoved(GuildChat.Event aEvent);
	public abstract void OnGuildJoined(GuildChat.Event aEvent);
	public abstract void OnGuildMessageReceived(GuildChat.Event aEvent);
}
