/*
 * Lets the user pick dishes for one meal category from the shared dish list and hands the chosen
 * row positions back to the calling screen. The selection lives in selectedPositions, a list of
 * row indexes into dishesData that the adapter and the cart dialog are given as the same objects,
 * so each change here is followed by a cart-badge update and notifyDataSetChanged. A search
 * result, a refresh broadcast or a delete event all end in loadDishes, which reloads the library
 * in place, re-maps the selection by dish ID and posts a sticky event whose handler redraws the
 * cart and list. The calls in onCreate must stay in order: initData fills categoryName, dishesData
 * and refreshReceiver, initEvents finds the views and builds the adapter from them, and initView
 * then wires cartLayout, which initEvents found.
 */
package com.zalveno.ztteacher.fragment.recipefragment.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.fragment.recipefragment.adapter.ChooseDishesAdapter;
import com.zalveno.ztteacher.fragment.recipefragment.bean.RecipeBean;
import com.zalveno.ztteacher.fragment.recipefragment.listener.DishClickListener;
import com.zalveno.ztteacher.fragment.recipefragment.model.BezierEvaluator;
import com.zalveno.ztteacher.fragment.recipefragment.model.FakeAddImageView;
import com.zalveno.ztteacher.fragment.recipefragment.model.MessageEvent;
import com.zalveno.ztteacher.fragment.recipefragment.model.ShoppingCartDialog;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ContentPagedRequest;
import com.zalveno.ztteacher.request.MealRequest2;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.EventBusUtils;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 选择菜谱
 */
public class ChooseRecipeActivity extends CommonActivity implements DishClickListener, ShoppingCartDialog.CartDismissListener {
    private TextView addDishesText;
    private TextView cartTotalNum;

    private TextView searchText;
    private FrameLayout cartLayout;
    private ListView dishesListView;
    private List<RecipeBean> dishItems;
    private ChooseDishesAdapter dishesAdapter;
    protected ImageLoader imageLoader30 = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions15;
    private RelativeLayout mainLayout;
    private ImageView cartIcon;
    private LinearLayout cartBottom;
    private ImageView cartImage;
    /**
     * Public and static, so it is not tied to one instance; the title-bar toggle flips it and
     * onDestroy sets it back to false so the next screen starts out of edit mode.
     */
    public static boolean isEditMode = false;
    private ImageButton titleRightButton;
    private ImageButton titleRightsButton;
    /**
     * Mirrors isEditMode as 0 (off) or 1 (on); the title-bar toggle switches on this value.
     */
    private int editState = 0;
    /**
     * Row indexes into dishesData of the chosen dishes, each held at most once; the adapter and
     * the cart dialog get this same list, and the add button returns it.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    private List<Map> dishesMaps = new ArrayList<Map>();
    private ArrayList<Integer> tempPositions = new ArrayList<Integer>();
    private ArrayList<Integer> resultPositions = new ArrayList<Integer>();
    private ArrayList<Map> resultDishes = new ArrayList<Map>();



    /**
     * Request code for the search screen, matched in onActivityResult.
     */
    private static final int REQUEST_SEARCH = 16;
    private XListView xListView;
    private BroadcastReceiver refreshReceiver;
    private int currentPosition;
    private int resourcesPosition;
    private int adapterIndex;

    private String userId;
    private String schoolId;
    private String mobileSerialNumber;
    private String sessionKey;
    private String extraData;
    private String appType;
    private String appKey;
    private String timeSpan;

    private String categoryName;
    /**
     * Same list object as UpdateRecipeActivity.dishes; loadDishes clears and refills it, so the
     * adapter built on it and that shared field both see the current library.
     */
    private List<Map> dishesData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_recipe);
        initData();
        initEvents();
        initView();

        imageOptions15 = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();

        // Lets onEvent receive the refresh and delete messages; onDestroy unregisters.
        EventBusUtils.register(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh.recipe.ChooseRecipeActivity");
        // refreshReceiver was created in initData, which has already run; onDestroy unregisters
        // it.
        activity.registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void initData() {
        super.initData();
        userId = preferences.getString(PreferenceKeys.ACCOUNT_ID, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

        categoryName = getIntent().getStringExtra("name");
        dishesData = UpdateRecipeActivity.dishes;
        currentPosition = getIntent().getIntExtra("currPositionAdapter", 0);
        resourcesPosition = getIntent().getIntExtra("resourcesAdapter", 0);
        adapterIndex = getIntent().getIntExtra("indexAdapter", 0);

        // On the refresh broadcast (a dish added or edited), the library is read again. Exceptions
        // are only printed, so a failed refresh leaves the screen as it was.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    loadDishes(new ArrayList<Map>());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void initEvents() {
        super.initEvents();
        cartTotalNum = (TextView) this.findViewById(R.id.shopping_cart_total_num);
        searchText = (TextView) this.findViewById(R.id.tv_search);
        searchText.setOnClickListener(this);
        mainLayout = (RelativeLayout) this.findViewById(R.id.main_layout);
        cartIcon = (ImageView) this.findViewById(R.id.shopping_cart);
        cartLayout = (FrameLayout) this.findViewById(R.id.shopping_cart_layout);
        addDishesText = (TextView) this.findViewById(R.id.tv_add_dishes);
        addDishesText.setOnClickListener(this);
        // categoryName is set because initData runs first; a missing name extra leaves it null,
        // which string concatenation prints as null.
        addDishesText.setText("确定添加至" + categoryName + "菜品");
        cartBottom = (LinearLayout) this.findViewById(R.id.shopping_cart_bottom);
        cartImage = (ImageView) this.findViewById(R.id.shopping_cart);
        //初始化数据
        dishesListView = (ListView) this.findViewById(R.id.lv_dishes_list);
        // The adapter is handed the very dishesData and selectedPositions lists this screen
        // changes, so a notifyDataSetChanged is enough for it to show updates.
        dishesAdapter = new ChooseDishesAdapter(dishesData, selectedPositions, activity);
        dishesListView.setAdapter(dishesAdapter);
        dishesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //如果点击的item位置已存在于已点击的list中、将此位置的item从list中去除
                if (selectedPositions.contains(position)) {
                    // Removal is by index i after matching the stored value; positions are added
                    // only when absent, so exactly one entry is taken out.
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        if (position == selectedPositions.get(i)) {
                            selectedPositions.remove(i);
                        }
                    }
                } else {
                    selectedPositions.add(position);
                }
                //更改显示已点击数目的控件的显示状态
                if (selectedPositions.size() > 0) {
                    cartTotalNum.setVisibility(View.VISIBLE);
                    cartTotalNum.setText("" + selectedPositions.size());
                    cartBottom.setBackgroundResource(R.color.main_color);
                    cartImage.setImageResource(R.mipmap.dishes);
                } else {
                    cartTotalNum.setVisibility(View.GONE);
                    cartBottom.setBackgroundResource(R.color.line_gray);
                    cartImage.setImageResource(R.mipmap.un_dishes);
                }
                dishesAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-syncs the cart bar and list when the screen comes back, such as after the add-dish or
        // search screens.
        if (selectedPositions.size() > 0) {
            cartTotalNum.setVisibility(View.VISIBLE);
            cartTotalNum.setText("" + selectedPositions.size());
            cartBottom.setBackgroundResource(R.color.main_color);
            cartImage.setImageResource(R.mipmap.dishes);
        } else {
            cartTotalNum.setVisibility(View.GONE);
            cartBottom.setBackgroundResource(R.color.line_gray);
            cartImage.setImageResource(R.mipmap.un_dishes);
        }
        dishesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_search:
                ActivityNavigator.openSearchDishes(activity, REQUEST_SEARCH);
                break;
            case R.id.tv_add_dishes:
                Intent intent = new Intent();
                // Positions are row indexes into dishesData as last loaded; result code 15 with
                // this list extra is what the caller receives.
                intent.putExtra("list", selectedPositions);
                setResult(15, intent);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch (requestCode) {
                case REQUEST_SEARCH:
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        // Each entry of list is an index into disheslist: with list [2, 0], found
                        // becomes disheslist rows 2 then 0, and each row's name also goes into
                        // dishItems.
                        resultPositions = (ArrayList<Integer>) extras.get("list");
                        resultDishes = (ArrayList<Map>) extras.get("disheslist");
                        dishItems = new ArrayList<RecipeBean>();
                        dishItems.clear();
                        List<Map> found = new ArrayList<Map>();
                        for (int i = 0; i < resultPositions.size(); i++) {
                            RecipeBean bean = new RecipeBean();
                            int index = resultPositions.get(i);
                            Map dishMap = resultDishes.get(index);
                            bean.setName(MapUtil.getStringOrEmpty(dishMap, "meal_name"));
                            dishItems.add(bean);
                            found.add(dishMap);
                        }
                        // the dishes found are chosen here too, in the library as it now stands
                        loadDishes(found);
                    }
                    break;
            }
        }
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackRightRights("选择" + categoryName + "菜品");
        titleRightButton = (ImageButton) findViewById(R.id.title_bar_right);
        titleRightsButton = (ImageButton) findViewById(R.id.title_bar_rights);
        titleRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openAddDishes(activity, "添加菜品", "", "", "", "");
            }
        });
        titleRightsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between 0 and 1 and keeps isEditMode in step, then asks the adapter to
                // redraw.
                switch (editState) {
                    case 0:
                        isEditMode = true;
                        editState = 1;
                        break;
                    case 1:
                        isEditMode = false;
                        editState = 0;
                        break;
                }
                dishesAdapter.notifyDataSetChanged();
            }
        });
        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCartDialog(view);
            }
        });
    }

    /**
     * 展开购物车
     */
    private void showCartDialog(View v) {
        // Nothing opens while the selection is empty or the shared library was never set.
        if (selectedPositions.size() > 0) {
            if (dishesData != null) {
                final ShoppingCartDialog cartDialog = new ShoppingCartDialog(this, dishesData, selectedPositions, R.style.cartdialog);
                Window window = cartDialog.getWindow();
                cartDialog.setDismissListener(this);
                cartDialog.setCanceledOnTouchOutside(true);
                cartDialog.setCancelable(true);
                cartDialog.show();
                //设置窗口大小、位置
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.BOTTOM;
                lp.dimAmount = 0.5f;
                window.setAttributes(lp);
            }
        }
    }

    /**
     * Flies a dot from the tapped row to the cart icon, then pulses the cart. Y values are made
     * relative to the list's top while x stays in window coordinates, and the control point takes
     * the cart's x and the row's y. Example: row at (40, 300), cart at (20, 900) and list top at
     * 100 give start (40, 200), end (20, 800) and control (20, 200).
     */
    @Override
    public void onItemClick2(View view, int position) {
        final int[] start_location = new int[2];
        final int[] end_location = new int[2];
        final int[] parent_location = new int[2];
        view.getLocationInWindow(start_location);
        cartIcon.getLocationInWindow(end_location);
        dishesListView.getLocationInWindow(parent_location);
        PointF startP = new PointF();
        PointF endP = new PointF();
        PointF controlP = new PointF();
        startP.x = start_location[0];
        startP.y = start_location[1] - parent_location[1];
        endP.x = end_location[0];
        endP.y = end_location[1] - parent_location[1];
        controlP.x = endP.x;
        controlP.y = startP.y;

        //添加一个虚拟的球，之后进行贝塞尔曲线的动画
        final FakeAddImageView circleImageView = new FakeAddImageView(this);
        // The dot is added to mainLayout only for the flight and removed in onAnimationEnd, so
        // each tap adds and removes one view.
        mainLayout.addView(circleImageView);
        circleImageView.setImageResource(R.mipmap.babyworks_icon_weidu);
        circleImageView.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.item_dish_circle_size);
        circleImageView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.item_dish_circle_size);
        circleImageView.setVisibility(View.VISIBLE);
        // Drives the view's mPointF property through its setter, with points between startP and
        // endP produced by a BezierEvaluator built on the control point; the accelerate
        // interpolator makes the dot speed up toward the cart.
        ObjectAnimator pathAnimator = ObjectAnimator.ofObject(circleImageView, "mPointF", new BezierEvaluator(controlP), startP, endP);
        pathAnimator.setInterpolator(new AccelerateInterpolator());
        pathAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                circleImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                circleImageView.setVisibility(View.GONE);
                mainLayout.removeView(circleImageView);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        ObjectAnimator objectAnimatorX = new ObjectAnimator();
        ObjectAnimator objectAnimatorY = new ObjectAnimator();
        objectAnimatorX = ObjectAnimator.ofFloat(cartIcon, "scaleX", new float[]{0.6f, 1.0f});
        objectAnimatorY = ObjectAnimator.ofFloat(cartIcon, "scaleY", new float[]{0.6f, 1.0f});
        objectAnimatorX.setInterpolator(new AccelerateInterpolator());
        objectAnimatorY.setInterpolator(new AccelerateInterpolator());
        AnimatorSet animatorSet = new AnimatorSet();
        // Scale X and Y run together only after the path ends; setDuration on the set gives every
        // child, the path included, 100 ms, and the cart grows from 0.6 back to full size.
        animatorSet.play(objectAnimatorX).with(objectAnimatorY).after(pathAnimator);
        animatorSet.setDuration(100);
        animatorSet.start();
    }

    @Override
    public void onItemRemove(View view, int position) {

    }


    @Override
    public void onCartDismiss() {
    }

    /**
     * Called from onEvent for a delete message, with the meal ID taken from the event's level; the
     * request carries the stored account and token fields.
     */
    private void deleteDish(String mealId) {
        new RequestTask(activity, new MealRequest2(userId, schoolId,
                appType, mealId, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {

            @Override
            public void accept(String result) {
                // An exception while checking the status is only printed, with no toast. On
                // success the library is read again.
                Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);

                try {
                    if (HttpApi.checkStatus(map)) {
                        ToastUtils.showLong(activity, "删除菜品成功");
                        loadDishes(new ArrayList<Map>());
                    } else {
                        ToastUtils.showLong(activity, "删除失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true).start();
    }

    /**
     * Reads the dish library as it now stands (get_dishesList with no keyword, all in one page) into
     * dishesData, the shared UpdateRecipeActivity.dishes that the caller reads the chosen positions
     * against. The dishes chosen so far, then the ones given, are chosen again by their ID.
     */
    private void loadDishes(final List<Map> chosen) {
        new RequestTask(activity, new ContentPagedRequest(userId, schoolId, appType, 1, Integer.MAX_VALUE, "",
                appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {

            @Override
            public void accept(String result) {
                Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                try {
                    // If the status check fails, dishesData and selectedPositions stay as they
                    // were.
                    if (HttpApi.checkStatus(map)) {
                        // While dishesData still holds the old library, the current selections are
                        // inserted at the front of chosen in their order, ahead of the given
                        // dishes; the caller's list is changed in place.
                        for (int i = 0; i < selectedPositions.size(); i++) {
                            chosen.add(i, dishesData.get(selectedPositions.get(i)));
                        }
                        // Cleared and refilled instead of replaced, so the adapter and
                        // UpdateRecipeActivity.dishes keep pointing at the same list.
                        dishesData.clear();
                        dishesData.addAll(MapUtil.normalizeList((List) map.get("dishes")));
                        selectedPositions.clear();
                        // Example: old rows 1 and 3 with IDs a and b, and a new list holding b at
                        // 0 and a at 2, give selectedPositions [2, 0]. Every row with a matching
                        // ID is taken, once each, so a dish in both parts of chosen is not counted
                        // twice.
                        for (Map dish : chosen) {
                            for (int k = 0; k < dishesData.size(); k++) {
                                if (MapUtil.getStringOrEmpty(dishesData.get(k), "ID").equals(MapUtil.getStringOrEmpty(dish, "ID"))
                                        && !selectedPositions.contains(k)) {
                                    selectedPositions.add(k);
                                }
                            }
                        }
                        // Sticky post: onEvent redraws the cart and list on the main thread, and a
                        // subscriber that registers later still gets this last event.
                        EventBusUtils.postSticky(new MessageEvent("refresh.ChooseRecipeActivity"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, true).start();
    }

    /**
     * Runs on the main thread, so it may touch views even when the post came from the request
     * callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        if ("refresh.ChooseRecipeActivity".equals(event.getMessage().toString())) {
            if (selectedPositions.size() > 0) {
                cartTotalNum.setVisibility(View.VISIBLE);
                cartTotalNum.setText("" + selectedPositions.size());
                cartBottom.setBackgroundResource(R.color.main_color);
                cartImage.setImageResource(R.mipmap.dishes);
            } else {
                cartTotalNum.setVisibility(View.GONE);
                cartBottom.setBackgroundResource(R.color.line_gray);
                cartImage.setImageResource(R.mipmap.un_dishes);
            }
            dishesAdapter.notifyDataSetChanged();
        }

        // For delete, the event's level holds the meal ID to remove.
        if ("delete".equals(event.getMessage())) {
            deleteDish(event.getLevel().toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static flag would otherwise carry edit mode into the next instance.
        isEditMode = false;
        EventBusUtils.unregister(this);
        // Pairs with the registerReceiver call in onCreate.
        activity.unregisterReceiver(refreshReceiver);
    }
}
