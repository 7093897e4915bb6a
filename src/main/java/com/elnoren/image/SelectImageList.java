/*
 * Ordered list of selected image paths kept in private shared preferences as a count plus one
 * string per index; it is loaded on construction and written back by saveList.
 */
package com.elnoren.image;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnoren.customclass.Consts;

import java.util.ArrayList;

public class SelectImageList extends ArrayList<String> {
  private Context context;
  
  public SelectImageList(Context context) {
    super();
    this.context = context;
    init();
  }
  
  /**
   * Appends to the list without clearing it, so calling it again after construction duplicates the
   * stored paths.
   */
  public void init() {
    SharedPreferences sp = context.getSharedPreferences(Consts.SharedPreferencesName, Context.MODE_PRIVATE);
    // A missing or zero count leaves the list empty; an index missing under its img key still adds
    // the default value.
    int selCount = sp.getInt("selimageCount", 0);
    if (selCount > 0) {
      for(int i = 0; i < selCount; i++) {
        String img = sp.getString("img" + i, "");
        add(img);
      }
    }
  }
  
  /**
   * Keys left at higher indexes by an earlier, longer save stay in storage, but init reads only up
   * to the stored count.
   */
  public void saveList() {
    SharedPreferences sp = context.getSharedPreferences(Consts.SharedPreferencesName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    for(int i=0; i<size(); i++) {
      editor.putString("img" + i, get(i));
    }
    editor.putInt("selimageCount", size());
    editor.commit();
  }
}
