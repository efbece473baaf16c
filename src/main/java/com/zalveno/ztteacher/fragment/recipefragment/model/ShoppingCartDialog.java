/*
 * Dialog listing the selected dishes with a title and count, built over the caller's items and
 * selected lists through a PopupDishAdapter. show slides the content up from 1000 px below;
 * dismiss slides it back down and closes the dialog only when that animation ends. The title and
 * count follow selected.size() and are refreshed at creation, on the adapter's listener callbacks
 * and after clearing. Clearing empties the shared selection, closes the dialog and posts a sticky
 * refresh event.
 */
package com.zalveno.ztteacher.fragment.recipefragment.model;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.fragment.recipefragment.adapter.PopupDishAdapter;
import com.zalveno.ztteacher.fragment.recipefragment.listener.DishClickListener;
import com.zalveno.ztteacher.util.EventBusUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShoppingCartDialog extends Dialog implements View.OnClickListener,DishClickListener{
    // 内容区域（用于动画）
    private LinearLayout contentLayout;
    // 购物车按钮  清空/结算按钮区域
    private FrameLayout cartLayout;
    private LinearLayout bottomLayout;
    private LinearLayout clearLayout;

    // 标题/菜品数量
    private TextView titleView;
    private TextView totalNumView;

    // 购物车中含有的菜品 RecyclerView
    private RecyclerView recyclerView;

    // RecyclerView 用的 Adapter
    private PopupDishAdapter adapter;

    // 购物车对象
    private ShoppingCart cart;
    private List<Map> items;
    private ArrayList<Integer> selected;

    // dismiss接口监听
    private CartDismissListener dismissListener;

    private Context context;

    /**
     * Only stores references; the views are looked up in onCreate, which Dialog runs on first
     * show, so nothing here may touch them yet.
     */
    public ShoppingCartDialog(Context context, List<Map> items, ArrayList<Integer> selected, int themeResId) {
        super(context, themeResId);
        this.context = context;
        this.selected = selected;
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart_popupview);

        contentLayout = (LinearLayout)findViewById(R.id.linearlayout);
        clearLayout = (LinearLayout)findViewById(R.id.clear_layout);
        cartLayout = (FrameLayout)findViewById(R.id.shopping_cart_layout);
        bottomLayout = (LinearLayout)findViewById(R.id.shopping_cart_bottom);

        titleView = (TextView)findViewById(R.id.shopping_cart_total_tv);
        totalNumView = (TextView)findViewById(R.id.shopping_cart_total_num);

        recyclerView = (RecyclerView)findViewById(R.id.recycleview);

        cartLayout.setOnClickListener(this);
        bottomLayout.setOnClickListener(this);
        clearLayout.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // With no items the list is hidden and adapter stays null, so the remove listener is never
        // registered.
        if(items==null){
            recyclerView.setVisibility(View.GONE);
        }else {
            adapter = new PopupDishAdapter(getContext(), items,selected);
        }
        recyclerView.setAdapter(adapter);
        if (adapter != null) {
            adapter.setRemoveListener(this);
        }

        // Needs a non-null selected list, as do the later callers of updateTitle.
        updateTitle();
    }

    @Override
    public void show() {
        // super.show() comes first so that onCreate has run and contentLayout exists before it is
        // animated.
        super.show();
        animateIn(300);
    }

    @Override
    public void dismiss() {
        // Replaces the immediate close with the slide-out; the real close happens in its end
        // listener.
        animateOut(300);
    }

    private void updateTitle() {
        // Three selected dishes show the title 菜品清单 (dish list) and the count 3; none hides both.
        if ((selected.size()) > 0) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText("菜品清单");
            totalNumView.setVisibility(View.VISIBLE);
            totalNumView.setText(""+selected.size());
        } else {
            titleView.setVisibility(View.GONE);
            totalNumView.setVisibility(View.GONE);
        }
    }

    private void animateIn(int duration) {
        AnimatorSet animatorSet = new AnimatorSet();
        // translationY from 1000 to 0 moves the content in from below its laid-out position.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(contentLayout, "translationY",
                        1000,0).setDuration(duration));
        animatorSet.start();
    }

    private void animateOut(int duration) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(contentLayout, "translationY", 0, 1000).setDuration(duration));

        animatorSet.start();
        // onCartDismiss fires as the slide-out starts, about 300 ms before the dialog actually
        // closes.
        if (dismissListener != null) {
            dismissListener.onCartDismiss();
        }

        // Added after start(), which still works for onAnimationEnd because the animation finishes
        // on later frames.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Calls Dialog's own dismiss and skips the override, so the close does not start
                // another slide-out.
                ShoppingCartDialog.super.dismiss();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        // Taps on cartLayout close the dialog and taps on clearLayout clear it; bottomLayout is
        // also registered but falls to the default and does nothing.
        switch (view.getId()) {
            case R.id.shopping_cart_layout:
                dismiss();
                break;
            case R.id.clear_layout:
                clearCart();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick2(View view, int position) {
        updateTitle();
    }

    @Override
    public void onItemRemove(View view, int position) {
        // Closes the dialog once the last selection is gone.
        updateTitle();
        if(selected.size() == 0){
            dismiss();
        }
    }

    /**
     * Lets the opener react to the cart closing; it holds one listener at a time, replaced by each
     * call to the setter.
     */
    public interface CartDismissListener{
        void onCartDismiss();
    }

    public CartDismissListener getDismissListener() {
        return dismissListener;
    }

    public void setDismissListener(CartDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void clearCart(){
        // selected is the caller's own list, so clearing it empties the selection for every holder
        // of that list.
        selected.clear();
        updateTitle();

        // The dialog always closes after a clear, and the sticky refresh message is then posted
        // with no level.
        if(selected.size()==0){
            dismiss();
        }

        //通知 ChooseRecipeActivity refresh

    EventBusUtils.postSticky(new MessageEvent("refresh.ChooseRecipeActivity"));
    }
}
