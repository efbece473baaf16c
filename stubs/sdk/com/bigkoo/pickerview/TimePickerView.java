// Stand-in for Android-PickerView 3.2.5's TimePickerView (com.bigkoo.pickerview; not served): a bottom dialog with one wheel per enabled field (year, month, day, hour, minute, second) and submit/cancel buttons.
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private static final String[] LABELS = {"年", "月", "日", "时", "分", "秒"};
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final int START_YEAR = 1900;
    private static final int END_YEAR = 2100;

    private final Builder b;
    private Calendar date = Calendar.getInstance();
    private Dialog dialog;
    private final NumberPicker[] wheels = new NumberPicker[6];

    private TimePickerView(Builder builder) {
        this.b = builder;
    }

    public void setDate(Calendar calendar) {
        date = (Calendar) (calendar == null ? Calendar.getInstance() : calendar).clone();
    }

    public void show() {
        dialog = new Dialog(b.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(buildView());
        dialog.setCanceledOnTouchOutside(b.outSideCancelable);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    private void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    private View buildView() {
        Context ctx = b.context;
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = new Button(ctx);
        cancel.setText(b.cancelText);
        cancel.setTextColor(b.cancelColor);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView title = new TextView(ctx);
        title.setText(b.titleText);
        title.setTextColor(b.titleColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, b.titleSize);
        title.setGravity(Gravity.CENTER);
        Button submit = new Button(ctx);
        submit.setText(b.submitText);
        submit.setTextColor(b.submitColor);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnData();
            }
        });
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(submit);
        root.addView(bar);

        LinearLayout wheelRow = new LinearLayout(ctx);
        wheelRow.setGravity(Gravity.CENTER);
        for (int i = 0; i < 6; i++) {
            if (b.type == null || i >= b.type.length || !b.type[i]) {
                continue;
            }
            NumberPicker wheel = new NumberPicker(ctx);
            wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // NumberPicker takes a text colour and size only from API 29 on, so below that these
            // wheels keep the platform look and ignore textColorCenter and contentSize, while the
            // library's own wheels apply both on every API level.
            if (Build.VERSION.SDK_INT >= 29) {
                wheel.setTextColor(b.textColorCenter);
                wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, b.contentSize,
                        ctx.getResources().getDisplayMetrics()));
            }
            wheels[i] = wheel;
            wheelRow.addView(wheel);
            // With centerLabel true, which is the default, this stub draws no unit labels at all,
            // whereas the library then still shows each unit once, on the selected line.
            if (!b.centerLabel) {
                TextView label = new TextView(ctx);
                label.setText(LABELS[i]);
                label.setTextColor(b.textColorCenter);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, b.contentSize);
                wheelRow.addView(label);
            }
        }
        root.addView(wheelRow);
        setRanges();
        for (int i = 0; i < 6; i++) {
            if (wheels[i] == null) continue;
            wheels[i].setWrapSelectorWheel(b.cyclic);
            wheels[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    readWheels();
                    setRanges();
                }
            });
        }
        return root;
    }

    /** Bounds of each wheel for the date held now (the day wheel follows the month's length); shows the date. */
    private void setRanges() {
        int[][] bounds = {
                {START_YEAR, END_YEAR}, {1, 12}, {1, date.getActualMaximum(Calendar.DAY_OF_MONTH)},
                {0, 23}, {0, 59}, {0, 59}};
        for (int i = 0; i < 6; i++) {
            if (wheels[i] == null) continue;
            wheels[i].setMinValue(bounds[i][0]);
            wheels[i].setMaxValue(bounds[i][1]);
            int value = date.get(FIELDS[i]) + (FIELDS[i] == Calendar.MONTH ? 1 : 0);
            wheels[i].setValue(Math.max(bounds[i][0], Math.min(bounds[i][1], value)));
        }
    }

    private void readWheels() {
        Calendar c = (Calendar) date.clone();
        int day = wheels[2] != null ? wheels[2].getValue() : date.get(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 6; i++) {
            if (wheels[i] == null || FIELDS[i] == Calendar.DAY_OF_MONTH) continue;
            c.set(FIELDS[i], wheels[i].getValue() - (FIELDS[i] == Calendar.MONTH ? 1 : 0));
        }
        // the day stays inside the chosen month
        c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        date = c;
    }

    /** Submit: the date on the wheels goes to the listener (the clicked view is null: shown without one). */
    private void returnData() {
        readWheels();
        if (b.listener != null) {
            b.listener.onTimeSelect(date.getTime(), null);
        }
        dismiss();
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private boolean[] type = {true, true, true, true, true, true};
        private String submitText = "确定";
        private String cancelText = "取消";
        private String titleText = "";
        private int submitColor = 0xFF057DFF;
        private int cancelColor = 0xFF057DFF;
        private int titleColor = Color.BLACK;
        private int titleSize = 18;
        private int contentSize = 18;
        private int textColorCenter = 0xFF2A2A2A;
        private boolean cyclic;
        private boolean outSideCancelable = true;
        private boolean centerLabel = true;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** Which wheels to show: year, month, day, hours, minutes, seconds. */
        public Builder setType(boolean[] type) { this.type = type; return this; }

        public Builder setSubmitText(String text) { submitText = text; return this; }

        public Builder setCancelText(String text) { cancelText = text; return this; }

        public Builder setTitleText(String text) { titleText = text; return this; }

        public Builder setSubmitColor(int color) { submitColor = color; return this; }

        public Builder setCancelColor(int color) { cancelColor = color; return this; }

        public Builder setTitleColor(int color) { titleColor = color; return this; }

        /** In sp. */
        public Builder setTitleSize(int size) { titleSize = size; return this; }

        /** In sp. */
        public Builder setContentSize(int size) { contentSize = size; return this; }

        public Builder setTextColorCenter(int color) { textColorCenter = color; return this; }

        public Builder isCyclic(boolean cyclic) { this.cyclic = cyclic; return this; }

        public Builder setOutSideCancelable(boolean cancelable) { outSideCancelable = cancelable; return this; }

        /** Labels only on the centre line (true) or beside every wheel (false). */
        public Builder isCenterLabel(boolean centerLabel) { this.centerLabel = centerLabel; return this; }

        public TimePickerView build() { return new TimePickerView(this); }
    }
}
