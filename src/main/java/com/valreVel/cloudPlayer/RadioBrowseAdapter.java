/*
 * Binds radio browse items into a RecyclerView as two view types, section headers and station
 * rows, using each layout resource id as the view type. Stable ids come from hashing the guide id
 * or, when it is empty, the text. Clicks are wired only on station rows and pass the holder's
 * currently bound item to the listener.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.helpers.RadioTimeHelper;

import unnamed.DimensionUtils;
import unnamed.ItemListAdapter;
import unnamed.LocalizedStrings;

public class RadioBrowseAdapter extends ItemListAdapter<RadioTimeHelper.BrowseItem, RadioBrowseAdapter.RadioItemViewHolder> {
	public OnItemClickListener listener = null;

	public interface OnItemClickListener {
		void onItemClick(RadioTimeHelper.BrowseItem item);
	}

	public RadioBrowseAdapter(OnItemClickListener listener) {
		super();

		this.listener = listener;
		setHasStableIds(true);
	}

	@Override
	public long getItemId(int position) {
		RadioTimeHelper.BrowseItem item = getItem(position);
		return (TextUtils.isEmpty(item.guide_id) ? item.text : item.guide_id).hashCode();
	}

	public static class RadioItemViewHolder extends RecyclerView.ViewHolder {
		public final TextView titleView;
		public final TextView subtitleView;
		public final TextView formatView;
		public final ImageView imageView;

		/**
		 * Set on every bind, so the click listener created once per holder reports whichever item
		 * the recycled row now shows.
		 */
		public RadioTimeHelper.BrowseItem currentItem;
		public RadioItemViewHolder(View itemView) {
			super(itemView);

			titleView = (TextView)itemView.findViewById(R.id.line1);
			subtitleView = (TextView)itemView.findViewById(R.id.line2);
			formatView = (TextView)itemView.findViewById(R.id.bitrate);
			imageView = (ImageView)itemView.findViewById(R.id.image);
		}
	}

	@Override
	public int getItemViewType(int position) {
		RadioTimeHelper.BrowseItem item = getItem(position);
		// The layout id doubles as view type, so onCreateViewHolder inflates viewType directly.
		return item.isHeader ? R.layout.list_section : R.layout.list_item_radio;
	}

	@Override
	public void onBindViewHolder(RadioItemViewHolder holder, int position) {
		Context context = holder.itemView.getContext().getApplicationContext();
		RadioTimeHelper.BrowseItem item = getItem(position);
		holder.currentItem = item;

		if(item.isHeader) {
			holder.titleView.setText(LocalizedStrings.getLocalizedText(context, item.text));
		} else {
			holder.titleView.setText(item.text);

			String format = item.getFormat();
			if(format != null) {
				holder.formatView.setVisibility(View.VISIBLE);
				holder.formatView.setText(format);
			}
			else
				holder.formatView.setVisibility(View.GONE);

			String subtext = item.getSubtext();

			// Hiding the subtitle's parent collapses the whole subtitle group, not just the text.
			final View vGroup = (View)holder.subtitleView.getParent();
			if(TextUtils.isEmpty(subtext))
				vGroup.setVisibility(View.GONE);
			else {
				vGroup.setVisibility(View.VISIBLE);
				holder.subtitleView.setText(subtext);
			}

			if(item.image == null) {
				holder.imageView.setVisibility(View.GONE);
				// Clearing the drawable stops a recycled row from showing the previous station's
				// image.
				holder.imageView.setImageDrawable(null);
			}
			else {
				int size = DimensionUtils.getImageSize(holder.imageView);
				holder.imageView.setVisibility(View.VISIBLE);
				// Picasso loads a square image of the view's size, center-cropped.
				App.getPicasso(context).load(item.image).resize(size, size).centerCrop().into(holder.imageView);
			}
		}
	}

	@Override
	public RadioItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View root = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
		final RadioItemViewHolder holder = new RadioItemViewHolder(root);
		// Only station rows get a click listener; headers are not clickable.
		if(viewType == R.layout.list_item_radio) {
			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onItemClick(holder.currentItem);
				}
			});
		}

		return holder;
	}


}
