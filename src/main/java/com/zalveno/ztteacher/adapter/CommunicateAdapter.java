/*
 * Lists Person rows grouped by the first character of their pinyin, each with a photo and a name,
 * and expands a row on tap into a nested list of that person's relationship contacts. getView
 * builds a fresh row and holder for every call and shows the initial header only on the first
 * person with that initial. Each row gets a click listener that toggles the holder's expanded
 * flag. Expanding fills the inner ParentContactAdapter with the getRelationshipList maps, whose
 * rows confirm through a ConfirmDialog before dialling or texting the "mobile" value. Dialling
 * needs CALL_PHONE; without it, EasyPermissions requests it with request code 123.
 */
package com.zalveno.ztteacher.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.model.Person;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class CommunicateAdapter extends BaseAdapter {
	/**
	 * Request code the hosting Activity receives in its permission result when CALL_PHONE is
	 * requested.
	 */
	private static final int CALL_PHONE_REQUEST_CODE = 123;
	private LayoutInflater inflater;
	private List<Person> items;
	private Context context;
	protected ImageLoader imageLoader=ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;
	/**
	 * Replaced by a new adapter each time any row expands.
	 */
	private ParentContactAdapter parentAdapter;
	/**
	 * One flag shared by every row. Each row keeps its own expansion state in its holder.
	 */
	private boolean expanded = false;
	/**
	 * Keeps the caller's list itself rather than a copy. Images are set up with no memory or disk
	 * cache, with head_man shown while loading, for empty URIs and on failure, and with RGB_565 at
	 * two bytes per pixel.
	 */
	public CommunicateAdapter(Context context, List<Person> items) {
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
		// 使用DisplayImageOption.Builder()创建DisplayImageOptions
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.head_man)
				.showImageForEmptyUri(R.mipmap.head_man)
				.showImageOnFail(R.mipmap.head_man)
				.cacheInMemory(false)
				.cacheOnDisk(false)
				.considerExifParams(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(0)).build();// 构建完成
	}
	
	public int getCount() {
		return items.size();
	}
	
	public Object getItem(int positon) {
		return items.get(positon);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Person person = items.get(position);
		// A new row and holder are made on every call and convertView is ignored, so a row rebuilt
		// by scrolling starts collapsed with expanded false.
		final CommunicateHolder tagged = new CommunicateHolder();
		View view = inflater.inflate(R.layout.communicate_list_item, null);
		tagged.initialView = (TextView) view.findViewById(R.id.tv_lv_item_tag);
		tagged.nameView = (TextView) view.findViewById(R.id.tv_lv_item_name);
		tagged.headImage = (CircleImageView) view.findViewById(R.id.iv_lv_item_head);
		tagged.expandIcon = (ImageView)view.findViewById(R.id.iv_expand);
		tagged.kidLayout = (RelativeLayout)view.findViewById(R.id.rl_kid_layout);
		// The position is stored on the tapped layout and read back inside the listener.
		tagged.kidLayout.setTag(position);
		tagged.lineView = (ImageView)view.findViewById(R.id.communicate_line);
		tagged.parentLayout = (LinearLayout)view.findViewById(R.id.ll_parent_contact);
		tagged.contactList = (ListView)view.findViewById(R.id.parent_contact_list);
		view.setTag(tagged);
		// getFirstPinYin must be non-empty. The header appears only where this row is the first
		// index with the same first character; that comparison is case-sensitive while the header
		// text is upper-cased.
		if (position == findPositionByInitial(person.getFirstPinYin().charAt(0))) {
			CommunicateHolder holder = (CommunicateHolder) view.getTag();
			holder.initialView.setVisibility(View.VISIBLE);
			holder.initialView.setText(String.valueOf(person.getFirstPinYin().toUpperCase().charAt(0)));
		} else {
			CommunicateHolder holder = (CommunicateHolder) view.getTag();
			holder.initialView.setVisibility(View.GONE);
		}
		imageLoader.displayImage(""+person.getKidPhoto(), tagged.headImage, displayOptions);
		tagged.nameView.setText(person.getName());
		tagged.expandIcon.setImageResource(R.mipmap.icon_more);
		tagged.kidLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final int position = (int)v.getTag();
				if(!tagged.expanded){
					tagged.expanded = true;
					List<Map> parentContacts = items.get(position).getRelationshipList();
					// With no contacts the row still switches to the expanded icon, but nothing
					// extra is shown.
					if(parentContacts != null && parentContacts.size() > 0){
						tagged.lineView.setVisibility(View.VISIBLE);
						tagged.parentLayout.setVisibility(View.VISIBLE);
						tagged.contactList.setVisibility(View.VISIBLE);
						parentAdapter = new ParentContactAdapter(context);
						parentAdapter.setItems(parentContacts);
						tagged.contactList.setAdapter(parentAdapter);
					}
					tagged.expandIcon.setImageResource(R.mipmap.icon_more_2);
				}else{
					tagged.expanded = false;
					tagged.lineView.setVisibility(View.GONE);
					tagged.parentLayout.setVisibility(View.GONE);
					tagged.expandIcon.setImageResource(R.mipmap.icon_more);
				}
				
			}
		});
		return view;

	}
	
	/**
	 * Linear scan returning the first index whose pinyin starts with section, or -1. For example,
	 * with initials a, a, b a lookup of 'b' returns 2. It runs for every bound row, so binding a
	 * row costs time proportional to the list size.
	 */
	public int findPositionByInitial(int section) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getFirstPinYin().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}
	
	class CommunicateHolder {
		TextView initialView;
		CircleImageView headImage;
		TextView nameView;
		ImageView expandIcon;
		RelativeLayout kidLayout;
		ImageView lineView;
		LinearLayout parentLayout;
		ListView contactList;
		boolean expanded;
	}
	
	/**
	 * Inside this class, items refers to the inherited map list, which shadows the outer Person
	 * list; each map supplies "photoUrl", "name", "nickName" and "mobile".
	 */
	class ParentContactAdapter extends MapListAdapter{
		public ParentContactAdapter(Context context) {
			super(context);
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			ParentContactHolder holder;
			// Unlike the outer adapter, this one reuses convertView and keeps the child views in
			// the holder.
			if(convertView == null){
				holder = new ParentContactHolder();
				convertView = inflater.inflate(R.layout.parent_contact_list_item, null);
				holder.icon = (ImageView)convertView.findViewById(R.id.iv_lv_item_head);
				holder.nameText = (TextView)convertView.findViewById(R.id.tv_lv_item_name);
				holder.telText = (TextView)convertView.findViewById(R.id.tv_lv_item_tel);
				holder.callButton = (ImageView)convertView.findViewById(R.id.iv_tel);
				holder.callButton.setTag(position);
				holder.smsButton = (ImageView)convertView.findViewById(R.id.iv_message);
				holder.smsButton.setTag(position);
				convertView.setTag(holder);
			}else{
				holder = (ParentContactHolder) convertView.getTag();
			}
			// The tags are set again on every bind because a recycled row may have been created
			// for another position.
			holder.callButton.setTag(position);
			holder.smsButton.setTag(position);
			String url = MapUtil.getStringOrEmpty(items.get(position), "photoUrl");
			imageLoader.displayImage(""+url, holder.icon, displayOptions);
			// Shows name and nickName joined by a hyphen.
			holder.nameText.setText(MapUtil.getStringOrEmpty(items.get(position), "name") + "-" + MapUtil.getStringOrEmpty(items.get(position), "nickName"));
			holder.telText.setText(MapUtil.getStringOrEmpty(items.get(position), "mobile"));
			holder.callButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The position is read from the tag at click time, so it matches the data the
					// row currently shows.
					final int position = (int)v.getTag();
					ConfirmDialog confirm = new ConfirmDialog(CommunicateAdapter.this.context);
					confirm.setMessage("确定拨打" + items.get(position).get("name") + "的电话?");
					confirm.dialog.show();
					confirm.setOnConfirmListener(new ConfirmDialog.ConfirmListener(){

						@Override
						public void ok() {
							// Runs only after the user confirms the dialog.
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:" + items.get(position).get("mobile")));
							// The call intent starts only when CALL_PHONE is granted; otherwise
							// the permission request casts context to an Activity.
							if (EasyPermissions.hasPermissions(CommunicateAdapter.this.context, Manifest.permission.CALL_PHONE)) {
								CommunicateAdapter.this.context.startActivity(intent);
							} else {
								EasyPermissions.requestPermissions((Activity) CommunicateAdapter.this.context, "需要拨打电话权限",
										CALL_PHONE_REQUEST_CODE, Manifest.permission.CALL_PHONE);
							}
						}
						
					});
				}
			});
			holder.smsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final int position = (int)v.getTag();
					ConfirmDialog confirm = new ConfirmDialog(CommunicateAdapter.this.context);
					confirm.setMessage("确定给" + items.get(position).get("name") + "发送短信?");
					confirm.dialog.show();
					confirm.setOnConfirmListener(new ConfirmDialog.ConfirmListener(){

						@Override
						public void ok() {
							// ACTION_SENDTO with an smsto: URI opens a messaging app with the
							// number filled in, so no permission check is made here.
							Intent intent = new Intent(
									Intent.ACTION_SENDTO, Uri.parse("smsto:" + items.get(position).get("mobile")));
							CommunicateAdapter.this.context.startActivity(intent);						
						}
						
					});
				}
			});
			
			return convertView;
		}
		
		class ParentContactHolder{
			ImageView icon;
			TextView nameText;
			TextView telText;
			ImageView callButton;
			ImageView smsButton;
		}
	}
	
}
