/*
 * Lets the user pick message recipients from one list, either teachers or the children of one
 * class, depending on the "from" extra. Picks are stored as list positions in selectedIndexes.
 * When an "indexClass" extra is given, the positions are also written back into the caller's
 * indexMap at that class's slot. Tapping a row toggles its position and refreshes the count on the
 * confirm button. Confirming returns the indexMap to the caller with result code 10.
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
import com.zalveno.ztteacher.adapter.ContactSelectAdapter;
import com.zalveno.ztteacher.util.MapUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//群发、特定成员的接收对象选择界面，老师或家长分list
public class SendObjectDetailActivity extends CommonActivity{
    private ImageView backButton;
    private TextView selectButton;
    private List<Map> teacherList;
    private Map kidData;
    private ListView listView13;
    private List<Map> kidList;
    private ContactSelectAdapter adapter;
    private String from, className;
    /**
     * Positions of the selected rows in the shown list, not IDs.
     */
    private ArrayList<Integer> selectedIndexes = new ArrayList<>();
    /**
     * One entry per class, each holding "indexClass" and its "listIndex" position list. It comes
     * from the caller and is returned to it.
     */
    private List<Map> indexMap = new ArrayList<>();
    /**
     * -1 when no class slot is given; then the selections are not written into indexMap.
     */
    private int classIndex;
    private ArrayList<Integer> initialSelection = new ArrayList<>();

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
        from = getIntent().getStringExtra("from");
        indexMap = (List<Map>) getIntent().getSerializableExtra("indexMap");
        classIndex = getIntent().getIntExtra("indexClass",-1);
        //若之前选过，取出已选的位置
        if (classIndex != -1) {
            // Reuses the stored position list of that class. After the next line, both fields
            // refer to the same list object, so later toggles change initialSelection too.
            initialSelection = (ArrayList<Integer>) indexMap.get(classIndex).get("listIndex");
            selectedIndexes = initialSelection;
        }
        // "teacher" gets a plain list of teachers as data; any other value gets a class map with
        // "kidList" and "ClassName".
        if ("teacher".equals(from)) {
            teacherList = (List<Map>) getIntent().getSerializableExtra("data");
        } else {
            kidData = (Map) getIntent().getSerializableExtra("data");
            kidList = MapUtil.toList((List<Map>) kidData.get("kidList"));
            className = MapUtil.getString(kidData, "ClassName");
        }

    }


    @Override
    public void initView() {
        super.initView();
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(this);
        selectButton = (TextView) findViewById(R.id.title_bar_right_send);

        // The button starts with the number of positions passed in; for a fresh pick with no class
        // slot that is 0.
        selectButton.setText("选定("+initialSelection.size()+"人)");
        selectButton.setOnClickListener(this);
        listView13 = (ListView) findViewById(R.id.lv_class_list);
        if ("teacher".equals(from)) {
            setTitleBackAndSend("老师");
            // The adapter gets the same selectedIndexes list, so notifyDataSetChanged shows the
            // toggles without passing anything again.
            adapter = new ContactSelectAdapter(teacherList, selectedIndexes, initialSelection, activity, from);
            listView13.setAdapter(adapter);
        } else {
            setTitleBackAndSend(className);
            adapter = new ContactSelectAdapter(kidList, selectedIndexes, initialSelection, activity, from);
            listView13.setAdapter(adapter);
        }
        listView13.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a selected position removes it; a tap on any other position appends it.
                if (selectedIndexes.contains(position)) {
                    for (int i = 0; i < selectedIndexes.size(); i++) {
                        if (position == selectedIndexes.get(i)) {
                            selectedIndexes.remove(i);
                        }
                    }
                } else {
                    selectedIndexes.add(position);
                }
                if (classIndex != -1) {
                    // The int argument calls the index form of remove. Removing and re-inserting
                    // at classIndex keeps every other class entry at its position.
                    indexMap.remove((int)classIndex);
                    Map<String, Object> indexForOneClass = new HashMap<>();
                    indexForOneClass.put("indexClass", classIndex);
                    indexForOneClass.put("listIndex", selectedIndexes);
                    indexMap.add((int)classIndex, indexForOneClass);
                }
                adapter.notifyDataSetChanged();
                selectButton.setText("选定(" + selectedIndexes.size() + "人)");
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.title_bar_right_send:
                Intent intent = new Intent();
                intent.putExtra("indexMap", (Serializable)indexMap);
                // Sends indexMap back under the same "indexMap" key it arrived with; the back
                // button ends the screen without setting a result.
                setResult(10, intent);
                finish();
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
