/*
 * Reads the last known GPS location once, at creation, and posts it to the dispatch server through
 * Login.postRequest on a background task. The XML reply is parsed on the main thread into driver
 * rows and place rows, which go to two vertical lists through their own adapters. A missing
 * location, a null reply or a parse error each show a dialog that leaves the screen open, and in
 * those cases no adapter is set.
 */
package com.zenvivio.taxioman;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

//-- The passenger's screen: the drivers and the places near the last known location
public class GetPassengerLocation extends AppCompatActivity {
	private RecyclerView mDriversView;
	private RecyclerView mPlacesView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_passenger_location);
		mDriversView = (RecyclerView) findViewById(R.id.rv_drivers);
		mDriversView.setLayoutManager(new LinearLayoutManager(this));
		mPlacesView = (RecyclerView) findViewById(R.id.rv_places);
		mPlacesView.setLayoutManager(new LinearLayoutManager(this));
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider's cached fix is read and no updates are requested, so with no such
		// fix the no-GPS dialog shows and nothing is sent.
		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			showAlertDialog(getResources().getString(R.string.dialog_no_gps));
		} else {
			new NearbyTask().execute(location);
		}
	}

	@Override
	protected void onDestroy() {
		// Lets the drivers' adapter release its phone listener.
		mDriversView.setAdapter(null);
		super.onDestroy();
	}

	public class NearbyTask extends AsyncTask<Location, Void, String> {
		private final String LOG_TAG = NearbyTask.class.getSimpleName();

		@Override
		protected String doInBackground(Location... params) {
			// For 23.6, 58.45 the body is
			// <root><nearby><lat>23.6</lat><lng>58.45</lng></nearby></root>.
			return Login.postRequest("<root><nearby><lat>" + params[0].getLatitude() + "</lat><lng>"
					+ params[0].getLongitude() + "</lng></nearby></root>", LOG_TAG);
		}

		@Override
		protected void onPostExecute(String xmlRespStr) {
			if (xmlRespStr == null) {
				showAlertDialog(getResources().getString(R.string.failed_try_again));
				return;
			}
			ArrayList<HashMap<String, String>> drivers = new ArrayList<HashMap<String, String>>();
			ArrayList<HashMap<String, String>> places = new ArrayList<HashMap<String, String>>();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(xmlRespStr));
				HashMap<String, String> row = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event != XmlPullParser.START_TAG) {
						continue;
					}
					// A driver or place start tag opens a new row map in its list, and every later
					// start tag stores its text in that latest row. For example,
					// "<driver><id>4</id><name>…" yields a driver row holding id=4 and the name.
					// Tags before the first row are skipped, and a repeated tag overwrites the
					// row's earlier value.
					if (parser.getName().equals("driver") || parser.getName().equals("place")) {
						row = new HashMap<String, String>();
						(parser.getName().equals("driver") ? drivers : places).add(row);
					} else if (row != null) {
						// nextText leaves the parser on the matching end tag, so the loop's next()
						// carries on after it.
						row.put(parser.getName(), parser.nextText());
					}
				}
			} catch (Exception e) {
				// Any failure discards the partly filled lists, so neither list gets an adapter.
				Log.e(LOG_TAG, "Error ", e);
				showAlertDialog(getResources().getString(R.string.failed_try_again));
				return;
			}
			// Adapters are set only after the whole reply has parsed, each with its own list of
			// string maps.
			mDriversView.setAdapter(new myAdapter(GetPassengerLocation.this, drivers));
			mPlacesView.setAdapter(new placeAdapter(GetPassengerLocation.this, places));
		}
	}

	private void showAlertDialog(String Message) {
		CustomModalDialogFragment dialog = new CustomModalDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("Message", Message);
		// "false" keeps this screen open when the dialog's button is pressed.
		bundle.putString("Close", "false");
		dialog.setArguments(bundle);
		dialog.show(getFragmentManager(), "NoticeDialogFragment");
	}
}
