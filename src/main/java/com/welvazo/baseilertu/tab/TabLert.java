/*
 * Builds the screen for composing and sending a lert: a map with the device location, a message
 * box, an optional photo, two optional checkboxes, and pickers for friends and groups. The pickers
 * fill selectedFriends and selectedGroups, and populateView draws those selections as wrapping
 * rows of name tokens. A photo goes from camera or gallery through a crop step into lertImage. The
 * top-right button, throttled to one send per second, calls doLert, which turns these fields and
 * the location into an XML body and posts it through RequestTask; onRequestCompleted parses the
 * reply and on success resets the form. Map setup and onConnected share mMap, builder and
 * location, and either one may run first.
 */
package com.welvazo.baseilertu.tab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvazo.baseilertu.AppConstants;
import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.activity.Lerts;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseTab;
import com.welvazo.baseilertu.common.CacheUtils;
import com.welvazo.baseilertu.common.ImageLoader;
import com.welvazo.baseilertu.common.ImageUtils;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.Group;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Tab fragment that also receives its own RequestTask's reply as the AsyncListener; location,
 * preferences, dataManager, me and mActivity are inherited from BaseTab.
 */
public class TabLert extends BaseTab implements AsyncListener {
	/**
	 * elapsedRealtime of the last accepted send press. Starting at 0 lets the first press through
	 * once the device has been up for at least MIN_CLICK_INTERVAL.
	 */
	private long mLastClickTime = 0;
	private final long MIN_CLICK_INTERVAL = 1000; // 1000 ms
	private GoogleMap mMap;
	private MapFragment mMapFragment;
	/**
	 * Bounds of the points put on the map. It is created once the map is ready, onConnected adds
	 * the user's position to it, and the one-shot camera listener fits the camera to it.
	 */
	LatLngBounds.Builder builder;
	private LayoutInflater inflater;
	
	ProgressDialog mProgressDialog;
	ScrollView mainScrollView;
	CheckBox lertToBESCheckBox, lertToTrafficPoliceCheckBox;
	TextView lertToBESMessageTextView;
	ImageButton selectImage;
	RelativeLayout lertToBESView, lertToTrafficPoliceView, layoutFb, layoutFriends, layoutGroups;
	ImageView imgLertToFb, addFriend, addGroup;
	EditText txtMessage;
	TextView txtFriends, txtGroups;
	/**
	 * items is the list shown by whichever picker dialog was opened last; the row-click and search
	 * handlers read this shared field, so opening the other picker replaces it.
	 */
	List<Item> selectedFriends, selectedGroups, items;
	/**
	 * Token views for the confirmed friends and groups. They are rebuilt when OK is pressed and
	 * drawn again unchanged when a dialog is cancelled.
	 */
	List<View> fViews, gViews;
	
	/**
	 * File that the camera, gallery copy and crop steps write into; it is kept across recreation
	 * through the saved state.
	 */
	private File tempFile;
	private Uri uri;
	AlertDialog mAlertDialog;
	Bitmap lertImage;
	
	/**
	 * Counter behind generateViewId. Each tab instance starts it at 1.
	 */
	private AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The inflater is kept so the picker OK handlers can inflate token views later.
		this.inflater = inflater;
		// Restores the file under the same key onSaveInstanceState writes, so onActivityResult can
		// still find an image written while the tab was recreated.
		if (savedInstanceState != null) tempFile = (File) savedInstanceState.getSerializable("temp_file");
		
		// Shown by doLert and dismissed on the reply or on pause; it cannot be cancelled, so the
		// user cannot dismiss it while a send is running.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(false);
		
		initMap(view);
		
		mainScrollView = (ScrollView) view.findViewById(R.id.lert_mainScroll);

		// Overlay on the map area. While a finger is down or moving, the scroll view may not take
		// over the gesture, so dragging the map does not scroll the page; on up the lock is
		// released. Down and move return false and leave the event unconsumed; up and every other
		// action are consumed.
		ImageView transparentImageView = (ImageView) view.findViewById(R.id.lert_transparent_image);
		transparentImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;

				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						// Disallow ScrollView to intercept touch events.
						mainScrollView.requestDisallowInterceptTouchEvent(true);
						break;

					case MotionEvent.ACTION_UP:
						v.performClick();
						// Allow ScrollView to intercept touch events.
						mainScrollView.requestDisallowInterceptTouchEvent(false);
						handled = true;
						break;
					
					case MotionEvent.ACTION_MOVE:
						// Disallow ScrollView to intercept touch events.
						mainScrollView.requestDisallowInterceptTouchEvent(true);
						break;

					default:
						handled = true;
						break;
				}
				return handled;
			}
		});
		
		txtMessage = (EditText) view.findViewById(R.id.lert_txtMessage);
		
		// Applies the same lock to the message box so it can scroll its own text inside the
		// ScrollView. It always returns false, so the EditText still handles focus, cursor and
		// typing.
		txtMessage.setOnTouchListener(new View.OnTouchListener() {
			@Override
		    public boolean onTouch( View view, MotionEvent event ) {
		        if ( view.getId() == R.id.lert_txtMessage ) {
		            view.getParent().requestDisallowInterceptTouchEvent( true );
		            // Masking the action strips the pointer-index bits, so ACTION_UP is matched
		            // however many fingers are down.
		            switch ( event.getAction() & MotionEvent.ACTION_MASK ){
		                case MotionEvent.ACTION_UP:
		                	view.performClick();
		                    view.getParent().requestDisallowInterceptTouchEvent( false );
		                    break;
		            }
		        }
		        return false;
		    }
		});
		
		// Binds the form views and pickers once the map fragment has been scheduled.
		init(view);
		return view;
	}
	
	@SuppressLint("InflateParams")
	public void init(View view) {
		selectImage = (ImageButton) view.findViewById(R.id.lert_imageOptions);
		lertToBESView = (RelativeLayout) view.findViewById(R.id.lert_lertToBESView);
		lertToTrafficPoliceView = (RelativeLayout) view.findViewById(R.id.lert_to_traffic_police_view);
		lertToBESCheckBox = (CheckBox) view.findViewById(R.id.lert_lertToBES);
		lertToTrafficPoliceCheckBox = (CheckBox) view.findViewById(R.id.lert_to_traffic_police);
		lertToBESMessageTextView = (TextView) view.findViewById(R.id.lert_lertToBESMessageTextView);
		layoutFb = (RelativeLayout) view.findViewById(R.id.lert_facebook);
		imgLertToFb = (ImageView) view.findViewById(R.id.lert_fb_selected);
		
		selectedFriends = new ArrayList<Item>();
		layoutFriends = (RelativeLayout) view.findViewById(R.id.lert_friends);
		txtFriends = (TextView) view.findViewById(R.id.lert_txtFriends);
		addFriend = (ImageView) view.findViewById(R.id.lert_addFriend);
		
		selectedGroups = new ArrayList<Item>();
		layoutGroups = (RelativeLayout) view.findViewById(R.id.lert_groups);
		txtGroups = (TextView) view.findViewById(R.id.lert_txtGroups);
		addGroup = (ImageView) view.findViewById(R.id.lert_addGroup);
		
		// The explanatory text is visible only while the BES box is checked.
		lertToBESCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					lertToBESMessageTextView.setVisibility(View.VISIBLE);
				} else {
					lertToBESMessageTextView.setVisibility(View.GONE);
				}
			}
		});
		
		// In this build (ais_aunjaiilu) the condition is false, so the BES and traffic police rows
		// stay visible.
		if (!AppConstants.BUILD_VARIANT.equals("police_ilertu") && !AppConstants.BUILD_VARIANT.equals("ais_aunjaiilu")) {
			lertToBESView.setVisibility(View.GONE);
			lertToTrafficPoliceView.setVisibility(View.GONE);
		}
		
		// Cleared on every view creation; only a completed crop in onActivityResult sets it again.
		lertImage = null;
		selectImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press creates a new temp file and passes its Uri to the image options
				// dialog. The chosen action's result comes back in onActivityResult, which works
				// on this same tempFile.
				tempFile = ImageUtils.getTempFile();
				uri = Uri.fromFile(tempFile);
				
				ImageUtils.showImageOptions(getActivity(), mAlertDialog, uri);
			}
		});
		
		fViews = new ArrayList<View>();
		gViews = new ArrayList<View>();
		
		// Friends picker. It lists the friends returned by dataManager for an empty search, marks
		// those already selected, and lets rows, row checkboxes and the search field change
		// selectedFriends directly while the dialog is open.
		layoutFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				View view = View.inflate(getActivity(),  R.layout.item_dialog, null);
				builder.setView(view);
				builder.setTitle(R.string.friends);
				
				List<User> friends = dataManager.getUsers(User.UserType.Friend, "");
				// Snapshot of the selection before any change in this dialog. It is a copy, so
				// later edits to selectedFriends do not alter it, and cancel can restore it.
				final List<Item> confirmed = new ArrayList<Item>(selectedFriends);
				
				items = new ArrayList<Item>();
				for (User user : friends) {
					// Cache key prefix u_ plus the id keys the row image; groups use g_.
					Item item = new Item(user.getId(), Utils.getUserName(user), "u_" + user.getId(), user.getImagePath(), user.getImageUrl());
					// contains relies on Item.equals, which compares ids only, so a freshly built
					// Item for an already selected friend is shown checked.
					if (selectedFriends.contains(item)) {
						item.setSelected(true);
					}
					items.add(item);
				}
				
				final DialogAdapter adapter = new DialogAdapter(getActivity(), items, true);
				
				ListView mListView = (ListView) view.findViewById(R.id.dialog_items);
				mListView.setAdapter(adapter);
				// A row click reads the checkbox before toggling: unchecked means add and mark
				// selected, checked means unmark and remove. The flag and list change first, then
				// toggle flips the box to match. remove uses equals, so it drops the entry with
				// the same id even when that entry is an older Item object.
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						CheckBox cb = (CheckBox) view.findViewById(R.id.items_cb);
						Item item = items.get(position);
						if (!cb.isChecked()) {
							item.setSelected(true);
							selectedFriends.add(item);
						} else {
							item.setSelected(false);
							selectedFriends.remove(item);
						}
						cb.toggle();
					}
				});
				
				final EditText txtSearch = (EditText) view.findViewById(R.id.dialog_txtSearch);
				// Enter on key down reruns the query with the search text, keeps selected marks,
				// refreshes the list and hides the keyboard. Returning true consumes that Enter;
				// key up and other keys return false and go on to the field.
				txtSearch.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
				            switch (keyCode) {
				                case KeyEvent.KEYCODE_ENTER:
				                	List<User> friends = dataManager.getUsers(User.UserType.Friend, txtSearch.getText().toString());
				        			// The list is cleared and refilled in place because the
				        			// adapter and the row-click listener hold this same list
				        			// object.
				        			items.clear();
				        			for (User user : friends) {
				        				Item item = new Item(user.getId(), Utils.getUserName(user), "u_" + user.getId(), user.getImagePath(), user.getImageUrl());
				        				if (selectedFriends.contains(item)) {
				        					item.setSelected(true);
				        				}
				        				items.add(item);
				        			}
				        			adapter.notifyDataSetChanged();
				        			
				        			// Hide virtual keyboard
				                	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				        			imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
				                    return true;
				                default:
				                    break;
				            }
				        }
						return false;
					}
				});
				
				// OK rebuilds every friend token from selectedFriends, gives each label a new id
				// from generateViewId so ids do not clash, and lays the tokens out beside the
				// label and add icon.
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						fViews.clear();
						for (Item item : selectedFriends) {
				        	View token = inflater.inflate(R.layout.item_token, null, false);
				        	TextView tv = (TextView) token.findViewById(R.id.text);
				            tv.setText(item.getName());
				            tv.setId(generateViewId());
				            fViews.add(token);
				        }
				        populateView(layoutFriends, txtFriends, addFriend, fViews, getActivity());
					}
				});
				// Cancelling puts back the last confirmed selection and redraws its tokens.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// fViews is not rebuilt here, so the tokens last built by OK are drawn
						// again.
						selectedFriends.clear();
						selectedFriends.addAll(confirmed);
						populateView(layoutFriends, txtFriends, addFriend, fViews, getActivity());
					}
				});
				
				AlertDialog dialog = builder.create();
				// Keeps the keyboard hidden when the dialog opens, even though it contains a
				// search field.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				dialog.show();
			}
		});
		
		// Groups picker, built the same way as the friends picker but using dataManager.getGroups,
		// the g_ cache key prefix and an adapter flag of false, so row checkbox clicks update
		// selectedGroups.
		layoutGroups.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				View view = View.inflate(getActivity(),  R.layout.item_dialog, null);
				builder.setView(view);
				builder.setTitle(R.string.groups);
				
				List<Group> groups = dataManager.getGroups("");
				final List<Item> confirmed = new ArrayList<Item>(selectedGroups);
				
				items = new ArrayList<Item>();
				for (Group group : groups) {
					Item item = new Item(group.getId(), group.getGroupName(), "g_" + group.getId(), group.getImagePath(), group.getImageUrl());
					if (selectedGroups.contains(item)) {
						item.setSelected(true);
					}
					items.add(item);
				}
				
				final DialogAdapter adapter = new DialogAdapter(getActivity(), items, false);
				
				ListView mListView = (ListView) view.findViewById(R.id.dialog_items);
				mListView.setAdapter(adapter);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						CheckBox cb = (CheckBox) view.findViewById(R.id.items_cb);
						Item item = items.get(position);
						if (!cb.isChecked()) {
							item.setSelected(true);
							selectedGroups.add(item);
						} else {
							item.setSelected(false);
							selectedGroups.remove(item);
						}
						cb.toggle();
					}
				});
				
				final EditText txtSearch = (EditText) view.findViewById(R.id.dialog_txtSearch);
				txtSearch.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
				            switch (keyCode) {
				                case KeyEvent.KEYCODE_ENTER:
				                	List<Group> groups = dataManager.getGroups(txtSearch.getText().toString());
				                	items.clear();
				                	for (Group group : groups) {
				    					Item item = new Item(group.getId(), group.getGroupName(), "g_" + group.getId(), group.getImagePath(), group.getImageUrl());
				    					if (selectedGroups.contains(item)) {
				    						item.setSelected(true);
				    					}
				    					items.add(item);
				    				}
				        			adapter.notifyDataSetChanged();
				        			
				        			// Hide virtual keyboard
				                	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				        			imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
				                    return true;
				                default:
				                    break;
				            }
				        }
						return false;
					}
				});
				
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						gViews.clear();
						for (Item item : selectedGroups) {
				        	View token = inflater.inflate(R.layout.item_token, null, false);
				        	TextView tv = (TextView) token.findViewById(R.id.text);
				            tv.setText(item.getName());
				            tv.setId(generateViewId());
				            gViews.add(token);
				        }
						populateView(layoutGroups, txtGroups, addGroup, gViews, getActivity());
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						selectedGroups.clear();
						selectedGroups.addAll(confirmed);
						populateView(layoutGroups, txtGroups, addGroup, gViews, getActivity());
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				dialog.show();
			}
		});
	}
	
	/**
	 * Lock-free counter: it reads the current value, computes the next one, and retries if another
	 * thread changed the counter in between. It returns the value before the increment, so calls
	 * give 1, 2, 3 and so on. After 0x00FFFFFF has been returned, the counter goes back to 1.
	 */
	public int generateViewId() {
	    for (;;) {
	        final int result = sNextGeneratedId.get();
	        // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
	        int newValue = result + 1;
	        if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
	        if (sNextGeneratedId.compareAndSet(result, newValue)) {
	            return result;
	        }
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera or crop screen may outlive this tab, so the file they write is kept.
		outState.putSerializable("temp_file", tempFile);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, photo or crop leaves the current image untouched.
		if (resultCode == Activity.RESULT_CANCELED) return;
		
		final int PICK_FROM_GALLERY = 78, PICK_FROM_CAMERA = 77, CROP_FROM_CAMERA = 79;
		switch (requestCode) {
			case PICK_FROM_CAMERA:
				ImageUtils.cropImage(getActivity(), tempFile);
				break;

			case PICK_FROM_GALLERY:
				try {
					// data.getData is the Uri of the picked image. If opening, copying or cropping
					// throws, the error is only printed and lertImage stays as it was.
					InputStream inputStream = getActivity().getContentResolver().openInputStream(data.getData());
					FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
					ImageUtils.copyStream(inputStream, fileOutputStream);
					fileOutputStream.close();
					inputStream.close();

					ImageUtils.cropImage(getActivity(), tempFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case CROP_FROM_CAMERA:
				// The bitmap is decoded and the button drawable is built from the file before the
				// file is deleted; lertImage then holds the image in memory for doLert.
				Bitmap photo = BitmapFactory.decodeFile(tempFile.getPath());
				selectImage.setImageDrawable(Drawable.createFromPath(tempFile.getPath()));
				// The image sent is the crop result passed through resizeImage with a 600 by 600
				// limit.
				lertImage = ImageUtils.resizeImage(photo, 600, 600);
				
				if (tempFile.exists()) {
					tempFile.delete();
				}
				break;
		}
	}
	
	@SuppressLint("InflateParams")
	private void populateView(RelativeLayout parent, View left, View right, List<View> views, Context context) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			if (v instanceof LinearLayout) {
				LinearLayout l = (LinearLayout) v;
				l.removeAllViews();
			}
		}

		// Removing everything also removes the old rows; left and right are then put back so rows
		// can be placed relative to them.
		parent.removeAllViews();
		
		parent.addView(left);
		
		parent.addView(right);
		
		// measure(0, 0) measures unconstrained and gives natural widths. getWidth is the width
		// from the last layout, so a parent that has not yet been laid out gives 0.
		parent.measure(0, 0);
		// Example: width 720, padding 16 each side, left 120, right 48 gives parentWidth 688 and
		// availableWidth 520 for the first row.
		int parentWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
		int availableWidth = parentWidth - left.getMeasuredWidth() - right.getMeasuredWidth();
		
		// The first row sits right of the label and left of the add icon.
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rParams.addRule(RelativeLayout.RIGHT_OF, left.getId());
		rParams.addRule(RelativeLayout.LEFT_OF, right.getId());
		
		int widthSoFar = 0;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout child = new LinearLayout(context);
        child.setOrientation(LinearLayout.HORIZONTAL);
        int currentId = generateViewId();
        child.setId(currentId);
        // Greedy wrapping: token widths are added up, and once the total reaches the available
        // width the current row is committed and the token starts a new full-width row below it.
        // Example with 520 available and tokens 200, 200, 150: the total reaches 550 at the third
        // token, so row one holds two tokens and row two starts at 150 against a limit of 688.
        for (int i = 0; i < views.size(); i++) {
            views.get(i).measure(0, 0);
            widthSoFar += views.get(i).getMeasuredWidth();
            // If the first token alone is at least as wide as the space, the still-empty first row
            // is committed before it.
            if (widthSoFar >= availableWidth) {
                parent.addView(child, rParams);
                
                rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rParams.addRule(RelativeLayout.BELOW, left.getId());
                rParams.addRule(RelativeLayout.BELOW, right.getId());
                rParams.addRule(RelativeLayout.BELOW, currentId);
                availableWidth = parentWidth;
                
                child = new LinearLayout(context);
                child.setOrientation(LinearLayout.HORIZONTAL);
                currentId= generateViewId();
                child.setId(currentId);
                child.addView(views.get(i), params);
                
                child.measure(0, 0);
                widthSoFar = views.get(i).getMeasuredWidth();
            }  else {
                child.addView(views.get(i), params);
            }
        }
        // The last row is always added; with no tokens this adds one empty row.
        parent.addView(child, rParams);
	}
	
	/**
	 * Builds the request body as an XML string. The note is HTML-encoded so characters such as <
	 * and & in the message do not break the markup. It covers the optional image, optional
	 * location, sharing settings, and the ids of selected friends and groups, then posts the body
	 * through RequestTask with this tab as listener.
	 */
	public void doLert() {
		String filter = "";
		
		// Lert Options
		filter += "	<lert>";
		boolean lertToBES = false, lertToTraffic = false;
		// Only the police build sends the checkboxes; this build (ais_aunjaiilu) sends both flags
		// as false whatever the checkboxes show.
		if (AppConstants.BUILD_VARIANT.equals("police_ilertu")) {
			lertToBES = lertToBESCheckBox.isChecked();
			lertToTraffic = lertToTrafficPoliceCheckBox.isChecked();
		}
		filter += "		<lertToBes>" + lertToBES + "</lertToBes>";
		filter += "		<lertToTraffic>" + lertToTraffic + "</lertToTraffic>";
		filter += "		<note>" + TextUtils.htmlEncode(txtMessage.getText().toString()) + "</note>";
		
		// Without a photo an empty image element is sent.
		if (lertImage != null) {
			String imgBase64 = "";
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The bitmap is encoded as PNG, which is lossless, so the quality value of 100 has
				// no effect. Base64.DEFAULT inserts line breaks into the encoded text.
				lertImage.compress(Bitmap.CompressFormat.PNG, 100, bytes);
				imgBase64 = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
			} catch (Exception ex) {
				// If encoding fails, imgBase64 stays empty and an image element is still sent.
				ex.printStackTrace();
			}
			
			filter += "		<image>";
			filter += "			<imageSource>" + imgBase64 + "</imageSource>";
			filter += "			<postType>1</postType>";
			filter += "		</image>";
		} else {
			filter += "		<image/>";
		}
		
		// Location
		if (location != null) {
			filter += "		<location>";
			filter += "			<latitude>" + location.getLatitude() + "</latitude>";
			filter += "			<longitude>" + location.getLongitude() + "</longitude>";
			filter += "			<satelliteNumber/>";
			filter += "			<accuracy>" + location.getAccuracy() + "</accuracy>";
			filter += "			<accuracyMeters/>";
			filter += "			<accuracyYards/>";
			filter += "		</location>";
		} else {
			filter += "		<location/>";
		}
		
		filter += "		<share>";
		filter += "			<service/>";
		// These sharing attributes are fixed values in the request; no form control feeds them.
		filter += "			<social shareToFacebook=\"true\" shareToTwitter=\"false\" />";
		filter += "			<friends all=\"false\">";
		// Ids are written in selection order, one element per entry in the list.
		for (Item friend : selectedFriends) {
			filter += "        <friend id=\"" + friend.getId() + "\" />";
		}
		filter += "            </friends>";
		filter += "			<groups all=\"false\">";
		for (Item group : selectedGroups) {
			filter += "        <group id=\"" + group.getId() + "\" />";
		}
		filter += "            </groups>";
		filter += "		</share>";
		filter += "	</lert>";

		// generateOldRequest receives the request name, the activity, preferences and this body;
		// its result is the message posted.
		String msg = Utils.generateOldRequest("ilertu.lerts-add", getActivity(), preferences, filter);
		RequestTask task = new RequestTask(getActivity(), this);
		// RequestTask's own progress dialog is turned off and this tab's non-cancellable one is
		// shown instead until onRequestCompleted or onPause.
		task.setShowProgressDialog(false);
		mProgressDialog.show();
		
		task.execute("https://api.example/hybrid/lerts/add", msg);
	}
	
	@Override
	public void onRequestCompleted(String results) {
		// Whatever the reply, even none or one that does not parse, the send is over.
		mProgressDialog.dismiss();
		if (results != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			try {
				DocumentBuilder documentBuilder = factory.newDocumentBuilder();
				Document document = documentBuilder.parse(new InputSource(new StringReader(results)));

				// Check error message
				if (document.getElementsByTagName("error").getLength() > 0) {
					Utils.alertError(getActivity(), document, mAlertDialog);
				} else {
					showLertResult();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resets the form after a successful send: it clears the message, redraws both token areas
	 * with no tokens so only the label and add icon remain, empties both selections, and removes
	 * the photo. The success dialog is kept in mAlertDialog so onPause can dismiss it.
	 */
	public void showLertResult() {
		txtMessage.setText("");
		
		fViews.clear();
		populateView(layoutFriends, txtFriends, addFriend, fViews, getActivity());
		selectedFriends.clear();

		gViews.clear();
		populateView(layoutGroups, txtGroups, addGroup, gViews, getActivity());
		selectedGroups.clear();
		
		if (lertImage != null) {
			lertImage = null;
			// The camera icon marks that no photo is attached.
			selectImage.setImageResource(R.drawable.icon_camera);
		}

		String message = getString(R.string.lert_sucessful);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		mAlertDialog = alertDialogBuilder.create();
		mAlertDialog.show();
	}
	
	@SuppressLint("ValidFragment")
	private void initMap(final View view) {
		FragmentManager fragmentManager = getActivity().getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		mMapFragment = new MapFragment() {
			@Override
			public void onActivityCreated(final Bundle savedInstanceState) {
				super.onActivityCreated(savedInstanceState);
				mMap = mMapFragment.getMap();
				if (mMap != null) {
					builder = new LatLngBounds.Builder();
					// One-shot listener. On the first camera change after a location fix it fits the
					// bounds gathered so far with 50 px padding, zooms to 17 and removes itself.
					// builder.build() throws IllegalStateException when no point has been included,
					// so a change before the fix waits, and onConnected clears this listener when
					// there is no location.
					mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
						@Override
						public void onCameraChange(CameraPosition position) {
							if (location == null) return;
							mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
							mMap.animateCamera(CameraUpdateFactory.zoomTo(17));
							mMap.setOnCameraChangeListener(null);
						}
					});
					
					// The location button recentres at zoom 17 on the current fix, or shows the
					// no-signal toast when there is none.
					ImageButton myMapLocationButton = (ImageButton) view.findViewById(R.id.lert_myMapLocationButton);
					myMapLocationButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (location == null) {
								Toast.makeText(getActivity(), getString(R.string.no_gps_signal), Toast.LENGTH_LONG).show();
							} else {
								CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 17);
								mMap.animateCamera(center);
							}
						}
					});
					
					// Turns on the traffic layer on the map.
					mMap.setTrafficEnabled(true);
					// A location that arrived before the map is put on it now.
					if (location != null) onConnected(null);
				}
			}
		};
		fragmentTransaction.add(R.id.lert_map, mMapFragment);
		fragmentTransaction.commit();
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
		
		if (location != null) {
			mMap.clear();
			
			// The picture is looked up under u_ plus the stored user id, which defaults to 0 when
			// no id is stored.
			Bitmap myMarker = ImageUtils.getBitmap("u_" + preferences.getLong("pref_user_id", 0), me.getImagePath());
			if (myMarker == null) {
				myMarker = CacheUtils.getBitmapFromMemCache("default_user", getActivity(), R.drawable.default_user);
			}
			myMarker = ImageUtils.getMarker(BitmapFactory.decodeResource(getResources(), R.drawable.marker_red), myMarker);
			LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			// Including the point lets the one-shot camera listener build non-empty bounds.
			builder.include(myLatLng);
			mMap.addMarker(new MarkerOptions().position(myLatLng).title(getString(R.string.you_are_here)).icon(BitmapDescriptorFactory.fromBitmap(myMarker)));
		} else {
			mMap.setOnCameraChangeListener(null);
			Toast.makeText(getActivity(), getString(R.string.no_gps_signal), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mMap != null) {
			mMap.setOnCameraChangeListener(null);
		}
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		mProgressDialog.dismiss();
	}
	
	// TABBAR
	@Override
	protected int getLayoutId() {
		return R.layout.tab_lert;
	}
	
	@Override
	protected String getTabTitle() {
		return getString(R.string.tab_lert);
	}
	
	@Override
	public View.OnClickListener getTopRightListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long currentClickTime = SystemClock.elapsedRealtime();
				long elapsedTime = currentClickTime - mLastClickTime;
				if (elapsedTime >= MIN_CLICK_INTERVAL) {
					mLastClickTime = SystemClock.elapsedRealtime();
					doLert();
				}
			}
		};
	}

	@Override
	public int getTopRightIconResourceId() {
		return R.drawable.icon_lert;
	}

	@Override
	public String getTopRightText() {
		return getString(R.string.lert_menu_top_right);
	}

	@Override
	public View.OnClickListener getTopLeftListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("pref_noti_lert", 0);
				editor.apply();
				Intent intent = new Intent(mActivity, Lerts.class);
				startActivity(intent);
			}
		};
	}
	
	@Override
	public int getTopLeftIconResourceId() {
		return R.drawable.lerts_feed;
	}

	@Override
	public String getTopLeftText() {
		return getString(R.string.lert_menu_top_left);
	}
	// TABBAR
	
	public class Item {
		private long id;
		private String name;
		private String cacheKey;
		private String imagePath, imageUrl;
		private boolean isSelected;
		
		public Item(long id, String name, String cacheKey, String imagePath, String imageUrl) {
			this.id = id;
			this.name = name;
			this.cacheKey = cacheKey;
			this.imagePath = imagePath;
			this.imageUrl = imageUrl;
			isSelected = false;
		}
		
		@Override
		public boolean equals(final Object object) {
			boolean sameSame = false;
	        if (object != null && object instanceof Item) {
	            // Only another Item with the same id counts as equal; null and other types do not.
	            sameSame = this.id == ((Item) object).id ? true : false;
	        }
	        return sameSame;
		}
		
		public long getId() {
			return id;
		}
		
		public void setId(long id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		public String getCacheKey() {
			return cacheKey;
		}

		public String getImagePath() {
			return imagePath;
		}
		
		public String getImageUrl() {
			return imageUrl;
		}

		public boolean isSelected() {
			return isSelected;
		}
		
		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
	}
	
	/**
	 * Adapter for a picker list. It holds the caller's own list, so clearing and refilling that
	 * list shows after notifyDataSetChanged. selectFriend chooses whether checkbox clicks update
	 * selectedFriends or selectedGroups.
	 */
	public class DialogAdapter extends BaseAdapter {
		private List<Item> items = new ArrayList<Item>();
		private LayoutInflater layoutInflater;
		private boolean selectFriend;
		public ImageLoader imageLoader;
		
		public DialogAdapter(final Context context, final List<Item> items, final boolean selectFriend) {
			layoutInflater = LayoutInflater.from(context);
			this.items = items;
			this.selectFriend = selectFriend;
			imageLoader = new ImageLoader(context, R.drawable.noimg);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Item getItem(final int position) {
			return items.get(position);
		}
		
		@Override
		public long getItemId(final int position) {
			// The position itself serves as the row id.
			return position;
		}
		
		private class ViewHolder {
			CheckBox cb;
			ImageView image;
			TextView name;
		}
		
		@Override
		public View getView(int position, final View convertView, final ViewGroup parent) {
			final Item item = items.get(position);
			ViewHolder holder;
			
			View view = convertView;
			if (view != null && view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				view = layoutInflater.inflate(R.layout.item_option, parent, false);
				holder = new ViewHolder();
				holder.cb = (CheckBox) view.findViewById(R.id.items_cb);
				holder.image = (ImageView) view.findViewById(R.id.items_image);
				holder.name = (TextView) view.findViewById(R.id.items_name);
				view.setTag(holder);
			}
			
			imageLoader.displayImage(holder.image, item.getCacheKey(), item.getImagePath(), item.getImageUrl(), 128, 128);
			holder.name.setText(item.getName());
			holder.cb.setChecked(item.isSelected());
			holder.cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On a direct checkbox tap the box has already flipped when onClick runs, so
					// isChecked is the new state. A row click instead reads the box before
					// toggling it.
					item.setSelected(((CheckBox) v).isChecked());
			        if (((CheckBox) v).isChecked()) {
			        	if (selectFriend) {
			        		selectedFriends.add(item);
			        	} else {
			        		selectedGroups.add(item);
			        	}
			        } else {
			        	if (selectFriend) {
			        		selectedFriends.remove(item);
			        	} else {
			        		selectedGroups.remove(item);
			        	}
			        }
				}
			});
			
			return view;
		}
	}
}
