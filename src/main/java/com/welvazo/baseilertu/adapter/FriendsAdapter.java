/*
 * Feeds an ExpandableListView with sections, each a TabU.Item whose type decides whether its
 * children come from its groups list or its users list. Each header shows the section title and
 * the size of the chosen list. Each child row shows an image and a name, and group rows also show
 * the member count. getChildrenCount, getChild, getChildView and getChildId all repeat the same
 * type check, so they read the same list for a section. Child ids are numbered across sections so
 * that no two children share one.
 */
package com.welvazo.baseilertu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.ImageLoader;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.Group;
import com.welvazo.baseilertu.entity.User;
import com.welvazo.baseilertu.tab.TabU;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FriendsAdapter extends BaseExpandableListAdapter {

    private LayoutInflater layoutInflater;
    private List<TabU.Item> items = new ArrayList<>();
    public ImageLoader imageLoader;
    DateFormat fullDateFormat;
    DateFormat timeFormat;

    public FriendsAdapter(Context context, List<TabU.Item> items) {
        layoutInflater = LayoutInflater.from(context);
        this.items = items;
        imageLoader = new ImageLoader(context, R.drawable.default_user);
        fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        fullDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns a Group or a User depending on the section type, so a caller must check that
        // type before casting.
        return (items.get(groupPosition).getType().equals(TabU.ListType.Group)) ? items.get(groupPosition).getGroups().get(childPosition): items.get(groupPosition).getUsers().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Sums the children of every earlier section and adds the child position, which gives one
        // running number across the whole list. With sections of 3 and 2 children, child 1 of
        // section 1 gets id 3 + 1 = 4.
        long id = 0;
        for (int i = 0; i < groupPosition; i++) {
            if (items.get(i).getType().equals(TabU.ListType.Group)) id += items.get(i).getGroups().size();
            else id += items.get(i).getUsers().size();
        }
        return id + childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Reuse assumes every recycled child view carries the ViewHolder set in this branch.
        if (convertView == null) {
            // create a view
            convertView = layoutInflater.inflate(R.layout.lv_friends, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.friends_image);
            holder.name = (TextView) convertView.findViewById(R.id.friends_name);
            convertView.setTag(holder);
        } else {
            // reuse the holder stored in the view
            holder = (ViewHolder) convertView.getTag();
        }

        if (items.get(groupPosition).getType().equals(TabU.ListType.Group)) {
            Group item = items.get(groupPosition).getGroups().get(childPosition);
            // The g_ and u_ prefixes keep a group and a user with the same id apart as image keys.
            imageLoader.displayImage(holder.image, "g_" + item.getId(), item.getImagePath(), item.getImageUrl(), 128, 128);
            // A group named Team with 5 members shows as Team (5).
            holder.name.setText(item.getGroupName() + " (" + item.getTotalMember() + ")");
        } else {
            User item = items.get(groupPosition).getUsers().get(childPosition);
            imageLoader.displayImage(holder.image, "u_" + item.getId(), item.getImagePath(), item.getImageUrl(), 128, 128);
            holder.name.setText(Utils.getUserName(item));
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return (items.get(groupPosition).getType().equals(TabU.ListType.Group)) ? items.get(groupPosition).getGroups().size() : items.get(groupPosition).getUsers().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Header views keep no holder, so the TextView is looked up on every call.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.lv_header, parent, false);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.lv_header_text);

        if (items.get(groupPosition).getType().equals(TabU.ListType.Group)) {
            // The count is the size of the list that matches the section type. A user section
            // titled Friends with 4 users shows Friends (4).
            tv.setText(items.get(groupPosition).getTitle() + " (" + items.get(groupPosition).getGroups().size() + ")");
        } else {
            tv.setText(items.get(groupPosition).getTitle() + " (" + items.get(groupPosition).getUsers().size() + ")");
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Group ids are positions and child ids are running offsets, so both are tied to the
        // current order and sizes of the sections.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class ViewHolder {
        ImageView image;
        TextView name;
    }
}
