package com.zalveno.ztteacher.fragment.news.contact;

import android.view.View;

/** A tap on a row of a RecyclerView list, with the row's adapter position. */
public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
