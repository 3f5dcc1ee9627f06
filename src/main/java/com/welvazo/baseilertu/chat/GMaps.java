/*
 * Shows the conversation's members on a map. The activity adds a map fragment, and once the
 * fragment's map exists it sets up a one-shot camera fit and the my-location button, and requests
 * the members' locations. The server's XML reply comes back through onRequestCompleted, which puts
 * a blue avatar marker for each known member and adds each point to the shared
 * LatLngBounds.Builder. onConnected adds the user's own red marker to the same builder. The
 * builder and mMap exist only after the fragment's map is ready, so both the request and
 * onConnected wait for it.
 */
package com.welvazo.baseilertu.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseILertU;
import com.welvazo.baseilertu.common.CacheUtils;
import com.welvazo.baseilertu.common.ImageUtils;
import com.welvazo.baseilertu.common.LoadImageTask;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.User;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class GMaps extends InnerChatActivity implements AsyncListener {

	private GoogleMap mMap;
	private MapFragment mMapFragment;
	private Bitmap myMarker;
	/**
	 * Collects every point shown, both the user's own and the members', for the camera fits. It is
	 * created in onActivityCreated, so it is null until the map exists.
	 */
	LatLngBounds.Builder builder;
	AlertDialog mAlertDialog;
	/**
	 * Kept for the members' markers: defaultAvatar stands in when a member's picture can't be
	 * loaded, and blueMarker is the frame each avatar is drawn onto.
	 */
	Bitmap defaultAvatar, blueMarker;
	String provider;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMap();
		// my marker
		User me = dataManager.getUser(myId);
		// The user's own avatar is looked up under the same "u_" plus user-id key that member
		// avatars are cached under. If none is found, the default avatar from the memory cache is
		// used.
		myMarker = ImageUtils.getBitmap("u_" + preferences.getLong("pref_user_id", 0), me.getImagePath());
		if (myMarker == null) {
			myMarker = CacheUtils.getBitmapFromMemCache("default_user", this, R.drawable.default_user);
		}
		// The avatar is composed onto the red marker, so the user's own position stands apart from
		// the blue member markers.
		myMarker = ImageUtils.getMarker(BitmapFactory.decodeResource(getResources(), R.drawable.marker_red), myMarker);
		// others avatar
		defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.default_user);
		blueMarker = BitmapFactory.decodeResource(getResources(), R.drawable.marker_blue);
	}

	@SuppressLint("ValidFragment")
	private void initMap() {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Subclassing the fragment lets setup run in onActivityCreated, when getMap can return a
		// map. If it returns null, nothing below is set up and mMap stays null.
		mMapFragment = new MapFragment() {
			public void onActivityCreated(Bundle savedInstanceState) {
				super.onActivityCreated(savedInstanceState);
				mMap = mMapFragment.getMap();
				if (mMap != null) {
					builder = new LatLngBounds.Builder();
					// One-shot fit: the first camera change after a location is known fits the
					// bounds with 50 px padding, then zooms to 17 around their centre and removes
					// itself, so later pans by the user are not overridden.
					mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
						@Override
						public void onCameraChange(CameraPosition position) {
							// With no own location yet the bounds may hold no point, so this waits
							// for a later camera change.
							if (location == null) return;
							mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
							mMap.animateCamera(CameraUpdateFactory.zoomTo(17));
							mMap.setOnCameraChangeListener(null);
						}
					});
					ImageButton myMapLocationButton = ((ImageButton) findViewById(R.id.myMapLocationButton));
					myMapLocationButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (location == null) {
								Toast.makeText(getActivity(), getString(R.string.no_gps_signal), Toast.LENGTH_LONG)
										.show();
							} else {
								CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
										location.getLongitude()), 17);
								mMap.animateCamera(cameraUpdate);
							}
						}
					});
					// The request is sent only now because its reply writes to mMap and builder.
					getFriendLocation();
					// A location that arrived before the map is put on it now.
					if (location != null) onConnected(null);
				}
			}
		};
		fragmentTransaction.add(R.id.map, mMapFragment);
		fragmentTransaction.commit();
	}

	public void getFriendLocation() {
		// The filter names the conversation's type text and id, both set in getActivityTitle from
		// the starting intent.
		String filter = "<location_type>" + conversationType.getText() + "</location_type>";
		filter += "<member_location_id>" + conversationId + "</member_location_id>";
		String msg = Utils.generateRequest("ilertu.user.location-watch", this, preferences, "", filter);
		@SuppressWarnings("deprecation")
		RequestTask task = new RequestTask(this, this);
		task.setShowProgressDialog(false);
		task.execute("https://api.example/v3_app/location/getmemberlocation", msg);
	}

	@Override
	public void onRequestCompleted(String results) {
		if (results != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder documentBuilder = factory.newDocumentBuilder();
				// ignore external entities
				documentBuilder.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						// Any external entity resolves to empty input, so the parser never fetches
						// it.
						return new InputSource(new StringReader(""));
					}
				});
				Document document = documentBuilder.parse(new InputSource(new StringReader(results)));
				// Any error element in the reply shows an alert, and no marker is drawn.
				if (document.getElementsByTagName("error").getLength() > 0) {
					Utils.alertError(this, document, mAlertDialog);
				} else {
					NodeList nodes = document.getElementsByTagName("V3user");
					// Post times arrive in GMT and are shown in the device's zone, e.g.
					// 10:00:00.000 GMT displays as 11:00 on a device one hour ahead.
					DateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
					fullDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					DateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
					for (int i = 0; i < nodes.getLength(); i++) {
						Element e = (Element) nodes.item(i);
						// Entries without both coordinates are skipped. A missing postDateTime or
						// a non-numeric id throws, and the catch below then drops this entry, all
						// later entries and the camera fit.
						if (e.getElementsByTagName("latitude").getLength() > 0
								&& e.getElementsByTagName("longitude").getLength() > 0) {
							long id = Long.parseLong(e.getAttribute("id"));
							double latitude = Double.parseDouble(e.getElementsByTagName("latitude").item(0).getTextContent());
							double longitude = Double.parseDouble(e.getElementsByTagName("longitude").item(0).getTextContent());
							String datetime = displayFormat.format(fullDateFormat.parse(e.getElementsByTagName("postDateTime")
									.item(0).getTextContent()));
							User friend = dataManager.getUser(id);
							// Only users already stored locally get a marker.
							if (friend != null) {
								// add marker
								final LatLng latlng = new LatLng(latitude, longitude);
								// The point enters the bounds before its marker exists, so the fit
								// below also covers members whose avatar is still loading.
								builder.include(latlng);
								final MarkerOptions friendMarker = new MarkerOptions().position(latlng)
										.title(Utils.getUserName(friend))
										.snippet(getString(R.string.shared_at) + " " + datetime);
								Bitmap bitmap = ImageUtils.getBitmap("u_" + friend.getId(), friend.getImagePath());
								if (bitmap != null) {
									friendMarker.icon(BitmapDescriptorFactory.fromBitmap(ImageUtils.getMarker(
											blueMarker, bitmap)));
									mMap.addMarker(friendMarker);
								} else {
									// When offline with no cached avatar, no marker is added for
									// this member, though its point stays in the bounds.
									if (Utils.checkConnection(this)) {
										// Downloads the avatar, caches it under the same "u_" key
										// at 128x128, and adds the marker once done. It falls back
										// to the default avatar when the download yields nothing.
										LoadImageTask task = new LoadImageTask() {
											@Override
											public void onPostExecute(Bitmap result) {
												if (result != null) {
													friendMarker.icon(BitmapDescriptorFactory.fromBitmap(ImageUtils.getMarker(
															blueMarker, result)));
													mMap.addMarker(friendMarker);
												} else {
													friendMarker.icon(BitmapDescriptorFactory.fromBitmap(ImageUtils.getMarker(
															blueMarker, defaultAvatar)));
													mMap.addMarker(friendMarker);
												}
											}
										};
										task.setPath(friend.getImagePath(), 128, 128);
										task.setCacheKey("u_" + friend.getId());
										task.execute(friend.getImageUrl());
									}
								}
							}
						}
					}
					// If no point was included, build() throws IllegalStateException and the catch
					// leaves the camera where it is.
					final LatLngBounds bounds = builder.build();
					int padding = 50;
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
					mMap.animateCamera(cu);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}

	@Override
	public boolean registerGMS() {
		return true;
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		super.onConnected(dataBundle);
		// Without a map there is nothing to draw on; the map puts the location on once it exists.
		if (mMap == null) return;
		// With a fix, the user's own point joins the bounds so the one-shot fit covers it. Without
		// one, the pending fit is cancelled and the user is told there is no GPS signal.
		if(location != null) {
			LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			builder.include(myLatLng);
			mMap.addMarker(new MarkerOptions().position(myLatLng).title(getString(R.string.you_are_here))
					.icon(BitmapDescriptorFactory.fromBitmap(myMarker)));
		} else {
			mMap.setOnCameraChangeListener(null);
			Toast.makeText(this, getString(R.string.no_gps_signal), Toast.LENGTH_LONG).show();	
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.act_gmaps;
	}

	@Override
	protected String getActivityTitle() {
		// Besides giving the title, this reads the conversation id, type and display name from the
		// starting intent. getFriendLocation depends on the id and type set here. With no extras,
		// the title is empty.
		String name = "";
		Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	conversationId = extras.getLong("id");
			conversationType = (Conversation.ConversationType) intent.getSerializableExtra("type");
			name = extras.getString("name");
        }
		return name;
	}

	@Override
	public View.OnClickListener getTopLeftListener() {
		// Back button: clears the deeper-than-chat flag raised in InnerChatActivity. It returns
		// any messages the receiver collected while this screen was open under the "messages"
		// extra; with none, the result is RESULT_CANCELED.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseILertU)getApplication()).setDeeperThanChat(false);
				Intent intent = new Intent();
				if(messages.size() > 0) {
					setResult(1417, intent);
					intent.putParcelableArrayListExtra("messages", messages);
				} else {
					setResult(Activity.RESULT_CANCELED, intent);
				}
				finish();
			}
		};
	}

}
