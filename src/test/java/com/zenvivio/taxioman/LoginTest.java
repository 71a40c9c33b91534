/*
 * Runs Login under Robolectric in its three modes against a FakeDispatch that serves only the
 * driver-exists query, and any other body gets a server error. logIn plays the user's steps,
 * taking the key from the last SMS sent, and assertLogInOpens checks one accepted and one refused
 * phone per mode. Dialogs are awaited through the main looper and read from the latest
 * AlertDialog. Further tests cover the drawer, the toolbar, the notice dialog's callback and the
 * Adminstrator launcher.
 */
package com.zenvivio.taxioman;

import static com.zenvivio.taxioman.FakeDispatch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {
	private static final String DRIVER = "+96899000002";
	private static final String NEW_PHONE = "+96899000009";
	private FakeDispatch server;

	@Before
	public void startServer() throws Exception {
		// A body with <mobile>DRIVER</mobile> gets "<root><ID>7</ID></root>", any other mobile
		// gets "<root><ID>0</ID></root>", and a body without the driver-exists tag gets null, sent
		// as 500.
		server = new FakeDispatch(body -> body.contains("<isdriverexist>")
				? ("<root><ID>" + (body.contains("<mobile>" + DRIVER + "</mobile>") ? 7 : 0) + "</ID></root>").getBytes()
				: null);
	}

	@After
	public void stopServer() {
		server.close();
	}

	@Test
	public void sendKeyKeepsPhoneAndPinAndTextsThePin() throws Exception {
		Login login = open("addprofile");
		type(login, R.id.edtxt_phone, DRIVER);
		login.findViewById(R.id.btn_key_add_profile).performClick();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(login);
		// The key button stores a six-digit PIN from 100000 to 999999 and sends its digits by SMS
		// to the typed phone.
		int pin = pref.getInt("PIN", -1);
		assertTrue(pin >= 100000 && pin < 1000000);
		assertEquals(DRIVER, pref.getString("MOBILE", null));
		assertEquals(DRIVER, sms().getDestinationAddress());
		assertEquals(String.valueOf(pin), sms().getText());
		// Sending to no phone fails: the error shows, and its button closes the screen.
		type(login, R.id.edtxt_phone, "");
		login.findViewById(R.id.btn_key_add_profile).performClick();
		// The error dialog's button finishes the screen, which in CustomModalDialogFragment needs
		// "Close" set to "true".
		press(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(login.isFinishing());
	}

	@Test
	public void addProfileOpensRegistrationForANewPhoneOnly() throws Exception {
		// Adding a profile needs a phone the server does not know (ID "0"), and it refuses DRIVER
		// with driver_exist.
		assertLogInOpens("addprofile", R.id.btn_key_add_profile, R.id.btn_add_profile, NEW_PHONE, DriverRegistration.class, "0", DRIVER, R.string.driver_exist);
	}

	@Test
	public void updateProfileOpensRegistrationForAKnownDriverOnly() throws Exception {
		// Updating needs a known driver and passes its ID "7" on; it refuses an unknown phone with
		// driver_not_exist.
		assertLogInOpens("updateprofile", R.id.btn_key_update_profile, R.id.btn_update_profile, DRIVER, DriverRegistration.class, "7", NEW_PHONE, R.string.driver_not_exist);
	}

	@Test
	public void onDutyOpensDriverLocationForAKnownDriverOnly() throws Exception {
		// Going on duty follows the same known-driver rule but opens GetDriverLocation instead.
		assertLogInOpens("onduty", R.id.btn_key_on_duty, R.id.btn_on_duty, DRIVER, GetDriverLocation.class, "7", NEW_PHONE, R.string.driver_not_exist);
	}

	@Test
	public void checksStopTheLoginWithTheirMessage() throws Exception {
		Login login = open("onduty");
		// With nothing typed, the mandatory-value message comes first.
		login.findViewById(R.id.btn_on_duty).performClick();
		assertEquals(string(R.string.mandatory_value), awaitDialogMessage());
		type(login, R.id.edtxt_phone, DRIVER);
		login.findViewById(R.id.btn_key_on_duty).performClick();
		// The key was sent to DRIVER, so logging in with another phone gets the phone-format
		// message even though the key is right.
		type(login, R.id.edtxt_phone, NEW_PHONE);
		type(login, R.id.edtxt_key, sms().getText());
		login.findViewById(R.id.btn_on_duty).performClick();
		assertEquals(string(R.string.phone_format), awaitDialogMessage());
		type(login, R.id.edtxt_phone, DRIVER);
		// Appending a digit makes the key wrong while the phone matches.
		type(login, R.id.edtxt_key, sms().getText() + "1");
		login.findViewById(R.id.btn_on_duty).performClick();
		assertEquals(string(R.string.login_failed), awaitDialogMessage());
		// Without the leading "+", the phone gets the phone-format message even with the key just
		// sent to it.
		type(login, R.id.edtxt_phone, "96899000002");
		login.findViewById(R.id.btn_key_on_duty).performClick();
		type(login, R.id.edtxt_key, sms().getText());
		login.findViewById(R.id.btn_on_duty).performClick();
		assertEquals(string(R.string.phone_format), awaitDialogMessage());

		// With the server gone the driver-exists query fails, so an otherwise valid login gets the
		// retry message.
		server.close();
		login = logIn("onduty", R.id.btn_key_on_duty, R.id.btn_on_duty, DRIVER);
		assertEquals(string(R.string.failed_try_again), awaitDialogMessage());
		LocationManager lm = (LocationManager) login.getSystemService(Context.LOCATION_SERVICE);
		// With only GPS off, the no-GPS message shows.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		login.findViewById(R.id.btn_on_duty).performClick();
		assertEquals(string(R.string.dialog_no_gps), awaitDialogMessage());
		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With GPS still off, no network gives the no-internet message instead, so the network is
		// checked before GPS.
		shadowOf(cm).setActiveNetworkInfo(null);
		login.findViewById(R.id.btn_on_duty).performClick();
		assertEquals(string(R.string.dialog_no_internet), awaitDialogMessage());
		assertNull(shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void drawerOpensHomeEachLoginModeAndPlace() {
		Login login = open("addprofile");
		Menu menu = ((NavigationView) login.findViewById(R.id.nav_view)).getMenu();
		menu.performIdentifierAction(R.id.nav_home, 0);
		assertOpens(login, Adminstrator.class, null);
		for (String mode : MODES) {
			menu.performIdentifierAction(MODE_ITEMS.get(MODES.indexOf(mode)), 0);
			assertOpens(login, Login.class, mode);
		}
		menu.performIdentifierAction(R.id.nav_on_place, 0);
		assertOpens(login, PlaceRegistration.class, null);
	}

	@Test
	public void actionBarUpGoesHomeAndExitAsksFirst() throws Exception {
		Login login = open("updateprofile");
		assertNotNull(((Toolbar) login.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_exit));
		shadowOf(login).clickMenuItem(android.R.id.home);
		assertOpens(login, Adminstrator.class, null);
		shadowOf(login).clickMenuItem(R.id.action_exit);
		AlertDialog exit = awaitDialog();
		assertEquals(string(R.string.dialog_exit_message), shadowOf(exit).getMessage().toString());
		// Negative closes the dialog and leaves the screen running; positive, below, finishes it.
		press(exit, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(exit.isShowing() || login.isFinishing());
		shadowOf(login).clickMenuItem(R.id.action_exit);
		press(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(login.isFinishing());
	}

	@Test
	public void backdropShowsOneOfTheCommonImages() throws Exception {
		ImageView backdrop = (ImageView) open("onduty").findViewById(R.id.backdrop);
		// The backdrop image is picked at random, so any of the three listed centre colours
		// passes.
		List<Integer> common = Arrays.asList(0xFF1565C0, 0xFFC62828, 0xFF00838F);
		waitFor(() -> backdrop.getDrawable() != null && common.contains(centrePixel(backdrop)));
	}

	@Test
	public void dialogButtonTellsAListeningHost() throws Exception {
		Host host = Robolectric.setupActivity(Host.class);
		CustomModalDialogFragment notice = new CustomModalDialogFragment();
		Bundle args = new Bundle();
		args.putString("Message", "Hello");
		// "false" means pressing the button calls back without finishing the host.
		args.putString("Close", "false");
		notice.setArguments(args);
		notice.show(host.getFragmentManager(), "NoticeDialogFragment");
		AlertDialog dialog = awaitDialog();
		assertEquals("Hello", shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertSame(notice, host.clicked);
		assertFalse(host.isFinishing());
	}

	@Test
	public void adminstratorOpensPassengerScreenAndEachLoginMode() {
		Adminstrator admin = Robolectric.setupActivity(Adminstrator.class);
		admin.findViewById(R.id.btn_passenger).performClick();
		assertOpens(admin, GetPassengerLocation.class, null);
		List<Integer> buttons = Arrays.asList(R.id.btn_admin_add_profile, R.id.btn_admin_update_profile, R.id.btn_admin_on_duty);
		for (String mode : MODES) {
			admin.findViewById(buttons.get(MODES.indexOf(mode))).performClick();
			assertOpens(admin, Login.class, mode);
		}
	}

	public static class Host extends Activity implements CustomModalDialogFragment.NoticeDialogListener {
		/**
		 * The fragment reported by the last positive click; it stays null until then.
		 */
		DialogFragment clicked;

		@Override
		public void onDialogPositiveClick(DialogFragment dialog) {
			clicked = dialog;
		}
	}

	/**
	 * MODES is in the same order as MODE_ITEMS and the launcher's buttons, so indexes pair them.
	 */
	private static final List<String> MODES = Arrays.asList("addprofile", "updateprofile", "onduty");
	private static final List<Integer> MODE_ITEMS = Arrays.asList(R.id.nav_add_profile, R.id.nav_update_profile, R.id.nav_on_duty);

	private static Login open(String mode) {
		// The mode goes under Login.USER_ID, as the launcher sends it, and setup() runs create,
		// start and resume.
		return Robolectric.buildActivity(Login.class, new Intent().putExtra(Login.USER_ID, mode)).setup().get();
	}

	/** As a user: types the phone, sends the key, types the key the SMS carried, presses the mode's button. */
	private static Login logIn(String mode, int keyButton, int button, String phone) {
		Login login = open(mode);
		type(login, R.id.edtxt_phone, phone);
		login.findViewById(keyButton).performClick();
		// The key is the text of the last SMS sent, so the key button must have been clicked first
		// and must have sent one.
		type(login, R.id.edtxt_key, sms().getText());
		login.findViewById(button).performClick();
		return login;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private static String string(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	private static AlertDialog awaitDialog() throws InterruptedException {
		// The latest dialog may be one already dismissed, so it must also be showing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the dialog that shows now, which it then closes. */
	static String awaitDialogMessage() throws InterruptedException {
		AlertDialog dialog = awaitDialog();
		// Dismissing lets the next awaitDialog wait for a newer dialog instead of returning this
		// one again.
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	private static int centrePixel(ImageView view) {
		// Draws the view into a bitmap of its own size; createBitmap rejects a zero width or
		// height, so the view must already be laid out.
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the click posts to the main looper, such as dismissing the dialog
		// or finishing the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertOpens(Activity from, Class<?> screen, String mode) {
		// getNextStartedActivity removes the intent it returns, so successive calls check
		// successive starts; mode is null for screens opened without USER_ID.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertEquals(mode, next.getStringExtra(Login.USER_ID));
	}

	/** Logs in with a phone that opens the screen, then with one that the mode refuses. */
	private static void assertLogInOpens(String mode, int keyButton, int button, String phone, Class<?> screen,
			String driverId, String refusedPhone, int refusal) throws Exception {
		Login login = logIn(mode, keyButton, button, phone);
		// The existence query runs off the main thread, so the start is awaited; peek leaves the
		// intent for assertOpens to take.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).peekNextStartedActivity();
		assertOpens(login, screen, mode);
		assertEquals(phone, next.getStringExtra(Login.MOBILE_NO));
		// The driver ID travels as a string: "0" for a new phone and "7" for DRIVER.
		assertEquals(driverId, next.getStringExtra(Login.DRIVER_ID));
		// A second, fresh Login screen is opened for the refused phone.
		logIn(mode, keyButton, button, refusedPhone);
		assertEquals(string(refusal), awaitDialogMessage());
	}
}
