/*
 * Robolectric tests for the three unlock screens (G keypad, LockP pattern, GesLck gesture), the
 * gesture recorder create_g, and M raising a lock on resume. Every test starts locked because the
 * GV flag is reset first. The app's reactions are read through Robolectric shadows: the next
 * started activity, the latest toast, and isFinishing. Helpers turn 3x3 cell indexes into touches
 * for the pattern view and build gestures from x,y pairs. create_g and GesLck both use the file
 * from U, so what one saves is what the other matches.
 */
package com.jallenex.appslock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
	/**
	 * Robolectric builds a fresh application for each test, so these preferences start empty and
	 * keys such as pin_lck or gesture_ex read as their defaults.
	 */
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * GV is reached through static calls, so its flag would carry over from one test to the next;
	 * this resets it to false before each one.
	 */
	@Before
	public void lockedAtStart() {
		GV.setPw(false);
	}

	/**
	 * The tests use mode 0 to set up a pattern on LockP and mode 1 to check one. setup() takes the
	 * activity through create, start and resume, and makes it visible.
	 */
	static <T extends Activity> T start(Class<T> type, int mode) {
		return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("mode", mode)).setup().get();
	}

	/** The short class of the next activity started, or HOME for the home screen. */
	static String next(ContextWrapper c) {
		// Each call consumes one intent from the shadow's queue, newest first, and gives null once
		// the queue is empty.
		Intent i = ((ShadowContextWrapper) Shadow.extract(c)).getNextStartedActivity();
		// The category is tested first, so a home intent is reported by its category without
		// reading a component.
		return i == null ? null : i.hasCategory(Intent.CATEGORY_HOME) ? "HOME" : i.getComponent().getShortClassName();
	}

	static void click(Activity a, String text) {
		ArrayList<View> found = new ArrayList<>();
		// A view matches when its text contains the given text, ignoring case. Only the first
		// match is clicked, and the test fails with an IndexOutOfBoundsException when nothing
		// matches.
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	static void touch(View v, int action, float x, float y) {
		// The down time is 0 and the meta state is 0. The event goes back to the pool once it has
		// been dispatched.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Draws the cells (row * 3 + column) on the pattern view with a finger. */
	static void draw(LockP a, int... cells) {
		LockPatternView v = a.findViewById(R.id.app_lockPattern);
		// The first cell is the finger going down and the others are moves. Worked case: cell 5
		// has column 5%3 = 2 and row 5/3 = 1, so the touch lands at (2.5·width/3, 1.5·height/3),
		// the centre of the middle-right cell.
		for (int i = 0; i < cells.length; i++)
			touch(v, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
					(cells[i] % 3 + .5f) * v.getWidth() / 3, (cells[i] / 3 + .5f) * v.getHeight() / 3);
		// The lift is sent at (0,0); the stub view ignores where the finger lifts and reports the
		// cells collected so far.
		touch(v, MotionEvent.ACTION_UP, 0, 0);
	}

	/**
	 * Each array is one stroke of x,y pairs. Timestamps are i·10 with i stepping by 2, so L's six
	 * points get 0, 20, …, 100. An odd-length array throws on s[i + 1].
	 */
	static Gesture gesture(float[]... strokes) {
		Gesture g = new Gesture();
		for (float[] s : strokes) {
			ArrayList<GesturePoint> points = new ArrayList<>();
			for (int i = 0; i < s.length; i += 2)
				points.add(new GesturePoint(s[i], s[i + 1], i * 10L));
			g.addStroke(new GestureStroke(points));
		}
		return g;
	}

	/**
	 * L goes down the left edge and then right along the bottom; BAR is a single horizontal line.
	 * They serve as the stored gesture and as a different one.
	 */
	static final float[] L = { 0, 0, 0, 100, 0, 200, 0, 300, 100, 300, 200, 300 };
	static final float[] BAR = { 0, 0, 100, 0, 200, 0, 300, 0, 400, 0, 500, 0 };

	@Test
	public void eachResumeOfMRaisesTheChosenLockUnlessJustUnlocked() throws Exception {
		// Lock mode "1" selects the pattern screen, so M is expected to start LockP with mode 1.
		prefs.edit().putString("pref_lock_mode", "1").commit();
		ActivityController<M> controller = Robolectric.buildActivity(M.class).setup();
		M m = controller.get();
		// Waiting for M's loading dialog to close first lets the activities it starts reach the
		// shadow's queue.
		MTest.waitForList(m);
		Intent lock = shadowOf(m).getNextStartedActivity();
		assertEquals(LockP.class.getName(), lock.getComponent().getClassName());
		assertEquals(1, lock.getIntExtra("mode", 0));
		// A resume that follows an unlock is expected to clear the flag and raise nothing. The
		// resume after that, with the flag already false, raises LockP again.
		GV.setPw(true);
		controller.pause().resume();
		MTest.idle(200);
		assertFalse(GV.getPw());
		assertNull(shadowOf(m).getNextStartedActivity());
		controller.pause().resume();
		MTest.idle(200);
		assertEquals(".LockP", next(m));
	}

	@Test
	public void backOnEveryLockScreenGoesHomeAndClearsTheFlag() {
		// All three screens are checked with a set flag, to show that Back clears it and does not
		// unlock.
		for (Activity a : new Activity[] { start(G.class, 0), start(LockP.class, 1), start(GesLck.class, 0) }) {
			GV.setPw(true);
			a.onBackPressed();
			assertEquals("HOME", next(a));
			assertFalse(GV.getPw());
		}
	}

	@Test
	public void keypadUnlocksWithDefaultPin() {
		G g = start(G.class, 0);
		EditText field = g.findViewById(R.id.txtPaswd);
		assertEquals("Default Pin: 1111", ((TextView) g.findViewById(R.id.default_pin)).getText().toString());
		// Erasing an empty field is tried first. Then 1, 2, erase, 1 gives "1", "12", "1", "11".
		g.findViewById(R.id.numEraser_btn).performClick();
		for (int id : new int[] { R.id.num1_btn, R.id.num2_btn, R.id.numEraser_btn, R.id.num1_btn })
			g.findViewById(id).performClick();
		assertEquals("11", field.getText().toString());
		g.findViewById(R.id.eraseAll_btn).performClick();
		assertEquals("", field.getText().toString());
		// The fourth digit of the default 1111 unlocks the screen at once, without a confirm
		// button.
		for (int i = 0; i < 4; i++)
			g.findViewById(R.id.num1_btn).performClick();
		assertTrue(g.isFinishing());
		assertTrue(GV.getPw());
	}

	@Test
	public void keypadUnlocksOnlyWithTheStoredPin() {
		prefs.edit().putString("pin_lck", "9085").commit();
		G g = start(G.class, 0);
		assertEquals(View.GONE, g.findViewById(R.id.default_pin).getVisibility());
		// Four 1s are wrong once pin_lck exists. Erase-all then starts a new entry, and 9, 0, 8
		// are only three digits of 9085.
		for (int id : new int[] { R.id.num1_btn, R.id.num1_btn, R.id.num1_btn, R.id.num1_btn, R.id.eraseAll_btn,
				R.id.num9_btn, R.id.num0_btn, R.id.num8_btn })
			g.findViewById(id).performClick();
		assertFalse(g.isFinishing());
		// The fifth press completes 9085, so the screen finishes.
		g.findViewById(R.id.num5_btn).performClick();
		assertTrue(g.isFinishing());
	}

	@Test
	public void patternIsSetUpInTwoMatchingDrawsOfAtLeastFourCells() {
		LockP p = start(LockP.class, 0);
		TextView info = p.findViewById(R.id.lpa_text_info);
		Button confirm = p.findViewById(R.id.lckp_button_confirm);
		// Cells 0, 1, 2 are the top row, one cell short of the minimum.
		draw(p, 0, 1, 2);
		assertEquals("Connect 4 dots", info.getText().toString());
		assertFalse(confirm.isEnabled());
		draw(p, 0, 1, 2, 5);
		assertTrue(confirm.isEnabled());
		// The first confirm stores the first draw and relabels the button for the second draw.
		confirm.performClick();
		assertEquals("confirm", confirm.getText().toString());
		// Cell 4 instead of 5 differs from the first draw, so confirm is disabled again.
		draw(p, 0, 1, 2, 4);
		assertFalse(confirm.isEnabled());
		draw(p, 0, 1, 2, 5);
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		assertEquals("Pattern Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(p.isFinishing());
		// Only the presence of the hash is checked; the pattern view stub computes it from the
		// cell order.
		assertNotNull(prefs.getString("pattern_sha1", null));

		// The first draw is taken and then cancelled, so pattern_sha1 still holds 0, 1, 2, 5,
		// which the unlock below uses.
		LockP cancelled = start(LockP.class, 0);
		draw(cancelled, 3, 4, 5, 8);
		cancelled.findViewById(R.id.lckp_button_confirm).performClick();
		cancelled.findViewById(R.id.lckp_button_cancel).performClick();
		assertTrue(cancelled.isFinishing());

		LockP unlock = start(LockP.class, 1);
		draw(unlock, 0, 1, 2, 5);
		assertTrue(unlock.isFinishing());
		assertTrue(GV.getPw());
	}

	@Test
	public void thirdWrongPatternGoesHome() {
		// The pattern 0, 4, 8, 7 (the diagonal, then the bottom middle) is stored, so the 0, 1, 2,
		// 5 drawn below is wrong every time.
		LockP set = start(LockP.class, 0);
		draw(set, 0, 4, 8, 7);
		set.findViewById(R.id.lckp_button_confirm).performClick();
		draw(set, 0, 4, 8, 7);
		set.findViewById(R.id.lckp_button_confirm).performClick();

		LockP p = start(LockP.class, 1);
		// The flag is set before the failures to show that the third failure clears it.
		GV.setPw(true);
		for (int i = 0; i < 2; i++) {
			draw(p, 0, 1, 2, 5);
			assertEquals("Try Again", ((TextView) p.findViewById(R.id.lpa_text_info)).getText().toString());
		}
		assertFalse(p.isFinishing());
		draw(p, 0, 1, 2, 5);
		assertTrue(p.isFinishing());
		assertEquals("HOME", next(p));
		assertFalse(GV.getPw());

		// A fresh LockP has its own failure count; its use-PIN button is expected to open the
		// keypad.
		LockP pin = start(LockP.class, 1);
		pin.findViewById(R.id.lckpat_use_pin).performClick();
		assertEquals(".G", next(pin));
	}

	@Test
	public void drawnGestureIsSavedInPlaceOfTheEarlierOne() throws Exception {
		// Round 0 moves the finger down from (10,10) to (10,210) and round 1 moves it right to
		// (210,10), so the two saved gestures differ.
		for (int round = 0; round < 2; round++) {
			create_g c = start(create_g.class, 0);
			GestureOverlayView overlay = c.findViewById(R.id.ges_overlay_C);
			touch(overlay, MotionEvent.ACTION_DOWN, 10, 10);
			for (int i = 1; i <= 10; i++)
				touch(overlay, MotionEvent.ACTION_MOVE, 10 + round * 20 * i, 10 + (1 - round) * 20 * i);
			touch(overlay, MotionEvent.ACTION_UP, 10 + round * 200, 10 + (1 - round) * 200);
			assertTrue(c.findViewById(R.id.done).isEnabled());
			c.findViewById(R.id.done).performClick();
			assertEquals("Gesture Saved", ShadowToast.getTextOfLatestToast());
			assertTrue(c.isFinishing());
		}
		GestureLibrary store = U.getGestureLibraries();
		store.load();
		// Only the one entry with a single gesture remains after two saves, so the second save
		// replaced the first instead of adding to it.
		assertEquals(Arrays.asList("GUESTURE"), new ArrayList<>(store.getGestureEntries()));
		assertEquals(1, store.getGestures("GUESTURE").size());
		assertEquals(1, prefs.getInt("gesture_ex", 0));
	}

	@Test
	public void doneAfterClearOrATooShortStrokeSavesNothing() throws Exception {
		// The first stroke is 200 long and is erased with Clear. The second is 50 long and is
		// expected to be dropped by the overlay by itself.
		for (int length : new int[] { 200, 50 }) {
			create_g c = start(create_g.class, 0);
			GestureOverlayView overlay = c.findViewById(R.id.ges_overlay_C);
			touch(overlay, MotionEvent.ACTION_DOWN, 10, 10);
			touch(overlay, MotionEvent.ACTION_MOVE, 10, 10 + length / 2);
			touch(overlay, MotionEvent.ACTION_UP, 10, 10 + length);
			if (length > 120)
				click(c, "Clear");
			// The 20 ms sleep and 2 s of main-looper time let the overlay's posted work run before
			// its gesture is read.
			MTest.idle(2000);
			assertNull(overlay.getGesture());
			c.findViewById(R.id.done).performClick();
			assertTrue(c.isFinishing());
			// Done with nothing drawn still closes the screen but sets no gesture_ex.
			assertEquals(0, prefs.getInt("gesture_ex", 0));
		}
	}

	@Test
	public void savedGestureUnlocksAndAnyOtherGoesHome() {
		GestureLibrary store = U.getGestureLibraries();
		store.addGesture("GUESTURE", gesture(L));
		store.save();
		// BAR alone and L followed by BAR as a second stroke must both fail; the second shows that
		// extra strokes spoil a match.
		Gesture[] others = { gesture(BAR), gesture(L, BAR) };
		for (Gesture other : others) {
			GesLck wrong = start(GesLck.class, 0);
			// The recognition callback is called directly with a null overlay, skipping touch
			// input.
			wrong.onGesturePerformed(null, other);
			assertTrue(wrong.isFinishing());
			assertEquals("HOME", next(wrong));
		}
		// A second entry is saved to show that L still matches when the store holds more than one
		// gesture.
		store.addGesture("OTHER", gesture(BAR));
		store.save();
		GesLck right = start(GesLck.class, 0);
		right.onGesturePerformed(null, gesture(L));
		assertTrue(right.isFinishing());
		assertTrue(GV.getPw());
		// A correct gesture only finishes the screen and starts no other activity.
		assertNull(next(right));

		GesLck pin = start(GesLck.class, 0);
		// The button is found by its text, "Use PIN".
		click(pin, "Use PIN");
		assertEquals(".G", next(pin));
	}
}
