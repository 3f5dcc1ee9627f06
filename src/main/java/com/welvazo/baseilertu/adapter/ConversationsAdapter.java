/*
 * Fills a ListView with one row per conversation, showing its image, name, new-message counter,
 * last message and the time that message arrived. The list given to the constructor is held by
 * reference until switchItems replaces it and triggers a redraw. getView either inflates a row or
 * reuses a recycled one through its ViewHolder tag. It then rewrites every field, so nothing from
 * the row's previous conversation is left behind. Timestamps are parsed with the GMT full-date
 * format and printed again as hours and minutes.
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
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.Conversation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ConversationsAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private List<Conversation> items = new ArrayList<>();
    public ImageLoader imageLoader;
    DateFormat fullDateFormat;
    DateFormat timeFormat;

    public ConversationsAdapter(Context context, List<Conversation> items) {
        layoutInflater = LayoutInflater.from(context);
        this.items = items;
        imageLoader = new ImageLoader(context, R.drawable.default_user);
        // The stored timestamp is read as GMT, while timeFormat keeps the default time zone. A
        // stored time of 14:05:30.250 therefore shows as 14:05 on a GMT device and as 16:05 in a
        // zone two hours ahead.
        fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        fullDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Conversation getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when switchItems swaps in a list in a different
        // order.
        return position;
    }

    /**
     * Keeps the given list itself. notifyDataSetChanged makes the attached list view ask for the
     * count and the rows again.
     */
    public void switchItems(List<Conversation> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Conversation item = items.get(position);
        ViewHolder holder;

        // The instanceof test also rejects a null tag, so a recycled view without a holder is
        // inflated fresh.
        if (convertView != null && (convertView.getTag() instanceof ViewHolder)) {
            // reuse the holder stored in the view
            holder = (ViewHolder) convertView.getTag();
        } else {
            // create a view
            convertView = layoutInflater.inflate(R.layout.lv_conversations, parent, false);
            holder = new ViewHolder();
            holder.conversationImage = (ImageView) convertView.findViewById(R.id.conversations_image);
            holder.conversationName = (TextView) convertView.findViewById(R.id.conversations_name);
            holder.totalNewMessage = (TextView) convertView.findViewById(R.id.conversations_totalNewMessage);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.conversations_lastMessage);
            holder.lastRecieved = (TextView) convertView.findViewById(R.id.conversations_lastRecieved);
            convertView.setTag(holder);
        }

        // handle conversationImage
        imageLoader.displayImage(holder.conversationImage, (item.getConversationType() == Conversation.ConversationType.Group ? "g_" : "u_") + item.getId(), item.getImagePath(), item.getImageUrl(), 128, 128);
        // The image key above is prefixed g_ for groups and u_ otherwise, so a group and a user
        // that share id 7 get the distinct keys g_7 and u_7.
        holder.conversationName.setText(item.getName());

        Utils.setNewNotification(holder.totalNewMessage, item.getTotalNewMessage());

        // With no last message both texts are cleared; otherwise a recycled row would keep the
        // previous conversation's message and time.
        if (!item.getLastMessage().isEmpty()){
            holder.lastMessage.setText(item.getLastMessage());
            try {
                // A timestamp that fails to parse is logged and its time cleared. It does not stop
                // the rest of the row from being filled.
                holder.lastRecieved.setText(timeFormat.format(fullDateFormat.parse(item.getLastRecieved())));
            } catch (Exception ex) {
                ex.printStackTrace();
                holder.lastRecieved.setText("");
            }
        } else {
            holder.lastMessage.setText("");
            holder.lastRecieved.setText("");
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView conversationImage;
        TextView conversationName;
        TextView totalNewMessage;
        TextView lastMessage;
        TextView lastRecieved;
    }
}
