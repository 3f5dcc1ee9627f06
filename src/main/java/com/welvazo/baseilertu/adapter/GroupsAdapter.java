/*
 * Fills a ListView with one row per group, showing its image, name and member count. The list
 * passed to the constructor is held by reference and read on every call. getView inflates a row or
 * reuses a recycled one through the ViewHolder kept in its tag. Every field is rewritten on each
 * bind, so a recycled row never keeps data from an earlier group.
 */
package com.welvazo.baseilertu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.ImageLoader;
import com.welvazo.baseilertu.entity.Group;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GroupsAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private List<Group> items = new ArrayList<>();
    public ImageLoader imageLoader;
    DateFormat fullDateFormat;
    DateFormat timeFormat;

    public GroupsAdapter(Context context, List<Group> items) {
        layoutInflater = LayoutInflater.from(context);
        this.items = items;
        // Passes the default_group drawable, where the conversation and friends adapters pass
        // default_user.
        imageLoader = new ImageLoader(context, R.drawable.default_group);
        fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        fullDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Group getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they shift if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Group item = items.get(position);
        ViewHolder holder;

        // A null or foreign tag fails the instanceof test and leads to a fresh inflate.
        if (convertView != null && (convertView.getTag() instanceof ViewHolder)) {
            // reuse the holder stored in the view
            holder = (ViewHolder) convertView.getTag();
        } else {
            // create a view
            convertView = layoutInflater.inflate(R.layout.lv_groups, parent, false);
            holder = new ViewHolder();
            holder.groupImage = (ImageView) convertView.findViewById(R.id.groups_image);
            holder.groupName = (TextView) convertView.findViewById(R.id.groups_name);
            holder.totalMember = (TextView) convertView.findViewById(R.id.groups_totalMember);
            convertView.setTag(holder);
        }

        // handle groupImage
        imageLoader.displayImage(holder.groupImage, "g_" + item.getId(), item.getImagePath(), item.getImageUrl(), 128, 128);
        // The image key above is g_ plus the group id, the same string FriendsAdapter builds for a
        // group, so both adapters ask their loaders for the same key per group.
        holder.groupName.setText(item.getGroupName());
        // String.valueOf turns the count into text, so a group of 12 members shows 12.
        holder.totalMember.setText(String.valueOf(item.getTotalMember()));

        return convertView;
    }

    private class ViewHolder {
        ImageView groupImage;
        TextView groupName;
        TextView totalMember;
    }
}
