/*
 * Shows a title and a message with an OK and an optional cancel button, and reports the choice as
 * a boolean through MessageDialogCallback. The static helpers create a dialog, set its texts and
 * callback, then call show(), which runs onCreate to bind them into the layout. The newest dialog
 * built by the helpers is kept in a static field, so close() can dismiss it from anywhere. OK
 * reports true; the cancel button and a back-press cancel report false, and touches outside do not
 * close it.
 */
package com.elnoren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elnoren.nikooga.R;

public class MessageDialog extends Dialog implements View.OnClickListener {

	private Context context;
	/**
	 * Holds the dialog from the latest showMessage call; each call replaces it, so close() reaches
	 * only the newest one.
	 */
	private static MessageDialog mDialog;
	private String title;
	private String content;
	private MessageDialogCallback callback;
	private String okStr;
	private String cancelStr;
	private boolean showCancelButton=true;
	private int layout=R.layout.messagedialog;
	
	
	public MessageDialog(Context context) {
		super(context,R.style.CustomerDialogStyle);
		this.context=context;
	}
	/**
	 * A custom layout must have the same view ids as messagedialog, since onCreate looks them up.
	 */
	public MessageDialog(Context context,int layout) {
		super(context,R.style.CustomerDialogStyle);
		this.context=context;
		this.layout=layout;
	}
	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
		case R.id.messagedialog_btnok:
			dismiss();
			if (callback!=null) {
				callback.onResult(true);
			}
			break;
		case R.id.messagedialog_btncancel:
			// dismiss() does not fire the cancel listener, so a button press yields a single
			// callback.
			dismiss();
			if (callback!=null) {
				callback.onResult(false);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		this.setCanceledOnTouchOutside(false);
		// A cancel from the back key also reports false to the callback.
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (callback!=null) {
					callback.onResult(false);
				}
			}
		});
		TextView tvTitle=(TextView)findViewById(R.id.messagedialog_tvtitle);
		TextView tvContent=(TextView) findViewById(R.id.messagedialog_tvcontent);
		tvTitle.setText(title);
		tvContent.setText(content);
		Button btnok=(Button) findViewById(R.id.messagedialog_btnok);
		btnok.setOnClickListener(this);
		btnok.setText(okStr);
		Button btncancel=(Button) findViewById(R.id.messagedialog_btncancel);
		btncancel.setOnClickListener(this);
		btncancel.setText(cancelStr);
		if (!showCancelButton) {
			btncancel.setVisibility(View.GONE);
		}
	}

	
	public interface MessageDialogCallback
	{
       public void onResult(boolean yesClick);
	}
	/*
	 * 默认yes == 确定
	 * 默认no  == 取消
	 */
	public static void messageBox(Context context,String title,String content,MessageDialogCallback callback)
	{
		showMessage(context, title, content, "确定", "取消", callback);
	}
	public static void showMessage(Context context,String title,String content,String yes,String no,MessageDialogCallback callback)
	{
		mDialog=new MessageDialog(context);
		mDialog.context=context;
		mDialog.content=content;
		mDialog.title=title;
		mDialog.okStr=yes;
		mDialog.cancelStr=no;
		mDialog.callback=callback;
		mDialog.show();
	}
	/**
	 * With showNoButton false, the cancel button is hidden and cancelStr stays null; the OK label
	 * is fixed.
	 */
	public static void showMessage(Context context,String title,String content,boolean showNoButton,MessageDialogCallback callback)
	{
		mDialog=new MessageDialog(context);
		mDialog.context=context;
		mDialog.content=content;
		mDialog.title=title;
		mDialog.okStr="确定";
		mDialog.showCancelButton=showNoButton;
		if (showNoButton) {
			mDialog.cancelStr="取消";
		}
		mDialog.callback=callback;
		mDialog.show();
	}
	
	
	public static void close()
	{
		if (mDialog!=null&&mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
