/*
 * Lets a teacher pick one class from the list passed in the launching intent and hands the pick
 * back as an activity result. initData reads the list and the starting index, dropping the first
 * entry when the list holds more than one and lowering the index to match. initView binds the list
 * to ClassListAdapter, which marks the row whose position equals selectedIndex. Tapping a row
 * moves selectedIndex and redraws, the save button returns the index with result code 9, and back
 * closes without a result.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.util.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClassListActivity extends CommonActivity {

	private ListView classListView;
	private ClassListAdapter classAdapter;
	private List<Map> classList = new ArrayList<Map>();
	/**
	 * Row index in the possibly shortened list, shared with the adapter; a negative value marks no
	 * row.
	 */
	private int selectedIndex;
	/**
	 * True when the first entry was removed, which changes how the index is mapped in and out.
	 */
	private boolean shifted;
	private ImageView backButton;
	private TextView saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_list);
		// initData must come first, since initView hands classList to the adapter.
		initData();
		initView();
	}

	@Override
	public void initData() {
		super.initData();

		// 获取老师所教班级列表
		classList = (List<Map>) getIntent().getSerializableExtra("classList");
        // The classList extra must be present. A single class keeps its only entry; three classes
        // show as two rows.
        shifted = classList.size() > 1;
        if(shifted) {
            classList.remove(0);
        }

		selectedIndex = getIntent().getIntExtra("selectIndex", -1);
		// For example, selectIndex 3 from the caller marks row 2 here. A missing extra gives -1,
		// or -2 once lowered, so no row is marked.
		if (shifted) {
			selectedIndex -= 1;
		}
	}

	@Override
	public void initView() {
		super.initView();
		setTitleBackAndSend(getResources().getString(R.string.home_ChooseAClass));

        // Finishing here skips setResult, so the caller receives the default cancelled result.
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        saveButton = (TextView) findViewById(R.id.title_bar_right_send);
		saveButton.setText(getResources().getString(R.string.home_save));
		saveButton.setOnClickListener(this);

		classListView = (ListView) findViewById(R.id.lv_class_list);
		classAdapter = new ClassListAdapter(activity);
		classAdapter.setItems(classList);
		classListView.setAdapter(classAdapter);
		classListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position counts rows of the shortened list, the same scale selectedIndex
						// uses.
						selectedIndex = position;
						// Redraws the visible rows so the old mark is cleared and the new one
						// drawn.
						classAdapter.notifyDataSetChanged();
					}
				});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_bar_right_send:
			Intent intent = new Intent();
			// The returned index counts rows of this shortened list. It is not raised back by one;
			// the callers add one, so an unshortened list returns it one lower.
			intent.putExtra("selectIndex", shifted ? selectedIndex : selectedIndex - 1);
			// The result code is 9, not RESULT_OK, so the caller must test for 9 to read the pick.
			setResult(9, intent);
			finish();
			break;
		default:
			break;

		}
	}

	@Override
	public void initEvents() {
		super.initEvents();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class ClassListAdapter extends MapListAdapter {
		public ClassListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map class_ = items.get(position);
		    ClassItemViewHolder viewHolder = null;
		    // A recycled row keeps its holder in the tag, so findViewById runs only once per
		    // inflated row.
		    if (convertView == null) {
		        convertView = inflater.inflate(R.layout.class_list_item, null);
                viewHolder = new ClassItemViewHolder();
                viewHolder.classNameView = (TextView) convertView.findViewById(R.id.tv_class_name);
                viewHolder.selectedView = (ImageView) convertView.findViewById(R.id.iv_selected);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ClassItemViewHolder) convertView.getTag();
            }
            viewHolder.classNameView.setText(MapUtil.getStringOrEmpty(class_, "className"));
            // Compared against the activity's selectedIndex on every draw, so changing that field
            // and notifying is enough to move the mark.
            if (selectedIndex == position) {
                viewHolder.selectedView.setImageResource(R.mipmap.icon_xuanze_pre);
            } else {
                viewHolder.selectedView.setImageResource(R.mipmap.icon_xuanze_nor);
            }
			return convertView;
		}
	}

	class ClassItemViewHolder {
		TextView classNameView;
		ImageView selectedView;
	}
}
