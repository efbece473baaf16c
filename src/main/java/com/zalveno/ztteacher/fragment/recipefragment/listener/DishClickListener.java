/*
 * Callbacks for clicking or removing a dish row at a given position.
 */
package com.zalveno.ztteacher.fragment.recipefragment.listener;

import android.view.View;

public interface DishClickListener {
    public void onItemClick2(View view, int position);
    public void onItemRemove(View view, int position);
}
