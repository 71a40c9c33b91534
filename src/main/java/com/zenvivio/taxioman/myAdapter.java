/*
 * Fills a RecyclerView with one row per driver, each row a map of string fields, showing name,
 * distance and a round photo loaded with Glide. Tapping a row runs a connectivity and location
 * check and, if it passes, opens DetailForm with the driver id. Tapping the phone icon stores the
 * driver's mobile number and id in the default shared preferences and places a call. One
 * PhoneStateListener is shared by all holders: the first ViewHolder creates it, detaching the
 * adapter releases it, and it opens GetPassengerLocation once a call ends. Bound values reach the
 * click handlers as view tags.
 */
package com.zenvivio.taxioman;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.HashMap;

public class myAdapter
    extends RecyclerView.Adapter<myAdapter.ViewHolder> {

    /**
     * Intent extra key under which onClick passes the driver id, as an int, to DetailForm.
     */
    public static final String EXTRA_DRIVER_ID = "com.zenvivio.taxioman.DRIVER_ID";

    /**
     * Last driver id opened from a row tap; shared by every holder and overwritten on each
     * successful tap.
     */
    int ID = 0;
    private final Context mContext;
    /**
     * Each entry needs the keys id, name, mobile, distance and url; distance must be present and
     * parse as a float, or binding throws.
     */
    private ArrayList<HashMap<String, String>> mDataset;
    /**
     * Null until the first holder is built, and null again after the adapter is detached.
     */
    private PhoneStateListener mPhoneListener;

    public myAdapter(Context context, ArrayList<HashMap<String, String>> myDataset) {
        mDataset = myDataset;
        mContext = context;
    }

    //the view holder is created via the xml
    @Override
    public myAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Only a RecyclerView parent is accepted; any other parent throws.
        if(viewGroup instanceof RecyclerView)
        {
            int layoutId = R.layout.list_item_forecast_today;
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
            view.setFocusable(true);

            return new ViewHolder(view);
        } else {throw new RuntimeException("Not bound to RecyclerView");}
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Every bind reads the row's map afresh, so a recycled holder shows only the current row's
        // values.
        HashMap<String,String> map = mDataset.get(position);

        // Both click handlers read this tag back and parse it as an int.
        holder.mIconView.setTag(map.get("id")); // Driver id
        holder.mIconView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher_logo)); // placeholder until the image is loaded
        holder.mNameView.setText(map.get("name")); // Driver name
        // The mobile number is kept only as a tag on the call icon and is read when the icon is
        // tapped.
        holder.mMobileView.setTag(map.get("mobile"));
        float distanceD = Float.parseFloat(map.get("distance")) / 1000; // distance in meter, to km
        // Example: a distance of 1500 gives 1.5 and shows as 1.500:Km; String.format uses the
        // default locale, so the decimal mark can differ.
        String distanceS = String.format("%.3f", distanceD) + ":Km";
        holder.mDistanceView.setText(distanceS);

        // The load size of 144 matches the size passed to getCroppedBitmap, so the scaling there
        // is normally skipped.
        // The holder's earlier load is cancelled, so it cannot set that row's image over this one.
        if (holder.mIconTarget != null) {
            Glide.clear(holder.mIconTarget);
        }
        holder.mIconTarget = Glide.with(mContext).load(map.get("url")).asBitmap().into(new SimpleTarget<Bitmap>(144, 144) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                // The loaded square is cut to a circle and replaces the placeholder.
                holder.mIconView.setImageBitmap(getCroppedBitmap(resource, 144));

            }
        });
        // Adding the position keeps each row's transition name distinct, e.g. iconView0,
        // iconView1.
        ViewCompat.setTransitionName(holder.mIconView, "iconView"+position);

    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Stops call-state callbacks and clears the field, so a holder created after the adapter
        // is attached again registers a new listener.
        if (mPhoneListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
            mPhoneListener = null;
        }
    }

    /**
     * Scales bmp to a radius-by-radius square when it is not already that size, then keeps only
     * the pixels inside a circle and returns them in a new ARGB_8888 bitmap; bmp itself is never
     * drawn on. With radius 144 the mask circle is centred at 72.7 with radius 72.1.
     */
    public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
        Bitmap sbmp;
        if (bmp.getWidth() != radius || bmp.getHeight() != radius)
            sbmp = Bitmap.createScaledBitmap(bmp, radius, radius, false);
        else
            sbmp = bmp;
        Bitmap output = Bitmap.createBitmap(sbmp.getWidth(),
                sbmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Clears the canvas to fully transparent, so pixels outside the circle stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        // The circle is only a mask: under SRC_IN only its alpha counts, so this colour never
        // reaches the output.
        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle(sbmp.getWidth() / 2 + 0.7f, sbmp.getHeight() / 2 + 0.7f,
                sbmp.getWidth() / 2 + 0.1f, paint);
        // SRC_IN keeps the photo's pixels only where the circle was painted, which gives a round
        // image with transparent corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);
        return output;
    }

    /**
     * Holds one row's views and handles taps on the row and on its call icon; as an inner class it
     * uses the adapter's context and shared listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView mIconView;
        public final TextView mNameView;
        public final ImageView mMobileView;
        public final RatingBar mRatingView;
        public final TextView mDistanceView;
        /**
         * Current Glide target, kept so the next bind can clear it.
         */
        private SimpleTarget<Bitmap> mIconTarget;

        /**
         * Number last read from the call icon's tag; replaced on each call tap.
         */
        private String MobileNo = "";
        public static final String MOBILE_NO = "com.zenvivio.taxioman.MOBILE_NO";

        public ViewHolder(View view) {
            super(view);
            mIconView  = (ImageView) view.findViewById(R.id.list_item_icon);
            mNameView = (TextView) view.findViewById(R.id.list_item_driver_name);
            mMobileView = (ImageView) view.findViewById(R.id.list_item_driver_mobile);
            mRatingView = (RatingBar) view.findViewById(R.id.list_item_driver_ratingBar);
            mDistanceView = (TextView) view.findViewById(R.id.list_item_driver_distance);

            // The row itself is the click target for opening the detail screen.
            view.setOnClickListener(this);

            // The first holder registers the adapter's one listener; it is released when the
            // adapter leaves its list.
            if (mPhoneListener == null) {
                mPhoneListener = new MyPhoneListener();
                TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            mMobileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A missing or non-numeric id tag throws here; the catch below reports it
                        // with a toast, and no call is placed.
                        int DriverID = Integer.parseInt(mIconView.getTag().toString());
                        MobileNo = String.valueOf(mMobileView.getTag());
                        // The number and id are written before the call starts, so they hold this
                        // driver even if starting the call then fails.
                        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("driverMobile", MobileNo).apply();
                        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("driverID", DriverID).apply();
                        String uri = "tel:" + MobileNo.trim();
                        // ACTION_CALL dials at once; if the platform refuses, for example without
                        // the CALL_PHONE permission, the exception becomes the failure toast.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse(uri));
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(mContext, "Your call has failed...", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            // The detail screen opens only when checkInternetGPS passes; otherwise it has already
            // shown a dialog.
            if(checkInternetGPS()) {
                ID = Integer.parseInt(mIconView.getTag().toString());
                Intent intent = new Intent(mContext, DetailForm.class);
                intent.putExtra(EXTRA_DRIVER_ID, ID);
                mContext.startActivity(intent);
            }
        }
        /**
         * Reacts to call-state changes; the onCall flag makes the IDLE branch act only after a
         * call went off-hook, not on every idle report.
         */
        private class MyPhoneListener extends PhoneStateListener{
            private boolean onCall = false;

            public void onCallStateChanged(int state,String incomingNumber){
                switch(state){
                    case TelephonyManager.CALL_STATE_RINGING:
                        Toast.makeText(mContext,incomingNumber + " calls you", Toast.LENGTH_LONG).show();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Toast.makeText(mContext,"on call...", Toast.LENGTH_LONG).show();
                        onCall = true;
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if(onCall){
                            Toast.makeText(mContext,"restart app after call", Toast.LENGTH_LONG).show();
                            // After the call it opens GetPassengerLocation and resets the flag, so
                            // later idle reports do nothing until another call goes off-hook.
                            Intent openActivity = new Intent(mContext,GetPassengerLocation.class);
                            mContext.startActivity(openActivity);
                            onCall = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        /**
         * Returns true only when GPS is on and either a network connection or the network location
         * provider is available. The internet case is tested first, so at most one dialog appears:
         * with internet up and GPS off, the GPS dialog shows and false is returned.
         */
        private boolean checkInternetGPS() {
            boolean isInternetGPSAvailable = true;
            LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;

            // If the provider query throws, the flag stays false and the provider counts as
            // disabled.
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {}

            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception ex) {}


            if(!Util.isNetworkAvailable(mContext) && !network_enabled){
                //no internet connection
                isInternetGPSAvailable = false;
                showAlertDialog(mContext.getResources().getString(R.string.dialog_no_internet), "false");

            } else if(!gps_enabled){
                //missing users location
                isInternetGPSAvailable = false;
                showAlertDialog(mContext.getResources().getString(R.string.dialog_no_gps), "false");

            }
            return isInternetGPSAvailable;
        }
        /**
         * Passes the message and close flag as arguments to CustomModalDialogFragment; mContext
         * must be an Activity, or the cast throws.
         */
        public void showAlertDialog(String Message, String Close) {
            final DialogFragment dialog = new CustomModalDialogFragment();
            Bundle args = new Bundle();
            args.putString("Message", Message);
            args.putString("Close", Close);
            dialog.setArguments(args);
            dialog.show(((Activity)mContext).getFragmentManager(), "NoticeDialogFragment");
        }

    }
}
