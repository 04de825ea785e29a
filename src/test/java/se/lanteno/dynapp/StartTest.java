package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up jobs: the launcher boots the bundled data and opens the root screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void coldStartShowsTheRootMenuAndOpensItsItems() {
		Activity root = Screens.launch();
		assertEquals(DynappActivity.class, root.getClass());
		assertNotNull(Screens.find(root, "Actions"));
		Activity actions = Screens.open(root, "Actions");
		assertTrue(Screens.texts(actions).toString(), Screens.texts(actions).contains("Agenda"));
	}
}
