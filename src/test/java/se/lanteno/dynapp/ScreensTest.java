/*
 * Robolectric tests that open each screen of a sub-menu from the launched app and drive it as a
 * user would, then check the texts shown and the toasts raised. The static helpers find views by
 * their text, click or long-press them and read back what lists hold. Navigation goes through
 * Screens: launch gives the root, open follows a menu row, and direct builds a screen from an
 * action and an inline config. Screens.idle is called after each interaction and before anything
 * is asserted. The last test feeds incomplete configs and checks the fallback each screen takes.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.lanteno.dynapp.Screens.direct;
import static se.lanteno.dynapp.Screens.find;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import com.viewpagerindicator.CirclePageIndicator;

import se.lanteno.dynapp.content.Content;

/** Screens of the "Lists, grids and pages" sub-menu: lists, grids, pages, table, calendar, ticker, popups. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** The screens sub-menu, reached from the root menu. */
	static Activity menu() {
		// Every call starts again from Screens.launch; no menu activity is kept between calls.
		return Screens.open(Screens.launch(), "Lists, grids and pages");
	}

	/** Opens the row {@code row} of the screens sub-menu. */
	static Activity screen(String row) {
		return Screens.open(menu(), row);
	}

	/** Clicks the view showing {@code text}, or its nearest parent that listens for clicks. */
	static void click(Activity activity, String text) {
		View view = Screens.find(activity, text);
		assertNotNull("no \"" + text + "\" on " + Screens.texts(activity), view);
		// Climbs from the matched view, often a bare text inside a row, to the first ancestor with
		// a click listener; the loop assumes such an ancestor exists.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		// Callers assert right after this returns, so idling here is part of the click.
		Screens.idle();
	}

	/** Long-presses the row of the list or table showing {@code text}. */
	static void longPress(Activity activity, String text) {
		View row = Screens.find(activity, text);
		// Climbs to the row that is a direct child of the list, because getPositionForView only
		// resolves the list's own children.
		while (!(row.getParent() instanceof AbsListView)) {
			row = (View) row.getParent();
		}
		AbsListView list = (AbsListView) row.getParent();
		int position = list.getPositionForView(row);
		// Calls the long-click listener directly instead of simulating a touch; the adapter
		// position doubles as the id, so the third row passes 2 and 2.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		Screens.idle();
	}

	/** The titles of the content items a list holds, in order. */
	static List<String> titles(AbsListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Only Content items count, so headers and markers such as the Boolean boundary item
			// in the Schedule test are skipped.
			if (list.getItemAtPosition(i) instanceof Content) {
				titles.add(((Content) list.getItemAtPosition(i)).optString("title"));
			}
		}
		return titles;
	}

	static void assertShows(Activity activity, String... texts) {
		List<String> shown = Screens.texts(activity);
		// Checks containment only, not order or absence; on failure the message prints every text
		// on screen.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList(texts)));
	}

	@Test
	public void listShowsSectionsBadgesAndHandlesTapAndLongPress() {
		Activity programme = screen("Programme");
		assertShows(programme, "Tuesday", "Opening keynote", "2", "Networking lunch", "Wednesday", "Partner workshop");
		Screens.tap(programme, "Networking lunch");
		assertEquals("Networking lunch", ShadowToast.getTextOfLatestToast());
		longPress(programme, "Partner workshop");
		assertEquals("10:00 Hall B", ShadowToast.getTextOfLatestToast());
		// Search: a word no row holds leaves the list empty, with no sticky header; clearing the
		// search brings the rows back.
		SearchView search = (SearchView) ((Toolbar) programme.findViewById(R.id.toolbar)).getMenu()
				.findItem(R.id.action_search).getActionView();
		// Matching ignores case: "KEYNOTE" keeps "Opening keynote" and drops the other rows.
		search.setQuery("KEYNOTE", false);
		Screens.idle();
		assertShows(programme, "Opening keynote");
		assertNull(Screens.find(programme, "Networking lunch"));
		search.setQuery("zzz", false);
		Screens.idle();
		// With no match, the only text left is the screen's title, so no section header stays
		// behind.
		assertEquals(Arrays.asList("Programme"), Screens.texts(programme));
		search.setQuery("", false);
		Screens.idle();
		assertShows(programme, "Opening keynote", "Networking lunch", "Partner workshop");
	}

	@Test
	public void listMarksTheBoundaryAfterTheMatchingItems() {
		Activity schedule = screen("Schedule");
		ListView list = find(schedule, ListView.class);
		// Adapter position 2 holds Boolean.TRUE rather than a Content item; this is the marker
		// placed after the matching items.
		assertEquals(Boolean.TRUE, list.getAdapter().getItem(2));
		// Child views are indexed from the first visible row, so the adapter position is shifted
		// by getFirstVisiblePosition; the marker row must hold two child views.
		assertEquals(2, ((ViewGroup) list.getChildAt(2 - list.getFirstVisiblePosition())).getChildCount());
		assertShows(schedule, "Networking lunch", "Partner workshop");
	}

	@Test
	public void gridShowsTwoColumnsOfCells() {
		Activity halls = screen("Halls");
		GridView grid = find(halls, GridView.class);
		assertEquals(2, grid.getNumColumns());
		assertShows(halls, "Hall A", "Hall B");
		Screens.tap(halls, "Hall B");
		assertEquals("250 seats", ShadowToast.getTextOfLatestToast());
		longPress(halls, "Hall A");
		assertEquals("Hall A", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gridPagerPagesItsCellsWithAnIndicator() {
		Activity sponsors = screen("Sponsors");
		ViewPager pager = find(sponsors, ViewPager.class);
		assertEquals(2, pager.getAdapter().getCount());
		assertNotNull(find(sponsors, CirclePageIndicator.class));
		assertShows(sponsors, "Nordic Rail", "Harbour Hotel");
		// Page 1 is the second page; idling lets its cells appear before the texts are read.
		pager.setCurrentItem(1);
		Screens.idle();
		assertShows(sponsors, "Fika Bakery");
		click(sponsors, "Fika Bakery");
		assertEquals("Coffee partner", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageFlipsCardsBetweenFrontAndRear() {
		Activity speakers = screen("Speakers");
		ViewPager pager = find(speakers, ViewPager.class);
		assertEquals(2, pager.getAdapter().getCount());
		assertShows(speakers, "Ada Berg", "Keynote speaker");
		// Takes the pager child at the current index as the card, which relies on children being
		// in page order.
		ViewFlipper card = (ViewFlipper) pager.getChildAt(pager.getCurrentItem());
		card.findViewById(R.id.flip).performClick();
		Screens.idle();
		// Child 1 of the flipper is the rear face; the flipback click returns the flipper to child
		// 0 at once, without an idle.
		assertEquals(1, card.getDisplayedChild());
		assertShows(speakers, "Talk: Opening keynote", "ada.berg@example.org");
		Screens.tap(speakers, "ada.berg@example.org");
		assertEquals("ada.berg@example.org", ShadowToast.getTextOfLatestToast());
		card.findViewById(R.id.flipback).performClick();
		assertEquals(0, card.getDisplayedChild());
		pager.setCurrentItem(1);
		Screens.idle();
		assertShows(speakers, "Linus Ek", "Panel host");
	}

	@Test
	public void tableShowsHeadersAndRows() {
		Activity rooms = screen("Rooms");
		assertShows(rooms, "Room", "Floor", "Seats", "Hall A", "800", "Hall B", "First floor", "Foyer");
		Screens.tap(rooms, "Foyer");
		assertEquals("Foyer", ShadowToast.getTextOfLatestToast());
		longPress(rooms, "Hall B");
		assertEquals("First floor", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void calendarListsTheItemsOfThePickedDay() {
		Activity calendar = screen("Calendar");
		Calendar now = Calendar.getInstance();
		// Months from the current month to May 2027, counting 12 per year; a clock one year and
		// two months earlier gives 12 + 2 = 14 presses of Next.
		int months = (2027 - now.get(Calendar.YEAR)) * 12 + Calendar.MAY - now.get(Calendar.MONTH);
		for (int i = 0; i < Math.abs(months); i++) {
			// Each press moves one month: Next when the target is ahead, Prev when it is behind,
			// and no press when months is 0.
			click(calendar, months > 0 ? "Next" : "Prev");
		}
		assertShows(calendar, "May 2027");
		click(calendar, "18");
		// titles keeps list order, so this also checks the order of one day's items.
		assertEquals(Arrays.asList("Opening keynote", "Networking lunch"), titles(find(calendar, ListView.class)));
		click(calendar, "19");
		assertEquals(Arrays.asList("Partner workshop", "Closing panel"), titles(find(calendar, ListView.class)));
		Screens.tap(calendar, "Partner workshop");
		assertEquals("Partner workshop", ShadowToast.getTextOfLatestToast());
		click(calendar, "20");
		assertShows(calendar, "No sessions this day");
		Shadows.shadowOf(calendar).clickMenuItem(R.id.toggleCalendar);
		Screens.idle();
		// After the toggle, the picked day is expected as a full date text.
		assertShows(calendar, "20 May 2027");
	}

	@Test
	public void tickerScrollsTheNewsCells() {
		Activity ticker = screen("News ticker");
		assertShows(ticker, "Doors open at 08:30", "Coffee is served in the foyer");
		ViewGroup cells = (ViewGroup) ticker.findViewById(R.id.tickerContainer);
		// Each period the first cell slides out and the next item comes in behind the others
		assertEquals("Doors open at 08:30", ((Content) cells.getChildAt(0).getTag()).optString("title"));
		// Advances the main looper's clock by four seconds, after which the second item holds the
		// first cell.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("Coffee is served in the foyer", ((Content) cells.getChildAt(0).getTag()).optString("title"));
		click(ticker, "Coffee is served in the foyer");
		assertEquals("Coffee is served in the foyer", ShadowToast.getTextOfLatestToast());

		// A ticker with no news shows no cells.
		Activity empty = Screens.direct("view-ticker", "{'content':[],'period':4,'cellwidth':240}");
		// An empty content array still adds no cells, even with a period and a cell width set.
		assertEquals(0, ((ViewGroup) empty.findViewById(R.id.tickerContainer)).getChildCount());
	}

	@Test
	public void popupAlternatesItsBanners() {
		Activity popup = screen("Announcements");
		assertShows(popup, "Coffee is served in the foyer");
		click(popup, "Coffee is served in the foyer");
		assertEquals("Coffee is served in the foyer", ShadowToast.getTextOfLatestToast());
		// Polls in 250 ms steps for at most 40 steps, ten seconds of looper time, and stops as
		// soon as the second banner shows.
		for (int i = 0; i < 40 && Screens.find(popup, "Doors open at 08:30") == null; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		assertShows(popup, "Doors open at 08:30");
	}

	@Test
	public void mistakesTakeTheCodesOwnErrorPaths() {
		Screens.launch();
		// A paged grid without item bindings has no pages and no indicator
		Activity pager = direct("view-grid-pager", "{'content':[{'title':'A'},{'title':'B'},{'title':'C'}],'layout':{'rows':1,'columns':1}}");
		// Three items on a 1 by 1 layout would fill three pages, so a count of 0 comes from the
		// missing itembindings.
		assertEquals(0, find(pager, ViewPager.class).getAdapter().getCount());
		assertNull(find(pager, CirclePageIndicator.class));
		// A table without columns shows no rows
		Activity table = direct("view-table", "{'content':[{'name':'Hall A'}],'itembindings':[{'view':'name','source':'$name'}]}");
		assertEquals(0, find(table, ListView.class).getCount());
		// An item without the section key goes under the fallback section; a badge of a missing data item stays hidden
		Activity list = direct("view-list", "{'content':[{'title':'Hall A','day':'Tuesday'},{'title':'Hall B','news':'screens-missing.json'}],"
				+ "'sectionkey':'day','itembindings':[{'view':'title','source':'$title'}],'itembadge':{'type':'unread-count','value':'$news'}}");
		// The second item has no day, so it is listed under "Other".
		assertShows(list, "Tuesday", "Hall A", "Other", "Hall B");
		View row = Screens.find(list, "Hall B");
		// Climbs from the title text to the row that holds the badge view.
		while (row.findViewById(R.id.badge) == null) {
			row = (View) row.getParent();
		}
		assertEquals(View.GONE, row.findViewById(R.id.badge).getVisibility());
		// A calendar item with a date that does not parse is left out; today is selected
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		Activity calendar = direct("view-calendar", "{'content':[{'title':'Today','start':'" + today + " 09:00'},{'title':'Broken','start':'soon'}],"
				+ "'datesource':'start','dateformat':'yyyy-MM-dd HH:mm','itembindings':[{'view':'title','source':'$title'}]}");
		assertEquals(Arrays.asList("Today"), titles(find(calendar, ListView.class)));
		// A popup screen without popups hides its container
		Activity popup = direct("view-popup", "{'upperiod':3}");
		assertEquals(View.GONE, popup.findViewById(R.id.popupContainer).getVisibility());
	}
}
