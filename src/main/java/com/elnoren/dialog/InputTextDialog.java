/*
 * Asks for one line of text in a dialog with a title, an optional length limit and hint, and an
 * optional numeric keyboard, then reports the result through InputTextDialogCallBack. The
 * constructor stores the settings and onCreate applies them to the layout. OK returns (true, text)
 * once the text is non-empty, cancel returns (false, null), and both hide the soft keyboard before
 * dismissing.
 */
package com.elnoren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elnoren.customclass.myToast;
import com.elnoren.nikooga.R;

public class InputTextDialog extends Dialog implements View.OnClickListener {
	private InputTextDialogCallBack callback;
	private int textlength=0;
	private Context context;
	private EditText edt;
	private String title;
	private String hintstr;
	private InputMethodManager inputMethodManager;
	private Boolean isNumber=false;
	public InputTextDialog(Context context,int textlength,String title,Boolean isNumber,InputTextDialogCallBack callback) {
		super(context,R.style.CustomerDialogStyle);
		this.callback=callback;
		this.textlength=textlength;
		this.context=context;
		this.title=title;
		this.isNumber=isNumber;
	}
	
	/**
	 * Must be called before the dialog is first shown, since onCreate applies the hint, and only
	 * then when textlength is above 0.
	 */
	public void setHintContent(String str)
	{
		hintstr=str;
	}
	public interface InputTextDialogCallBack
	{
		public void onResult(boolean yesClick,String content);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputMethodManager=(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks for the soft keyboard to open as soon as the dialog window appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		setContentView(R.layout.input_text_dlg);
		findViewById(R.id.input_text_ok).setOnClickListener(this);
		findViewById(R.id.input_text_cancel).setOnClickListener(this);
		edt=(EditText) findViewById(R.id.input_text_edit);
		// isNumber is unboxed here, so a null flag throws; true switches the field to digits with
		// a decimal point allowed.
		if (isNumber) {
			edt.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		TextView tvtitle=(TextView) findViewById(R.id.input_text_title);
		tvtitle.setText(title);
		// A textlength of 0 or less means no length limit and no hint.
		if (textlength>0) {
			edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.textlength)});
			edt.setHint(hintstr);
		}
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.input_text_ok:
			String text=edt.getText().toString();
			// On empty text the dialog stays open for another try, and no callback fires.
			if (TextUtils.isEmpty(text)) {
				myToast.showToast(context, "哎呀，一个字都不填可不行啊", 1500);
				return;
			}
			// Hides the keyboard through the focused view's window token before the window goes
			// away.
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			
			dismiss();
			if (callback!=null) {
				callback.onResult(true, text);
			}
			break;
		case R.id.input_text_cancel:
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			dismiss();
			if (callback!=null) {
				callback.onResult(false, null);
			}
			break;
		default:
			break;
		}
	}
	
	
}
