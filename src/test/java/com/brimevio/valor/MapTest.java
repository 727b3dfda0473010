package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import gameserver.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The world map, each job from the city screen against the stand-in server: the chunks
 * around the city, the centre bar's search, and a tapped village's details, player and attack.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@Test
	public void mapShowsTheVillagesAroundTheCity() {
		MapGLGame map = openMap();
		assertEquals("(250,250) R22", location(map));
		assertEquals("250", ((TextView) map.findViewById(101)).getText().toString());

		// building = tier by the world's village_point_mapping (0,200,400,...) + the relation:
		// the own city (flag 0) and Fay Tower are in the player's guild (+10), Dark Keep's guild is an enemy (+25)
		assertEquals("Camelot", tile(map, 250, 250).getVillageName());
		assertEquals(0, screenTile(map, 250, 250).flag);
		assertEquals(1 + 10, screenTile(map, 250, 250).building);
		assertEquals("Fay Tower", tile(map, 246, 255).getVillageName());
		assertEquals(1 + 10, screenTile(map, 246, 255).building);
		assertEquals(-1, screenTile(map, 246, 255).flag);
		assertEquals("Dark Keep", tile(map, 253, 247).getVillageName());
		assertEquals(2 + 25, screenTile(map, 253, 247).building);

		// a long press sends troops, a tap on the own city goes back to it
		press(map, 3, -3, 700);
		Intent rally = AppDriver.nextStarted(map);
		assertEquals(RallyPointActivity.class.getName(), rally.getComponent().getClassName());
		assertEquals("253,247", rally.getStringExtra("coords"));
		press(map, 0, 0, 50);
		assertEquals(GCOActivity.class.getName(), AppDriver.nextStarted(map).getComponent().getClassName());
	}

	@Test
	public void centreBarSearchMovesTheMap() {
		MapGLGame map = openMap();
		search(map, "252", "256");
		assertEquals("(252,256) R22", location(map));
		assertEquals("Barbarian village", tile(map, 252, 256).getVillageName());
		assertEquals(0, screenTile(map, 252, 256).building);

		// letters are filtered out of the field, and an empty field searches nothing
		search(map, "abc", "260");
		assertEquals("", ((TextView) map.findViewById(100)).getText().toString());
		assertEquals("(252,256) R22", location(map));
		// past the world's edge the coordinate wraps
		search(map, "750", "256");
		assertEquals("(250,256) R22", location(map));
		assertEquals("Fay Tower", tile(map, 246, 255).getVillageName());
	}

	@Test
	public void tappedVillageShowsDetailsAndPlayer() {
		MapGLGame map = openMap();
		tile(map, 253, 247);
		Activity details = tap(map, 3, -3);
		assertEquals(CityDetailsActivity.class, details.getClass());
		String texts = AppDriver.texts(details);
		assertTrue(texts, texts.contains("Dark Keep") && texts.contains("Mordred") && texts.contains("Black Order"));

		AppDriver.withTag(details, "player").performClick();
		AppDriver.settle();
		Activity player = AppDriver.follow(details);
		assertEquals(PlayerDetailsActivity.class, player.getClass());
		assertTrue(AppDriver.texts(player).contains("Mordred"));
	}

	@Test
	public void tappedVillageIsAttackedFromItsDetails() {
		MapGLGame map = openMap();
		tile(map, 253, 247);
		Activity details = tap(map, 3, -3);
		AppDriver.withTag(details, "send_troops").performClick();
		Activity rally = AppDriver.follow(details);
		AppDriver.settle();
		assertEquals("253", ((EditText) rally.findViewById(100)).getText().toString());
		assertEquals("247", ((EditText) rally.findViewById(101)).getText().toString());

		EditText lancers = ((RallyCommandsCellView) find(rally.getWindow().getDecorView(), RallyCommandsCellView.class)).getTroopSelect();
		lancers.setText("10");
		lancers.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		clickText(rally, "Attack");
		Activity preview = AppDriver.follow(rally);
		AppDriver.settle();
		assertTrue(AppDriver.texts(preview).contains("Dark Keep"));
		AppDriver.withTag(preview, "send_rally").performClick();
		AppDriver.settle();

		Map<String, Object> attack = null;
		for (Object o : State.list(AppDriver.server().getState().data(), "movements")) {
			if (State.i(State.cast(o).get("to")) == 102) {
				attack = State.cast(o);
			}
		}
		assertEquals("a", attack.get("type"));
		assertEquals(10, State.i(State.map(attack, "units").get("t_sf")));
	}

	@Test
	public void rallyMarksItsTargetsTileUntilItIsOver() {
		MapGLGame map = openMap();
		// troops sent to Dark Keep (as from the rally point); a day later they are long back home
		AppDriver.server().call("api/rally", State.obj("serial", "serial-1", "wid", "1", "vid", 101, "rally_key", "a", "coords", "253,247",
				"troops", State.obj("t_sf", 5)));
		AppDriver.withTag(map, "refresh_screen").performClick();
		AppDriver.settle();
		MapTile darkKeep = tile(map, 253, 247);
		assertEquals(0, darkKeep.getRallySymbol());
		AppDriver.server().getState().advance(86400000L);
		AppDriver.withTag(map, "refresh_screen").performClick();
		AppDriver.settle();
		assertEquals(0, MapConstants._rally_events.length);
		assertEquals(-1, darkKeep.getRallySymbol());
	}

	// ---- helpers -------------------------------------------------------------------------------

	/** From the city, the bottom menu's Map tab. */
	private static MapGLGame openMap() {
		PMActivity city = AppDriver.enterCity();
		AppDriver.withTag(city, "map_page").performClick();
		AppDriver.settle();
		return (MapGLGame) AppDriver.follow(city);
	}

	private static MapScreenTile screenTile(MapGLGame map, int x, int y) {
		return ((MapScreen) map.getScreen()).getScreenTile(x, y);
	}

	/** Runs the looper until the chunk holding (x,y) has come from the server onto the screen (a minute at most). */
	private static MapTile tile(MapGLGame map, int x, int y) {
		long giveUp = System.currentTimeMillis() + 60000;
		while (screenTile(map, x, y).getMapTile() == null && System.currentTimeMillis() < giveUp) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(20); } catch (InterruptedException e) { break; }
		}
		return screenTile(map, x, y).getMapTile();
	}

	/** The location label over the map, e.g. "(250,250) R22" (the last such text; the city's is above it). */
	private static String location(MapGLGame map) {
		String location = null;
		for (String line : AppDriver.texts(map).split("\n")) {
			if (line.matches("\\(\\d+,\\d+\\) R\\d+")) {
				location = line;
			}
		}
		return location;
	}

	private static void search(MapGLGame map, String x, String y) {
		((TextView) map.findViewById(100)).setText(x);
		((TextView) map.findViewById(101)).setText(y);
		ViewGroup bar = (ViewGroup) map.findViewById(101).getParent();
		bar.getChildAt(bar.indexOfChild(map.findViewById(101)) + 1).performClick();
		AppDriver.settle();
	}

	/** Presses the tile dx,dy from the centre for ms milliseconds. */
	private static void press(MapGLGame map, int dx, int dy, long ms) {
		View gl = AppDriver.withTag(map, "gl_surface");
		float px = gl.getWidth() / 2f + dx * 50, py = gl.getHeight() / 2f + dy * 50;
		long t = SystemClock.uptimeMillis();
		gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
		gl.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, px, py, 0));
		AppDriver.settle();
	}

	/** Taps the tile dx,dy from the centre and returns the screen it opens. */
	private static Activity tap(MapGLGame map, int dx, int dy) {
		press(map, dx, dy, 50);
		Activity a = AppDriver.follow(map);
		AppDriver.settle();
		return a;
	}

	private static void clickText(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		v.performClick();
		AppDriver.settle();
	}

	/** The first view that is of the class, or a TextView with the text. */
	private static View find(View v, Object what) {
		if (what instanceof Class ? ((Class<?>) what).isInstance(v)
				: v instanceof TextView && what.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), what);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
