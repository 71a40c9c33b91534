/*
 * Wires the start screen's buttons. The passenger button starts GetPassengerLocation directly.
 * Each of the three driver buttons goes through openLoginOnClick, which starts Login with its mode
 * string under Login.USER_ID.
 */
package com.zenvivio.taxioman;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

//-- The launcher: opens the passenger screen and the driver login in each of its modes
public class Adminstrator extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adminstrator);
		findViewById(R.id.btn_passenger).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Adminstrator.this, GetPassengerLocation.class));
			}
		});
		openLoginOnClick(R.id.btn_admin_add_profile, "addprofile");
		openLoginOnClick(R.id.btn_admin_update_profile, "updateprofile");
		openLoginOnClick(R.id.btn_admin_on_duty, "onduty");
	}

	/**
	 * userID is final so the anonymous listener can capture it, and each button keeps its own
	 * mode; btn_admin_on_duty, for example, always starts Login with "onduty".
	 */
	private void openLoginOnClick(int buttonId, final String userID) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent loginIntent = new Intent(Adminstrator.this, Login.class);
				loginIntent.putExtra(Login.USER_ID, userID);
				startActivity(loginIntent);
			}
		});
	}
}
