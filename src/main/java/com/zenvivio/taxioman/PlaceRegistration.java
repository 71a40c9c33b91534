/*
 * An activity that adds no behaviour beyond what AppCompatActivity provides.
 */
package com.zenvivio.taxioman;

import android.support.v7.app.AppCompatActivity;

public class PlaceRegistration extends AppCompatActivity {
}
