/*
 * Shows a three-wheel picker dialog for whole numbers from 0 to 399. showDialog creates the
 * dialog, stores the callback, default value and title on it, then calls show(). onCreate reads
 * those fields when the dialog first builds its views, so they must be set before show(). init
 * splits the default into hundreds, tens and units wheels. OK rebuilds the number from the wheels
 * and passes it to the callback. Cancel passes a cancel flag with 0.
 */
package com.elnoren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elnoren.nikooga.R;

/**
 * 显示数字选择器
 *
 */
public class NumberPickerDialog extends Dialog implements
        View.OnClickListener {
    /**
     * Holds the most recently created dialog; each showDialog call replaces it with a new
     * instance.
     */
    private static NumberPickerDialog mDialog;
    private int defaultValue;
    private String title;
    private TextView tvTitle;

    private NumberPickerCallback callback;

    public NumberPickerDialog(Context context) {
        super(context, R.style.CanlendarDialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.numberpicker_dlg);
        init();
    }

    private NumberPicker npHundreds, npTens, npUnits;

    private void init() {
        npHundreds = (NumberPicker) findViewById(R.id.numberPicker_np1);
        npTens = (NumberPicker) findViewById(R.id.numberPicker_np2);
        npUnits = (NumberPicker) findViewById(R.id.numberPicker_np3);
        // The hundreds wheel stops at 3, so the largest value the three wheels can form is 399.
        npHundreds.setMaxValue(3);
        npHundreds.setMinValue(0);
        npHundreds.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);//禁止其弹出软键盘
        npHundreds.setValue(defaultValue/100);
        npTens.setMaxValue(9);
        npTens.setMinValue(0);
        npTens.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);//禁止其弹出软键盘
        // For a default of 257 the tens wheel gets 257%100=57, then 57/10=5.
        npTens.setValue(defaultValue%100/10);
        npUnits.setMaxValue(9);
        npUnits.setMinValue(0);
        npUnits.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);//禁止其弹出软键盘
        // 257%100%10 gives 7, the same as 257%10.
        npUnits.setValue(defaultValue%100%10);

        this.tvTitle = (TextView) findViewById(R.id.numberpicker_tvtitle);
        this.tvTitle.setText(title);

        this.findViewById(R.id.numberpicker_btnok).setOnClickListener(this);
        this.findViewById(R.id.numberpicker_btncancel).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.numberpicker_btnok: // 确定
                this.dismiss();
                // The dialog is dismissed before the callback runs. Wheels at 2, 5 and 7 report
                // 2*100+5*10+7=257 with isCancel false.
                if (callback != null)
                    callback.onResult(false, npHundreds.getValue()*100+npTens.getValue()*10+npUnits.getValue());
                break;
            case R.id.numberpicker_btncancel:// 取消
                this.dismiss();
                // Cancel reports isCancel true and a value of 0.
                if (callback != null)
                    callback.onResult(true, 0);
                break;
        }
    }

    /**
     * Sets the fields directly before show() so that init, which runs during the first show, sees
     * the title and default value.
     */
    public static void showDialog(Context context, String title, int defaultValue, NumberPickerCallback callback) {
        mDialog = new NumberPickerDialog(context);
        mDialog.callback = callback;
        mDialog.defaultValue = defaultValue;
        mDialog.title = title;
        mDialog.show();
    }

    /**
     * 取消或确定事件的回调
     */
    public interface NumberPickerCallback {
        /**
         * @param isCancel  是否取消
         * @param value 选择器组成的数值，如果为取消，值为0
         */
        void onResult(boolean isCancel, int value);
    }
}
