/*
 * Builds the list adapter for an option dialog's rows: each Item shows its text through toString,
 * and getView adds its icon at the left of the platform's dialog row layout.
 */
package com.welvazo.baseilertu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * Rows of an option dialog: a text with an icon beside it (icon id 0: no icon).
 */
public class CustomAdapter {

	public static class Item {
		public final String text;
		public final int icon;

		public Item(String text, int icon) {
			this.text = text;
			this.icon = icon;
		}

		/**
		 * ArrayAdapter fills the row's text view from this value.
		 */
		@Override
		public String toString() {
			return text;
		}
	}

	public static ListAdapter getAdapter(Context context, final Item[] items) {
		// 12 dp in pixels, e.g. 24 at density 2.0; the cast drops any fraction.
		final int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		return new ArrayAdapter<Item>(context, android.R.layout.select_dialog_item, android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				// Icon id 0 here leaves the row without an icon.
				textView.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
				textView.setCompoundDrawablePadding(padding);
				return view;
			}
		};
	}
}
