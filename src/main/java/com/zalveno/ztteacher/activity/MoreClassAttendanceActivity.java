/*
 * Lists attendance figures for every class the caller passes in, one row per class. initData takes
 * the list from the "allDate" extra, and initView hands it unchanged to ClassAttendanceAdapter, so
 * nothing is fetched from the network here. Each row shows the values under classname,
 * allkidcount, inkidcount and kql for that class's map.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
* @Description :班级出勤数据
*/
public class MoreClassAttendanceActivity extends CommonActivity {

    private ImageView backButton;

    private List<Map> classes = new ArrayList<>();
    private ListView classListView;
    private ClassAttendanceAdapter classAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_class_attendance);
        initData();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        // The extra must hold a serializable list of maps; the unchecked cast replaces the empty
        // list this field started with.
        classes=(List<Map>) getIntent().getSerializableExtra("allDate");
    }


    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_AttendanceDataForAllClasses));
        backButton = ((ImageButton)findViewById(R.id.title_bar_back));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        classListView = (ListView)findViewById(R.id.lv_class_list);
        classAdapter = new ClassAttendanceAdapter(activity);
        // Items are set before the adapter is attached, so the first layout already has every row.
        classAdapter.setItems(classes);
        classListView.setAdapter(classAdapter);
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    class ClassAttendanceAdapter extends MapListAdapter {

        public ClassAttendanceAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ClassAttendanceViewHolder holder = null;
            if(null == convertView) {
                convertView = inflater.inflate(R.layout.item_class_attendance, null);
                holder = new ClassAttendanceViewHolder();
                holder.classNameText = (TextView)convertView.findViewById(R.id.tv_class_name);
                holder.shouldText = (TextView)convertView.findViewById(R.id.tv_should_num);
                holder.actualText = (TextView)convertView.findViewById(R.id.tv_actual_num);
                holder.rateText=(TextView)convertView.findViewById(R.id.tv_clas_radio);
                convertView.setTag(holder);
            }
            else {
                holder = (ClassAttendanceViewHolder)convertView.getTag();
            }
            // Concatenating with an empty string turns each value into text, and a key that is
            // missing from the map shows as the word null.
            holder.classNameText.setText(items.get(position).get("classname")+"");
            holder.shouldText.setText(items.get(position).get("allkidcount")+"");
            holder.actualText.setText(items.get(position).get("inkidcount")+"");
            holder.rateText.setText(items.get(position).get("kql")+"");


            return convertView;
        }
    }

    class ClassAttendanceViewHolder {
        TextView classNameText;
        TextView shouldText;
        TextView actualText;
        TextView rateText;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
