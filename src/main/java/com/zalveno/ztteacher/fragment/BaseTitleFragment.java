/*
 * Gives fragments a shared base. It keeps the host activity from onAttach, builds one
 * PreferenceHelper from it in onCreate and exposes that helper under three field names. It also
 * marks the activity window with a translucent status bar. Subclasses pass their root view to the
 * show* methods, which look up title bar parts by id and set them to VISIBLE. These methods never
 * hide anything, and the title variants also set the title text.
 */
package com.zalveno.ztteacher.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.util.PreferenceHelper;

@SuppressLint("NewApi")
public abstract class BaseTitleFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach, which the framework calls before onCreate, so it is ready when onCreate
     * builds the preferences from it.
     */
    protected Activity activity;
    protected PreferenceHelper preferences;
    // The same helper under the names the subclasses use.
    protected PreferenceHelper PreferenceHelper, preferenceHelper;

    public abstract String getPageName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new PreferenceHelper(activity);
        PreferenceHelper = preferenceHelper = preferences;
        // The flag goes on the host activity's window, so it affects the whole screen, and nothing
        // here clears it again.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * The given view must contain the title_bar_title id, because findViewById runs on that view
     * and not on the activity.
     */
    public void showTitle(View view, String title) {
        setTitleText(view, title);
    }

    public void showTitleWithPullDown(View view, String title) {
        setTitleText(view, title);
        showPullDownIcon(view);
    }

    private void setTitleText(View view, String title) {
        TextView txtTitle = (TextView) view.findViewById(R.id.title_bar_title);
        txtTitle.setVisibility(View.VISIBLE);
        txtTitle.setText(title);
    }

    public void showRightButton(View view) {
        setRightButtonVisible(view);
    }

    public void showBackButton(View view) {
        ImageButton backButton = (ImageButton) view.findViewById(R.id.title_bar_back);
        backButton.setVisibility(View.VISIBLE);
    }

    public void showSendButton(View view) {
        TextView send = (TextView) view.findViewById(R.id.title_bar_right_send);
        send.setVisibility(View.VISIBLE);
    }

    private void setRightButtonVisible(View view) {
        ImageButton rightButton = (ImageButton) view.findViewById(R.id.title_bar_right);
        rightButton.setVisibility(View.VISIBLE);
    }

    private void showPullDownIcon(View view) {
        ImageView imgPullDown = (ImageView) view.findViewById(R.id.title_bar_pull_down);
        imgPullDown.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}
