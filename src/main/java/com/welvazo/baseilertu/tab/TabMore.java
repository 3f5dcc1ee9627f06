/*
 * Builds a grid of tiles, each of which launches another app by package name, opens Settings, or
 * shows a profile menu. When an app is not installed, openApp falls back to its store page. The
 * profile menu's sign-out entry asks for confirmation, sets currentTask to SIGN_OUT and sends a
 * request through RequestTask, which reports back to onRequestCompleted because this fragment is
 * its AsyncListener. A reply without an errorDesc element clears the preferences except the
 * registration id, closes the activity and opens SignIn. mAlertDialog holds the most recent dialog
 * so that onPause can dismiss it.
 */
package com.welvazo.baseilertu.tab;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvazo.baseilertu.AppConstants;
import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.activity.ChangePassword;
import com.welvazo.baseilertu.activity.EditProfile;
import com.welvazo.baseilertu.activity.Settings;
import com.welvazo.baseilertu.activity.SignIn;
import com.welvazo.baseilertu.adapter.CustomAdapter;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseTab;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class TabMore extends BaseTab implements AsyncListener {
	
	GridView mGridView;
	
	private MoreItemsAdapter adapter;
	/**
	 * Value stored in currentTask when the sign-out request is sent; onRequestCompleted only acts
	 * when currentTask holds it.
	 */
	private final int SIGN_OUT = 1;
	/**
	 * Starts at 0, which matches no case in onRequestCompleted, so a reply that comes before any
	 * task is set does nothing.
	 */
	private int currentTask = 0;
	AlertDialog mAlertDialog;
	
	/**
	 * Each tile's identity; the click switch in getView maps every value listed here to an action.
	 */
	public static enum MoreId {
		Profile,
		Settings,
		Aunjai,
		Bes,
		Thai,
		ThaiSmile,
		Police,
		ClaimDi,
		SBPAC,
		Hatyai,
		KruAunjai,
		Highway
	}
	
	/**
	 * One tile: the id that picks its action, plus the label and icon it shows.
	 */
	public class MoreItem {
		
		private MoreId id;
		private String name;
		private Drawable image;
		
		public MoreItem(MoreId id, String name, Drawable image) {
			this.id = id;
			this.name = name;
			this.image = image;
		}
		
		public MoreId getId() {
			return id;
		}
		public void setId(MoreId id) {
			this.id = id;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public Drawable getImage() {
			return image;
		}
		public void setImage(Drawable image) {
			this.image = image;
		}
	}
	
	/**
	 * Binds the tiles to the grid and wires each tile's click. The list passed in is kept by
	 * reference, so it shows the same navs list that initData fills.
	 */
	public class MoreItemsAdapter extends BaseAdapter {

		private List<MoreItem> items = new ArrayList<MoreItem>();
		private LayoutInflater layoutInflater;
		
		public MoreItemsAdapter(Context context, List<MoreItem> items) {
			layoutInflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public MoreItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// A tile's id is its position, because tiles have no separate key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MoreItem item = items.get(position);
			ViewHolder holder;
			
			// Recycled views keep their child views in a ViewHolder tag, so findViewById runs only
			// when a view is first inflated.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.gv_more, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.more_title);
				holder.image = (ImageView) convertView.findViewById(R.id.more_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.name.setText(item.getName());
			holder.image.setImageDrawable(item.getImage());
			
			// The listener is set again on every bind, because a recycled view may have belonged
			// to another tile. It captures this position's item.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (item.getId()) {
					case ClaimDi:
						openApp("anywaretogo.claimdiconsumer");
						break;
					case Bes:
						openApp("com.welvazo.besilu");
						break;
					case Highway:
						openApp("com.welvazo.highwayilu");
						break;
					case Thai:
						openApp("com.welvazo.thaiilertu");
						break;
					case ThaiSmile:
						openApp("com.welvazo.thaismileilertu");
						break;
					case Police:
						openApp("com.welvazo.policeilu");
						break;
					case Aunjai:
						openApp("com.welvazo.aunjaiilu");
						break;
					case SBPAC:
						openApp("com.welvazo.sbpachomeilu");
						break;
					case Hatyai:
						openApp("com.welvazo.hatyaiilu");
						break;
					case KruAunjai:
						openApp("com.welvazo.kruaunjaiilu");
						break;
					case Profile:
						showProfileOpions();
						break;
					case Settings:
						Intent intent = new Intent(getActivity(), Settings.class);
						startActivity(intent);
						break;
					}
				}
			});
			
			return convertView;
		}
		
		private class ViewHolder {
			TextView name;
			ImageView image;
		}
	}
	
	/**
	 * Filled by initData and kept on the fragment instance, so it survives a rebuilt view.
	 */
	private List<MoreItem> navs = new ArrayList<MoreItem>();

	public TabMore() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		mGridView = (GridView) view.findViewById(R.id.gv_more);
		
		// The size check stops a second onCreateView on the same instance from adding every tile
		// again.
		if (navs.size() == 0)
			initData();
		
		adapter = new MoreItemsAdapter(getActivity(), navs);
		mGridView.setAdapter(adapter);
		
		return view;
	}
	
	/**
	 * getLaunchIntentForPackage returns null when the package has no launchable activity, for
	 * example when it is not installed; that case goes to the store instead.
	 */
	public void openApp(String packageName) {
	    PackageManager manager = getActivity().getPackageManager();
	    Intent i = manager.getLaunchIntentForPackage(packageName);
	    if (i == null) {
	        openPlayStore(packageName);
	    } else {
	        startActivity(i);
	    }
	}

	/**
	 * The market: scheme is tried first. If no app handles it, startActivity throws
	 * ActivityNotFoundException and the web store page opens instead.
	 */
	public void openPlayStore(String packageName) {
	    try {
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	    } catch (ActivityNotFoundException anfe) {
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
	    }
	}
	
	/**
	 * Tiles appear in the order they are added: Settings, Profile and ClaimDi always come first,
	 * then the rest. Each conditional tile is left out only when BUILD_VARIANT equals the string
	 * it is checked against; for example, a police_ilertu build has no Police tile but keeps all
	 * the others.
	 */
	public void initData() {
		MoreItem settings = new MoreItem(MoreId.Settings, getString(R.string.settings), 
				getResources().getDrawable(R.drawable.more_settings));
		navs.add(settings);
		
		MoreItem profile = new MoreItem(MoreId.Profile, getString(R.string.profile), 
				getResources().getDrawable(R.drawable.more_profile));
		navs.add(profile);
		
		MoreItem claimdi = new MoreItem(MoreId.ClaimDi, getString(R.string.claim_di_i_lert_u), 
				getResources().getDrawable(R.drawable.more_claimdi));
		navs.add(claimdi);
		
		if (!AppConstants.BUILD_VARIANT.equals("police_ilertu")) {
			MoreItem policeIlertu = new MoreItem(MoreId.Police, getString(R.string.police_ilertu), 
					getResources().getDrawable(R.drawable.more_police));
			navs.add(policeIlertu);
		}
		
		// A build does not list its own app, so this build (ais_aunjaiilu) has no Aunjai tile.
		if (!AppConstants.BUILD_VARIANT.equals("ais_aunjaiilu")) {
			MoreItem aunjaiIlertu = new MoreItem(MoreId.Aunjai, getString(R.string.aunjai_ilertu), 
					getResources().getDrawable(R.drawable.more_aunjai));
			navs.add(aunjaiIlertu);
		}
		
		MoreItem besIlertu = new MoreItem(MoreId.Bes, getString(R.string.bes_ilertu), 
				getResources().getDrawable(R.drawable.more_bes));
		navs.add(besIlertu);
		
		MoreItem thaiIlertu = new MoreItem(MoreId.Thai, getString(R.string.thai_ilertu), 
				getResources().getDrawable(R.drawable.more_thai));
		navs.add(thaiIlertu);
		
		MoreItem thaiSmileIlertu = new MoreItem(MoreId.ThaiSmile, getString(R.string.thai_smile_ilertu), 
				getResources().getDrawable(R.drawable.more_thai_smile));
		navs.add(thaiSmileIlertu);
		
		if (!AppConstants.BUILD_VARIANT.equals("sbpac_home_ilertu")) {
			MoreItem sbpac = new MoreItem(MoreId.SBPAC, getString(R.string.sbpac_home_i_lert_u), 
					getResources().getDrawable(R.drawable.more_sbpac));
			navs.add(sbpac);
		}
		
		if (!AppConstants.BUILD_VARIANT.equals("hatyai_ilertu")) {
			MoreItem hatyai = new MoreItem(MoreId.Hatyai, getString(R.string.hatyai_i_lert_u), 
					getResources().getDrawable(R.drawable.more_hatyaillu));
			navs.add(hatyai);
		}
		
		if (!AppConstants.BUILD_VARIANT.equals("kru_aunjai_ilertu")) {
			MoreItem kruAunjai = new MoreItem(MoreId.KruAunjai, getString(R.string.kru_aunjai_i_lert_u), 
					getResources().getDrawable(R.drawable.more_kruaunjai));
			navs.add(kruAunjai);
		}
		
		if (!AppConstants.BUILD_VARIANT.equals("highway_ilertu")) {
			MoreItem highway = new MoreItem(MoreId.Highway, getString(R.string.highway_ilertu), 
					getResources().getDrawable(R.drawable.more_highway));
			navs.add(highway);
		}
	}
	
	public void showProfileOpions() {
		
		// The array index is the which value in the click handler: 0 edits the profile, 1 changes
		// the password, 2 signs out. Index 3, Cancel, has no case, so it only dismisses the
		// dialog.
		CustomAdapter.Item[] items = { 
				new CustomAdapter.Item(getString(R.string.edit_profile), R.drawable.edit_profile),
				new CustomAdapter.Item(getString(R.string.change_password), R.drawable.change_password),
				new CustomAdapter.Item(getString(R.string.sign_out), R.drawable.sign_out),
				new CustomAdapter.Item(getString(R.string.cancel), 0)
		};
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(getString(R.string.profile));
		alertDialogBuilder.setAdapter(CustomAdapter.getAdapter(getActivity(), items), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The menu is dismissed before acting, so it does not stay behind the next screen
				// or the confirmation.
				dialog.dismiss();
				switch(which) {
				case 0:
					Intent editProfile = new Intent(getActivity(), EditProfile.class);
					startActivity(editProfile);
					break;
				case 1:
					Intent changePassword = new Intent(getActivity(), ChangePassword.class);
					startActivity(changePassword);
					break;
				case 2:
					// The confirmation dialog replaces the menu in mAlertDialog, so onPause
					// dismisses whichever dialog was shown last.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

					// set dialog message
					alertDialogBuilder
						.setMessage(R.string.confirm_signout)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Sign out at server
								currentTask = SIGN_OUT;
								String msg = Utils.generateOldRequest("ilertu.user-sign-out", 
										getActivity(), preferences, "");
								
								RequestTask task = new RequestTask(getActivity(), TabMore.this);
								task.execute("https://ilertu-api.example/hybrid/user/sign-out", msg);
							}
						  })
						.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

					// create alert dialog
					mAlertDialog = alertDialogBuilder.create();

					// show it
					mAlertDialog.show();
					break;
				}
			}
		});
		
		// The menu is kept in mAlertDialog for onPause and for Utils.alertError.
		mAlertDialog = alertDialogBuilder.create();
		mAlertDialog.show();
	}
	
	@Override
	public void onPause() {
		// Dismissing here keeps an open dialog from outliving the paused fragment.
		if (mAlertDialog != null)
			mAlertDialog.dismiss();
		super.onPause();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.tab_more;
	}

	@Override
	protected String getTabTitle() {
		return getString(R.string.tab_more);
	}
	
	@Override
	public void onRequestCompleted(String results) {
		// A null result is ignored without any message to the user.
		if (results != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations where the parser supports it
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
	        DocumentBuilder builder;
	        try {
		        builder = factory.newDocumentBuilder();
		        Document document = builder.parse(new InputSource(new StringReader(results)));
		        // Any errorDesc element anywhere in the reply counts as a failure and goes to
		        // Utils.alertError, so no task-specific step runs.
		        if (document.getElementsByTagName("errorDesc").getLength() > 0) {
		        	Utils.alertError(getActivity(), document, mAlertDialog);
		        } else {
		        	switch(currentTask) {
					case SIGN_OUT:
						// The registration id is read before clear() and written back, so it is
						// the only key kept. With a stored id and a login token, only the id
						// remains.
						String registrationId = preferences.getString("pref_registration_id", "");
						SharedPreferences.Editor editor = preferences.edit();
						editor.clear();
						editor.putString("pref_registration_id", registrationId);
						editor.apply();
						
						// The activity finishes, then SignIn starts with FLAG_ACTIVITY_CLEAR_TOP,
						// so the user lands on the sign-in screen.
						getActivity().finish();
						
						Intent intent = new Intent(getActivity(), SignIn.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						break;
					}
		        }
	        } catch (Exception e) {
	        	// A parse failure, or any other exception in these steps, is only printed. The
	        	// screen stays as it was and preferences are not changed.
	        	e.printStackTrace();
	        }
		}
	}
}
