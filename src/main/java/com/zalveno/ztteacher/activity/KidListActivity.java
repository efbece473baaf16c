/*
 * Shows the kid list passed in by the caller and lets the user pick rows, then returns the chosen
 * positions to the caller. initData reads the list, the mode and any earlier selection from the
 * Intent before initView builds the list, because both the adapter and the click handler use
 * selectedIndexes. A tap either toggles one position (mode "more") or replaces the selection with
 * one position. The 完成 button sends the positions back under "list" with result code 10, while the
 * back button closes without a result.
 */
package com.zalveno.ztteacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.KidListAdapter;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 班级小孩列表
 */
public class KidListActivity extends CommonActivity {

    private KidListAdapter adapter;
    private ListView listView;
    private ImageView backButton;
    private TextView sendButton;
    private List<Map> kidList;
    private String chooseMode;//选择模式，"more":多选，其他为单选
    /**
     * Positions into kidList, in tap order. The same list object is handed to KidListAdapter and
     * then changed in place by the click handler, with notifyDataSetChanged called after each
     * change.
     */
    private ArrayList<Integer> selectedIndexes = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_list);
        initData();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        // Must run before initView, which calls kidList.size(). The cast is unchecked, so the
        // caller must send a List of Map under "kidList".
        kidList = (List<Map>) getIntent().getSerializableExtra("kidList");
        chooseMode = getIntent().getStringExtra("chose");
        ArrayList<Integer> indexes = getIntent().getIntegerArrayListExtra("listIndex");
        // Without a "listIndex" extra the selection starts empty. With one, the caller's list
        // becomes the working selection, so earlier picks are kept and returned again unless the
        // user changes them.
        if (indexes != null) {
            selectedIndexes = indexes;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackAndSend(getResources().getString(R.string.kidworks_send_title));
        //左侧按钮
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //右侧按钮
        sendButton = (TextView) findViewById(R.id.title_bar_right_send);
        sendButton.setText(R.string.done);
        sendButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.lv_class_list);
        // With an empty list no adapter or click handler is set, so 完成 returns the incoming
        // selection unchanged.
        if (kidList.size() > 0) {

            adapter = new KidListAdapter(kidList, selectedIndexes, activity);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only the exact string "more" turns on multi-select. A null or any other
                    // "chose" value keeps at most one position, the last one tapped.
                    if ("more".equals(chooseMode)) {
                        // 打开/关闭选中状态
                        if (selectedIndexes.contains(position)) {
                            // Removal uses remove(int) with index i, so the entry whose value
                            // matches is removed rather than the element at index position. For
                            // example, with [4, 1] and a tap on row 1, i = 1 matches and is
                            // removed, leaving [4].
                            for (int i = 0; i < selectedIndexes.size(); i++) {
                                if (position == selectedIndexes.get(i)) {
                                    selectedIndexes.remove(i);
                                }
                            }
                        } else {
                            selectedIndexes.add(position);
                        }
                        adapter.notifyDataSetChanged();
                    }else {
                        // 只选中当前
                        selectedIndexes.clear();
                        selectedIndexes.add(position);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        } else {
            ToastUtils.showLong(activity, "获取孩子列表失败");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_right_send://完成按钮，返回选中的位置
                Intent intent1 = new Intent();
                intent1.putExtra("list", selectedIndexes);
                // The caller must look for result code 10 and the key "list". The
                // ArrayList<Integer> goes as a Serializable extra.
                setResult(10, intent1);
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
}
