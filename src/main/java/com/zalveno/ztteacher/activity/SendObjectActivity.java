/*
 * Shows a pickable list of message recipients, fetched from the server in one request: an optional
 * "all" row, an optional teachers row, and one row per class. Selection lives in two structures
 * that every path must keep in step. indexMapList holds, for each row, the indices of the chosen
 * members, and selectedPositions holds the rows whose members are all chosen. Tapping a row's icon
 * toggles the whole row, while tapping the row opens a detail screen for picking single members;
 * the indexMap that screen returns replaces indexMapList and is reconciled in onActivityResult.
 * The send button shows the running member total and returns indexMap and the row list to the
 * caller with result code 101.
 */
package com.zalveno.ztteacher.activity;

import android.annotation.SuppressLint;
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

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread.ResultCallback;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ModuleListRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on prefsUtil, activity and setTitleBackAndSend from CommonActivity, and reads the intent
 * extras indexMap and isFrist from its caller.
 */
public class SendObjectActivity extends CommonActivity {
    private ImageView backButton;
    private TextView sendButton;
    private ListView classListView;

    /**
     * Binds the displayList rows; it is created in initView but attached to the ListView only
     * after the recipient reply has been processed.
     */
    private SendObjectAdapter adapter;
    /**
     * Teacher entries from the reply; whether it is empty decides whether a teachers row exists,
     * and schoolFlag decides whether that row sits at position 0 or 1.
     */
    private List<Map> teacherList;
    /**
     * Class entries from the reply; each class row is later read for its kidList and ClassName
     * keys.
     */
    private List<Map> classList;
    /**
     * Once loaded, this is the same list object as classList, with the "all" and teachers rows
     * inserted at the front, so classList.get(position) indexes by displayed row.
     */
    private List<Map> displayList;

    /**
     * Request parameters: the ids and serial number come from preferences, requestType is fixed to
     * notify, and the three token values come from HashToken.
     */
    private String userId;
    private String schoolId;
    private String requestType;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;
    /**
     * Each entry maps indexClass to its row position and listIndex to the chosen member indices
     * within that row's teacherList or kidList; entry i belongs to displayed row i.
     */
    private List<Map> indexMapList;  // 用来记录点击的index的
    /**
     * Sum of every listIndex size; recomputed after each change and shown in the send button
     * label.
     */
    private int selectedCount = 0;
    /**
     * The reply's isschool value; "1" adds an "all" row at position 0 and moves the teachers row
     * to position 1.
     */
    private String schoolFlag = "0";
    /**
     * Row positions whose members are all chosen; these rows draw the pressed icon. In school mode
     * every insertion of 0 goes to the front of this list, which is why the remove(0) calls, which
     * remove by index, drop the "all" marker.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    /**
     * True unless the caller says otherwise; decides whether indexMapList is seeded with empty
     * rows or read back into selectedPositions.
     */
    private boolean firstLoad = true;
    /**
     * One empty list shared by every entry seeded on first load; later changes replace whole
     * entries with new maps rather than editing a listIndex in place.
     */
    private ArrayList<Integer> emptyIndexList = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_list);
        // initData must run before initView, because the load started in initView uses the ids,
        // token values and indexMap read there.
        initData();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        // Missing preferences fall back to the empty string and are passed to the request that
        // way.
        userId = prefsUtil.getString(PreferenceKeys.USER_ID, "");
        schoolId = prefsUtil.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = prefsUtil.getString(PreferenceKeys.mobileSerialNumber, "");
        // The platform code, token and date stamp are all taken from this one HashToken instance.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        requestType = "notify";
        // On a first load this list is appended to, so the caller must pass a list (it may be
        // empty); on later loads it is expected to hold one entry per displayed row.
        indexMapList = (List<Map>) getIntent().getSerializableExtra("indexMap");
        // The key isFrist is read as spelled; a missing extra counts as a first load.
        firstLoad = getIntent().getBooleanExtra("isFrist", true);
        System.out.println("isFrist+++++++++++++++++++++++++++++" + firstLoad);
        System.out.println("indexMap+++++++++++++++++++++++++++++" + indexMapList);
    }

    @Override
    public void initView() {
        super.initView();
        // Sets up the title bar with back and send controls, which the view lookups below rely on.
        setTitleBackAndSend(getResources().getString(R.string.home_ChooseTheRecipient));


        // Back just closes the screen without setting a result or extras for the caller.
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sendButton = (TextView) findViewById(R.id.title_bar_right_send);
        // The label starts at zero people and is rewritten after data loads and after every
        // selection change.
        sendButton.setText("确定(0人)");
        // Send taps are routed to this activity's onClick.
        sendButton.setOnClickListener(this);
        classListView = (ListView) findViewById(R.id.lv_class_list);
        adapter = new SendObjectAdapter(activity);
        // A row tap opens the detail screen with request code 10; the icon inside each row has its
        // own listener in the adapter for toggling the whole row.
        classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Without the "all" row, position 0 is the teachers row when teachers exist,
                // otherwise it is the first class.
                if ("0".equals(schoolFlag)) {
                    if (position == 0) {
                        // Teachers row: the whole teacherList goes out as data, tagged with from
                        // set to teacher.
                        if (teacherList.size() > 0) {
                            Intent intent = new Intent(activity, SendObjectDetailActivity.class);
                            intent.putExtra("data", (Serializable) teacherList);
                            intent.putExtra("indexMap", (Serializable) indexMapList);
                            intent.putExtra("from", "teacher");
                            intent.putExtra("indexClass", position);
                            startActivityForResult(intent, 10);
                        } else {
                            // No teachers, so row 0 is a class; because displayList and classList
                            // are one list, classList.get(0) is that class's map.
                            Intent intent = new Intent(activity, SendObjectDetailActivity.class);
                            intent.putExtra("data", (Serializable) classList.get(position));
                            intent.putExtra("indexMap", (Serializable) indexMapList);
                            intent.putExtra("from", "kid");
                            intent.putExtra("indexClass", position);
                            startActivityForResult(intent, 10);
                        }
                    } else {
                        // Class row: its own map goes out as data, tagged with from set to kid,
                        // with its row position as indexClass and the whole current indexMap.
                        Intent intent = new Intent(activity, SendObjectDetailActivity.class);

                        intent.putExtra("data", (Serializable) classList.get(position));
                        intent.putExtra("indexMap", (Serializable) indexMapList);
                        intent.putExtra("from", "kid");
                        intent.putExtra("indexClass", position);
                        startActivityForResult(intent, 10);
                    }
                } else if (position != 0) {
                    // row 0 is the "all" entry and opens no detail page
                    if (position == 1) {
                        // In school mode position 1 is the teachers row when teachers exist,
                        // otherwise the first class.
                        if (teacherList.size() > 0) {
                            Intent intent = new Intent(activity, SendObjectDetailActivity.class);
                            intent.putExtra("data", (Serializable) teacherList);
                            intent.putExtra("indexMap", (Serializable) indexMapList);
                            intent.putExtra("from", "teacher");
                            intent.putExtra("indexClass", position);
                            startActivityForResult(intent, 10);
                        } else {
                            Intent intent = new Intent(activity, SendObjectDetailActivity.class);
                            intent.putExtra("data", (Serializable) classList.get(position));
                            intent.putExtra("indexMap", (Serializable) indexMapList);
                            intent.putExtra("from", "kid");
                            intent.putExtra("indexClass", position);
                            startActivityForResult(intent, 10);
                        }
                    } else {
                        // Any later position is a class and is sent the same way as in the
                        // non-school case.
                        Intent intent = new Intent(activity, SendObjectDetailActivity.class);

                        intent.putExtra("data", (Serializable) classList.get(position));
                        intent.putExtra("indexMap", (Serializable) indexMapList);
                        intent.putExtra("from", "kid");
                        intent.putExtra("indexClass", position);

                        startActivityForResult(intent, 10);
                    }

                }

            }
        });

        // Loading starts only after the views and adapter exist, because the reply handler writes
        // to the send label and the adapter.
        loadRecipientList();
    }

    @Override
    protected void onResume() {
        // Nothing is reloaded on resume; selection changes made on the detail screen arrive
        // through onActivityResult.
        super.onResume();
    }

    /**
     * Loads teachers and classes, builds the row list, and then either seeds the selection or
     * re-reads it from what the caller passed. Any exception, including a missing key in the
     * reply, is printed and reported to the user with the same message as a failed request.
     */
    private void loadRecipientList() {
        // All seven values read in initData go into one request, and the reply string is handled
        // in accept.
        new RequestTask(activity, new ModuleListRequest(userId,
                schoolId, requestType, appType, appKey, timeSpan, mobileSerialNumber),
                new ResultCallback<String>() {
                    @Override
                    public void accept(String t) {
                        // The reply is parsed as a plain Map; HttpApi.checkStatus decides whether
                        // it carries usable data before any key is read.
                        Map map = JsonUtils.fromJsonWithClassDefault(t,
                                Map.class);
                        try {
                            if (HttpApi.checkStatus(map)) {
                                map = MapUtil.normalizeMap((Map) map.get("data"));

                                // schoolFlag must be set before the header rows are inserted,
                                // since it decides their order.
                                schoolFlag = map.get("isschool").toString();

                                teacherList = MapUtil.normalizeList((List) map.get("teacherList"));
                                classList = MapUtil.normalizeList((List) map.get("classList"));
                                // No copy is made here, so inserting header rows into displayList
                                // also inserts them into classList.
                                displayList = classList;
                                // The "all" row carries only a name and is inserted first, so the
                                // teachers row can be placed after it.
                                if ("1".equals(schoolFlag)) {
                                    Map map1 = new HashMap();
                                    map1.put("ClassName", "全部");
                                    displayList.add(0, map1);
                                }
                                // The teachers row holds the full teacherList under its own key,
                                // which getView reads to show the total number of teachers.
                                if (teacherList.size() > 0) {
                                    Map map1 = new HashMap();
                                    map1.put("ClassName", "老师");
                                    map1.put("teacherList", teacherList);

                                    if ("1".equals(schoolFlag)) {
                                        displayList.add(1, map1);
                                    } else {
                                        displayList.add(0, map1);
                                    }
                                }
                                // Seeding runs after every header row is in place, so one entry
                                // with no chosen members is added per displayed row, in row order.
                                if (firstLoad) {
                                    for (int i = 0; i < displayList.size(); i++) {
                                        Map map1 = new HashMap<String, ArrayList<Integer>>();
                                        map1.put("indexClass", i);
                                        map1.put("listIndex", emptyIndexList);
                                        indexMapList.add(i, map1);
                                    }
                                } else {
                                    // Otherwise the selection passed in is read back: a row counts
                                    // as fully chosen when its listIndex is as long as its member
                                    // list. For example, a class with 30 kids and 30 indices is
                                    // added to selectedPositions, but with 29 it is not.
                                    for (int i = 0; i < indexMapList.size(); i++) {
                                        ArrayList<Integer> list1 = (ArrayList<Integer>) indexMapList.get(i).get("listIndex");
                                        if ("1".equals(schoolFlag)) {
                                            // The "all" row has no members of its own; whether it
                                            // is chosen is decided after the loop.
                                            if (i == 0) {
                                                continue;
                                            } else if (teacherList.size() > 0 && i == 1) {
                                                if (list1.size() == teacherList.size() && !selectedPositions.contains(i)) {
                                                    selectedPositions.add(i);
                                                }
                                            } else {
                                                // A class with an empty kidList never counts as
                                                // fully chosen.
                                                List list2 = (List) displayList.get(i).get("kidList");
                                                if (list2.size() > 0) {
                                                    if (list1.size() == list2.size() && !selectedPositions.contains(i)) {
                                                        selectedPositions.add(i);
                                                    }
                                                }
                                            }

                                        } else {
                                            // Without "all", position 0 is checked against
                                            // teacherList only when teachers exist; otherwise it
                                            // is an ordinary class.
                                            if (teacherList.size() > 0 && i == 0) {
                                                if (list1.size() == teacherList.size() && i == 0 && !selectedPositions.contains(0)) {
                                                    selectedPositions.add(0);
                                                }
                                            } else {
                                                List list2 = (List) displayList.get(i).get("kidList");
                                                if (list2.size() > 0) {
                                                    if (list1.size() == list2.size() && !selectedPositions.contains(i)) {
                                                        selectedPositions.add(i);
                                                    }
                                                }
                                            }

                                        }

                                    }
                                    // If every row except "all" is fully chosen, "all" is put at
                                    // the front. For example, rows for all, teachers and two
                                    // classes give 4 entries, so once 3 rows are chosen, 0 is
                                    // added.
                                    if (indexMapList.size() - 1 == selectedPositions.size() && "1".equals(schoolFlag)) {
                                        if (!selectedPositions.contains(0)) {
                                            selectedPositions.add(0, 0);
                                        }
                                    }

                                    // The label is rewritten on every pass, so it ends with the
                                    // full total; for example, 3 teachers and 25 kids chosen give
                                    // 确定(28人).
                                    selectedCount = 0;
                                    for (int j = 0; j < indexMapList.size(); j++) {
                                        ArrayList<Integer> listIndex = (ArrayList<Integer>) indexMapList.get(j).get("listIndex");
                                        selectedCount += listIndex.size();
                                        sendButton.setText("确定(" + selectedCount + "人)");
                                    }
                                    adapter.notifyDataSetChanged();

                                }


                                // Items and adapter are attached last, so the first getView call
                                // already sees the rebuilt selection and a full indexMapList.
                                adapter.setItems(displayList);
                                classListView.setAdapter(adapter);
                            } else {
                                ToastUtils.showLong(activity, "获取发布接收人列表失败");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.showLong(activity, "获取发布接收人列表失败");
                        }
                    }
                }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_right_send:

                // Send returns the current selection with result code 101: indexMap holds the
                // chosen member indices for each row, and dataList holds the rows in the same
                // order, header rows included.
                Intent intent = new Intent();
                intent.putExtra("indexMap", (Serializable) indexMapList);
                intent.putExtra("dataList", (Serializable) displayList);
                setResult(101, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only replies to the detail screen's request code 10 are handled.
            if (requestCode == 10) {
                super.onActivityResult(requestCode, resultCode, data);
                // The returned list replaces the local one outright and must keep one entry per
                // displayed row, since the loop below indexes displayList by the same positions.
                indexMapList = (List<Map>) data.getExtras().getSerializable("indexMap");


                // Unlike the load path, this loop also removes rows that are no longer fully
                // chosen; in school mode any such removal also drops "all" from the front of
                // selectedPositions.
                for (int i = 0; i < indexMapList.size(); i++) {
                    ArrayList<Integer> list1 = (ArrayList<Integer>) indexMapList.get(i).get("listIndex");
                    if ("1".equals(schoolFlag)) {
                        if (i == 0) {
                            continue;
                        } else if (teacherList.size() > 0 && i == 1) {
                            // The teachers row counts as chosen exactly when its listIndex is as
                            // long as teacherList.
                            if (list1.size() == teacherList.size()) {
                                if (!selectedPositions.contains(i)) {
                                    selectedPositions.add(i);
                                }
                            } else {
                                if (selectedPositions.contains(i)) {
                                    int indexOf = selectedPositions.indexOf(i);
                                    selectedPositions.remove(indexOf);
                                    if (selectedPositions.contains(0)) {
                                        selectedPositions.remove(0);
                                    }
                                }
                            }
                        } else {
                            // Class rows compare their listIndex length with their kidList;
                            // classes with no kids are left as they were.
                            List list2 = (List) displayList.get(i).get("kidList");
                            if (list2.size() > 0) {
                                if (list1.size() == list2.size()) {
                                    if (!selectedPositions.contains(i)) {
                                        selectedPositions.add(i);
                                        break;
                                    }
                                } else {
                                    if (selectedPositions.contains(i)) {
                                        int indexOf = selectedPositions.indexOf(i);
                                        selectedPositions.remove(indexOf);
                                        if (selectedPositions.contains(0)) {
                                            selectedPositions.remove(0);
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        // Without "all", position 0 is the teachers row when teachers exist;
                        // removal there uses indexOf, because 0 can sit anywhere in
                        // selectedPositions in this mode.
                        if (teacherList.size() > 0 && i == 0) {
                            if (list1.size() == teacherList.size()) {
                                if (!selectedPositions.contains(0)) {
                                    selectedPositions.add(0);
                                }
                            } else {
                                if (i == 0 && selectedPositions.contains(0)) {
                                    int indexOf = selectedPositions.indexOf(0);
                                    selectedPositions.remove(indexOf);
                                }
                            }
                        } else {
                            // Class rows use the same length comparison; an empty kidList leaves
                            // the row's state untouched.
                            List list2 = (List) displayList.get(i).get("kidList");
                            if (list2.size() > 0) {
                                if (list1.size() == list2.size()) {
                                    if (!selectedPositions.contains(i)) {
                                        selectedPositions.add(i);
                                    }
                                } else {
                                    if (selectedPositions.contains(i)) {
                                        int indexOf = selectedPositions.indexOf(i);
                                        selectedPositions.remove(indexOf);
                                    }
                                }
                            }
                        }

                    }

                }
                // The same rule as on load: when all other rows are chosen, "all" is put back at
                // the front.
                if (indexMapList.size() - 1 == selectedPositions.size() && "1".equals(schoolFlag)) {
                    if (!selectedPositions.contains(0)) {
                        selectedPositions.add(0, 0);
                    }
                }
                // The recount reads the returned lists, so the send label matches what the detail
                // screen chose.
                selectedCount = 0;
                for (int j = 0; j < indexMapList.size(); j++) {
                    ArrayList<Integer> listIndex = (ArrayList<Integer>) indexMapList.get(j).get("listIndex");
                    selectedCount += listIndex.size();
                    sendButton.setText("确定(" + selectedCount + "人)");
                }
                adapter.notifyDataSetChanged();

            }
        } catch (Exception e) {
            // Errors, including a reply without extras, are printed, and the screen keeps whatever
            // state it had reached before the error.
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // Running out of memory here is also caught and printed rather than ending the screen.
            e.printStackTrace();
        }

    }

    /**
     * References to one row's widgets; getView builds a new holder for each freshly inflated row.
     */
    class ViewHolder {
        ImageView selectedIcon;
        CircleImageView headImage;
        TextView className;
        TextView classNum;
        ImageView moreIcon;
    }

    /**
     * 适配器
     *
     * */
    class SendObjectAdapter extends MapListAdapter {

        /**
         * The context goes to MapListAdapter, which supplies the inflater and the items list that
         * getView reads.
         */
        public SendObjectAdapter(Context context) {
            super(context);
        }

        /**
         * Every row is inflated fresh instead of reusing convertView, so no icon, count or
         * listener from an earlier row carries over.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.send_object_list_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.selectedIcon = (ImageView) view.findViewById(R.id.iv_selected);
            // The row position is stored on the icon so its click handler knows which row to
            // toggle.
            viewHolder.selectedIcon.setTag(position);
            viewHolder.headImage = (CircleImageView) view.findViewById(R.id.iv_head);
            viewHolder.className = (TextView) view.findViewById(R.id.tv_class_name);
            viewHolder.classNum = (TextView) view.findViewById(R.id.tv_class_num);
            viewHolder.moreIcon = (ImageView) view.findViewById(R.id.iv_more);
            view.setTag(viewHolder);
            final ViewHolder tag = (ViewHolder) view.getTag();
            // Needs an indexMapList entry for this position; its listIndex size is the chosen
            // count shown as chosen/total, for example 3/25.
            ArrayList<Integer> listIndex = (ArrayList<Integer>) indexMapList.get(position).get("listIndex");
            // Without "all", row 0 is the teachers row only when teachers exist; every other row
            // is a class counted from its kidList.
            if ("0".equals(schoolFlag)) {
                if (teacherList.size() > 0) {
                    if (position == 0) {
                        tag.headImage.setImageResource(R.mipmap.icon_teacher_second);
                        List listMap = (List) items.get(position).get("teacherList");
                        if (listMap.size() > 0) {
                            tag.classNum.setText(listIndex.size() + "/" + listMap.size());
                        } else {
                            tag.classNum.setText("");
                        }
                    } else {
                        tag.headImage.setImageResource(R.mipmap.icon_student);
                        List listMap = (List) items.get(position).get("kidList");
                        tag.classNum.setText(listIndex.size() + "/" + listMap.size());
                    }
                } else {
                    tag.headImage.setImageResource(R.mipmap.icon_student);
                    List listMap = (List) items.get(position).get("kidList");
                    tag.classNum.setText(listIndex.size() + "/" + listMap.size());
                }


            } else {
                // The "all" row shows no count and no arrow, matching the row tap that opens
                // nothing for it.
                if (position == 0) {
                    tag.headImage.setImageResource(R.mipmap.icon_all);
                    tag.classNum.setText("");
                    tag.moreIcon.setVisibility(View.GONE);
                } else if (position == 1) {
                    if (teacherList.size() > 0) {
                        tag.headImage.setImageResource(R.mipmap.icon_teacher_second);
                        List listMap = (List) items.get(position).get("teacherList");
                        if (listMap.size() > 0) {
                            tag.classNum.setText(listIndex.size() + "/" + listMap.size());
                        } else {
                            tag.classNum.setText("");
                        }
                    } else {
                        tag.headImage.setImageResource(R.mipmap.icon_student);
                        List listMap = (List) items.get(position).get("kidList");
                        tag.classNum.setText(listIndex.size() + "/" + listMap.size());
                    }
                } else {
                    tag.headImage.setImageResource(R.mipmap.icon_student);
                    List listMap = (List) items.get(position).get("kidList");
                    tag.classNum.setText(listIndex.size() + "/" + listMap.size());
                }

            }

            // The pressed icon marks rows whose members are all chosen, as recorded in
            // selectedPositions.
            if (selectedPositions.contains(position)) {
                for (int i = 0; i < selectedPositions.size(); i++) {
                    if (position == selectedPositions.get(i)) {
                        tag.selectedIcon.setImageResource(R.mipmap.inspection_btn_press);
                    }
                }

            } else {
                tag.selectedIcon.setImageResource(R.mipmap.inspection_btn_default);
            }


            // ClassName is set for every row, including the "all" and teachers rows built in
            // loadRecipientList.
            tag.className.setText(MapUtil.getStringOrEmpty(
                    items.get(position), "ClassName"));
            // Toggling the icon chooses or clears a whole row, then recounts and redraws; it never
            // opens the detail screen.
            tag.selectedIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int indexClassFist = (int) v.getTag();
                    // The row is already chosen, so this tap clears it.
                    if (selectedPositions.contains(indexClassFist)) {
                        for (int i = 0; i < selectedPositions.size(); i++) {
                            if (indexClassFist == selectedPositions.get(i)) {
                                selectedPositions.remove(i);
                                // Clearing "all" empties selectedPositions and gives rows 1 onward
                                // new empty listIndex lists; entry 0 is left as it is.
                                if ("1".equals(schoolFlag) && indexClassFist == 0) {
                                    for (int k = 1; k < indexMapList.size(); k++) {
                                        selectedPositions.clear();
                                    }
                                    // Removing and reinserting at k replaces that entry while
                                    // every other row keeps its index.
                                    for (int k = 1; k < displayList.size(); k++) {
                                        ArrayList<Integer> listIndex = new ArrayList<Integer>();
                                        indexMapList.remove(k);
                                        Map map = new HashMap();
                                        map.put("indexClass", k);
                                        map.put("listIndex", listIndex);
                                        indexMapList.add(k, map);
                                    }
                                    // Recount and redraw, then return so the generic class path
                                    // further down does not run.
                                    selectedCount = 0;
                                    for (int j = 0; j < indexMapList.size(); j++) {
                                        ArrayList<Integer> listIndex = (ArrayList<Integer>) indexMapList.get(j).get("listIndex");
                                        selectedCount += listIndex.size();
                                        sendButton.setText("确定(" + selectedCount + "人)");
                                    }
                                    notifyDataSetChanged();
                                    return;
                                } else {
                                    if ("1".equals(schoolFlag)) {
                                        // The teachers row is handled apart from classes because
                                        // its members come from teacherList, not kidList; clearing
                                        // it also drops "all".
                                        if (teacherList.size() > 0 && indexClassFist == 1) {
                                            ArrayList<Integer> listIndex = new ArrayList<Integer>();
                                            indexMapList.remove(1);
                                            Map map = new HashMap();
                                            map.put("indexClass", 1);
                                            map.put("listIndex", listIndex);
                                            indexMapList.add(1, map);
                                            // In school mode 0 is always at the front of
                                            // selectedPositions, so removing index 0 drops the
                                            // "all" marker.
                                            if (selectedPositions.contains(0)) {
                                                selectedPositions.remove(0);
                                            }
                                            selectedCount = 0;
                                            for (int j = 0; j < indexMapList.size(); j++) {
                                                ArrayList<Integer> listIndex1 = (ArrayList<Integer>) indexMapList.get(j).get("listIndex");
                                                selectedCount += listIndex1.size();
                                                sendButton.setText("确定(" + selectedCount + "人)");
                                            }
                                            notifyDataSetChanged();
                                            return;
                                        }
                                    } else {
                                        // Without "all", clearing the teachers row leaves every
                                        // other row's selection alone.
                                        if (teacherList.size() > 0 && indexClassFist == 0) {
                                            ArrayList<Integer> listIndex = new ArrayList<Integer>();
                                            indexMapList.remove(0);
                                            Map map = new HashMap();
                                            map.put("indexClass", 0);
                                            map.put("listIndex", listIndex);
                                            indexMapList.add(0, map);
                                            selectedCount = 0;
                                            for (int j = 0; j < indexMapList.size(); j++) {
                                                ArrayList<Integer> listIndex1 = (ArrayList<Integer>) indexMapList.get(j).get("listIndex");
                                                selectedCount += listIndex1.size();
                                                sendButton.setText("确定(" + selectedCount + "人)");
                                            }
                                            notifyDataSetChanged();
                                            return;
                                        }
                                    }

                                    // A class row gets an empty listIndex in place of its old
                                    // entry, at the same index.
                                    ArrayList<Integer> listIndex = new ArrayList<Integer>();
                                    indexMapList.remove(indexClassFist);
                                    Map map = new HashMap();
                                    map.put("indexClass", indexClassFist);
                                    map.put("listIndex", listIndex);
                                    indexMapList.add(indexClassFist, map);

                                    // a deselected class also clears the "all" entry
                                    if (("1".equals(schoolFlag))) {
                                        if (selectedPositions.contains(0)) {
                                            selectedPositions.remove(0);
                                        }
                                    }
                                    selectedCount = 0;
                                    for (int j = 0; j < indexMapList.size(); j++) {
                                        ArrayList<Integer> listIndex1 = (ArrayList<Integer>) indexMapList.get(j).get("listIndex");
                                        selectedCount += listIndex1.size();
                                        sendButton.setText("确定(" + selectedCount + "人)");
                                    }
                                    notifyDataSetChanged();
                                }

                            }

                        }

                    } else {

                        // The row is not yet chosen: it is added, and 0 is inserted at the front
                        // to keep the "all" marker first.
                        if (indexClassFist == 0) {
                            selectedPositions.add(indexClassFist, indexClassFist);
                        } else {
                            selectedPositions.add(indexClassFist);
                        }

                        // Choosing "all" marks every row and fills each row from 1 onward with
                        // every member index, 0 to size minus 1 of teacherList for the teachers
                        // row and of kidList for classes. For example, 2 teachers and classes of
                        // 20 and 18 kids give 40 indices and 确定(40人).
                        if ("1".equals(schoolFlag) && indexClassFist == 0) {
                            selectedPositions.clear();
                            // The list is rebuilt in row order, so 0 ends up first.
                            for (int k = 0; k < displayList.size(); k++) {
                                selectedPositions.add(k, k);
                            }
                            for (int k = 1; k < displayList.size(); k++) {
                                indexMapList.remove(k);
                                ArrayList<Integer> listIndex = new ArrayList<Integer>();
                                if (teacherList.size() > 0 && k == 1) {
                                    for (int j = 0; j < teacherList.size(); j++) {
                                        listIndex.add(j);
                                    }
                                } else {
                                    // Class rows take their member count from the row's kidList in
                                    // the adapter's items.
                                    List list1 = (List) items.get(k).get("kidList");
                                    for (int j = 0; j < list1.size(); j++) {
                                        listIndex.add(j);
                                    }
                                }

                                Map map = new HashMap();
                                map.put("indexClass", k);
                                map.put("listIndex", listIndex);
                                indexMapList.add(k, map);
                            }
                            selectedCount = 0;
                            for (int j = 0; j < indexMapList.size(); j++) {
                                ArrayList<Integer> listIndex1 = (ArrayList<Integer>) indexMapList.get(j).get("listIndex");
                                selectedCount += listIndex1.size();
                                sendButton.setText("确定(" + selectedCount + "人)");
                            }
                            notifyDataSetChanged();
                        } else {
                            if ("1".equals(schoolFlag)) {
                                // Choosing the teachers row fills it with every teacher index,
                                // then checks whether "all" now applies.
                                if (teacherList.size() > 0 && indexClassFist == 1) {
                                    indexMapList.remove(1);
                                    ArrayList<Integer> listIndex = new ArrayList<Integer>();
                                    for (int j = 0; j < teacherList.size(); j++) {
                                        listIndex.add(j);
                                    }
                                    Map map = new HashMap();
                                    map.put("indexClass", 1);
                                    map.put("listIndex", listIndex);
                                    indexMapList.add(1, map);
                                    // once every other row is selected, select "all" too
                                    if (!selectedPositions.contains(0)) {
                                        // indexMapList has one entry per row, so its size minus
                                        // one is the number of rows other than "all".
                                        if ((indexMapList.size() - 1) == selectedPositions.size()) {
                                            selectedPositions.add(0, 0);
                                        }
                                    }

                                    selectedCount = 0;
                                    for (int j = 0; j < indexMapList.size(); j++) {
                                        ArrayList<Integer> listIndex1 = (ArrayList<Integer>) indexMapList.get(j).get("listIndex");
                                        selectedCount += listIndex1.size();
                                        sendButton.setText("确定(" + selectedCount + "人)");
                                    }
                                    notifyDataSetChanged();
                                    return;
                                }
                            } else {
                                // Without "all", the teachers row is row 0, and filling it never
                                // changes any other row.
                                if (teacherList.size() > 0 && indexClassFist == 0) {
                                    indexMapList.remove(0);
                                    ArrayList<Integer> listIndex = new ArrayList<Integer>();
                                    for (int j = 0; j < teacherList.size(); j++) {
                                        listIndex.add(j);
                                    }
                                    Map map = new HashMap();
                                    map.put("indexClass", 0);
                                    map.put("listIndex", listIndex);
                                    indexMapList.add(0, map);
                                    selectedCount = 0;
                                    for (int j = 0; j < indexMapList.size(); j++) {
                                        ArrayList<Integer> listIndex1 = (ArrayList<Integer>) indexMapList.get(j).get("listIndex");
                                        selectedCount += listIndex1.size();
                                        sendButton.setText("确定(" + selectedCount + "人)");
                                    }
                                    notifyDataSetChanged();
                                    return;
                                }
                            }

                            // Generic class path: every kid index from 0 to the kidList size minus
                            // 1 is chosen for this row.
                            List list1 = (List) items.get(indexClassFist).get("kidList");

                            indexMapList.remove(indexClassFist);
                            ArrayList<Integer> listIndex = new ArrayList<Integer>();
                            for (int i = 0; i < list1.size(); i++) {
                                listIndex.add(i);
                            }
                            Map map = new HashMap();
                            map.put("indexClass", indexClassFist);
                            map.put("listIndex", listIndex);
                            indexMapList.add(indexClassFist, map);

                            // once every other row is selected, select "all" too
                            if ((!selectedPositions.contains(0)) && indexMapList.size() - 1 == selectedPositions.size()) {
                                // Only school mode has an "all" row to mark.
                                if ("1".equals(schoolFlag)) {
                                    selectedPositions.add(0, 0);
                                }

                            }


                            // The total includes members chosen on the detail screen for other
                            // rows as well as the row just filled.
                            selectedCount = 0;
                            for (int j = 0; j < indexMapList.size(); j++) {
                                ArrayList<Integer> listIndex1 = (ArrayList<Integer>) indexMapList.get(j).get("listIndex");
                                selectedCount += listIndex1.size();
                                sendButton.setText("确定(" + selectedCount + "人)");
                            }
                            notifyDataSetChanged();
                        }

                    }
                }
            });

            return view;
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
