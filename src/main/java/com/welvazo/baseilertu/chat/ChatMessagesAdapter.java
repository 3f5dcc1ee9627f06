/*
 * Renders chat rows from a list shared with the chat screen, which must call notifyDataSetChanged
 * after changing that list. Info rows are inflated fresh each time. Other rows use either a left
 * layout with the sender's picture, name and time, or a right layout that shows the time or a
 * resend button depending on status. Each message row's content area then gets a text or image
 * view, created on demand and found again by id when the row is recycled.
 */
package com.welvazo.baseilertu.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.common.ImageLoader;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.ChatMessage;

import java.util.List;

public class ChatMessagesAdapter extends BaseAdapter {
	protected final Context context;
	private final LayoutInflater layoutInflater;
	protected final List<ChatMessage> items;

	public ImageLoader imageLoader;

	/**
	 * items is kept by reference, so the caller's later edits show up here.
	 */
	public ChatMessagesAdapter(Context context, List<ChatMessage> items) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.items = items;
		this.imageLoader = new ImageLoader(context, R.drawable.default_user);
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View _convertView = convertView;
		ChatMessage item = items.get(position);
		// Info rows never reuse convertView, and their view has no holder tag, so the instanceof
		// checks below inflate a fresh view when such a view is recycled.
		if (item.getMessageType().equals(MessageType.Info)) {
			_convertView = layoutInflater.inflate(R.layout.chat_info_delimiter, parent, false);
			TextView txtDateDelimiter = (TextView) _convertView.findViewById(R.id.chat_txtInfo);
			txtDateDelimiter.setText(item.getMessage());
		} else {

			if (item.isLeftSide()) {
				LeftViewHolder holder;
				// The tag type shows whether a recycled view was built from this layout; any other
				// view is replaced by a fresh inflation.
				if (_convertView != null && _convertView.getTag() instanceof LeftViewHolder) {
					holder = (LeftViewHolder) _convertView.getTag();
				} else {
					_convertView = layoutInflater.inflate(R.layout.chat_on_the_left, parent, false);
					holder = new LeftViewHolder();
					holder.image = (ImageView) _convertView.findViewById(R.id.chat_userImg);
					holder.username = (TextView) _convertView.findViewById(R.id.chat_username);
					holder.time = (TextView) _convertView.findViewById(R.id.chat_time);
					_convertView.setTag(holder);
				}
				// Sender pictures are keyed by "u_" plus the user id and requested at 128 by 128.
				imageLoader.displayImage(holder.image, "u_" + item.getSender().getId(),
						item.getSender().getImagePath(), item.getSender().getImageUrl(),
						128, 128);
				holder.username.setText(Utils.getUserName(item.getSender()));
				holder.time.setText(item.getSendTime());
			} else {
				RightViewHolder holder;
				if (_convertView != null && _convertView.getTag() instanceof RightViewHolder) {
					holder = (RightViewHolder) _convertView.getTag();
				} else {
					_convertView = layoutInflater.inflate(R.layout.chat_on_the_right, parent, false);
					holder = new RightViewHolder();
					holder.time = (TextView) _convertView.findViewById(R.id.chat_time);
					holder.resend = (ImageButton) _convertView.findViewById(R.id.chat_resend);
					_convertView.setTag(holder);
				}
				// A recycled row may still show the resend button of a failed message.
				holder.resend.setVisibility(View.GONE);
				// Only Sent messages show a time; Failed ones show the resend button, and Sending
				// ones show neither.
				if (item.getMessageStatus().equals(MessageStatus.Sent)) {
					holder.time.setText(item.getSendTime());
					holder.time.setVisibility(View.VISIBLE);
				} else {
					holder.time.setVisibility(View.GONE);
					if (item.getMessageStatus().equals(MessageStatus.Failed)) {
						holder.resend.setVisibility(View.VISIBLE);
					}
				}
			}

			// display each message
			ViewGroup messageView = (ViewGroup) _convertView.findViewById(R.id.chat_message);
			// Text and image content views are added at runtime with fixed ids, so a recycled
			// row's existing view can be found and reused or removed.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			switch (item.getMessageType()) {
			case Text:
				// A recycled row may still hold an image message's view.
				messageView.removeView(messageView.findViewById(R.id.chat_msg_image));
				TextView textView = (TextView) messageView.findViewById(R.id.chat_msg_text);
				if (textView == null) {
					textView = new TextView(context);
					textView.setId(R.id.chat_msg_text);
					textView.setLayoutParams(params);
					textView.setText(item.getMessage());
					messageView.addView(textView);
				} else {
					textView.setText(item.getMessage());
				}
				break;
			case Image:
				// Removes a leftover text view before reusing or adding the image view.
				messageView.removeView(messageView.findViewById(R.id.chat_msg_text));
				ImageView imageView = (ImageView) messageView.findViewById(R.id.chat_msg_image);
				if (imageView == null) {
					imageView = new ImageView(context);
					imageView.setId(R.id.chat_msg_image);
					imageView.setLayoutParams(params);
					messageView.addView(imageView);
				}
				break;
			default:
				break;
			}
		}
		return _convertView;
	}

	/**
	 * Views of a left-layout row, cached in the row's tag.
	 */
	private class LeftViewHolder {
		private ImageView image;
		private TextView username, time;
	}

	private class RightViewHolder {
		private ImageButton resend;
		private TextView time;
	}
}
