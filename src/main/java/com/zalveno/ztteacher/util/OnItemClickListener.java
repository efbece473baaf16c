/*
 * Receives a click on an item's view together with its position.
 */
package com.zalveno.ztteacher.util;

import android.view.View;

/**
 * Item的点击事件
 */
public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
