/*
 * Shows the app name and the installed version name under a back-only title. The version is read
 * from the package manager once, when the screen is created.
 */
package com.zalveno.ztteacher.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.zalveno.ztteacher.R;

/**
 * 关于产品：应用名称和版本号（"我的"页面 → 关于产品）
 */
public class AboutProductActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because initView looks its views up by id.
        setContentView(R.layout.activity_about_product);
        initView();
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.mine_aboutProduct));
        TextView nameText = (TextView) findViewById(R.id.tv_about_app_name);
        TextView versionText = (TextView) findViewById(R.id.tv_about_version);
        nameText.setText(getResources().getString(R.string.app_name));
        // If the package lookup throws, this stays empty and the text reads "当前版本：v" with nothing
        // after it.
        String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        versionText.setText("当前版本：v" + version);
    }
}
