/*
 * One row of a dialog list: each constructor sets the display name and one image source, which is
 * a drawable resource id, a bitmap or a url.
 */
package com.elnoren.dialog;

import android.graphics.Bitmap;

public class AskDlgItem {
	public String displayName;
	public int resId = 0;
	public Bitmap bitmap = null;
	public String url = null;
	
	public AskDlgItem(String name,int resid){
		displayName = name;
		resId = resid;
	}
	
	public AskDlgItem(String name,Bitmap bmp){
		displayName = name;
		bitmap = bmp;
	}
	
	public AskDlgItem(String name,String url){
		displayName = name;
		this.url = url;
	}
}
