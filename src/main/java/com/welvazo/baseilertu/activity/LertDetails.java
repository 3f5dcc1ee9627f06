/*
 * Shows one lert passed in the launching intent: a header with the poster's name, date, note and
 * images above a list of its status replies, with a map embedded in that header. getActivityTitle
 * reads the lert from the intent extras, and onCreate then fills the header, binds the replies
 * adapter, prepares the marker bitmaps and adds the map fragment. Once the map exists, a one-time
 * camera listener places the lert's marker and fits the camera to a bounds builder, which
 * onConnected extends with the device position and a "you are here" marker. getDirection, makeCall
 * and sendEmail take click events and act on the lert's route, phone and email.
 */
package com.welvazo.baseilertu.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.CacheUtils;
import com.welvazo.baseilertu.common.ImageLoader;
import com.welvazo.baseilertu.common.ImageUtils;
import com.welvazo.baseilertu.common.LoadImageTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.dto.LertMessage;
import com.welvazo.baseilertu.dto.LertReply;
import com.welvazo.baseilertu.entity.User;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class LertDetails extends BaseActivity {

    /**
     * Assigned only in getActivityTitle, from the intent's "lert" parcelable; every other method
     * here reads it.
     */
    private LertMessage lert;
    private ListView mListView;
    ProgressDialog mProgressDialog;
    User me;
    
    /**
     * Ends up as the finished red marker icon holding the current user's picture, used for the
     * device-position marker in onConnected.
     */
    private Bitmap iAvatar;    
    private GoogleMap mMap; 
    private MapFragment mMapFragment;
    /**
     * Marker at the lert's position; its icon is replaced if the poster's image loads.
     */
    private Marker uMarker;
    /**
     * Blue marker frame; lert marker icons are built by ImageUtils.getMarker from this frame plus
     * a picture.
     */
    private Bitmap uAvatar;
    private Bitmap defaultAvatar;
    /**
     * Stays null until the first location in onConnected, so the device marker is added once and
     * only moved after that.
     */
    private Marker iMarker = null;
    /**
     * Collects the points the camera fits: the lert position first, then each device position
     * passed to onConnected.
     */
    LatLngBounds.Builder builder;
    AlertDialog mAlertDialog;
    private View header;
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mListView = (ListView) findViewById(R.id.lv_lert_details);
        // Inflated with the list as parent only for layout params (attach false), then added as a
        // non-selectable header so the replies start below it.
        header  = getLayoutInflater().inflate(R.layout.header_lert_details, mListView, false);
        mListView.addHeaderView(header, null, false);
        
        // initValues and the adapter both read lert, so getActivityTitle must already have set it.
        initValues();
        
        RepliesAdapter adapter = new RepliesAdapter(this, lert.getReplies());
        mListView.setAdapter(adapter);

        mProgressDialog = new ProgressDialog(this);        
        me = dataManager.getUser(preferences.getLong("pref_user_id", 0));

        // The same preference id, 0 when unset, keys the stored image, e.g. id 42 gives "u_42".
        String userImagePath="u_" + preferences.getLong("pref_user_id", 0);
        iAvatar = ImageUtils.getBitmap(userImagePath, me.getImagePath());
        if(iAvatar == null){
            iAvatar = CacheUtils.getBitmapFromMemCache("default_user", this, R.drawable.default_user);
        }
        // Whichever picture was found is wrapped in the red marker frame, so from here iAvatar is
        // a complete marker icon.
        iAvatar = ImageUtils.getMarker(BitmapFactory.decodeResource(getResources(), R.drawable.marker_red), iAvatar);        
        uAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.marker_blue);
        // Placeholder picture shown in the lert marker until the poster's image arrives.
        defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.default_user);


     // init the google map
        initMap();
        // The transparent image lies over the map inside the header; touches on it decide whether
        // the list may take the gesture.
        ImageView transparentImageView = (ImageView) header.findViewById(R.id.lert_transparent_image);      
        
        // keep the list from stealing touch events meant for the map
        transparentImageView.setOnTouchListener(new ImageView.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
              boolean returnValue = true;
              int action = event.getAction();
            switch (action) {
            // On down and move the list is told not to intercept, and returning false lets the
            // event continue to the map underneath so the map can pan.
            case MotionEvent.ACTION_DOWN:
                mListView.requestDisallowInterceptTouchEvent(true);
                returnValue = false;
                break;
            case MotionEvent.ACTION_MOVE:
                mListView.requestDisallowInterceptTouchEvent(true);
                returnValue = false;
                break;
            // On up the list may intercept again; returnValue stays true, so the event is
            // consumed.
            case MotionEvent.ACTION_UP:
                mListView.requestDisallowInterceptTouchEvent(false);
                break;
            // Any other action, such as cancel, triggers a click and is consumed.
            default:              
                v.performClick();
                break;
            }
            return returnValue;
        }
       });
    }
    
    private void initValues(){
        
        // Empty URLs are skipped below, so those image views keep whatever the layout gives them;
        // the loader uses noimg as its placeholder.
        ImageLoader imageLoader = new ImageLoader(this,R.drawable.noimg);
        
        ((TextView) header.findViewById(R.id.lert_username)).setText(lert.getUsername());
        ((TextView) header.findViewById(R.id.lert_date_posted)).setText(lert.getSharedDatetime());
        ((TextView) header.findViewById(R.id.lert_message)).setText(lert.getNote());

        if(!lert.getUserImageUrl().equals("")){
            imageLoader.displayImage((ImageView) header.findViewById(R.id.lert_user_image), lert.getUserImageUrl());
        }
        if(!lert.getLertImageUrl().equals("")){
            imageLoader.displayImage((ImageView) header.findViewById(R.id.lert_image), lert.getLertImageUrl());
        }
    }
    
    @SuppressLint("ValidFragment")
    private void initMap(){
        FragmentManager fragmentManager = getFragmentManager();
    
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // An anonymous MapFragment subclass, hence the lint suppression, so the map can be set up
        // in onActivityCreated once the fragment exists.
        mMapFragment = new MapFragment() {  
            @Override  
            public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState); 

                mMap = mMapFragment.getMap();               
                // When getMap returns null, no bounds, camera listener or location button handler
                // are set up.
                if (mMap != null) {     
                    
                    // The lert's own position is in the bounds from the start, so the first camera
                    // change can fit them even before a location fix adds the user's position.
                    builder = new LatLngBounds.Builder().include(new LatLng(lert.getLatitude(), lert.getLongitude()));
                    // Fires on the first camera change after the map is ready; the listener
                    // removes itself further down so the lert marker is added only once.
                    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            // Move camera.
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                            // Zoom in, animating the camera.
                            mMap.animateCamera(CameraUpdateFactory.zoomTo(17));
                            
                            //add the lert's marker
                            LatLng myLatLng = new LatLng(lert.getLatitude(),lert.getLongitude());                        
                            // The lert marker first shows the default picture in the blue frame,
                            // so it has an icon even without a connection.
                            uMarker = mMap.addMarker(new MarkerOptions().position(myLatLng).title(lert.getUsername()).icon(BitmapDescriptorFactory.fromBitmap(ImageUtils.getMarker(uAvatar, defaultAvatar))));
                            // With a connection the poster's image is fetched in the background
                            // and, when the result is non-null, swapped into the same blue frame.
                            if(Utils.checkConnection(LertDetails.this)){
                                LoadImageTask task = new LoadImageTask(){

                                    /* (non-Javadoc)
                                     * @see com.welvazo.baseilertu.common.LoadImageTask#onPostExecute(android.graphics.Bitmap)
                                     */
                                    @Override
                                    public void onPostExecute(Bitmap result) {
                                        if(result!= null){
                                            uMarker.setIcon(BitmapDescriptorFactory.fromBitmap(ImageUtils.getMarker(uAvatar, result)));
                                        }
                                    }                           
                                };
                                task.execute(lert.getUserImageUrl());
                                } 
                            // Clearing the listener keeps the camera moves below and later from
                            // rerunning this block and adding duplicate markers.
                            mMap.setOnCameraChangeListener(null);
                            // The bounds are built again here, so any device position onConnected
                            // has added by now is part of the final animation.
                            LatLngBounds bounds = builder.build();
                            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                            mMap.animateCamera(cu);                            
                        }
                    });

                    ImageButton myMapLocationButton = (ImageButton)header.findViewById(R.id.lert_myMapLocationButton);
                    myMapLocationButton.setOnClickListener( new View.OnClickListener() {
                        public void onClick( View v ) {
                            // Without a known location only a toast appears; otherwise the camera
                            // centres on the device at zoom 17.
                            if(location == null) {
                               Toast.makeText(LertDetails.this, getString(R.string.no_gps_signal) , Toast.LENGTH_LONG).show();
                            }else{
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()), 17);
                                mMap.animateCamera(cameraUpdate);
                            }
                        }
                    });

                }
            }  
        };  
        // The fragment goes into the header's lert_map container; its onActivityCreated above runs
        // only after this transaction takes effect.
        fragmentTransaction.add(R.id.lert_map, mMapFragment);  
        fragmentTransaction.commit();
    }
    
    /**
     * The View parameter matches the signature of XML onClick handlers and is not read.
     */
    public void makeCall(View view){
        Utils.makeCall(this, lert.getUserTel());
    }
    
    public void sendEmail(View view){
        Utils.sendEmail(LertDetails.this, lert.getUserEmail());
    }
    
    /**
     * Needs a known location; %s prints each double via toString, e.g. device 1.5,2.5 and lert
     * 3.0,4.0 give saddr=1.5,2.5 and daddr=3.0,4.0.
     */
    public void getDirection(View view){
        if(location != null){
            String uri = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", 
                    location.getLatitude(),location.getLongitude(), lert.getLatitude(), lert.getLongitude() );
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        }else{
            Toast.makeText(LertDetails.this, "No GPS Location", Toast.LENGTH_LONG).show();
        }
    }
    
    
    @Override
    public boolean registerGMS() {
        return true;
    }
    
    
    /**
     * Binds each LertReply to an lv_replies row; the list passed in is kept as given, so its size
     * is the row count.
     */
    public class RepliesAdapter extends BaseAdapter{

        private List<LertReply> items = new ArrayList<LertReply>();
        private LayoutInflater layoutInflater;
        
        public RepliesAdapter(Context context, List<LertReply> items){
            layoutInflater = LayoutInflater.from(context);
            this.items = items;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ListAdapter#getCount()
         */
        @Override
        public int getCount() {
            return items.size();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ListAdapter#getItem(int)
         */
        @Override
        public LertReply getItem(int position) {
            return items.get(position);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ListAdapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // Ids are just row positions, not reply identifiers.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            
            final LertReply item = items.get(position);
            ViewHolder holder;
            // New rows are inflated once and their views cached in a ViewHolder tag; recycled rows
            // reuse that holder.
            if(convertView ==  null){
                convertView = layoutInflater.inflate(R.layout.lv_replies, parent, false);
                holder = new ViewHolder();
                holder.username = (TextView) convertView.findViewById(R.id.reply_username);                
                holder.datetime = (TextView) convertView.findViewById(R.id.reply_datetime);
                holder.message = (TextView) convertView.findViewById(R.id.reply_message);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.username.setText(item.getUsername());
            // Each reply is shown as a status change, e.g. status "Seen" becomes "Changed status
            // to Seen".
            holder.message.setText("Changed status to "+item.getStatus());
            holder.datetime.setText(item.getDatetime());
            
            return convertView;
        }
        
        private class ViewHolder{
            TextView username;
            TextView message;
            TextView datetime;
        }

    }
    
	@Override
	public void onConnected(Bundle dataBundle) {
		super.onConnected(dataBundle);
		
	    if(location != null) {
	    	LatLng myLatLng = new LatLng(location.getLatitude(),location.getLongitude());                       
	        builder.include(myLatLng);            	        
           	if(iMarker == null){
           		iMarker = mMap.addMarker(new MarkerOptions()
           			.position(myLatLng)
           			.title(getString(R.string.you_are_here))
           			.icon(BitmapDescriptorFactory.fromBitmap(iAvatar)));
           	}else{
           		iMarker.setPosition(myLatLng);
           	}           	
     	}else{
	        Toast.makeText(LertDetails.this, getString(R.string.no_gps_signal), Toast.LENGTH_LONG).show();
	    }
	}
 
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // mAlertDialog may never have been created, hence the null check before dismissing.
        if(mAlertDialog != null){
            mAlertDialog.dismiss();
        }
        mProgressDialog.dismiss();
    }

    /*
     * (non-Javadoc)
     * @see com.welvazo.baseilertu.common.BaseActivity#getLayoutId()
     */
    @Override
    protected int getLayoutId() {
        return R.layout.act_lert_details;
    }

    /*
     * (non-Javadoc)
     * @see com.welvazo.baseilertu.common.BaseActivity#getActivityTitle()
     */
    @Override
    protected String getActivityTitle() {
        // Besides returning an empty title, this is where lert is read from the intent extras;
        // without extras lert stays null.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if(extras!= null){
            lert = extras.getParcelable("lert");
        }
        return "";
    }

    /*
     * (non-Javadoc)
     * @see com.welvazo.baseilertu.common.BaseActivity#getTopLeftListener()
     */
    @Override
    public View.OnClickListener getTopLeftListener() {
        // The top-left button just closes this screen.
        return new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();                
            }
        };
    }


}
