/*
 * Loads symptom groups from the server, lists them in an expandable list with a check box on every
 * group and item, and hands the choice back through the title bar's confirm button. The reply
 * fills three parallel structures: groups keeps the raw entries, groupData one map per group with
 * a name and a "Yes"/"No" flag, and childData one list of item maps per group, each with a name
 * and its own flag. Item clicks and group check box clicks update these flags and the
 * selectedItems name set together, then redraw the list. The confirm button passes the raw groups
 * and the name set to the next screen.
 */
package com.zalveno.ztteacher.fragment.threenspections.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.BasicSessionRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SymptomActivity extends CommonActivity {
    private ExpandableListView symptomList;
    private ViewStub stubView;
    private View emptyView;
    private ImageView backButton;
    private TextView sendButton;
    private String userId;
    private String schoolId;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;
    /**
     * Each entry holds groupName and isGroupChecked; its index matches the same group in childData
     * and groups.
     */
    private List<Map<String, String>> groupData = new ArrayList<>();
    /**
     * Outer index is the group position and inner index the item position; each map holds
     * childName and isChecked.
     */
    private List<List<Map<String, String>>> childData = new ArrayList<>();
    private SymptomAdapter adapter;
    private Context context = this;
    /**
     * Raw group maps from the reply, each expected to hold a name and a list of items.
     */
    private ArrayList<Map> groups = new ArrayList<>();
    /**
     * Scratch list reused for each group's normalized items while loadSymptoms builds childData.
     */
    @SuppressWarnings("rawtypes")
    private List<Map> currentChildren;
    /**
     * Holds the names of the chosen symptoms. It is null until the reply
     * arrives or a group expands, and the send button passes it as it is.
     */
    private HashSet<String> selectedItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_symptom);

        initData();
        initEvents();
        initView();
        // attachListListeners runs after initView; symptomList has already been found in
        // initEvents by then.
        attachListListeners();
    }

    @Override
    public void initData() {
        super.initData();
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        HashToken hashToken=new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

    }

    @Override
    public void initEvents() {
        super.initEvents();
        symptomList = (ExpandableListView) findViewById(R.id.exlistview);
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackAndSend("症状");
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sendButton = (TextView) findViewById(R.id.title_bar_right_send);
        sendButton.setText("确定");
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Child clicks and group checkbox changes are both mirrored in selectedItems.
                ActivityNavigator.openAddTodayCheck(activity, groups, selectedItems);
            }
        });
        // Loading starts last, after both title bar buttons are wired.
        loadSymptoms();
    }

    private void attachListListeners() {
        symptomList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // The set is created once and kept across expansions, matching the "isChecked" flags.
                if (selectedItems == null) {
                    selectedItems = new HashSet<>();
                }
            }
        });
        // Returning false leaves the default expand and collapse behaviour in place.
        symptomList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });
        symptomList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                        long id) {
                // The click positions index childData directly, which works because the adapter
                // draws from the same lists.
                Map<String, String> info = childData.get(groupPosition).get(childPosition);
                String childName = info.get("childName");
                String isChecked = info.get("isChecked");
                // The flag toggles: "No" becomes "Yes" and adds the name to selectedItems, while
                // any other value becomes "No" and removes it.
                if ("No".equals(isChecked)) {
                    info.put("isChecked", "Yes");
                    selectedItems.add(childName);
                } else {
                    info.put("isChecked", "No");
                    if (selectedItems.contains(childName)) {
                        selectedItems.remove(childName);
                    }
                }
                System.out.println("选定的长度==1" + selectedItems.size());
                System.out.println("选定的长度==2" + childData.get(groupPosition).size());
                // The group flag becomes "Yes" only when every item in this group is checked.
                int checkedCount = 0;
                for (Map<String, String> map : childData.get(groupPosition)) {
                    if ("Yes".equals(map.get("isChecked"))) {
                        checkedCount++;
                    }
                }
                // For a group of three items, three "Yes" flags mark the group "Yes"; two leave it
                // "No".
                if (checkedCount == (childData.get(groupPosition).size())) {// 全部选满就全选中
                    groupData.get(groupPosition).put("isGroupChecked", "Yes");
                } else {
                    groupData.get(groupPosition).put("isGroupChecked", "No");
                }
                // Redrawing rebinds every visible row so both the item and the group check boxes
                // show the new flags.
                adapter.notifyDataSetChanged();
                // false tells the list the click was not consumed.
                return false;
            }
        });
    }

    private void loadSymptoms() {
        RequestTask requestTask = new RequestTask(activity, new BasicSessionRequest(userId, schoolId, appType,
                appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
                    @SuppressWarnings("rawtypes")
                    @Override
                    public void accept(String result) {
                        Map json = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                        try {
                            if (HttpApi.checkStatus(json)) {
                                // An empty data list builds nothing: no adapter is set and
                                // selectedItems is left as it was.
                                List<Map> rets = MapUtil.normalizeList((List) json.get("data"));
                                if (rets.size() > 0) {
                                    groups.clear();
                                    groups.addAll(rets);
                                    for (int i = 0; i < groups.size(); i++) {
                                        Map<String, String> group = new HashMap<>();
                                        // String concatenation turns any value into text, so a
                                        // missing name is shown as "null".
                                        group.put("groupName", "" + groups.get(i).get("name"));
                                        group.put("isGroupChecked", "No");
                                        groupData.add(group);
                                    }
                                    // 取出每组的子项列表
                                    for (int i = 0; i < groups.size(); i++) {
                                        List<Map<String, String>> child = new ArrayList<>();
                                        child.clear();
                                        // Each group's items come from its own "list" entry and
                                        // each gets a fresh "No" flag.
                                        currentChildren = MapUtil.normalizeList((List) groups.get(i).get("list"));
                                        for (int j = 0; j < currentChildren.size(); j++) {
                                            Map<String, String> children = new HashMap<>();
                                            children.put("childName", "" + currentChildren.get(j).get("name"));
                                            children.put("isChecked", "No");
                                            child.add(children);
                                        }
                                        childData.add(child);
                                    }
                                    // The adapter is set only after both lists are complete, since
                                    // its counts are read from them.
                                    adapter = new SymptomAdapter();
                                    symptomList.setAdapter(adapter);
                                    // Group 0 exists here because the list was checked to be
                                    // non-empty.
                                    symptomList.expandGroup(0);
                                    // A new set is made for each successful load, replacing any
                                    // set created by a group expansion.
                                    selectedItems = new HashSet<>();
                                }
                            } else {
                                ToastUtils.showLong(activity, "获取症状列表失败");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        requestTask.start();
    }

    /**
     * Reads groupData and childData by position, and uses the positions themselves as group and
     * item ids.
     */
    private class SymptomAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return groupData.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childData.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupData.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childData.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Item ids are item positions, so they repeat across groups.
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
                                 final ViewGroup parent) {
            ViewHolder holder = null;
            // Each row view is inflated once and its holder kept in the tag, so reused views skip
            // the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.group_item, null);
                holder.groupNameView = (TextView) convertView.findViewById(R.id.id_group_text);
                holder.groupCheckBox = (CheckBox) convertView.findViewById(R.id.id_group_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.groupNameView.setText(groupData.get(groupPosition).get("groupName"));
            // The flag is captured when the row is bound; the redraw after each click rebinds the
            // row, so the next click sees the updated value.
            final String isGroupChecked = groupData.get(groupPosition).get("isGroupChecked");
            if ("No".equals(isGroupChecked)) {
                holder.groupCheckBox.setChecked(false);
            } else {
                holder.groupCheckBox.setChecked(true);
            }

            // A new listener is attached on every bind, replacing the one from the view's previous
            // row.
            holder.groupCheckBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The cast view is v itself, since a view's findViewById also matches its own
                    // id.
                    CheckBox groupCheckBox = (CheckBox) v.findViewById(R.id.id_group_checkbox);
                    // Combined with the branch below, checking a group always leaves it expanded,
                    // since a collapse is followed by an expand, while unchecking only flips its
                    // expanded state.
                    if (!isExpanded) {
                        symptomList.expandGroup(groupPosition);
                    } else {
                        symptomList.collapseGroup(groupPosition);
                    }

                    // Checking marks every item "Yes" and adds all their names; unchecking marks
                    // them "No" and removes the names, keeping selectedItems in line with the
                    // flags.
                    if ("No".equals(isGroupChecked)) {
                        symptomList.expandGroup(groupPosition);
                        groupCheckBox.setChecked(true);
                        groupData.get(groupPosition).put("isGroupChecked", "Yes");
                        for (Map<String, String> map : childData.get(groupPosition)) {
                            map.put("isChecked", "Yes");
                            selectedItems.add(map.get("childName"));
                        }
                    } else {
                        groupCheckBox.setChecked(false);
                        groupData.get(groupPosition).put("isGroupChecked", "No");
                        for (Map<String, String> map : childData.get(groupPosition)) {
                            map.put("isChecked", "No");
                            selectedItems.remove(map.get("childName"));
                        }
                    }

                    SymptomAdapter.this.notifyDataSetChanged();
                }
            });
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.listview_item, null);
                holder.childCheckBox = (CheckBox) convertView.findViewById(R.id.id_checkbox);
                holder.childNameView = (TextView) convertView.findViewById(R.id.id_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Item rows show the name and the flag stored in childData at the same positions.
            holder.childNameView.setText(childData.get(groupPosition).get(childPosition).get("childName"));
            String isChecked = childData.get(groupPosition).get(childPosition).get("isChecked");
            if ("No".equals(isChecked)) {
                holder.childCheckBox.setChecked(false);
            } else {
                holder.childCheckBox.setChecked(true);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * One holder type serves both row layouts; a group row fills only the group fields and an item
     * row only the item fields.
     */
    private class ViewHolder {
        TextView groupNameView;
        CheckBox groupCheckBox;
        TextView childNameView;
        CheckBox childCheckBox;
    }
}
