/*
 * Runs the app under Robolectric through the rows of the "Actions" sub-menus and checks what each
 * action leaves behind: toasts, alert and fragment dialogs, environment values, statistics
 * records, started activities and finishing screens. The helpers open a sub-menu from a fresh
 * launch, read the latest toast, look up a dialog fragment by tag, and hand an Action straight to
 * the handler factory. That last helper lets cases with no menu row, such as empty or malformed
 * parameters, be checked for a false result.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lanteno.dynapp.Screens.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.statistics.StatsRegister;

/** The actions of the "Actions" sub-menu that stay in the app: messages, dialogs, settings, locks, events. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

	/** Launches, opens "Actions" on the root menu and then its sub-menu {@code row}. */
	static Activity group(String row) {
		// Each call launches again and walks from the root menu to Actions and then to the row.
		Activity actions = Screens.open(Screens.launch(), "Actions");
		return Screens.open(actions, row);
	}

	static String toast() {
		// Gives only the latest toast's text. To prove that no toast appeared, tests compare
		// shownToastCount before and after.
		return ShadowToast.getTextOfLatestToast();
	}

	/** The dialog fragment shown under {@code tag}, or null. */
	static DialogFragment dialog(Activity activity, String tag) {
		// findFragmentByTag returns null when no fragment has the tag, which is how the tests see
		// that a dialog has closed.
		return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
	}

	static boolean handle(Context context, Action action) {
		// Skips the menu rows. The result tells whether the handler accepted the action.
		return ActionHandlerFactory.getInstance(context).handle(context, action);
	}

	@Test
	public void toastAndShowDialogShowTheirTexts() {
		Activity dialogs = group("Dialogs and messages");
		tap(dialogs, "Tip of the day");
		assertEquals("Tap a session to see its room", toast());

		tap(dialogs, "House rules");
		// The show-dialog action adds its fragment under the tag "messageDialog".
		Dialog shown = dialog(dialogs, "messageDialog").getDialog();
		assertEquals("Wear your badge at all times. Photos are allowed except in the workshops.",
				shadowOf((AlertDialog) shown).getMessage().toString());

		// A toast without text is not shown and the action counts as not handled.
		int toasts = ShadowToast.shownToastCount();
		assertFalse(handle(dialogs, new Action.Builder().setAction("toast").setParameter("").build(dialogs)));
		// A JSON content is the template, filled from itself.
		assertTrue(handle(dialogs, new Action.Builder().setAction("toast")
				.setContent("{\"type\":\"format\",\"value\":\"Room #{room}\",\"room\":\"Hall A\"}").build(dialogs)));
		// #{room} in the template is filled from the "room" key of the same JSON object.
		assertEquals("Room Hall A", toast());
		// The count was taken before the empty toast, so exactly one toast was added, the
		// formatted one.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void confirmAsksUntilItIsToldNotTo() {
		Activity dialogs = group("Dialogs and messages");
		int toasts = ShadowToast.shownToastCount();
		tap(dialogs, "Leave the workshop");
		// getLatestAlertDialog gives the alert dialog shown most recently.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Leave the workshop?", shadowOf(ask).getTitle().toString());
		assertEquals("Your seat goes to the next person in line.", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs the posted work, so a toast would already have appeared if cancelling had
		// let the action through.
		Screens.idle();
		assertEquals(toasts, ShadowToast.shownToastCount());

		tap(dialogs, "Leave the workshop");
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) ask.findViewById(R.id.checkbox)).setChecked(true);
		// The ticked checkbox makes the confirmation stick for later taps.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertEquals("You have left the workshop", toast());

		// Confirmed for its group: the action now runs at once.
		tap(dialogs, "Leave the workshop");
		// The latest alert dialog is still the old one, so no new dialog opened. The two extra
		// toasts come from the confirmed run and from this direct run.
		assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
	}

	@Test
	public void sequenceRunsItsStepsAndStopsAtOneNotHandled() throws JSONException {
		Activity dialogs = group("Dialogs and messages");
		tap(dialogs, "Check in");
		assertEquals("You are checked in", toast());
		// Besides the toast, the sequence sets this environment value.
		assertEquals("yes", Environment.instance().getValue("env_usr_checkedin"));
		// The log step leaves only its record in the statistics.
		JSONArray logged = StatsRegister.getInstance(dialogs).getAllCollected().getReport(dialogs).getJSONArray("actions");
		// The assert message prints the whole array if the check fails. contains matches only the
		// start of the log record.
		assertTrue(logged.toString(), logged.toString().contains("{\"action\":\"log\",\"parameter\":\"check-in\""));

		// An empty toast is not handled, so the step after it does not run.
		int toasts = ShadowToast.shownToastCount();
		assertFalse(handle(dialogs, new Action.Builder().setAction("sequence")
				.setParameter("[{\"action\":\"toast\",\"parameter\":\"\"},{\"action\":\"toast\",\"parameter\":\"Never\"}]")
				.build(dialogs)));
		assertEquals(toasts, ShadowToast.shownToastCount());
		// A parameter that is not a JSON array is not handled.
		assertFalse(handle(dialogs, new Action.Builder().setAction("sequence").setParameter("not a list").build(dialogs)));
	}

	@Test
	public void dismissDialogClosesTheCardAndBackClosesTheScreen() {
		Activity dialogs = group("Dialogs and messages");
		tap(dialogs, "Session card");
		// The dialog fragment for the session card is added under the tag "dialog".
		DialogFragment card = dialog(dialogs, "dialog");
		tap(card.getDialog(), "Close the card");
		assertNull(dialog(dialogs, "dialog"));
		// With no dialog open there is nothing to dismiss.
		assertFalse(handle(dialogs, new Action.Builder().setAction("dismiss-dialog").build(dialogs)));

		tap(dialogs, "Session card");
		tap(dialog(dialogs, "dialog").getDialog(), "Close the screen");
		// isFinishing turns true once finish() has been called on the screen.
		assertTrue(dialogs.isFinishing());

		// A new screen is opened because the old one is finishing.
		Activity again = Screens.open(Screens.open(Screens.launch(), "Actions"), "Dialogs and messages");
		tap(again, "Back");
		assertTrue(again.isFinishing());
	}

	@Test
	public void setLanguageRetranslatesTheTextsAndSeatIsKeptAsEnvironmentValue() {
		Activity settings = group("Language and seat");
		// Screens.find returning non-null means the text is on screen.
		assertNotNull(Screens.find(settings, "Welcome to Event Connexion"));
		tap(settings, "Svenska");
		assertNotNull(Screens.find(settings, "Välkommen till Event Connexion"));
		tap(settings, "Telefonens språk");
		assertNotNull(Screens.find(settings, "Welcome to Event Connexion"));

		// Before a seat is chosen its value is empty, so nothing is shown.
		int toasts = ShadowToast.shownToastCount();
		tap(settings, "Where do I sit?");
		assertEquals(toasts, ShadowToast.shownToastCount());
		tap(settings, "Choose seat 12B");
		tap(settings, "Where do I sit?");
		assertEquals("12B", toast());
		// A parameter with only a "value" key is not handled.
		assertFalse(handle(settings, new Action.Builder().setAction("set-environment-variable")
				.setParameter("{\"value\":\"12C\"}").build(settings)));
	}

	@Test
	public void staffCodeOpensTheStaffRoomOnlyWhenRightAndIsKept() {
		Activity staff = group("Staff area");
		tap(staff, "Enter with the staff code");
		Dialog lock = dialog(staff, "dialog").getDialog();
		((EditText) lock.findViewById(R.id.editText)).setText("1234");
		((AlertDialog) lock).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertEquals("That is not the staff code", toast());
		// A wrong code starts no activity.
		assertNull(shadowOf(staff).getNextStartedActivity());

		tap(staff, "Enter with the staff code");
		lock = dialog(staff, "dialog").getDialog();
		((EditText) lock.findViewById(R.id.editText)).setText("2027");
		((AlertDialog) lock).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		// The right code starts the locked screen, recognised here by its text.
		assertNotNull(Screens.find(Screens.follow(staff), "Speaker schedule"));

		// The right code is kept for the realm: the next time the room opens at once.
		tap(staff, "Enter with the staff code");
		assertNotNull(Screens.find(Screens.follow(staff), "Speaker schedule"));
		assertFalse(handle(staff, new Action.Builder().setAction("openlock").setParameter("actions-missing.json").build(staff)));
	}

	@Test
	public void phoneLockOpensTheStaffRoomOnlyAfterTheDeviceCredential() {
		Activity staff = group("Staff area");
		KeyguardManager keyguard = (KeyguardManager) staff.getSystemService(Context.KEYGUARD_SERVICE);
		// The shadow keyguard reports a secure lock, so the action starts the device credential
		// screen.
		shadowOf(keyguard).setIsDeviceSecure(true);
		tap(staff, "Enter with the phone lock");
		Intent credential = shadowOf(staff).getNextStartedActivity();
		assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, credential.getAction());
		// A cancelled credential result starts nothing.
		shadowOf(staff).receiveResult(credential, Activity.RESULT_CANCELED, null);
		Screens.idle();
		assertNull(shadowOf(staff).getNextStartedActivity());

		tap(staff, "Enter with the phone lock");
		credential = shadowOf(staff).getNextStartedActivity();
		// A successful result opens the staff room.
		shadowOf(staff).receiveResult(credential, Activity.RESULT_OK, null);
		assertNotNull(Screens.find(Screens.follow(staff), "Speaker schedule"));

		// Without a secure lock screen the phone lock falls back to the staff code.
		shadowOf(keyguard).setIsDeviceSecure(false);
		tap(staff, "Enter with the phone lock");
		// The fallback is the staff-code dialog, recognised by its text field.
		assertNotNull(dialog(staff, "dialog").getDialog().findViewById(R.id.editText));
	}

	@Test
	public void reminderEventRunsTheScreensListenerUnlessCancelled() {
		Activity device = group("Reminders and camera");
		tap(device, "Remind me in 2 seconds");
		// Moves the main looper's clock forward two seconds, which runs the delayed reminder.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Time to go to the next session", toast());

		int toasts = ShadowToast.shownToastCount();
		tap(device, "Remind me in 2 seconds");
		tap(device, "Cancel the reminder");
		// Three seconds is past the two-second delay, so a reminder that was not cancelled would
		// have fired by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(toasts, ShadowToast.shownToastCount());
		// This alarm URI is not handled.
		assertFalse(handle(device, new Action.Builder().setAction("system-component-alarm")
				.setParameter("component://alarm/snooze?requestid=3").build(device)));
	}
}
