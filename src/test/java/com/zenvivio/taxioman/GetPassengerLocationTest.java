/*
 * Runs the passenger screen under Robolectric against a FakeDispatch that sends XML only for the
 * nearby request at 23.6, 58.45: two drivers and two places, whose photos it also serves. open()
 * sets that location, builds the screen and waits until both lists show two rows. The row, text
 * and bitmap helpers then read what is shown, to check row content, clicks that need network or
 * GPS, phone-state handling, and a holder rebound while its photo still loads.
 */
package com.zenvivio.taxioman;

import static com.zenvivio.taxioman.FakeDispatch.waitFor;
import static com.zenvivio.taxioman.LoginTest.awaitDialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GetPassengerLocationTest {
	/**
	 * It is longer than 50 characters, so the place row shows only its first 50 followed by "...".
	 */
	private static final String LONG_TEXT = "A market on the corniche of Mutrah, open in the morning and the evening.";
	private FakeDispatch server;
	/**
	 * Kept by open() so that a test can later take the screen through pause, stop and destroy.
	 */
	private ActivityController<GetPassengerLocation> controller;
	/**
	 * Each answer's photos have their own paths in the whole run, so that none comes from an earlier
	 * load's cache, nor waits on a load that an earlier test left unfinished in Glide.
	 */
	private static int answers;
	/** This photo of a first row, "/d4.png" or "/p8.png", is sent once the latch opens. */
	private String slowPhoto = "";
	/**
	 * With the count at zero, await returns at once, so by default no photo is held back; a test
	 * that needs one held sets slowPhoto and a latch of one.
	 */
	private CountDownLatch slowPhotoSent = new CountDownLatch(0);

	@Before
	public void startServer() throws Exception {
		byte[] red = png(Color.RED);
		byte[] blue = png(Color.BLUE);
		// A path under "/img/" is a photo, a body with the exact nearby element gets the XML, and
		// anything else yields null, which FakeDispatch sends as status 500. Each XML answer bumps
		// answers and rewrites "/img/" in its URLs, so the run's first answer points at
		// "/img/1/d4.png" and the second at "/img/2/d4.png".
		server = new FakeDispatch(request -> request.startsWith("/img/") ? photo(request, red, blue)
				: request.contains("<nearby><lat>23.6</lat><lng>58.45</lng></nearby>") ? ("<root>"
				+ "<driver><id>4</id><name>Salim</name><mobile>+96899000004</mobile><distance>1234</distance><url>http://dispatch.example/img/d4.png</url></driver>"
				+ "<driver><id>5</id><name>Ahmed</name><mobile>+96899000005</mobile><distance>2500</distance><url>http://dispatch.example/img/d5.png</url></driver>"
				+ "<place><id>8</id><name>Souq</name><time>09:00-13:00</time><distance>300</distance><description>" + LONG_TEXT + "</description><url>http://dispatch.example/img/p8.png</url></place>"
				+ "<place><id>9</id><name>Fort</name><time>08:00-16:00</time><distance>4000</distance><description>An old fort.</description><url>http://dispatch.example/img/p9.png</url></place>"
				+ "</root>").replace("/img/", "/img/" + ++answers + "/").getBytes() : null);
	}

	/** The first rows' photos are red, the others blue. */
	private byte[] photo(String path, byte[] red, byte[] blue) {
		try {
			// Blocks this request's server thread until the latch opens; FakeDispatch runs on a
			// cached pool, so the other photos are still served meanwhile.
			if (path.endsWith(slowPhoto)) {
				slowPhotoSent.await();
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		return path.endsWith("/d4.png") || path.endsWith("/p8.png") ? red : blue;
	}

	private static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	@After
	public void stopServer() {
		// Opens the latch first, so that a photo request still held, for instance after a failed
		// assertion, is released before the server stops.
		slowPhotoSent.countDown();
		server.close();
	}

	@Test
	public void screenAsksForALocationAndAnAnswer() throws Exception {
		// A fresh environment has no last known GPS location, so the screen shows the no-GPS
		// dialog and sends nothing.
		Robolectric.setupActivity(GetPassengerLocation.class);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_no_gps), awaitDialogMessage());
		// At 10, 10 the body lacks the matched nearby element, so the server answers 500 and the
		// screen shows the retry message.
		setLocation(10, 10);
		Robolectric.setupActivity(GetPassengerLocation.class);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failed_try_again), awaitDialogMessage());
	}

	@Test
	public void driverRowsShowNameDistanceAndRoundPhoto() throws Exception {
		GetPassengerLocation screen = open();
		assertEquals(2, list(screen, R.id.rv_drivers).getAdapter().getItemCount());
		View row = row(screen, R.id.rv_drivers, 0);
		assertEquals("Salim", text(row, R.id.list_item_driver_name));
		assertEquals("1.234:Km", text(row, R.id.list_item_driver_distance));
		ImageView photo = (ImageView) row.findViewById(R.id.list_item_icon);
		// Waits until the first row's red photo reaches the view; 72, 72 is the centre of the
		// 144-pixel result.
		waitFor(() -> bitmap(photo).getPixel(72, 72) == Color.RED);
		assertEquals(144, bitmap(photo).getWidth());
		// A transparent corner shows that the 20-pixel square was scaled up to 144 and cropped
		// round.
		assertEquals(Color.TRANSPARENT, bitmap(photo).getPixel(2, 2));
	}

	@Test
	public void driverRowOpensDetailOnlyWithInternet() throws Exception {
		GetPassengerLocation screen = open();
		row(screen, R.id.rv_drivers, 1).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(DetailForm.class.getName(), next.getComponent().getClassName());
		assertEquals(5, next.getIntExtra(myAdapter.EXTRA_DRIVER_ID, 0));
		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, Util.isNetworkAvailable is false, so the same click must show
		// the no-internet dialog and start nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		row(screen, R.id.rv_drivers, 1).performClick();
		assertEquals(screen.getString(R.string.dialog_no_internet), awaitDialogMessage());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void phoneIconCallsTheDriverAndKeepsWhom() throws Exception {
		GetPassengerLocation screen = open();
		row(screen, R.id.rv_drivers, 0).findViewById(R.id.list_item_driver_mobile).performClick();
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+96899000004", call.getDataString());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(screen);
		assertEquals("+96899000004", pref.getString("driverMobile", null));
		assertEquals(4, pref.getInt("driverID", 0));
		// With no app to place the call, the call fails with a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		row(screen, R.id.rv_drivers, 1).findViewById(R.id.list_item_driver_mobile).performClick();
		assertEquals("Your call has failed...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void endedCallReopensPassengerScreen() throws Exception {
		GetPassengerLocation screen = open();
		TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing state with a number raises a toast naming the caller.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+96899000007");
		waitFor(() -> "+96899000007 calls you".equals(ShadowToast.getTextOfLatestToast()));
		// Ringing then idle, with no off-hook in between, must open no screen.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getNextStartedActivity());
		// Off-hook then idle is a finished call, after which the passenger screen is started
		// again.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(GetPassengerLocation.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The list's one listener opens one screen, and none once the screen is gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getNextStartedActivity());
		// Destroying the screen clears the drivers' adapter, so a later finished call must reach
		// no listener.
		controller.pause().stop().destroy();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void reboundRowShowsItsNewPhotoOnly() throws Exception {
		assertReboundRowShowsItsNewPhotoOnly(R.id.rv_drivers, "/d4.png");
		assertReboundRowShowsItsNewPhotoOnly(R.id.rv_places, "/p8.png");
	}

	/** As in a scroll: the first row's holder is bound to the second row while its photo loads. */
	private void assertReboundRowShowsItsNewPhotoOnly(int list, String firstPhoto) throws Exception {
		slowPhoto = firstPhoto;
		// A latch of one holds this list's first photo on the server until the count-down below.
		slowPhotoSent = new CountDownLatch(1);
		GetPassengerLocation screen = open();
		RecyclerView.ViewHolder first = list(screen, list).findViewHolderForAdapterPosition(0);
		// Binds position 1 into position 0's holder, so the holder's new blue photo can arrive
		// while its old red one is still held.
		list(screen, list).getAdapter().onBindViewHolder(first, 1);
		ImageView photo = (ImageView) first.itemView.findViewById(R.id.list_item_icon);
		waitFor(() -> bitmap(photo).getPixel(72, 72) == Color.BLUE);
		// Releases the old photo; if its load still reached the view, the centre would turn red.
		slowPhotoSent.countDown();
		// About one second, 40 steps of 25 ms of real and looper time, for any late load to land.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		assertEquals(Color.BLUE, bitmap(photo).getPixel(72, 72));
	}

	@Test
	public void placeRowsShowTimeDistanceAndShortDescription() throws Exception {
		GetPassengerLocation screen = open();
		View souq = row(screen, R.id.rv_places, 0);
		assertEquals("Souq", text(souq, R.id.list_item_place_name));
		assertEquals("09:00-13:00", text(souq, R.id.list_item_place_time));
		assertEquals("0.300:Km", text(souq, R.id.list_item_place_distance));
		// Longer text is cut to its first 50 characters plus "...", while a short text such as the
		// second place's is shown whole.
		assertEquals(LONG_TEXT.substring(0, 50) + "...", text(souq, R.id.list_item_place_description));
		assertEquals("An old fort.", text(row(screen, R.id.rv_places, 1), R.id.list_item_place_description));
	}

	@Test
	public void placeRowOpensDetailOnlyWithGps() throws Exception {
		GetPassengerLocation screen = open();
		row(screen, R.id.rv_places, 1).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(DetailFormPlace.class.getName(), next.getComponent().getClassName());
		assertEquals(9, next.getIntExtra(placeAdapter.EXTRA_PLACE_ID, 0));
		LocationManager lm = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider disabled, the same click must show the no-GPS dialog and start
		// nothing.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		row(screen, R.id.rv_places, 1).performClick();
		assertEquals(screen.getString(R.string.dialog_no_gps), awaitDialogMessage());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	private static void setLocation(double lat, double lng) {
		// Sets the application's LocationManager, which the screen reads in onCreate, so this must
		// run before the screen is built.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** The passenger screen at 23.6, 58.45, once both lists are shown. */
	private GetPassengerLocation open() throws Exception {
		setLocation(23.6, 58.45);
		controller = Robolectric.buildActivity(GetPassengerLocation.class).setup();
		GetPassengerLocation screen = controller.get();
		// Two children in each list means both adapters are set and their rows laid out, so row()
		// finds holders at those positions.
		waitFor(() -> list(screen, R.id.rv_places).getChildCount() == 2 && list(screen, R.id.rv_drivers).getChildCount() == 2);
		return screen;
	}

	private static RecyclerView list(GetPassengerLocation screen, int id) {
		return (RecyclerView) screen.findViewById(id);
	}

	private static View row(GetPassengerLocation screen, int list, int position) {
		return list(screen, list).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}
}
