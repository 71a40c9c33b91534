/*
 * Holds two static helpers: a connectivity check and a random pick among three backdrop drawables.
 */
package com.zenvivio.taxioman;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Random;

public class Util {
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Callers use this to refuse network actions; a driver row click, for example, shows the
		// no-internet dialog when it is false.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public static class CommonImage {
		private static final int[] IMAGES = {R.drawable.backdrop_1, R.drawable.backdrop_2, R.drawable.backdrop_3};
		private static final Random RANDOM = new Random();

		public static int getRandomBackdropDrawable() {
			// nextInt(3) gives 0, 1 or 2, so each call returns one of the three IDs.
			return IMAGES[RANDOM.nextInt(IMAGES.length)];
		}
	}
}
