package com.welvazo.baseilertu.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.chat.Chat;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseILertU;
import com.welvazo.baseilertu.common.BaseTab;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.dto.LertMessage;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.push.PushService;
import com.welvazo.baseilertu.tab.TabCall;
import com.welvazo.baseilertu.tab.TabChat;
import com.welvazo.baseilertu.tab.TabLert;
import com.welvazo.baseilertu.tab.TabMore;
import com.welvazo.baseilertu.tab.TabU;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 
 * Main 5 tabs
 * 1. Chat
 * 2. Lert
 * 3. U
 * 4. Call
 * 5. More
 * 
 * Controls:
 * 1. top left - top right of the actionbar
 * 2. title of every tab: setTabTitle()
 * 3. pushFragments() in every tab to go next screen
 * 
 */
public class MainTab extends FragmentActivity implements AsyncListener {

	public enum TabTag {
		TabChat("tab_chat_identifier"), TabLert("tab_lert_identifier"), TabU(
				"tab_u_identifider"), TabCall("tab_call_identifier"), TabMore(
				"tab_more_identifier");

		private String text;

		TabTag(String tabId) {
			this.text = tabId;
		}

		public String getText() {
			return this.text;
		}

		public static int getIndex(TabTag tag) {
			int index = 0;
			for (TabTag b : TabTag.values()) {
				index++;
				if (tag.equals(b)) {
					index = index - 1;
					break;
				}
			}
			return index;
		}

		public static int getIndex(String tabId) {
			return getIndex(fromString(tabId));
		}

		public static TabTag fromString(String tabId) {
			if (tabId != null) {
				for (TabTag b : TabTag.values()) {
					if (tabId.equalsIgnoreCase(b.text)) {
						return b;
					}
				}
			}
			throw new IllegalArgumentException("No constant with text " + tabId
					+ " found");
		}
	}

	private static TabHost mTabHost;
	private HashMap<String, Stack<Fragment>> mStacks;
	private String mCurrentTab;
	private TextView tvTopLeft;
	private TextView tvTopRight;
	private LinearLayout lnTopLeft;
	private LinearLayout lnTopRight;
	private ImageButton topLeft;
	private ImageButton topRight;
	private TextView txtTitle;
	private SharedPreferences preferences;
	private boolean backFromChat = false;
	private MainTabReceiver receiver;
	AlertDialog mAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.act_maintab);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.tab_nav);

		txtTitle = (TextView) findViewById(R.id.view_title);
		topLeft = (ImageButton) findViewById(R.id.view_topleft);
		topRight = (ImageButton) findViewById(R.id.view_topright);
		lnTopLeft = (LinearLayout) findViewById(R.id.ln_view_topleft);
		lnTopRight = (LinearLayout) findViewById(R.id.ln_view_topright);
		tvTopLeft = (TextView) findViewById(R.id.tv_topleft);
		tvTopRight = (TextView) findViewById(R.id.tv_topright);

		preferences = getSharedPreferences("pref_ilu", MODE_PRIVATE);
		IntentFilter intentFilter = new IntentFilter("com.welvazo.baseilertu.intent.action.MAINTAB");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MainTabReceiver();
		registerReceiver(receiver, intentFilter);

		mStacks = new HashMap<String, Stack<Fragment>>();
		mStacks.put(TabTag.TabChat.getText(), new Stack<Fragment>());
		mStacks.put(TabTag.TabLert.getText(), new Stack<Fragment>());
		mStacks.put(TabTag.TabU.getText(), new Stack<Fragment>());
		mStacks.put(TabTag.TabCall.getText(), new Stack<Fragment>());
		mStacks.put(TabTag.TabMore.getText(), new Stack<Fragment>());

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setOnTabChangedListener(listener);

		mTabHost.setup();
		initializeTabs();
		mTabHost.setCurrentTab(2);
	}

	public void initializeTabs() {

		TabHost.TabSpec spec;

		spec = mTabHost.newTabSpec(TabTag.TabChat.getText());
		spec.setContent(new TabHost.TabContentFactory() {

			public View createTabContent(String tag) {
				return findViewById(R.id.realtabcontent);
			}
		});
		int noticeI = preferences.getInt("pref_noti_chat", 0);
		spec.setIndicator(createTabView(this, R.drawable.tab_chat_selector,
				getString(R.string.tab_chat), noticeI > 0 ? String
						.valueOf(noticeI) : ""));
		mTabHost.addTab(spec);

		spec = mTabHost.newTabSpec(TabTag.TabLert.getText());
		spec.setContent(new TabHost.TabContentFactory() {

			public View createTabContent(String tag) {
				return findViewById(R.id.realtabcontent);
			}
		});
		spec.setIndicator(createTabView(this, R.drawable.tab_lert_selector,
				getString(R.string.tab_lert), ""));
		mTabHost.addTab(spec);

		spec = mTabHost.newTabSpec(TabTag.TabU.getText());
		spec.setContent(new TabHost.TabContentFactory() {

			public View createTabContent(String tag) {
				return findViewById(R.id.realtabcontent);
			}
		});
		int noticeU = preferences.getInt("pref_noti_u", 0);
		noticeU += preferences.getInt("pref_noti_u", 0);
		spec.setIndicator(createTabView(this, R.drawable.tab_u_selector,
				getString(R.string.tab_u), noticeU > 0 ? String
						.valueOf(noticeU) : ""));
		mTabHost.addTab(spec);

		spec = mTabHost.newTabSpec(TabTag.TabCall.getText());
		spec.setContent(new TabHost.TabContentFactory() {

			public View createTabContent(String tag) {
				return findViewById(R.id.realtabcontent);
			}
		});
		spec.setIndicator(createTabView(this, R.drawable.tab_call_selector,
				getString(R.string.tab_call), ""));
		mTabHost.addTab(spec);

		spec = mTabHost.newTabSpec(TabTag.TabMore.getText());
		spec.setContent(new TabHost.TabContentFactory() {

			public View createTabContent(String tag) {
				return findViewById(R.id.realtabcontent);
			}
		});
		spec.setIndicator(createTabView(this, R.drawable.tab_more_selector,
				getString(R.string.tab_more), ""));
		mTabHost.addTab(spec);
	}

	@SuppressLint("InflateParams")
	private View createTabView(final Context context, final int drawable,
			final String text, String total) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_layout,
				null, false);

		ImageView tabIcon = (ImageView) view.findViewById(R.id.tabIcon);
		tabIcon.setImageDrawable(getResources().getDrawable(drawable));

		TextView tabTitle = (TextView) view.findViewById(R.id.tabTitleText);
		tabTitle.setText(text);

		if (!total.equals("")) {
			TextView tabNotifications = (TextView) view
					.findViewById(R.id.tabNotifications);
			tabNotifications.setText(total);
			tabNotifications.setVisibility(View.VISIBLE);
		}

		return view;
	}

	public void setTabTitle(String title) {
		if (title != null && !title.isEmpty()) {
			txtTitle.setText(title);
			txtTitle.setVisibility(View.VISIBLE);
		} else {
			txtTitle.setVisibility(View.GONE);
		}
	}

	public void setTopRightListener(View.OnClickListener listener, int drawableId) {
		if (listener != null) {
			topRight.setBackgroundResource(drawableId);
			topRight.setVisibility(View.VISIBLE);
			topRight.setOnClickListener(listener);
		} else {
			topRight.setVisibility(View.GONE);
		}

	}

	public void setTopRightListener(View.OnClickListener listener,
			int backgroundButtonId, int drawableId, String text) {
		if (listener != null) {
			lnTopRight.setEnabled(true);
			lnTopRight.setBackgroundResource(backgroundButtonId);
			lnTopRight.setOnClickListener(listener);

			tvTopRight.setText(text);
			tvTopRight.setVisibility(View.VISIBLE);

			topRight.setBackgroundResource(drawableId);
			topRight.setOnClickListener(listener);
			topRight.setVisibility(View.VISIBLE);
		} else {
			topRight.setVisibility(View.GONE);
			tvTopRight.setVisibility(View.GONE);
			lnTopRight.setEnabled(false);
		}

	}

	public void setTopLeftListener(View.OnClickListener listener, int drawable) {
		if (listener != null) {
			topLeft.setBackgroundResource(drawable);
			topLeft.setVisibility(View.VISIBLE);
			topLeft.setOnClickListener(listener);
		} else {
			topLeft.setVisibility(View.GONE);
		}

	}

	public void setTopLeftListener(View.OnClickListener listener,
			int backgroundButtonId, int drawableId, String text) {
		if (listener != null) {
			lnTopLeft.setEnabled(true);
			lnTopLeft.setBackgroundResource(backgroundButtonId);
			lnTopLeft.setOnClickListener(listener);

			tvTopLeft.setText(text);
			tvTopLeft.setVisibility(View.VISIBLE);

			topLeft.setBackgroundResource(drawableId);
			topLeft.setOnClickListener(listener);
			topLeft.setVisibility(View.VISIBLE);
		} else {
			topLeft.setVisibility(View.GONE);
			tvTopLeft.setVisibility(View.GONE);
			lnTopLeft.setEnabled(false);
		}

	}

	TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {

		public void onTabChanged(String tabId) {
			mCurrentTab = tabId;

			if (mStacks.get(tabId).size() == 0) {
				/*
				 * First time this tab is selected. So add first fragment of
				 * that tab.
				 */

				if (tabId.equals(TabTag.TabChat.getText())) {
					pushFragments(tabId, new TabChat(), false, true);
				} else if (tabId.equals(TabTag.TabLert.getText())) {
					pushFragments(tabId, new TabLert(), false, true);
				} else if (tabId.equals(TabTag.TabU.getText())) {
					pushFragments(tabId, new TabU(), false, true);
				} else if (tabId.equals(TabTag.TabCall.getText())) {
					pushFragments(tabId, new TabCall(), false, true);
				} else if (tabId.equals(TabTag.TabMore.getText())) {
					pushFragments(tabId, new TabMore(), false, true);
				}
			} else {
				/*
				 * We have already fragments for that tab. So take the top one.
				 */
				pushFragments(tabId, mStacks.get(tabId).lastElement(), false,
						false);
			}
		}
	};

	public void pushFragments(String tag, Fragment fragment,
			boolean shouldAnimate, boolean shouldAdd) {
		if (shouldAdd)
			mStacks.get(tag).push(fragment);

		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();

		if (shouldAnimate)
			ft.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left);
		ft.replace(R.id.realtabcontent, fragment);
		ft.commit();
	}

	public void popFragments(boolean shouldAnimate) {
		/*
		 * Select the second last fragment in current tab's stack.. which will
		 * be shown after the fragment transaction.
		 */
		Fragment fragment = mStacks.get(mCurrentTab).elementAt(
				mStacks.get(mCurrentTab).size() - 2);

		/*
		 * pop current fragment from stack.. Remember In pushFragments(),
		 * We did push fragment into the stack for each tab. So now
		 * current fragment will be on top of the stack, so we can just pop
		 * it.
		 */
		mStacks.get(mCurrentTab).pop();

		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();

		if (shouldAnimate)
			ft.setCustomAnimations(R.anim.slide_in_left,
					R.anim.slide_out_right);
		ft.replace(R.id.realtabcontent, fragment);
		ft.commit();
	}

	@Override
	public void onBackPressed() {

		if (!((BaseTab) mStacks.get(mCurrentTab).lastElement()).onBackPressed()) {
			// Check if this is the top level fragment
			if (mStacks.get(mCurrentTab).size() == 1){
				// If this is the top level fragment move the task to the back
				moveTaskToBack(true);
			}
				
			else {
				// Otherwise pop off the back stack
				popFragments(false);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		((BaseILertU) getApplication()).setMainTabActive(false);
		backFromChat = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		((BaseILertU) getApplication()).setMainTabActive(true);
		setNewNotifications();
	}

	public void setBackFromChat(boolean fromChat) {
		backFromChat = fromChat;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (backFromChat) {
			mTabHost.setCurrentTab(0);
		}
	}

	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public static void setNewNotifications(TabTag tag, int total) {

		final TextView tv = (TextView) mTabHost.getTabWidget()
				.getChildAt(TabTag.getIndex(tag))
				.findViewById(R.id.tabNotifications);

		Utils.setNewNotification(tv, total);
	}

	public void setNewNotifications() {
		setNewNotifications(TabTag.TabChat,
				preferences.getInt("pref_noti_chat", 0));
		setNewNotifications(TabTag.TabLert,
				preferences.getInt("pref_noti_lert", 0));
		setNewNotifications(TabTag.TabU,
				preferences.getInt("pref_noti_u", 0));

	}

	@Override
	public void onNewIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			PushService.PushType type = (PushService.PushType) intent.getSerializableExtra("push_type");
			switch (type) {
			case new_chat_message:
				Handler mHandle = new Handler();
				mHandle.post(new Runnable() {
					@Override
					public void run() {
						mTabHost.setCurrentTab(0);
					}
				});
				DataManager mDataManager = new DataManager(
						getApplicationContext());
				SharedPreferences.Editor editor = preferences.edit();
				long id = bundle.getLong("id");
				Conversation.ConversationType convType = (Conversation.ConversationType) intent
						.getSerializableExtra("type");
				Conversation conv = mDataManager.getConversation(id, convType);
				if (conv.getTotalNewMessage() > 0) {
					conv.setTotalNewMessage(0);
					mDataManager.saveConversation(conv);
					editor.putInt("pref_noti_chat", mDataManager
							.getConversationTotalUnread());
					editor.apply();
				}

				Intent chatIntent = new Intent(MainTab.this, Chat.class);
				chatIntent.putExtra("id", conv.getId());
				chatIntent.putExtra("title", conv.getName());
				chatIntent.putExtra("type", conv.getConversationType());
				startActivityForResult(chatIntent, 1412);
				break;
			case new_lert:
				Handler mHandle2 = new Handler();
				mHandle2.post(new Runnable() {
					@Override
					public void run() {
						mTabHost.setCurrentTab(1);
					}
				});
				String lertId = bundle.getString("id");
				String msg = "<lert id=\""
						+ (lertId != null ? TextUtils.htmlEncode(lertId) : null)
						+ "\"/>";
				    msg = Utils.generateOldRequest("ilertu.lerts-get",
						this, preferences, msg);
				RequestTask req = new RequestTask(this, this);
				req.execute("https://rest.example/hybrid/lerts/get", msg);
				break;
			}
		}
	}

	public class MainTabReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				ArrayList<LertMessage> messages = bundle.getParcelableArrayList("messages");
				if (messages != null) {
					if (MainTab.this.mStacks.get(mCurrentTab).size() > 0) {
						Fragment fragment = MainTab.this.mStacks.get(mCurrentTab).lastElement();
						if (mCurrentTab.equals(TabTag.TabChat.getText())) 
							fragment.onActivityResult(1412, 1415, intent);
					}
				}

			}
			setNewNotifications();
		}

	}

	public void onRequestCompleted(String results) {
		if (results != null) {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory
					.newInstance();
			domFactory.setExpandEntityReferences(false);

			try {
				DocumentBuilder domBuilder;
				domBuilder = domFactory.newDocumentBuilder();

				Document XMLDOM;

				XMLDOM = domBuilder.parse(new InputSource(new StringReader(
						results)));
				if (XMLDOM.getElementsByTagName("errorDesc").getLength() > 0) {
					Utils.alertError(this, XMLDOM, mAlertDialog);
				} else {
					NodeList lerts = XMLDOM.getElementsByTagName("lert");
					if (lerts.getLength() > 0) {
						int total = preferences.getInt(
								"pref_noti_lert", 0);
						if (total > 0) {
							total = total - 1;
							SharedPreferences.Editor edit = preferences.edit();
							edit.putInt("pref_noti_lert",
									total);
							edit.apply();
						}
						Intent intent = new Intent(this, LertDetails.class);
						intent.putExtra("lert", new LertMessage((Element)lerts.item(0)));
						startActivity(intent);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		setNewNotifications();
		if(mStacks.get(mCurrentTab).size()!=0)
			mStacks.get(mCurrentTab).lastElement().onActivityResult(requestCode, resultCode, data);

	}
}
