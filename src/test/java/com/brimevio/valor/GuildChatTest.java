package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;
import gameserver.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Guild chat: a message posted through chat/message reaches a subscribed GuildChat live. */
@RunWith(RobolectricTestRunner.class)
public class GuildChatTest {
	private GameServer mServer;
	private final List<GuildChat.Event> mJoined = new ArrayList<GuildChat.Event>();
	private final List<GuildChat.Event> mMessages = new ArrayList<GuildChat.Event>();

	// Ports of their own, so a stand-in server already running on 18080/18081 does not clash.
	@Before
	public void startServer() {
		System.setProperty("chat.port", "18281");
		System.setProperty("chat.url", "ws://localhost:18281");
		mServer = GameServer.start(18280);
	}

	@After
	public void stopServer() {
		mServer.stop();
		System.clearProperty("chat.port");
		System.clearProperty("chat.url");
	}

	@Test
	public void postedMessageReachesSubscribedGuildChat() throws Exception {
		ValorApplication app = ValorApplication.getApplication();
		app.getSharedPreferences("Settings", 0).edit().putString("serial", "serial-1").putString("wid", "1")
				.putString("base_server", "http://localhost:18280/").commit();
		app.getDatalist().put("guild_channel", "presence-guild-1");

		GuildChat chat = new GuildChat(null);
		GuildChatMessageObserver observer = new GuildChatMessageObserver() {
			public void OnGuildMemberAdded(GuildChat.Event e) {
			}

			public void OnGuildMemberRemoved(GuildChat.Event e) {
			}

			public void OnGuildJoined(GuildChat.Event e) {
				mJoined.add(e);
			}

			public void OnGuildMessageReceived(GuildChat.Event e) {
				mMessages.add(e);
			}
		};
		chat.addGuildChatMessageObserver(observer);

		// connect -> onConnect -> chat/auth -> subscribe -> subscription_succeeded
		chat.mPusher.connect();
		waitFor(mJoined);
		assertTrue(chat.mPresent.contains("Player one"));

		mServer.call("chat/message", State.obj("serial", "serial-1", "wid", "1", "channel_name", "presence-guild-1",
				"chat_event", "new-message", "chat_message", "Hold the gate"));
		waitFor(mMessages);
		assertEquals("Hold the gate", mMessages.get(0).getMessage());
		assertEquals("Player one", mMessages.get(0).getUserName());
		chat.removeGuildChatMessageObserver(observer);
		chat.shutdownChat();
	}

	/** Runs the main looper until one event has arrived (at most about 30 s). */
	private static void waitFor(List<?> events) throws InterruptedException {
		for (int i = 0; i < 1500 && events.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(1, events.size());
	}
}
