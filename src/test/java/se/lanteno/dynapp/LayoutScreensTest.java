/*
 * Robolectric tests for the "Media and layouts" screens. Each test opens a screen from the
 * sub-menu through the root menu, or opens it directly with Screens.direct and an inline JSON
 * config. It then checks what is shown, where it sits, and what a tap or menu item runs. The tests
 * reuse MediaScreensTest's screen, item and assertShows and the Screens walkers. click and shows
 * are shared helpers defined here.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.lanteno.dynapp.MediaScreensTest.assertShows;
import static se.lanteno.dynapp.MediaScreensTest.item;
import static se.lanteno.dynapp.MediaScreensTest.screen;
import static se.lanteno.dynapp.Screens.direct;
import static se.lanteno.dynapp.Screens.find;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.view.WrapperDialogFragment;

/** Screens of the "Media and layouts" sub-menu: toolbar, tabs, segments, layouts, cells and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class LayoutScreensTest {

	/** Clicks the nearest view around the text {@code text} that reacts to clicks. */
	static void click(Activity screen, String text) {
		// The text must be on screen, and some view at or above it must have a click listener. The
		// loop climbs parents until it finds the one that reacts.
		View view = Screens.find(screen, text);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		// Clicking the listener's owner rather than the text view itself reaches cells whose whole
		// row is clickable.
		view.performClick();
		// Runs the looper so toasts and started activities from the click exist before the caller
		// asserts.
		Screens.idle();
	}

	/**
	 * Lets JSON be written with single quotes inside Java strings, e.g. "{'a':1}" becomes {"a":1}.
	 * Any apostrophe in a value is turned into a double quote as well.
	 */
	static String json(String text) {
		return text.replace('\'', '"');
	}

	@Test
	public void toolbarShowsItsLinksAndRunsThem() {
		Activity toolbar = screen("Quick links");
		assertShows(toolbar, "Taxi", "Parking");
		click(toolbar, "Parking");
		// The toast carries the link's parameter, not its title.
		assertEquals("Parking is in the garage under the venue", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void toolbarAndTabsLeaveOutWhatCannotBeShown() throws Exception {
		// Launching first puts the shipped data in place. The direct calls below then find
		// root.json and do not launch again after the test's own item is written.
		Screens.launch();
		// Five entries: two whose actions do not exist, one with only an icon, and two usable
		// titles.
		item("media-test.json", "[{'title':'Nowhere','action':'no-such-action'},{'title':'Lost','action':'view-nosuch'},"
				+ "{'icon':'screens-hall-a.png','action':'toast','parameter':'Hall A'},"
				+ "{'title':'Taxi','action':'toast','parameter':'North entrance'},{'title':'Rooms','action':'view-text','parameter':'Hall A'}]");
		Activity links = direct("view-toolbar", "media-test.json");
		List<String> toolbar = Screens.texts(links);
		// The message shows the toolbar's texts, so a failure tells what was shown.
		assertTrue(toolbar.toString(), toolbar.contains("Taxi") && !toolbar.contains("Nowhere") && !toolbar.contains("Lost"));
		// The icon and both titles share the toolbar, each in sight
		ViewGroup row = (ViewGroup) links.findViewById(R.id.toolbar);
		// Three is the five entries less the two with unknown actions.
		assertEquals(3, row.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertTrue(String.valueOf(i), row.getChildAt(i).getGlobalVisibleRect(new Rect()));
		}
		Activity tabs = direct("view-tabs", "media-test.json");
		TabLayout bar = find(tabs.getWindow().getDecorView(), TabLayout.class);
		// Of the same five entries only the view-text one becomes a tab. The toast, icon and
		// unknown entries are not counted here.
		assertEquals(1, bar.getTabCount());
		assertEquals("Rooms", bar.getTabAt(0).getText().toString());
	}

	@Test
	public void tabsShowTheirPagesAndSwitch() {
		Activity tabs = screen("Tracks");
		TabLayout bar = find(tabs.getWindow().getDecorView(), TabLayout.class);
		assertEquals(2, bar.getTabCount());
		assertEquals("Sessions", bar.getTabAt(0).getText().toString());
		assertShows(tabs, "Opening keynote", "10:30 Hall B", "Closing panel");
		// Selecting a tab must move the pager. The idle lets the switch and the new page's layout
		// run before the checks.
		bar.getTabAt(1).select();
		Screens.idle();
		assertEquals(1, find(tabs.getWindow().getDecorView(), ViewPager.class).getCurrentItem());
		assertShows(tabs, "Hall A seats 400, Hall B seats 120 and the Foyer is open all day.");
	}

	/**
	 * The qualifiers fix the screen size and density, so the pixel radius below and the segment
	 * widths are the same on every run.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void segmentsSwitchTheDays() {
		Activity days = screen("Conference days");
		assertShows(days, "Tuesday", "Wednesday", "Tuesday: opening keynote, talks and the evening dinner.");
		assertTrue(((RadioButton) Screens.find(days, "Tuesday")).isChecked());
		// The segments are rounded on their outer corners only.
		float r = UI.dpToPx(days, 5);
		// GradientDrawable radii come in x,y pairs for top-left, top-right, bottom-right and
		// bottom-left. The first segment rounds its left corners and the last its right ones.
		assertArrayEquals(new float[] { r, r, 0, 0, 0, 0, r, r },
				((GradientDrawable) Screens.find(days, "Tuesday").getBackground().getCurrent()).getCornerRadii(), 0);
		assertArrayEquals(new float[] { 0, 0, r, r, r, r, 0, 0 },
				((GradientDrawable) Screens.find(days, "Wednesday").getBackground().getCurrent()).getCornerRadii(), 0);
		Screens.tap(days, "Wednesday");
		assertEquals(1, find(days.getWindow().getDecorView(), ViewPager.class).getCurrentItem());
		assertTrue(((RadioButton) Screens.find(days, "Wednesday")).isChecked());
		assertShows(days, "Wednesday: workshops and the closing panel.");
		// Every copy of each menu item runs its action; one that runs none goes on to the pages.
		days = direct("view-segments", json("{'views':[{'action':'view-text','parameter':'Tuesday','title':'Tuesday'}],"
				+ "'menu':[{'title':'Venue','action':'toast','parameter':'The venue opens at 08:00'},"
				+ "{'title':'Dinner','action':'toast','parameter':'Dinner is at 19:00 in the Foyer'},{'title':'Nowhere','action':'no-such-action'}]}"));
		Menu menu = ((Toolbar) days.findViewById(R.id.toolbar)).getMenu();
		// Only the three titles from the config are checked, so any other item in the toolbar's
		// menu is passed over.
		for (int i = 0; i < menu.size(); i++) {
			String title = menu.getItem(i).getTitle().toString();
			// Cleared for each item, so each toast check sees only that item's toast.
			ShadowToast.reset();
			if (title.equals("Nowhere")) {
				// false tells the activity the item was not handled, so selection goes on to the
				// pages.
				assertFalse(days.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i)));
			} else if (title.equals("Venue") || title.equals("Dinner")) {
				assertTrue(title, days.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i)));
				assertEquals(title.equals("Venue") ? "The venue opens at 08:00" : "Dinner is at 19:00 in the Foyer",
						ShadowToast.getTextOfLatestToast());
			}
		}
		// Three segments each get the width the control asks for, beside the page's menu
		Activity halls = direct("view-segments", json("{'views':[{'action':'view-text','parameter':'North','title':'North hall'},"
				+ "{'action':'view-text','parameter':'South','title':'South hall'},{'action':'view-text','parameter':'Annex','title':'Annex'}]}"));
		for (String segment : new String[] {"North hall", "South hall", "Annex"}) {
			RadioButton button = (RadioButton) Screens.find(halls, segment);
			// With three segments and a menu sharing the toolbar, none may be squeezed below its
			// minimum width.
			assertTrue(segment, button.getWidth() >= button.getMinWidth());
		}
	}

	@Test
	public void splitShowsTheMainAndAccessoryViews() {
		Activity split = screen("Exhibition");
		assertShows(split, "The exhibition hall is on the first floor, stands 1 to 40.", "Stand 12", "Stand 27");
		Screens.tap(split, "Stand 27");
		// The toast is the tapped accessory row's action, not its title.
		assertEquals("Mobile services", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void splitAndSegmentsShowEmptyViewsForMissingOnes() {
		// Only the main view is given; the screen must still come up and show it.
		Activity split = direct("view-split", json("{'mainview':{'action':'view-text','parameter':'Main only'}}"));
		assertShows(split, "Main only");
		Activity segments = direct("view-segments", json("{'views':[{'action':'view-nosuch','title':'Lost'},"
				+ "{'action':'view-text','parameter':'Found it','title':'Found'}]}"));
		// A segment whose view action is unknown keeps its title, and the others still work.
		assertShows(segments, "Lost", "Found", "Found it");
	}

	@Test
	public void stackShowsEveryNotice() {
		Activity notices = screen("Notices");
		assertShows(notices, "The keynote starts 15 minutes late.", "Lost and found is at the help desk.");
		// The first notice sits below the action bar
		int[] first = new int[2];
		int[] bar = new int[2];
		Screens.find(notices, "The keynote starts 15 minutes late.").getLocationOnScreen(first);
		View toolbar = notices.findViewById(R.id.toolbar);
		toolbar.getLocationOnScreen(bar);
		// Screen y of the notice's top must be at or below the toolbar's bottom edge.
		assertTrue(first[1] >= bar[1] + toolbar.getHeight());
		// A stacked list gets its room: every row comes in sight
		Activity stack = direct("view-stack", json("{'stack':[{'action':'view-text','parameter':'Before'},{'action':'view-list','config':"
				+ "{'content':[{'title':'Row 1'},{'title':'Row 2'},{'title':'Row 3'}],'itembindings':[{'view':'title','source':'$title'}]}},"
				+ "{'action':'view-text','parameter':'After'}]}"));
		// A list inside the stack must get enough height for all three rows, and the view after it
		// must not be pushed out of sight.
		for (String text : new String[] {"Row 1", "Row 2", "Row 3", "After"}) {
			View view = Screens.find(stack, text);
			assertTrue(text, view != null && view.getGlobalVisibleRect(new Rect()));
		}
	}

	@Test
	public void linearLayoutPutsTheHallsSideBySide() {
		Activity dashboard = screen("Dashboard");
		View a = Screens.find(dashboard, "Hall A: keynotes and panels");
		View b = Screens.find(dashboard, "Hall B: workshops");
		int[] left = new int[2];
		int[] right = new int[2];
		a.getLocationOnScreen(left);
		b.getLocationOnScreen(right);
		// Equal y and smaller x means the halls sit in one row, Hall A on the left.
		assertEquals(left[1], right[1]);
		assertTrue(left[0] < right[0]);
	}

	@Test
	public void linearLayoutCollapsesByPriorityWhenTooNarrow() {
		// Two children, each 400 wide with different priorities. The second holds a view without a
		// height.
		Activity layout = direct("view-linear-layout", json("{'layout':{'children':["
				+ "{'width':400,'priority':2,'views':[{'view':'view-text','config':'Second','height':100}]},"
				+ "{'width':400,'priority':1,'views':[{'view':'view-text','config':'First','height':100},"
				+ "{'view':'view-text','config':'No height'}]}]}}"));
		List<String> texts = Screens.texts(layout);
		// If "Second" were missing its index would be -1, and "First" at index 0 would fail the
		// check. Both must be shown, with "First" earlier in tree order.
		assertTrue(texts.toString(), texts.indexOf("First") >= 0 && texts.indexOf("First") < texts.indexOf("Second"));
		// A child view with no height is not shown.
		assertFalse(texts.contains("No height"));
	}

	@Test
	public void verticalLayoutStacksItsViews() {
		assertShows(screen("Day overview"), "Morning: keynote and talks in Hall A.", "Afternoon: workshops in Hall B.");
		List<String> texts = Screens.texts(direct("view-vertical-layout", json("{'layout':{'views':["
				+ "{'action':'view-text','parameter':'Sized','height':80},{'action':'view-text','parameter':'Unsized'}]}}")));
		// As with the linear layout, only the view given a height is shown.
		assertTrue(texts.toString(), texts.contains("Sized") && !texts.contains("Unsized"));
	}

	@Test
	public void cellWrapperShowsTheSpeakerAndRunsItsAction() {
		Activity speaker = screen("Keynote speaker");
		assertShows(speaker, "Ada Lindqvist", "Opening keynote, 09:00 Hall A");
		// The speaker's text is found first; click then climbs to the cell that owns the listener.
		click(speaker, "Ada Lindqvist");
		assertEquals("Ada Lindqvist", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void countShowsHowManySessionsAndRunsItsAction() {
		Activity count = screen("Sessions today");
		assertShows(count, "3", "sessions today");
		click(count, "3");
		assertEquals("See the programme for times", ShadowToast.getTextOfLatestToast());
		// The count is the number of content entries: two objects give "2".
		assertShows(direct("view-count", json("{'content':[{'a':1},{'a':2}]}")), "2");
	}

	@Test
	public void viewWithDialogAffinityOpensInADialog() {
		Activity menu = MediaScreensTest.mediaMenu();
		Screens.tap(menu, "Help desk");
		// The view opens as a WrapperDialogFragment under the tag "dialog" on the menu activity,
		// not as a new activity.
		assertTrue(((FragmentActivity) menu).getSupportFragmentManager().findFragmentByTag("dialog")
				instanceof WrapperDialogFragment);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog has its own window, so its decor view is searched rather than the activity's.
		assertTrue(shows(dialog.getWindow().getDecorView(), "Foyer, open 08:00-18:00"));
		assertTrue(shows(dialog.getWindow().getDecorView(), "First aid"));
	}

	/**
	 * Returns whether a TextView with exactly this text is on screen. A match that is hidden by
	 * itself or an ancestor gives false for its branch, and the search goes on among later
	 * siblings.
	 */
	static boolean shows(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view.isShown();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
