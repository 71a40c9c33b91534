/*
 * Verifies a driver's phone number with an SMS PIN, then asks a dispatch server whether that
 * driver exists and opens the next screen. The USER_ID extra picks one of three modes (add
 * profile, update profile, on duty), and onCreate shows that mode's panel and wires its two
 * buttons. The key button makes a PIN, saves it with the number in default SharedPreferences and
 * texts it. The login button compares the typed number and key with those saved values, then runs
 * IsDriverExistTask, which posts XML through postRequest and routes on the returned ID.
 */
package com.zenvivio.taxioman;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;

public class Login extends AppCompatActivity implements CustomModalDialogFragment.NoticeDialogListener{
	private DrawerLayout mDrawerLayout;
	/**
	 * Reused for every screen this activity launches, both after a driver lookup and from the
	 * drawer.
	 */
	Intent loginResult;
	public static final String USER_ID = "com.zenvivio.taxioman.USER_ID";
	public static final String MOBILE_NO = "com.zenvivio.taxioman.MOBILE_NO";
	public static final String DRIVER_ID = "com.zenvivio.taxioman.DRIVER_ID";
	/**
	 * Current mode; read from the launch intent, then rewritten before each lookup so
	 * onPostExecute routes by the mode that started the request.
	 */
	String UserID = "user";
	/**
	 * Number the PIN was texted to, reloaded from the "MOBILE" preference on each login click; its
	 * initial empty value fails the "+" check, so login cannot pass before a key has been sent.
	 */
	private String MobileNo= "";
	/**
	 * Last PIN, held here and in the "PIN" preference; the preference value is what login compares
	 * against.
	 */
	private int mPin;
	Context mContext;
	EditText mobileNumber;
	private TransparentProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//-- Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.login);
		mContext = this;
		Intent loginRequestIntent = getIntent();
		// The switch below needs this extra: switching on a null String throws, and a value
		// matching no case wires no buttons.
		UserID = loginRequestIntent.getStringExtra(USER_ID);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mobileNumber = (EditText) findViewById(R.id.edtxt_phone);
		// Set up the navigation drawer.
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		if (navigationView != null) {
			setupDrawerContent(navigationView);
		}
		loadBackdrop();
		final LinearLayout ll_add_profile = (LinearLayout) findViewById(R.id.ll_add_profile);
		final LinearLayout ll_update_profile = (LinearLayout) findViewById(R.id.ll_update_profile);
		final LinearLayout ll_on_duty = (LinearLayout) findViewById(R.id.ll_on_duty);
		pd = new TransparentProgressDialog(this, R.drawable.loader_purple);
		// Each case shows only its own panel; the three login handlers differ only in the mode
		// they store before starting the lookup.
		switch (UserID){
			case "addprofile":
				ll_add_profile.setVisibility(View.VISIBLE);
				ll_update_profile.setVisibility(View.GONE);
				ll_on_duty.setVisibility(View.GONE);
				findViewById(R.id.btn_add_profile).setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						if(checkInternetGPS()){
							final String currentMobileNo = mobileNumber.getText().toString().trim();
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
							// The saved number wins over the field, so login checks the number the
							// PIN actually went to.
							MobileNo = pref.getString("MOBILE",MobileNo);

							EditText edtxt_Key = (EditText) findViewById(R.id.edtxt_key);
							final String securityKey = edtxt_Key.getText().toString();

							// Both fields are required before any comparison; the key is not
							// trimmed, so a stray space makes it fail the PIN match.
							if( (securityKey.isEmpty()) || (currentMobileNo.isEmpty()) ){
								showAlertDialog(getResources().getString(R.string.mandatory_value),"false");
							}else{
								// The saved number must start with "+" and equal the trimmed input
								// exactly: saved "+15550100" with typed "+15550100" passes, while
								// typed "5550100" shows the phone-format alert.
								if((MobileNo.startsWith("+"))&&(MobileNo.equals(currentMobileNo))) {
									mPin = pref.getInt("PIN",mPin);
									// Compared as text; PINs are always six digits from 100000 to
									// 999999, so the key must be typed exactly as sent.
									if(securityKey.equals(String.valueOf(mPin))){
										IsDriverExistTask isDriverExistTask = new IsDriverExistTask();
										// Shown before the task starts; onPostExecute dismisses it
										// on every outcome.
										pd.show();
										UserID = "addprofile";
										isDriverExistTask.execute(MobileNo);
									}else{
										showAlertDialog(getResources().getString(R.string.login_failed),"false");
									}
								}else{
									showAlertDialog(getResources().getString(R.string.phone_format),"false");
								}
							}
						}
					}
				});
				findViewById(R.id.btn_key_add_profile).setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						sendSMSKey();
					}
				});
				break;
			// Same checks as add profile; only the stored mode differs, which makes onPostExecute
			// require an existing driver.
			case "updateprofile":
				ll_add_profile.setVisibility(View.GONE);
				ll_update_profile.setVisibility(View.VISIBLE);
				ll_on_duty.setVisibility(View.GONE);
				findViewById(R.id.btn_update_profile).setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						if(checkInternetGPS()){
							final String currentMobileNo = mobileNumber.getText().toString().trim();
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
							MobileNo = pref.getString("MOBILE",MobileNo);

							EditText edtxt_Key = (EditText) findViewById(R.id.edtxt_key);
							final String securityKey = edtxt_Key.getText().toString();

							if( (securityKey.isEmpty()) || (currentMobileNo.isEmpty()) ){
								showAlertDialog(getResources().getString(R.string.mandatory_value),"false");
							}else{
								if((MobileNo.startsWith("+"))&&(MobileNo.equals(currentMobileNo))) {
									mPin = pref.getInt("PIN",mPin);
									if(securityKey.equals(String.valueOf(mPin))){
										IsDriverExistTask isDriverExistTask = new IsDriverExistTask();
										pd.show();
										UserID = "updateprofile";
										isDriverExistTask.execute(MobileNo);
									}else{
										showAlertDialog(getResources().getString(R.string.login_failed),"false");
									}
								}else{
									showAlertDialog(getResources().getString(R.string.phone_format),"false");
								}
							}
						}
					}
				});
				findViewById(R.id.btn_key_update_profile).setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						sendSMSKey();
					}
				});
				break;
			// Same checks again; this mode leads to the location screen instead of registration.
			case "onduty":
				ll_add_profile.setVisibility(View.GONE);
				ll_update_profile.setVisibility(View.GONE);
				ll_on_duty.setVisibility(View.VISIBLE);
				findViewById(R.id.btn_on_duty).setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {

						if(checkInternetGPS()){
							final String currentMobileNo = mobileNumber.getText().toString().trim();
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
							MobileNo = pref.getString("MOBILE",MobileNo);

							EditText edtxt_Key = (EditText) findViewById(R.id.edtxt_key);
							final String securityKey = edtxt_Key.getText().toString();

							if( (securityKey.isEmpty()) || (currentMobileNo.isEmpty()) ){
								showAlertDialog(getResources().getString(R.string.mandatory_value),"false");
							}else{
								if((MobileNo.startsWith("+"))&&(MobileNo.equals(currentMobileNo))) {
									mPin = pref.getInt("PIN",mPin);
									if(securityKey.equals(String.valueOf(mPin))){
										UserID = "onduty";
										IsDriverExistTask isDriverExistTask = new IsDriverExistTask();
										pd.show();
										isDriverExistTask.execute(MobileNo);
									}else{
										showAlertDialog(getResources().getString(R.string.login_failed),"false");
									}
								}else{
									showAlertDialog(getResources().getString(R.string.phone_format),"false");
								}
							}
						}
					}
				});
				findViewById(R.id.btn_key_on_duty).setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						sendSMSKey();
					}
				});
				break;
		}
	}

	/**
	 * Runs the driver lookup off the main thread; onPostExecute then reads the shared UserID and
	 * mobileNumber fields to choose the next screen.
	 */
	public class IsDriverExistTask extends AsyncTask<String, Void, String> {
		private final String LOG_TAG = IsDriverExistTask.class.getSimpleName();

		@Override
		protected String doInBackground(String... params) {
			if (params.length == 0) { // No mobile number given, early exit
				return null;
			}
			// Escapes the number before embedding it in XML; "&" is replaced first so the
			// ampersands of the inserted entities are not escaped again.
			String safeMobile = params[0].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			return postRequest("<root><isdriverexist><mobile>"+safeMobile+ "</mobile></isdriverexist></root>", LOG_TAG);
		}
		@Override
		protected void onPostExecute(String xmlRecStr) {
			if(null != xmlRecStr) {
				try {
					// Strips the wrapper tags and parses what remains: "<root><ID>17</ID></root>"
					// gives 17, while any other shape fails to parse and lands in the catch below.
					int driverID = Integer.parseInt(xmlRecStr.replace("<root><ID>","").replace("</ID></root>",""));

					// A positive ID means the driver exists; add profile proceeds only when the
					// driver does not exist, so the DRIVER_ID it passes is zero or negative.
					if(UserID.toLowerCase().equals("addprofile")) {
						if(driverID > 0){
							showAlertDialog(getResources().getString(R.string.driver_exist), "false");
						}else {
							// The field text is passed untrimmed, as currently shown, not the
							// saved number.
							String phoneNumber = mobileNumber.getText().toString();
							loginResult = new Intent(mContext, DriverRegistration.class);
							loginResult.putExtra(MOBILE_NO, phoneNumber);
							loginResult.putExtra(DRIVER_ID, String.valueOf(driverID));
							loginResult.putExtra(USER_ID, UserID);
							startActivity(loginResult);
						}
					}else if(UserID.toLowerCase().equals("updateprofile")){
						if(driverID > 0){
							String phoneNumber = mobileNumber.getText().toString();
							loginResult = new Intent(mContext, DriverRegistration.class);
							loginResult.putExtra(MOBILE_NO, phoneNumber);
							loginResult.putExtra(DRIVER_ID, String.valueOf(driverID));
							loginResult.putExtra(USER_ID, UserID);
							startActivity(loginResult);
						}else{
							showAlertDialog(getResources().getString(R.string.driver_not_exist), "false");
						}
					}else if(UserID.toLowerCase().equals("onduty")){
						if(driverID > 0){
							String phoneNumber = mobileNumber.getText().toString();
							loginResult = new Intent(mContext, GetDriverLocation.class);
							loginResult.putExtra(MOBILE_NO, phoneNumber);
							loginResult.putExtra(DRIVER_ID, String.valueOf(driverID));
							loginResult.putExtra(USER_ID, UserID);
							startActivity(loginResult);
						}else{
							showAlertDialog(getResources().getString(R.string.driver_not_exist), "false");
						}
					}
				} catch (Exception e) {
					// Covers unparsable replies and any other failure while routing.
					showAlertDialog(getResources().getString(R.string.failed_try_again),"false");
				}
			}else{
				showAlertDialog(getResources().getString(R.string.failed_try_again),"false");
			}
			// Runs after every branch so the non-cancelable spinner never stays on screen.
			if (pd!=null) {
				pd.dismiss();
			}
		}
	}
	//-- POSTs the request to the dispatch server: its answer, or null without one
	static String postRequest(String urlParameters, String LOG_TAG) {
		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;
		// Contains the response as a String.
		String xmlRespStr = null;
		// Appended to the base address as a query parameter.
		String actnKey = "&actn=123";
		try {
			final String REQUEST_BASE_URL = "http://dispatch.example/?app=32"+actnKey;
			Uri builtUri = Uri.parse(REQUEST_BASE_URL).buildUpon().build();
			URL url = new URL(builtUri.toString());
			urlConnection = (HttpURLConnection) url.openConnection();
			//-- Configure the POST request
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// The body is XML text despite the declared JSON type; this header is what the server
			// receives.
			urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			urlConnection.setRequestProperty("Cache-Control", "no-cache");
			// Declares the byte count in the platform default charset, the same charset the writer
			// below uses, so the declared length matches the bytes written.
			urlConnection.setFixedLengthStreamingMode(urlParameters.getBytes().length);
			OutputStreamWriter writer= new OutputStreamWriter(urlConnection.getOutputStream());
			writer.write(urlParameters);
			writer.flush();
			writer.close();
			//-- Get response
			int responseCode = urlConnection.getResponseCode();
			// Any status other than 200 leaves the result null, which callers treat as a failure.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = urlConnection.getInputStream();
				xmlRespStr = readStream(inputStream);
			}
		} catch (IOException e) {
			// Connection or stream errors also give null, never a partial result.
			Log.e(LOG_TAG, "Error ", e);
			// Without a response there is nothing to parse.
			return null;
		} finally {
			// Disconnects on every path, including after an error.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {
					Log.e(LOG_TAG, "Error closing stream", e);
				}
			}
		}
		return xmlRespStr;
	}
	/**
	 * Reads the whole reply as one string; readLine drops line breaks, so "<root>\n<ID>" comes
	 * back as "<root><ID>".
	 */
	private static String readStream(InputStream in) {
		BufferedReader reader = null;
		StringBuilder response = new StringBuilder();
		String line = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A reply cut off midway is no answer.
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response.toString();
	}
	//-- Custom progress dialog with a rotating image
	public class TransparentProgressDialog extends Dialog{
		private ImageView iv;

		public TransparentProgressDialog(Context context, int resourceIdOfImage) {
			super(context, R.style.TransparentProgressDialog);
			WindowManager.LayoutParams wlmp = getWindow().getAttributes();
			wlmp.gravity = Gravity.CENTER_HORIZONTAL;
			getWindow().setAttributes(wlmp);
			setTitle(null);
			// Not cancelable, so Back cannot hide it; only dismiss() removes it.
			setCancelable(false);
			setOnCancelListener(null);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			iv = new ImageView(context);
			iv.setImageResource(resourceIdOfImage);
			layout.addView(iv, params);
			addContentView(layout, params);
		}

		@Override
		public void show() {
			super.show();
			// Pivots at the image's own center, half its width and height.
			RotateAnimation anim = new RotateAnimation(0.0f, 360.0f , Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,  .5f);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			// One full turn every 3000 ms at constant speed, repeating until the dialog is
			// dismissed.
			anim.setDuration(3000);
			// A new animation is attached on each show, so reopening the dialog restarts the spin.
			iv.setAnimation(anim);
			iv.startAnimation(anim);
		}
	}
	/**
	 * Returns true only when internet is reachable and GPS is on, showing one alert for the first
	 * missing requirement.
	 */
	private boolean checkInternetGPS(){
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
        boolean isInternetGPSAvailable = true;
		try{
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}catch(Exception ex){}
		try{
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}catch(Exception ex){}
		// Internet counts as missing only when both the utility check and the network location
		// provider say no; the GPS check runs only after internet passes.
		if(!Util.isNetworkAvailable(this) && !network_enabled) {
			showAlertDialog(getResources().getString(R.string.dialog_no_internet), "false");
			isInternetGPSAvailable = false;
		}else if(!gps_enabled){
			showAlertDialog(getResources().getString(R.string.dialog_no_gps), "false");
			isInternetGPSAvailable = false;
		}
        return isInternetGPSAvailable;
	}

	/**
	 * Shows a modal notice through CustomModalDialogFragment, passing the message and the Close
	 * string as arguments.
	 */
	public void showAlertDialog(String Message,String Close){
		CustomModalDialogFragment dialog = new CustomModalDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("Message", Message);
		bundle.putString("Close", Close);
		dialog.setArguments(bundle);
		dialog.show(getFragmentManager(), "NoticeDialogFragment");

	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {

	}

	/**
	 * Creates a fresh PIN, saves it with the typed number and texts it; any earlier PIN is
	 * overwritten, so only the newest one works.
	 */
	public void sendSMSKey(){
		//-- Generate PIN
		Random rand = new SecureRandom();
		int min =100000;
		// nextInt(900000) yields 0 to 899999, so adding 100000 gives 100000 to 999999, always six
		// digits.
		mPin  = rand.nextInt(900000) + min;
		String pinMessage = String.valueOf(mPin);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// apply() writes in the background; the same default preferences instance serves the next
		// getInt.
		pref.edit().putInt("PIN",mPin).apply();
		//-- Send pin to user
		MobileNo = mobileNumber.getText().toString();
		pref.edit().putString("MOBILE",MobileNo).apply();
		try
		{
			SmsManager sm = SmsManager.getDefault();
			sm.sendTextMessage(MobileNo, null, pinMessage, null, null);
		} catch (Exception e) {
			// Sending failures show the exception message; the PIN stays saved either way.
			showAlertDialog(e.getMessage(),"true");
		}
	}

	private void loadBackdrop() {
		final ImageView imageView = (ImageView) findViewById(R.id.backdrop);
		// Loads a random backdrop image, center-cropped, with Glide.
		Glide.with(this).load(Util.CommonImage.getRandomBackdropDrawable()).centerCrop().into(imageView);
	}
	/**
	 * Drawer items for the three modes start a new Login with that mode rather than switching this
	 * one in place.
	 */
	private void setupDrawerContent(NavigationView navigationView) {
		navigationView.setNavigationItemSelectedListener(
			new NavigationView.OnNavigationItemSelectedListener() {
				@Override
				public boolean onNavigationItemSelected(MenuItem menuItem) {
					switch (menuItem.getItemId()) {
						case R.id.nav_home:
							Intent adminIntent = new Intent(mContext, Adminstrator.class);
							startActivity(adminIntent);
							mDrawerLayout.closeDrawers();
							break;
						case R.id.nav_add_profile:
							UserID = "addprofile";
							loginResult = new Intent(mContext, Login.class);
							loginResult.putExtra(USER_ID, UserID);
							startActivity(loginResult);
							mDrawerLayout.closeDrawers();
							break;
						case R.id.nav_update_profile:
							UserID = "updateprofile";
							loginResult = new Intent(mContext, Login.class);
							loginResult.putExtra(USER_ID, UserID);
							startActivity(loginResult);
							mDrawerLayout.closeDrawers();
							break;
						case R.id.nav_on_duty:
							UserID = "onduty";
							loginResult = new Intent(mContext, Login.class);
							loginResult.putExtra(USER_ID, UserID);
							startActivity(loginResult);
							mDrawerLayout.closeDrawers();
							break;
						case R.id.nav_on_place:
							Intent placeRegistration = new Intent(mContext, PlaceRegistration.class);
							startActivity(placeRegistration);
							mDrawerLayout.closeDrawers();
							break;
					}
					return true;
				}
			});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sample_actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// The toolbar's up arrow opens the administrator screen.
			case android.R.id.home:
				Intent adminIntent = new Intent(mContext, Adminstrator.class);
				startActivity(adminIntent);
				break;
			case R.id.action_exit:
				showExitDialog();
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	/**
	 * Asks for confirmation; only "yes" finishes this activity.
	 */
	private void showExitDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		//Setting Dialog Message
		alertDialog.setMessage(getResources().getString(R.string.dialog_exit_message));
		//On pressing yes button
		alertDialog.setPositiveButton(getResources().getString(R.string.dialog_exit_yes),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				finish();
			}
		});
		//On pressing no button
		alertDialog.setNegativeButton(getResources().getString(R.string.dialog_exit_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}
}
