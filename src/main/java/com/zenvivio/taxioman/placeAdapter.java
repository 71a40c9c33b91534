/*
 * Fills a RecyclerView with one row per tourist place, each row a map of string fields, showing
 * name, opening time, distance, a shortened description and a round photo loaded with Glide.
 * Tapping a row runs a connectivity and location check and, on success, opens DetailFormPlace with
 * the place id as an int extra. The id travels from onBindViewHolder to the click handler through
 * the icon view's tag. Each holder keeps its Glide target, so a rebind can cancel the earlier
 * load.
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
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.HashMap;

public class placeAdapter extends RecyclerView.Adapter<placeAdapter.ViewHolder> {

    /**
     * Intent extra key for the place id sent to DetailFormPlace.
     */
    public static final String EXTRA_PLACE_ID = "com.zenvivio.taxioman.PLACE_ID";

    /**
     * Last place id opened by a row tap; shared by all holders.
     */
    private int ID = 0;
    private final Context mContext;
    /**
     * Each entry needs id, name, time, distance, description and url; a missing distance or
     * description makes binding throw.
     */
    private ArrayList<HashMap<String, String>> mDataset;

    public placeAdapter(Context context, ArrayList<HashMap<String, String>> myDataset) {
        mDataset = myDataset;
        mContext = context;
    }

    //the view holder is created via the xml
    @Override
    public placeAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Any parent other than a RecyclerView throws.
        if(viewGroup instanceof RecyclerView)
        {
            int layoutId = R.layout.list_item_tourist_place;
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
            view.setFocusable(true);

            return new ViewHolder(view);
        } else {throw new RuntimeException("Not bound to RecyclerView");}
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HashMap<String,String> map = mDataset.get(position);

        // onClick reads this tag back and parses it as an int.
        holder.mIconView.setTag(map.get("id")); // Place id
        holder.mIconView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher_logo)); // placeholder until the image is loaded
        holder.mNameView.setText(map.get("name")); // Place name
        holder.mTimeView.setText(map.get("time")); // Place open time
        float distanceD = Float.parseFloat(map.get("distance")) / 1000; // distance in meter, to km
        // Example: 2345 metres becomes 2.345 and shows as 2.345:Km, with the default locale's
        // decimal mark.
        String distanceS = String.format("%.3f", distanceD) + ":Km";
        holder.mDistanceView.setText(distanceS);
        // Example: a 60-character description shows its first 50 characters followed by ..., while
        // one of 50 characters or fewer shows unchanged.
        if(map.get("description").length()>50) { //keep just 50 characters of the description as a preview
            holder.mDescriptionView.setText(map.get("description").substring(0, 50) + "...");
        } else {
            holder.mDescriptionView.setText(map.get("description"));
        }

        // The requested 144 equals the crop size, so getCroppedBitmap normally does not rescale.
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
        // The position in the name keeps each row's transition name distinct.
        ViewCompat.setTransitionName(holder.mIconView, "iconView" + position);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Returns a new ARGB_8888 bitmap holding the input, scaled to a radius-by-radius square if
     * needed and masked to a circle. For 144 the mask is centred at 72.7 with radius 72.1, so its
     * left and top edges sit 0.6 pixels in while its right and bottom edges reach past the square.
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
        // Starts fully transparent, so the corners outside the circle stay empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle(sbmp.getWidth() / 2 + 0.7f, sbmp.getHeight() / 2 + 0.7f,
                sbmp.getWidth() / 2 + 0.1f, paint);
        // SRC_IN keeps the photo only where the circle has alpha; the circle's own colour is
        // discarded.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);
        return output;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView mIconView;
        public final TextView mNameView;
        public final TextView mTimeView;
        public final RatingBar mRatingView;
        public final TextView mDistanceView;
        public final TextView mDescriptionView;
        /**
         * Kept so the next bind can cancel this holder's pending load.
         */
        private SimpleTarget<Bitmap> mIconTarget;

        public ViewHolder(View view) {
            super(view);
            mIconView  = (ImageView) view.findViewById(R.id.list_item_icon);
            mNameView = (TextView) view.findViewById(R.id.list_item_place_name);
            mTimeView = (TextView) view.findViewById(R.id.list_item_place_time);
            mRatingView = (RatingBar) view.findViewById(R.id.list_item_place_ratingBar);
            mDistanceView = (TextView) view.findViewById(R.id.list_item_place_distance);
            mDescriptionView = (TextView) view.findViewById(R.id.list_item_place_description);

            // The whole row is the click target.
            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // DetailFormPlace opens only if checkInternetGPS passes; otherwise a dialog has
            // already been shown.
            if(checkInternetGPS()) {
                // A missing or non-numeric id tag throws here; there is no catch around it.
                ID = Integer.parseInt(mIconView.getTag().toString());
                Intent intent = new Intent(mContext, DetailFormPlace.class);
                intent.putExtra(EXTRA_PLACE_ID, ID);
                mContext.startActivity(intent);
            }
        }

        /**
         * True only when GPS is on and either a network connection or the network location
         * provider is present. The internet test comes first, so at most one dialog shows per tap.
         */
        private boolean checkInternetGPS() {
            boolean isInternetGPSAvailable = true;
            LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;

            // A failed provider query counts as disabled.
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
         * mContext must be an Activity for the fragment manager cast; the arguments carry the
         * message and close flag to CustomModalDialogFragment.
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
