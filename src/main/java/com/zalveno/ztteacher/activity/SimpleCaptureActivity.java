/*
 * Lets the user type a card number, then returns it to the caller as the "resultString" extra with
 * RESULT_OK. Only the OK button sets a result.
 */
package com.zalveno.ztteacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalveno.ztteacher.R;

/**
 * 读取考勤卡号：没有扫码库，卡号（二维码/条形码上的数字）在这里输入，
 * 确定后以 "resultString" 返回给打开它的页面。
 */
public class SimpleCaptureActivity extends CommonActivity {

    private EditText codeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_capture);
        setTitleBackOnly(getResources().getString(R.string.home_ScanCard));
        codeEdit = (EditText) findViewById(R.id.capture_code);
        Button okButton = (Button) findViewById(R.id.capture_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Surrounding spaces are trimmed. An empty field still returns "" with RESULT_OK,
                // so the caller must check for it.
                data.putExtra("resultString", codeEdit.getText().toString().trim());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
