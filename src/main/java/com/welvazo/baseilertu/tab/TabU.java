/*
 * Shows a searchable list of contact sections (pending requests, a U section, groups and friends)
 * read from dataManager, and sends taps on entries either to a chat screen or to an accept/reject
 * dialog. getItems clears and refills the shared items list, then refreshes the adapter that
 * initData built on that list, so initData must run before the first getItems. Answering a request
 * posts an XML message through RequestTask; its reply arrives in onRequestCompleted, which syncs
 * users and reloads only if friends changed. Results from activities started here also trigger
 * reloads or syncs, and onPause dismisses any open dialog and cancels syncing.
 */
package com.welvazo.baseilertu.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.activity.AddFriend;
import com.welvazo.baseilertu.activity.AddGroup;
import com.welvazo.baseilertu.activity.JoinGroup;
import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.adapter.CustomAdapter;
import com.welvazo.baseilertu.adapter.FriendsAdapter;
import com.welvazo.baseilertu.chat.Chat;
import com.welvazo.baseilertu.common.AsyncListener;
import com.welvazo.baseilertu.common.BaseTab;
import com.welvazo.baseilertu.common.RequestTask;
import com.welvazo.baseilertu.common.SyncUtils;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.Group;
import com.welvazo.baseilertu.entity.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TabU extends BaseTab implements
        AsyncListener {

    /**
     * Holds whichever dialog was created last (request or options menu) so onPause can dismiss it;
     * each new dialog overwrites the reference.
     */
    AlertDialog mAlertDialog;

    ExpandableListView mListView;
    FriendsAdapter adapter;
    /**
     * getItems clears and refills this same list rather than replacing it, then notifies the
     * adapter that was built on it.
     */
    List<Item> items;
    /**
     * Created in onCreateView only after the first getItems, and used later by onRequestCompleted,
     * onActivityResult and onPause.
     */
    SyncUtils syncUtils;
    EditText txtSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        txtSearch = (EditText)view.findViewById(R.id.u_txtSearch);
        txtSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down of Enter runs the search, so one press searches once; other
                // keys return false and keep their normal handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    getItems(txtSearch.getText().toString());

                    // Hides the soft keyboard once the filtered list is shown.
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

                    return true;
                }
                return false;
            }
        });

        mListView = (ExpandableListView)view.findViewById(R.id.lv_friends);
        // Must come before getItems, which dereferences items and adapter and would throw on null
        // otherwise.
        initData();

        // initial loading
        getItems("");

        syncUtils = new SyncUtils(getActivity(), preferences, dataManager);

        return  view;
    }

    public void initData() {

        items = new ArrayList<Item>();

        adapter = new FriendsAdapter(getActivity(), items);
        mListView.setAdapter(adapter);

        // groupPosition indexes items, and childPosition indexes the users or groups list of that
        // Item depending on its type. The U section has no case, so its taps do nothing but are
        // still consumed by returning true.
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                Conversation conversation;
                // Timestamps for new conversations are written in GMT with millisecond precision,
                // independent of the device locale and zone.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));

                switch (items.get(groupPosition).getType()) {
                    case Request:
                        final User user = items.get(groupPosition).getUsers().get(childPosition);
                        handleRequest(user);
                        break;
                    case Group:
                        Group group = items.get(groupPosition).getGroups().get(childPosition);
                        // An existing conversation is reused, and its unread counter is reset and
                        // saved only when it is above zero, so opening a read chat writes nothing.
                        // A missing one is created with an empty last message and the current time
                        // and saved before the chat opens.
                        conversation = dataManager.getConversation(group.getId(), Conversation.ConversationType.Group);
                        if (conversation == null) {
                            conversation = new Conversation();
                            conversation.setId(group.getId());
                            conversation.setName(group.getGroupName());
                            conversation.setConversationType(Conversation.ConversationType.Group);
                            conversation.setLastMessage("");
                            conversation.setLastRecieved(format.format(new Date()));
                            dataManager.saveConversation(conversation);
                        } else {
                            if (conversation.getTotalNewMessage() > 0) {
                                conversation.setTotalNewMessage(0);
                                dataManager.saveConversation(conversation);
                            }
                        }
                        openChat(conversation);
                        break;
                    case Friend:
                        User user2 = items.get(groupPosition).getUsers().get(childPosition);
                        conversation = dataManager.getConversation(user2.getId(), Conversation.ConversationType.Friend);
                        if (conversation == null) {
                            conversation = new Conversation();
                            conversation.setId(user2.getId());
                            // Friend conversations take their name from Utils.getUserName, while
                            // group conversations use the group name.
                            conversation.setName(Utils.getUserName(user2));
                            conversation.setConversationType(Conversation.ConversationType.Friend);
                            conversation.setLastMessage("");
                            conversation.setLastRecieved(format.format(new Date()));
                            dataManager.saveConversation(conversation);
                        } else {
                            if (conversation.getTotalNewMessage() > 0) {
                                conversation.setTotalNewMessage(0);
                                dataManager.saveConversation(conversation);
                            }
                        }
                        openChat(conversation);
                        break;
                }

                return true;
            }
        });
    }

    /**
     * Passes the id, title and type as extras; onActivityResult branches on the result code, not
     * on CHAT.
     */
    public void openChat(Conversation conversation) {
        Intent intent = new Intent(getActivity(), Chat.class);
        intent.putExtra("id", conversation.getId());
        intent.putExtra("title", conversation.getName());
        intent.putExtra("type", conversation.getConversationType());

        startActivityForResult(intent, CHAT);
    }

    public void handleRequest(final User user) {

        // Index 0 accepts and 1 rejects; index 2 (cancel) has no case, so it only dismisses. This
        // local array shadows the items field.
        final String[] items = {getString(R.string.accept), getString(R.string.reject), getString(R.string.cancel)};

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(Utils.getUserName(user));
        alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        responseToRequest(user.getId(), ACCEPT_FLAG);
                        break;
                    case 1:
                        responseToRequest(user.getId(), REJECT_FLAG);
                        break;
                }
            }
        });

        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.show();
    }

    /**
     * Builds the XML body by string concatenation; for userId 42 and ACCEPT_FLAG it is <user
     * id="42"><invite_flag>1</invite_flag></user>. The reply is delivered to onRequestCompleted
     * because this fragment is passed as the listener.
     */
    public void responseToRequest(long userId, int flag) {

        // create content
        String filter = "<user id=\"" + userId + "\">";
        filter += "<invite_flag>" + flag + "</invite_flag>";
        filter += "</user>";

        // create xml for sending
        String msg = Utils.generateRequest("shoplomo.friend-accept", getActivity(), preferences, "", filter);

        // submit
        RequestTask task = new RequestTask(getActivity(), this);
        task.execute("https://api.example/v3_shoplomo/friend/accept", msg);
    }

    public void getItems(String name) {
        // Sections are added in a fixed order: Request and U only when non-empty, Group and Friend
        // every time, even if empty. So the list has two to four sections. With no requests and no
        // U users, position 0 is Group and position 1 is Friend.
        items.clear();

        List<User> requests = dataManager.getUsers(User.UserType.Request, name);
        if (requests.size() > 0) {
            items.add(new Item(ListType.Request, getString(R.string.requests), requests));
        }

        List<User> services = dataManager.getUsers(User.UserType.U, name);
        if (services.size() > 0) {
            items.add(new Item(ListType.U, getString(R.string.tab_u), services));
        }

        // The Group section is built with null users and gets its list through setGroups, so only
        // getGroups is valid for it.
        Item itemGroups = new Item(ListType.Group, getString(R.string.group), null);
        itemGroups.setGroups(dataManager.getGroups(name));
        items.add(itemGroups);

        items.add(new Item(ListType.Friend, getString(R.string.friends), dataManager.getUsers(User.UserType.Friend, name)));

        adapter.notifyDataSetChanged();

        // keep expand
        int count = adapter.getGroupCount();
        for(int position = 0; position < count; position++) {
            mListView.expandGroup(position);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tab_u;
    }

    @Override
    protected String getTabTitle() {
        return getString(R.string.tab_u);
    }

    @Override
    public int getTopRightIconResourceId() {
        return R.drawable.icon_add;
    }

    @Override
    public View.OnClickListener getTopRightListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions();
            }
        };
    }

    public void showOptions() {

        // Entry positions match the switch below: 0 AddGroup, 1 JoinGroup, 2 AddFriend. Position 3
        // (cancel, with icon 0) has no case and only dismisses.
        final CustomAdapter.Item[] items = {
                new CustomAdapter.Item(getString(R.string.add_group), R.drawable.add_group_chat),
                new CustomAdapter.Item(getString(R.string.join_group), R.drawable.add_group_chat),
                new CustomAdapter.Item(getString(R.string.add_friend), R.drawable.add_group_chat),
                new CustomAdapter.Item(getString(R.string.cancel), 0)};

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.group));
        alertDialogBuilder.setAdapter(CustomAdapter.getAdapter(getActivity(), items), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        Intent intent1 = new Intent(getActivity(), AddGroup.class);
                        startActivityForResult(intent1, ADD_GROUP);
                        break;
                    case 1:
                        Intent intent2 = new Intent(getActivity(), JoinGroup.class);
                        startActivityForResult(intent2, JOIN_GROUP);
                        break;
                    case 2:
                        Intent intent3 = new Intent(getActivity(), AddFriend.class);
                        startActivityForResult(intent3, ADD_FRIEND);
                        break;
                }
            }
        });

        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.show();
    }

    @Override
    public void onRequestCompleted(String results) {
        // A null result skips syncing. Otherwise users are synced and the list reloads unfiltered
        // only if friends changed, so text still in the search box no longer matches what is
        // shown.
        if (results != null) {
            syncUtils.syncUser(new SyncUtils.SyncCallback() {
                @Override
                public void onSyncFinished(Object... params) {
                    if (syncUtils.isFriendsChanged()) {
                        getItems("");
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Branches on resultCode, not requestCode, so the request codes below never select a
        // branch. RESULT_CANCELED changes nothing. Any unlisted code, including RESULT_OK, reloads
        // the full unfiltered list.
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                break;
            // 1418 marks the host activity as returning from chat without reloading the list.
            case 1418: // from chat
                // Assumes the host activity is a MainTab; any other host would throw
                // ClassCastException here.
                MainTab mainTab = (MainTab) getActivity();
                mainTab.setBackFromChat(true);
                break;
            case 1419:
                // Groups are synced only after the user sync finishes, and the list reloads only
                // if groups changed.
                syncUtils.syncUser(new SyncUtils.SyncCallback() {
                    @Override
                    public void onSyncFinished(Object... params) {
                        syncUtils.syncGroup(new SyncUtils.SyncCallback() {
                            @Override
                            public void onSyncFinished(Object... params) {
                                if (syncUtils.isGroupsChanged()) {
                                    getItems("");
                                }
                            }
                        });
                    }
                });
                break;
            default:
                getItems("");
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Null until a request or options dialog has been shown.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        // Relies on onCreateView having created syncUtils before the fragment can pause.
        syncUtils.cancel();
    }

    /**
     * The click handler branches on Request, Group and Friend; U sections are only displayed.
     */
    public enum ListType {
        Request,
        Group,
        U,
        Friend
    }

    /**
     * One section of the list: Request, U and Friend sections fill users, and Group sections fill
     * groups, leaving the other list null.
     */
    public class Item {
        private String title;
        private ListType type;
        private List<User> users;
        private List<Group> groups;

        /**
         * groups always starts null here; only getItems sets it, for the Group section.
         */
        public Item(ListType type, String title, List<User> users) {
            this.type = type;
            this.title = title;
            this.users = users;
            this.groups = null;
        }

        public ListType getType() {
            return type;
        }

        public void setType(ListType type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<User> getUsers() {
            return users;
        }

        public void setUsers(List<User> users) {
            this.users = users;
        }

        public List<Group> getGroups() { return groups; }

        public void setGroups(List<Group> groups) { this.groups = groups; }
    }

    /**
     * Request codes passed to startActivityForResult; onActivityResult does not read them back.
     */
    private final int ADD_GROUP = 1;
    private final int JOIN_GROUP = 2;
    private final int ADD_FRIEND = 3;
    private final int CHAT = 4;
    /**
     * Written into invite_flag by responseToRequest: 1 for accept, 0 for reject.
     */
    private final int ACCEPT_FLAG=1;
    private final int REJECT_FLAG =0;
}
