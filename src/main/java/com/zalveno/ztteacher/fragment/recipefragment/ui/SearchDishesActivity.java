/*
 * Lets the user search dishes by keyword, tick several results and hand them back to the calling
 * activity. Every edit of the search box posts searchRunnable, which requests page 1 of 10 results
 * for the current text; a reply is dropped when its keyword no longer matches the box. A non-empty
 * reply refills selectedDishes, clears selectedPositions and installs a new DishesListAdapter over
 * both lists. Row taps toggle entries in that same positions list and switch the confirm bar on or
 * off. Confirm returns both lists with result code 0X10, and an empty reply swaps the list for a
 * lazily inflated empty view.
 */
package com.zalveno.ztteacher.fragment.recipefragment.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.fragment.recipefragment.adapter.DishesListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ContentPagedRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Builds on CommonActivity, whose preferences, activity and onClick are used here; the clear,
 * cancel and confirm views get this as their click listener, so their clicks arrive in onClick.
 */
public class SearchDishesActivity extends CommonActivity {
    /**
     * Login fields read from preferences in initData and sent with every search request; a missing
     * key gives an empty string.
     */
    private String userId;

    private String schoolId;

    private String token;

    private String mobileSerialNumber;

    /**
     * platformCode, token and dateStamp all come from the same HashToken created in initData.
     */
    private String platformCode;

    private String dateStamp;

    /**
     * Refers to the static UpdateRecipeActivity.dishes list itself, read once in initData.
     */
    private List<Map> dishes;

    /**
     * Filled from the caller's extras currPositionAdapter, resourcesAdapter and indexAdapter, each
     * 0 when the extra is absent.
     */
    private int currPosition;

    private int resourcesPosition;

    private int indexPosition;
    private String extraParam;

    /**
     * Confirm bar; it is enabled and tinted with the main color only while at least one row is
     * ticked.
     */
    private LinearLayout bottomYesLayout;

    /**
     * A ViewStub can be inflated only once, so showEmptyView and showListView inflate it only
     * while emptyView is still null.
     */
    private ViewStub emptyViewStub;
    /**
     * Default photo for loading, empty URI and failure, memory and disk caching, RGB_565 and a
     * rounded displayer with radius 0; DishAdapter rows use these options.
     */
    private DisplayImageOptions displayOptions;
    private View emptyView;

    private EditText searchInput;

    private ImageView clearButton;

    private TextView cancelView;

    private TextView addDishesText;

    private ListView dishListView;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    private DishesListAdapter adapter;

    /**
     * Created while the activity is constructed on the main thread, so posted searches run on the
     * main looper.
     */
    Handler handler = new Handler();

    /**
     * Text of the box at the latest run of searchRunnable; replies for any other text are ignored.
     */
    private String keyword;

    /**
     * Page 1 with 10 results is asked for every time; neither value changes in this class.
     */
    private int pageSize = 10;

    private int pageNo = 1;

    /**
     * Holds every dish of the latest non-empty reply, not only the ticked ones; the adapter and
     * the confirm result use this same list.
     */
    private ArrayList<Map> selectedDishes = new ArrayList<>();

    /**
     * Ticked row positions, which index into selectedDishes; the adapter holds this same list, so
     * a change shows after notifyDataSetChanged.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_dishes);
        initData();
        initEvents();
        initView();
        // Built after the views are wired; only row binding in DishAdapter reads it.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
    }

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        super.initData();
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        // The local HashToken hides the token field, hence this.token on the next lines.
        HashToken token = new HashToken();
        platformCode = token.getPlatformCode();
        this.token = token.getToken();
        dateStamp = token.getDateStamp();
        dishes = UpdateRecipeActivity.dishes;
        currPosition = getIntent().getIntExtra("currPositionAdapter", 0);
        resourcesPosition = getIntent().getIntExtra("resourcesAdapter", 0);
        indexPosition = getIntent().getIntExtra("indexAdapter", 0);
    }

    /**
     * 初始化事件
     */
    @Override
    public void initEvents() {
        super.initEvents();
        // Views are found here rather than in initView because listeners are attached to them
        // right away.
        bottomYesLayout = (LinearLayout) findViewById(R.id.ll_bottom_yes);
        searchInput = (EditText) findViewById(R.id.et_search);
        clearButton = (ImageView) findViewById(R.id.iv_DeleteText);
        cancelView = (TextView) findViewById(R.id.tv_canCle);
        addDishesText = (TextView) findViewById(R.id.tv_add_dishes);


        clearButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        bottomYesLayout.setOnClickListener(this);

        emptyViewStub = (ViewStub) findViewById(R.id.emptyView);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while there is text; emptying the box hides it
                // again.
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                // Posting runs the search after this callback returns. Each edit posts its own
                // search, so typing three letters sends three requests, and only the reply for the
                // last keyword is applied.
                handler.post(searchRunnable);
            }
        });

        dishListView = (ListView) findViewById(R.id.lv_choose_recipe);
        dishListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping a ticked row unticks it, and tapping any other row ticks it.
                if (selectedPositions.contains(position)) {
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        if (position == selectedPositions.get(i)) {
                            // remove(i) takes the int as an index, so the entry at i is removed,
                            // not an element equal to i.
                            selectedPositions.remove(i);
                        }
                    }
                } else {
                    selectedPositions.add(position);
                }
                // Bar color, text color and enabled state all follow whether any row is ticked.
                if (selectedPositions.size() > 0) {
                    bottomYesLayout.setBackgroundColor(getResources().getColor(R.color.main_color));
                    addDishesText.setTextColor(getResources().getColor(R.color.white));
                    bottomYesLayout.setEnabled(true);
                } else {
                    bottomYesLayout.setBackgroundColor(getResources().getColor(R.color.bg_gray));
                    addDishesText.setTextColor(getResources().getColor(R.color.content_hint_text));
                    bottomYesLayout.setEnabled(false);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void initView() {
        super.initView();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_canCle:
                this.finish();
                break;
            case R.id.iv_DeleteText:
                // Setting empty text fires afterTextChanged, which hides this button and posts a
                // search for the empty keyword.
                searchInput.setText("");
                break;
            case R.id.ll_bottom_yes:
                // Without ticks the activity finishes without setResult, so the caller gets
                // RESULT_CANCELED.
                if (selectedPositions.size() > 0) {
                    Intent intent = new Intent();
                    // Both ArrayLists go in as Serializable extras: the ticked positions and the
                    // full result list they index into.
                    intent.putExtra("list", selectedPositions);
                    intent.putExtra("disheslist", selectedDishes);
                    setResult(0X10, intent);
                }

                this.finish();
                break;
        }
    }

    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // The field is updated before the request so that the callback can compare its own
            // keyword with the newest text.
            keyword = searchInput.getText().toString();

            searchDishes(keyword);
            // adapter stays null until the first non-empty reply.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * The keyword is captured per request and checked against the field when the reply arrives.
     */
    private void searchDishes(String keyword) {
        new RequestTask(activity,
                new ContentPagedRequest(userId, schoolId, platformCode,
                        pageNo,
                        pageSize, keyword,
                        token, dateStamp, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String json) {
                        // For example, after typing "eg" then "egg", a late reply for "eg" finds
                        // keyword equal to "egg" and is dropped.
                        if (!keyword.equals(SearchDishesActivity.this.keyword)) {
                            return;
                        }
                        Map map = JsonUtils.fromJsonWithClassDefault(json,
                                Map.class);
                        try {
                            // When the status check fails nothing on screen changes.
                            if (HttpApi.checkStatus(map)) {
                                List<Map> dishes = (List<Map>) map.get("dishes");
                                dishes = MapUtil.normalizeList(dishes);

                                // A null or empty list shows the empty view; the earlier rows and
                                // ticks stay in the hidden list.
                                if (dishes == null || dishes.isEmpty()) {
                                    // 显示暂无数据布局
                                    showEmptyView();
                                } else {
                                    // Ticks are cleared with the rows, since old positions would
                                    // point into the new list.
                                    selectedDishes.clear();
                                    selectedPositions.clear();
                                    selectedDishes.addAll(dishes);
                                    // A new adapter is made for every non-empty reply, over the
                                    // same two lists.
                                    adapter = new DishesListAdapter(selectedDishes, selectedPositions,
                                            activity);

                                    dishListView.setAdapter(adapter);
                                    showListView();
                                }
                            }
                        } catch (Exception e) {

                            // Errors are only printed; the screen stays as it was.
                            e.printStackTrace();

                        }
                    }
                }, true)
                .start();
    }

    /**
     * 显示暂无数据布局
     */
    private void showEmptyView() {
        // Inflates only on first use; inflating the stub again would throw, because it has already
        // left the view hierarchy.
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();

            // Looked up through the activity, since the inflated layout is now part of its window.
            final TextView emptyText = (TextView) findViewById(R.id.empty_text);
            ImageView emptyIcon = (ImageView) findViewById(R.id.empty_icon);
            emptyIcon.setImageResource(R.mipmap.icon_kong);
            emptyText.setText("没有搜索到该菜品");

        }
        emptyView.setVisibility(View.VISIBLE);
        dishListView.setVisibility(View.GONE);
    }

    /**
     * 显示列表，隐藏暂无数据布局
     */
    private void showListView() {
        // The stub is inflated here too, so emptyView is never null and can be hidden when results
        // come back. Its icon and message are set here as well, for a later empty result.
        if (emptyView == null) {
            emptyView = emptyViewStub.inflate();
            ((ImageView) findViewById(R.id.empty_icon)).setImageResource(R.mipmap.icon_kong);
            ((TextView) findViewById(R.id.empty_text)).setText("没有搜索到该菜品");
        }
        // Results replace the empty view whether it was just inflated or shown by an earlier empty
        // reply.
        emptyView.setVisibility(View.GONE);
        dishListView.setVisibility(View.VISIBLE);
    }

    /**
     * Row adapter over MapListAdapter's items, which marks the rows whose positions are in the
     * given list.
     */
    class DishAdapter extends MapListAdapter {
        private ArrayList<Integer> selectedPositions;

        public DishAdapter(Context context, ArrayList<Integer> list) {
            super(context);
            this.selectedPositions = list;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            DishViewHolder holder = null;
            // Inflates a row only when there is no recycled view, and keeps its child views in a
            // holder tag for reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dishes_list_item1, null);

                holder = new DishViewHolder();
                holder.photo = (CircleImageView) convertView.findViewById(R.id.iv_dishes_photo);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_dishes_name);
                holder.selectedIcon = (ImageView) convertView.findViewById(R.id.iv_selected);
                convertView.setTag(holder);
            } else {
                holder = (DishViewHolder) convertView.getTag();
            }
            // Each item map supplies attachmentUrl for the photo and meal_name for the label.
            String url = MapUtil.getStringOrEmpty(items.get(position), "attachmentUrl");
            // Uses the activity's displayOptions, so missing or failed images show the default
            // photo.
            imageLoader.displayImage("" + url, holder.photo, displayOptions);
            holder.nameText.setText(MapUtil.getStringOrEmpty(items.get(position), "meal_name"));
            // Puts the ticked icon on the row when its position is in the list.
            for (int i = 0; i < selectedPositions.size(); i++) {
                if (position == selectedPositions.get(i)) {
                    holder.selectedIcon.setImageResource(R.mipmap.icon_xuanze);
                }
            }
            return convertView;
        }
    }

    /**
     * Caches the photo, name and tick views of one row.
     */
    class DishViewHolder {
        CircleImageView photo;

        TextView nameText;

        ImageView selectedIcon;
    }

}
