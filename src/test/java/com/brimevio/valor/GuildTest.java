package com.brimevio.valor;

import static com.brimevio.valor.MailReportsTest.click;
import static com.brimevio.valor.MailReportsTest.confirm;
import static com.brimevio.valor.MailReportsTest.dialogText;
import static com.brimevio.valor.MailReportsTest.open;
import static com.brimevio.valor.MailReportsTest.texts;
import static com.brimevio.valor.MailReportsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;

import java.util.Map;

import gameserver.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The guild screens (the player is Warlord of "Knights of the Round" with Morgana as Captain, at
 * war with Mordred's "Black Order"), rankings and a player's and a city's details, each from the
 * city as a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.ArgsDialogs.class)
public class GuildTest {

	@Test
	public void showsGuildAndItsProfile() {
		PMActivity guild = guild();
		assertTrue(texts(guild).contains("Gather at Camelot before the full moon.\nEdit Announcement\nProfile"));
		PMActivity profile = open(guild, "Profile");
		assertTrue(texts(profile).contains("Tag\nKOTR\nMembers\n2\nPoints\n520"));
	}

	@Test
	public void setsAMembersRank() {
		PMActivity members = open(guild(), "Members");
		assertTrue(texts(members).contains("Morgana\nCaptain\n224"));
		PMActivity edit = editMorgana(members);
		click(edit, "General");
		click(edit, "Save");
		confirm();
		assertEquals("Morgana is now General.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, State.i(member(1, 3).get("level")));
		// Back on the list, it loads the members again.
		resume(members);
		assertTrue(texts(members).contains("Morgana\nGeneral"));
	}

	@Test
	public void kicksAMember() {
		PMActivity edit = editMorgana(open(guild(), "Members"));
		// a Save asked first and cancelled with Back
		click(edit, "Save");
		ShadowDialog.getLatestDialog().cancel();
		AppDriver.settle();
		click(edit, "Kick From Guild");
		assertTrue(dialogText().startsWith("Kick User\n"));
		confirm();
		assertEquals("Morgana was kicked.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, member(1, 3));
	}

	@Test
	public void invitesAPlayerAndWithdrawsTheInvitation() {
		PMActivity guild = guild();
		// Mordred's guild has broken up, so he may be invited.
		State.list(state().guild(2), "members").clear();
		PMActivity invite = open(guild, "Invite");
		type(invite, 0, "Mordred");
		click(invite, "Send Invite");
		assertEquals("Mordred was invited.", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(invite).contains("Withdraw\nMordred"));
		assertEquals(2, State.i(State.list(state().guild(1), "invites").get(0)));

		click(invite, "Withdraw");
		confirm();
		assertFalse(texts(invite).contains("Withdraw"));
		assertTrue(State.list(state().guild(1), "invites").isEmpty());
	}

	@Test
	public void editsTheAnnouncement() {
		PMActivity guild = guild();
		PMActivity news = open(guild, "Edit Announcement");
		type(news, 0, "Muster at [coord]250,250[/coord]");
		click(news, "Submit");
		assertEquals("The announcement was saved.", ShadowToast.getTextOfLatestToast());
		resume(guild);
		assertTrue(texts(guild).contains("\nMuster at 250,250\nEdit Announcement"));
	}

	@Test
	public void makesAndRescindsDiplomacy() {
		PMActivity diplomacy = open(guild(), "Diplomacy");
		assertTrue(texts(diplomacy).contains("Enemies\n(1)"));
		// the no-type warning closed with Back, then the server's answer to an unknown tag
		type(diplomacy, 0, "NONE");
		PMActivity unknown = open(diplomacy, "Diplomacy Type");
		click(unknown, "Create");
		ShadowDialog.getLatestDialog().cancel();
		AppDriver.settle();
		click(unknown, "NAP");
		click(unknown, "Create");
		assertTrue(dialogText(), dialogText().contains("There is no guild with the tag NONE."));

		type(diplomacy, 0, "BLK");
		PMActivity settings = open(diplomacy, "Diplomacy Type");
		click(settings, "NAP");
		click(settings, "Create");
		assertEquals("Diplomacy with Black Order was set.", ShadowToast.getTextOfLatestToast());
		diplomacy.onActivityResult(22, shadowOf(settings).getResultCode(), null);
		assertTrue(texts(diplomacy).contains("Non-Aggression Pact (NAP)\n(1)\nEnemies\n(0)"));

		PMActivity naps = open(diplomacy, "Non-Aggression Pact (NAP)");
		click(naps, "Rescind");
		assertEquals("Diplomacy with Black Order was ended.", ShadowToast.getTextOfLatestToast());
		assertTrue(State.list(State.map(state().guild(1), "diplomacy"), "n").isEmpty());
	}

	@Test
	public void disbandsTheGuildAndAcceptsAnInvitation() {
		PMActivity guild = guild();
		PMActivity delete = open(guild, "Delete this Guild");
		click(delete, "Delete Guild");
		assertEquals("Knights of the Round was disbanded.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, state().guild(1));
		guild.onActivityResult(0, shadowOf(delete).getResultCode(), null);
		assertTrue(texts(guild).contains("You have no guild invitations."));

		// Mordred invites the player; the guild screen shows it once refreshed.
		State.list(state().guild(2), "invites").add(1);
		AppDriver.withTag(guild, "refresh_screen").performClick();
		AppDriver.settle();
		assertTrue(texts(guild).contains("Accept\nBlack Order"));
		click(guild, "Accept");
		assertEquals("You joined Black Order.", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(guild).startsWith("Black Order\n"));
		assertEquals(3, State.i(member(2, 1).get("level")));
	}

	@Test
	public void leavesTheGuildAndFoundsANewOne() {
		PMActivity guild = guild();
		PMActivity leave = open(guild, "Leave this Guild");
		click(leave, "Leave Guild");
		// The only leader may not leave.
		assertEquals("ERROR\nLast admin can't leave guild\nOK\n", MailReportsTest.dialogText());
		MailReportsTest.confirm();

		// Once the player has made Morgana Warlord too on the hierarchy screen, the player may go.
		PMActivity edit = editMorgana(open(guild, "Members"));
		click(edit, "Warlord");
		click(edit, "Save");
		confirm();
		resume(guild);
		leave = open(guild, "Leave this Guild");
		click(leave, "Leave Guild");
		assertEquals("You left Knights of the Round.", ShadowToast.getTextOfLatestToast());
		guild.onActivityResult(0, shadowOf(leave).getResultCode(), null);

		guild.menuButtonAction(1);
		type(guild, 0, "Round Table");
		type(guild, 1, "R");
		type(guild, 2, "Old knights, new oaths.");
		click(guild, "Establish New Guild");
		assertEquals("The guild Round Table was founded.", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(guild).startsWith("Round Table\n"));
		assertTrue(texts(guild).contains("Add Announcement\nProfile\nMembers\nInvite"));
		assertEquals("R", state().guildOf(1, "1").get("tag"));
	}

	@Test
	public void ranksPlayersAndGuildsWithFiltersAndPages() {
		PMActivity city = AppDriver.enterCity();
		// Twenty squires with a hut each: the player list gets a second page.
		for (int k = 0; k < 20; k++) {
			state().users().put(Integer.toString(900 + k), State.obj("id", 900 + k, "login", "Squire " + k));
			state().villages().put(Integer.toString(950 + k), State.obj("id", 950 + k, "wid", "1", "owner", 900 + k, "name", "Hut",
					"x", 10 + k, "y", 10, "buildings", State.obj("b_hq", 1)));
		}
		AppDriver.withTag(city, "rankings_page").performClick();
		AppDriver.settle();
		PMActivity rankings = (PMActivity) AppDriver.follow(city);
		assertTrue(texts(rankings).contains("My Rank: 2\n1/2\nRank\nPlayer\nPoints\nCities\n1\nMordred\n408\n1\n2\nPlayer one\n296"));
		AppDriver.withTag(rankings, "PAGINATION_GOTO_NEXT").performClick();
		AppDriver.settle();
		assertTrue(texts(rankings).contains("2/2\nRank\nPlayer\nPoints\nCities\n21\n"));

		click(rankings, "Player");
		click(rankings, "Guild");
		assertTrue(texts(rankings).contains("My Rank: 1\n1/1\nRank\nGuild\nPoints\nMembers\n1\nKnights of the Round\n520\n2\n2\nBlack Order\n408\n1"));
		click(rankings, "Points");
		click(rankings, "Kill Score as Attacker");
		assertTrue(texts(rankings).contains("Kills\nMembers\n1\nBlack Order\n12\n1\n2\nKnights of the Round\n5\n2"));
	}

	@Test
	public void showsAPlayerAndACityAndInvitesThePlayer() {
		PMActivity city = AppDriver.enterCity();
		AppDriver.withTag(city, "rankings_page").performClick();
		AppDriver.settle();
		PMActivity player = open(AppDriver.follow(city), "Mordred");
		assertTrue(texts(player).contains("Points\n408\nRank\n1\nGuild\nBlack Order"));
		PMActivity cityDetails = open(player, "Dark Keep (253,247) R22");
		assertTrue(texts(cityDetails).contains("Dark Keep (253,247) R22\n408P\nPlayer:\nMordred 408P\nGuild:\nBlack Order 408P"));
		PMActivity guildProfile = open(cityDetails, "Black Order 408P");
		assertTrue(texts(guildProfile).startsWith("Black Order\n"));
		assertTrue(texts(guildProfile).contains("Tag\nBLK"));

		// Mordred's guild breaks up; the player invites him from his details.
		State.list(state().guild(2), "members").clear();
		click(player, "Send Guild Invite");
		assertEquals("Mordred was invited.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, State.i(State.list(state().guild(1), "invites").get(0)));
	}

	// ---- helpers --------------------------------------------------------------------------------

	/** The guild screen, from the city's Guild tab. */
	private static PMActivity guild() {
		PMActivity city = AppDriver.enterCity();
		AppDriver.withTag(city, "guild_page").performClick();
		AppDriver.settle();
		return (PMActivity) AppDriver.follow(city);
	}

	/** Morgana's Edit button (the second row) on the member list. */
	private static PMActivity editMorgana(PMActivity members) {
		View row = null;
		for (View v : MailReportsTest.buttons(members, "Edit")) {
			row = v;
		}
		row.performClick();
		AppDriver.settle();
		return (PMActivity) AppDriver.follow(members);
	}

	/** Back on a screen: Android pauses and resumes it, and it reloads. */
	private static void resume(Activity a) {
		Instrumentation in = new Instrumentation();
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
		AppDriver.settle();
	}

	private static State state() {
		return AppDriver.server().getState();
	}

	/** A guild's member entry for a user, or null. */
	private static Map<String, Object> member(int guild, int user) {
		for (Object m : State.list(state().guild(guild), "members")) {
			if (State.i(State.cast(m).get("user")) == user) {
				return State.cast(m);
			}
		}
		return null;
	}
}
