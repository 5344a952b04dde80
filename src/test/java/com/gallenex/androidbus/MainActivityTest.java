/*
 * Robolectric tests drive MainActivity through its real lifecycle: the tips dialog and demo
 * subtitle on a first start, the six drawer entries with the Access password layout, the back-key
 * sequence that ends in the exit dialog, and what each options menu item starts or shows. Every
 * test goes through start(), which builds the activity, waits for the licence check to set the
 * action bar subtitle, then runs the main looper past the tips' delay. The helpers click, back and
 * menu each idle the main looper after acting, so posted work has run before anything is asserted;
 * settleDrawer steps the drawer's animation by hand.
 */
package com.gallenex.androidbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The start, the drawer with the back key, the options menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Entry i of the drawer panel shows SUB_LAYOUTS[i - 1], so assertShown takes the same 1-based
	 * numbers the drawer clicks use.
	 */
	private static final int[] SUB_LAYOUTS = { R.id.activity_main_sub_layout_1, R.id.activity_main_sub_layout_2,
			R.id.activity_main_sub_layout_3, R.id.activity_main_sub_layout_4, R.id.activity_main_sub_layout_5,
			R.id.activity_main_sub_layout_6 };

	/**
	 * Kept so a test can pause, stop and destroy this activity before it starts a second one.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// Both are static, so one test's activity and licence state would otherwise carry over
		// into the next test run in the same process.
		MainActivity.instance = null;
		ActivityManualLicensing.isLicensed = false;
	}

	private MainActivity start() throws Exception {
		// setup() takes the activity through create, start and resume before the test sees it.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// the licence check runs on a background thread, then sets the subtitle on the main thread
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getActionBar().getSubtitle() != null;
			}
		});
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);// past the startup tips' delay
		return activity;
	}

	/**
	 * Polls up to 250 times with 20 ms sleeps, about 5 s in all, and idles the main looper each
	 * round so work the background thread posted gets run; the final assert fails the test if the
	 * condition never held.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("condition not met in 5 s", condition.call());
	}

	/**
	 * Checks that exactly one sub-layout is visible and every other one is GONE; assertShown(3),
	 * for example, expects layout 3 VISIBLE and layouts 1, 2, 4, 5 and 6 GONE.
	 */
	private void assertShown(int index) {
		for (int i = 0; i < SUB_LAYOUTS.length; i++) {
			assertEquals("sub layout " + (i + 1), i + 1 == index ? View.VISIBLE : View.GONE,
					activity.findViewById(SUB_LAYOUTS[i]).getVisibility());
		}
	}

	private DrawerLayout drawer() {
		return (DrawerLayout) activity.findViewById(R.id.activity_main_root_drawer_layout);
	}

	private void back() {
		// onKeyDown is called directly and must return true, so the activity has to consume every
		// back press made through this helper.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(View view) {
		assertTrue(view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the options menu as the activity builds it from R.menu.main; one of its items chosen
	private void menu(int id) {
		// The PopupMenu is never shown; it only supplies an empty Menu for onCreateOptionsMenu to
		// fill before one item is chosen from it.
		Menu menu = new PopupMenu(activity, drawer()).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		activity.onOptionsItemSelected(menu.findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Robolectric draws no frames: lets the drawer's open/close animation run
	private void settleDrawer() {
		// Twenty 50 ms steps move the looper clock on by 1 s, and computeScroll on each step lets
		// the drawer's scroller catch up with that clock.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			drawer().computeScroll();
		}
	}

	// The main screen with its drawer, "Demo Version", the three-page tips on the first start only
	@Test
	public void firstStartShowsTipsOnceAndDemoSubtitle() throws Exception {
		start();
		assertNotNull(drawer());
		assertShown(1);
		assertEquals("Demo Version", activity.getActionBar().getSubtitle().toString());

		// The tips are the only dialog shown on the first start.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Dialog tips = ShadowDialog.getLatestDialog();
		assertTrue(tips.isShowing());
		TextView page1 = (TextView) tips.findViewById(R.id.home_screen_help_tv_01);
		TextView page2 = (TextView) tips.findViewById(R.id.home_screen_help_tv_02);
		TextView page3 = (TextView) tips.findViewById(R.id.home_screen_help_tv_03);
		assertEquals(View.VISIBLE, page1.getVisibility());
		assertEquals(View.GONE, page2.getVisibility());
		// Each tap on a page hides that page and shows the next one; the tap on the third page
		// closes the dialog.
		click(page1);
		assertEquals(View.GONE, page1.getVisibility());
		assertEquals(View.VISIBLE, page2.getVisibility());
		click(page2);
		assertEquals(View.VISIBLE, page3.getVisibility());
		assertTrue(tips.isShowing());
		click(page3);
		assertFalse(tips.isShowing());
		settleDrawer();
		assertTrue("the drawer opens after the tips", drawer().isDrawerOpen(Gravity.LEFT));
		// Waits until the tips preference reads false; it defaults to true, so a missing key still
		// counts as "tips not yet seen".
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(MainActivity.keyShowStartupTips, true);
			}
		});

		// a later start shows no tips
		controller.pause().stop().destroy();
		// ShadowDialog's list of shown dialogs is not reset within a test, so the count of 1
		// further down means the second start showed no new dialog.
		MainActivity first = activity;
		start();
		assertNotSame(first, activity);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("Demo Version", activity.getActionBar().getSubtitle().toString());
	}

	// The six drawer entries, the Access password check, the back key and the exit dialog
	@Test
	public void drawerEntriesAccessAndBackKey() throws Exception {
		start();
		// Child 0 of the DrawerLayout is the main content and child 1 the drawer panel, whose six
		// children are the entries in order.
		ViewGroup panel = (ViewGroup) drawer().getChildAt(1);
		assertEquals(6, panel.getChildCount());
		// Visits 2 to 5 first, then 1, then 6, so every click changes the visible layout and the
		// loop ends on Access for the password steps.
		for (int i : new int[] { 2, 3, 4, 5, 1, 6 }) {
			click(panel.getChildAt(i - 1));
			assertShown(i);
		}

		// Access: a wrong password is refused, the right one ("" in initAccessViews) opens the access layout
		EditText password = (EditText) activity.findViewById(R.id.activity_main_sub_layout_6_authenticate_edittext);
		View accessButton = activity.findViewById(R.id.activity_main_sub_layout_6_access_textview);
		View auth = activity.findViewById(R.id.activity_main_sub_layout_6_authenticate_layout);
		View granted = activity.findViewById(R.id.activity_main_sub_layout_6_acccess_layout);
		password.setText("wrong");
		click(accessButton);
		assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
		// A refused password also clears the field.
		assertEquals("", password.getText().toString());
		assertEquals(View.VISIBLE, auth.getVisibility());
		assertEquals(View.GONE, granted.getVisibility());
		click(accessButton);
		assertEquals(View.GONE, auth.getVisibility());
		assertEquals(View.VISIBLE, granted.getVisibility());
		// The sixth entry is Access; choosing it again resets the layout to the password form.
		click(panel.getChildAt(5));// coming back asks for the password again
		assertEquals(View.VISIBLE, auth.getVisibility());
		assertEquals(View.GONE, granted.getVisibility());

		// back: closes the open drawer, then returns to the main sub-screen, then offers the exit dialog
		drawer().openDrawer(Gravity.LEFT, false);
		back();
		settleDrawer();
		assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
		assertShown(6);
		// Back from any sub-layout other than the first returns to sub-layout 1 without showing a
		// dialog.
		back();
		assertShown(1);
		drawer().openDrawer(Gravity.LEFT, false);
		// Recorded so the test can prove the next back only closed the drawer and showed no exit
		// dialog.
		int dialogsBefore = ShadowDialog.getShownDialogs().size();
		back();
		settleDrawer();
		assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
		assertEquals("no exit dialog while the drawer is open", dialogsBefore, ShadowDialog.getShownDialogs().size());

		back();
		// The same exit dialog object is shown again by later back presses, which is why the
		// checks below keep using this one reference.
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		click(exit.findViewById(R.id.exit_dialog_cancel_textview));
		assertFalse(exit.isShowing());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(exit.isShowing());
		click(exit.findViewById(R.id.exit_dialog_hide_textview));
		assertFalse(exit.isShowing());
		// Hide moves the task to the back and leaves the activity running; only Exit finishes it.
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
		back();
		click(exit.findViewById(R.id.exit_dialog_exit_textview));
		assertFalse(exit.isShowing());
		assertTrue(activity.isFinishing());
	}

	// The options menu items
	@Test
	public void optionsMenuItems() throws Exception {
		start();

		menu(R.id.main_menu_share_this_app);
		// getNextStartedActivity removes the intent it returns, so each menu item's intent is
		// checked in turn without earlier ones getting in the way.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(
				"https://play.google.com/store/apps/details?id=com.gallenex.androidbus\n"));

		menu(R.id.main_menu_about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertTrue(((TextView) about.findViewById(R.id.about_dialog_about_textview)).getText().toString().contains("Android Bus"));
		click(about.findViewById(R.id.about_dialog_ok_textview));
		assertFalse(about.isShowing());

		menu(R.id.main_menu_privacy_policy);
		Intent policy = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrivacyPolicy.class.getName(), policy.getComponent().getClassName());
		// The PrivacyPolicy activity is built from the captured intent to check the page its
		// WebView loads; reading one byte of the asset proves the bundled file exists and is not
		// empty.
		PrivacyPolicy policyActivity = Robolectric.buildActivity(PrivacyPolicy.class, policy).setup().get();
		WebView webView = (WebView) policyActivity.findViewById(R.id.wb_privacy_policy);
		assertEquals("file:///android_asset/other/privacy_policy.html", shadowOf(webView).getLastLoadedUrl());
		try (InputStream in = policyActivity.getAssets().open("other/privacy_policy.html")) {
			assertTrue(in.read() >= 0);
		}

		menu(R.id.main_menu_watch_video);
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("vnd.youtube:d-kn2bpanqU", video.getDataString());

		// Round 0 picks the first list item, Engine Settings; round 1 picks the second, Audio
		// Settings.
		for (int which = 0; which < 2; which++) {
			menu(R.id.main_menu__settings);
			AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Engine Settings", shadowOf(settings).getItems()[0].toString());
			assertEquals("Audio Settings", shadowOf(settings).getItems()[1].toString());
			shadowOf(settings).clickOnItem(which);
			assertEquals((which == 0 ? ActivityEngineSettings.class : ActivityAudioSettings.class).getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		menu(R.id.main_menu__license);
		assertEquals(LicenseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// import: without storage permission its request dialog comes first, with it the import menu
		menu(R.id.main_menu__import_route);
		// The permission dialog is recognised by its grant-now view.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.permission_dialog_tv_grantnow));
		// Granting both storage permissions makes the second import choice skip the request and
		// show the import list.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		menu(R.id.main_menu__import_route);
		AlertDialog importMenu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(importMenu.isShowing());
		assertEquals("Import a Route", shadowOf(importMenu).getTitle().toString());
		assertEquals("From Documents/AndroidBus", shadowOf(importMenu).getItems()[0].toString());
		assertEquals("Using File Manager", shadowOf(importMenu).getItems()[1].toString());
	}
}
