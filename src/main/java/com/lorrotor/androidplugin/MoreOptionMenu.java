/*
 * Shows a grid of share actions in the chat input. The constructor builds a fixed item list of
 * report, bookmark and equip entries, plus photo unless UnityChatPlugin.isIcp is set, and resolves
 * icon ids and localized labels once. The adapter renders each item as an icon-and-text cell whose
 * click calls the ChatInputActionListener given to setInputAction. setInputAction must be called
 * before any cell is tapped.
 */
package com.lorrotor.androidplugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

public class MoreOptionMenu extends GridView {
	private ItemInfo[] itemList;
	private ChatInputBar.ChatInputActionListener inputAction;
	
	/**
	 * Resolves the drawable id and localized text once, when the item is created.
	 */
	private class ItemInfo {
		public ItemInfo(String icon, String text, OnClickListener clickListener) {
			this.icon = Utility.getDrawableId(getContext(), icon);
			this.text = UnityChatPlugin.getLanguage(text);
			this.clickListener = clickListener;
		}
		int icon;
		String text;
		OnClickListener clickListener;
	}
	
	/**
	 * Cached in each cell's tag so recycled cells skip looking up their child views again.
	 */
	private class Holder {
		ImageView iconView;
		TextView textView;
	}
	
	/**
	 * Each listener reads inputAction at click time, so an action set after construction still
	 * takes effect.
	 */
	public OnClickListener shareCoordClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			inputAction.startChooseCoord();
		}
	};
	
	public OnClickListener shareMailClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			inputAction.startChooseMail();
		}
	};
	
	public OnClickListener sharePhotoClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			inputAction.startChoosePhoto();
		}
	};
	
	public OnClickListener shareEquipClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			inputAction.startChooseEquip();
		}
	};
	
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return itemList.length;
		}

		@Override
		public Object getItem(int position) {
			return itemList[position];
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, so items cannot be told apart by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A cell is inflated only when no recycled view is given; otherwise the cached holder
			// is reused.
			if(convertView == null) {
				convertView = Utility.inflateView(parent.getContext(), "more_option_item");
				holder = new Holder();
				holder.iconView = (ImageView) Utility.getViewByName(convertView, "iv_more_option_item");
				holder.textView = (TextView) Utility.getViewByName(convertView, "tv_more_option_item");
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			ItemInfo itemInfo = itemList[position];
			holder.iconView.setImageResource(itemInfo.icon);
			holder.textView.setText(itemInfo.text);
			// The listener is set on every bind, because a recycled cell may still hold another
			// item's listener.
			convertView.setOnClickListener(itemInfo.clickListener);
			
			return convertView;
		}
	};

	public MoreOptionMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (UnityChatPlugin.isIcp) {
			itemList = new ItemInfo[]{
					new ItemInfo("ico_report", "chat_share_report", shareMailClick),
					new ItemInfo("ico_bookmark", "strategy_tips5", shareCoordClick),
					new ItemInfo("ico_equip", "item_type_equip", shareEquipClick)};
		} else {
			itemList = new ItemInfo[]{
					new ItemInfo("ico_report", "chat_share_report", shareMailClick),
					new ItemInfo("ico_bookmark", "strategy_tips5", shareCoordClick),
					new ItemInfo("ico_equip", "item_type_equip", shareEquipClick),
					new ItemInfo("ico_image", "chat_share_photo", sharePhotoClick)};
		}
		
		// itemList must already be assigned here, because the adapter reads it for its count.
		setAdapter(adapter);
	}
	
	public synchronized void setInputAction(ChatInputBar.ChatInputActionListener actionListener) {
		inputAction = actionListener;
	}
}
