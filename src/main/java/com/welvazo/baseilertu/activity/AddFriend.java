/*
 * Lets the user search other users by keyword, page through the results and add them as friends.
 * Pressing Enter in the search box resets the list and page and calls searchUser. Scrolling to the
 * end of the list raises page and calls searchUser again. Both searchUser and addFriend post an
 * XML request through RequestTask and record which kind they sent in currentTask.
 * onRequestCompleted reads that field to either append the parsed users or drop the added one, and
 * because the shared users list backs UsersAdapter, each change is followed by
 * notifyDataSetChanged.
 */
package com.welvazo.baseilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseActivity;
import com.welvazo.baseilertu.common.ImageLoader;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.common.XMLUtils;
import com.welvazo.baseilertu.entity.User;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AddFriend extends BaseActivity implements AsyncListener {

	ListView mListView;
	View footer;
	private UsersAdapter adapter;
	private List<User> users;
	EditText txtSearch;
	AlertDialog mAlertDialog;
	/**
	 * Values stored in currentTask so onRequestCompleted knows which kind of reply it is parsing.
	 */
	private final int SEARCH_USER = 0;
	private final int ADD_FRIEND = 1;
	private int currentTask;
	/**
	 * Zero-based results page sent as lastpage; it is reset to 0 on each new search and raised by
	 * one for each scroll load.
	 */
	private int page = 0;
	/**
	 * The user whose Add button was tapped last; onRequestCompleted removes it from the list after
	 * a successful add.
	 */
	private User user;
	/**
	 * True while a search is in flight, so onScroll does not send the same page twice; it is
	 * cleared once a search reply without an error has been parsed.
	 */
	private boolean isLoading = true;
	/**
	 * Set from the haveMoreItems flag of each search reply; while it is false, scrolling never
	 * loads another page.
	 */
	private boolean hasMoreToLoad = false;
	private String searchStr = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mListView = (ListView) findViewById(R.id.lv_users);
		footer = getLayoutInflater().inflate(R.layout.footer_loading, null);
		footer.setVisibility(View.GONE);
		// The footer is added as a non-selectable, hidden row and shows a loading row only while
		// more pages are expected.
		mListView.addFooterView(footer, null, false);
		users = new ArrayList<User>();
		adapter = new UsersAdapter(this, users);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(onScrollListener);
		txtSearch = (EditText) findViewById(R.id.addfriend_search);
		txtSearch.setOnKeyListener(onKeyListener);
	}

	@Override
	protected int getLayoutId() {

		return R.layout.act_addfriend;
	}

	@Override
	protected String getActivityTitle() {

		return getString(R.string.add_friend);
	}

	public class UsersAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;
		private List<User> items = new ArrayList<User>();
		public ImageLoader imageLoader;

		public UsersAdapter(Context context, List<User> items) {
			layoutInflater = LayoutInflater.from(context);
			this.items = items;
			imageLoader = new ImageLoader(context, R.drawable.default_user);
		}

		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public User getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int i) {

			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {

			// Rows are recycled through ViewHolder tags, so the click listener is set again on
			// every bind to point at this row's user.
			final User item = items.get(i);
			ViewHolder holder = null;
			if (view == null) {
				view = layoutInflater.inflate(R.layout.lv_users, null);
				holder = new ViewHolder();
				holder.image = (ImageView) view.findViewById(R.id.users_image);
				holder.name = (TextView) view.findViewById(R.id.users_name);
				holder.add = (Button) view.findViewById(R.id.users_btnAdd);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			imageLoader.displayImage(holder.image, item.getImageUrl());
			holder.name.setText(Utils.getUserName(item));
			holder.add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					user = item;
					addFriend(user.getId());
				}
			});
			return view;
		}

		private class ViewHolder {
			ImageView image;
			TextView name;
			Button add;
		}
	}

	// Loads the next page once the list is scrolled to the end
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the footer, so with 20 users plus the footer the check fires
			// when firstVisibleItem 12 and visibleItemCount 9 sum to 21.
			if (hasMoreToLoad && firstVisibleItem + visibleItemCount == totalItemCount && !isLoading) {
				// Without a connection the page is not advanced, so the same page is tried again
				// on the next scroll.
				if (Utils.checkConnection(AddFriend.this)) {
					page++;
					searchUser();
				}
			}
		}

	};

	// Starts a new search when Enter is pressed in the search box
	private View.OnKeyListener onKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			boolean result = false;
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
				// Clearing the list first keeps results for the previous keyword from mixing with
				// the new ones.
				users.clear();
				adapter.notifyDataSetChanged();
				page = 0;
				// The footer is removed once the last page arrives, so a new search puts it back
				// before loading.
				if (mListView.getFooterViewsCount() == 0) {
					footer.setVisibility(View.VISIBLE);
					mListView.addFooterView(footer, null, false);
				}
				// The keyword is captured here and reused by every later page request until Enter
				// is pressed again.
				searchStr = txtSearch.getText().toString();
				searchUser();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
				// Returning true consumes the Enter press so the EditText does not also handle it.
				result = true;
			}
			return result;
		}
	};

	public void searchUser() {

		// htmlEncode escapes characters such as < and & so the keyword cannot break the XML body.
		String userStr = "<searchkeyword>" + TextUtils.htmlEncode(searchStr) + "</searchkeyword>";
		userStr += "<lastpage>" + page + "</lastpage>";
		String msg = Utils.generateRequest("shoplomo.friend-search",
				AddFriend.this, preferences, "", userStr);
		isLoading = true;
		currentTask = SEARCH_USER;
		RequestTask task = new RequestTask(this, this);
		// Searches show no progress dialog; the list footer acts as the loading sign instead.
		task.setShowProgressDialog(false);
		task.execute("https://rest.example/v3_shoplomo/friend/search", msg);
	}

	public void addFriend(long userId) {

		String userStr = "<user id=\"" + userId + "\"></user>";
		String msg = Utils.generateRequest("shoplomo.friend-add", AddFriend.this, preferences, "", userStr);
		// The reply to an add request is told apart from a search reply only by this field.
		currentTask = ADD_FRIEND;
		RequestTask task = new RequestTask(this, this);
		task.execute("https://rest.example/v3_shoplomo/friend/add", msg);
	}

	@Override
	public void onRequestCompleted(String results) {
		// The footer is hidden for every reply, including failed or empty ones; only a search with
		// more pages shows it again.
		footer.setVisibility(View.GONE);
		if (results != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			Document document;
			try {
				builder = factory.newDocumentBuilder();
				document = builder.parse(new InputSource(new StringReader(results)));
				// A reply with any errorDesc element is shown as an error, and nothing else
				// changes.
				if (document.getElementsByTagName("errorDesc").getLength() > 0) {
					Utils.alertError(AddFriend.this, document, mAlertDialog);
				} else {
					if (currentTask == ADD_FRIEND) {
						// Removes the user whose Add button was tapped, so that row disappears
						// from the list.
						users.remove(user);
						adapter.notifyDataSetChanged();
					} else if (currentTask == SEARCH_USER) {
						NodeList listOfItems = document.getElementsByTagName("V3user");
						int totalElements = listOfItems.getLength();
						for (int i = 0; i < totalElements; i++) {
							// Each V3user is parsed on its own, so an entry with a missing or
							// non-numeric id is skipped while the rest still load.
							try {
								Element element = (Element) listOfItems.item(i);
								long id = Long.parseLong(element.getAttribute("id"));
								String firstName = XMLUtils.getString(element, "given");
								String lastName = XMLUtils.getString(element, "family");
								String imageUrl = XMLUtils.getString(element, "imageUrl");
								User newUser = new User(id, "", firstName, lastName, "", User.UserType.Member, true, imageUrl, "");
								users.add(newUser);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						// haveMoreItems decides both whether onScroll may request the next page
						// and whether the footer stays.
						hasMoreToLoad = XMLUtils.getBoolean(document, "haveMoreItems");
						adapter.notifyDataSetChanged();
						isLoading = false;
						if (hasMoreToLoad) {
							footer.setVisibility(View.VISIBLE);
						} else {
							// Removing the footer, rather than hiding it, drops it from
							// totalItemCount, so the end of the list matches the last user.
							mListView.removeFooterView(footer);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View.OnClickListener getTopLeftListener() {

		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The back action reports RESULT_CANCELED to the screen that opened this one.
				setResult(RESULT_CANCELED, intent);
				AddFriend.this.finish();
			}
		};
	}

	@Override
	public void onPause() {

		super.onPause();
		// Dismissing here keeps an open alert from outliving the paused screen.
		if (mAlertDialog != null) mAlertDialog.dismiss();
	}
}
