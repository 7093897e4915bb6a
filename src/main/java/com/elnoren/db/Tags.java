/*
 * Stores tag records locally and merges server-side changes into them. syncTags reads a per-user
 * "since" value from preferences, fetches the tag change list over HTTP with it, and hands any
 * non-empty body to syncTagstoDb. That method handles the "tagCategories" array before the "tags"
 * array. It matches each JSON entry to a stored row by idStr through getId, then saves, updates or
 * deletes it according to its state. A JSON error stops the run and returns false, and rows
 * already written stay as they are.
 */
package com.elnoren.db;

import android.content.Context;
import android.text.TextUtils;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;

import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "tags")
public class Tags {
	/**
	 * Local row key; it is set only when an incoming idStr matches a stored row, and is otherwise
	 * left at 0 for a fresh row.
	 */
	@Id(column = "id")
	private int id;//主键
	
	private String idStr;
	
	private String name;//标签名字
	
	private String categoryId;
	
	private String tagCategoryId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}


	public String getIdStr() {
		return idStr;
	}

	public void setIdStr(String idStr) {
		this.idStr = idStr;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	
	
	public String getTagCategoryId() {
		return tagCategoryId;
	}

	public void setTagCategoryId(String tagCategoryId) {
		this.tagCategoryId = tagCategoryId;
	}
	/**
	 * Linear, case-insensitive scan of the id/idStr rows: the first match gives its local id, and
	 * no match gives -1, which callers read as "not stored yet". For example, an incoming "AB"
	 * matches a stored "ab".
	 */
	private static int getId(List<DbModel> list,String idStr){
		for(int i=0;i<list.size();i++){
			if(idStr.equalsIgnoreCase(list.get(i).getString("idStr"))){
				return list.get(i).getInt("id");
			}
		}
		return -1;
	}
	
	public static boolean syncTagstoDb(String jsondata, FinalDb db) {
		try {
			JSONObject jo = new JSONObject(jsondata);
			JSONArray tagCategoryList = jo.getJSONArray("tagCategories");
			db.checkTableExist(TagCategory.class);
			if(tagCategoryList.length()>0){
				// The lookup list is read once per array, so two entries with the same new idStr
				// in one payload both miss it and are each saved.
				List<DbModel> list = db.findDbModelListBySQL("select id,idStr from tagcategory");
				for(int i=0;i<tagCategoryList.length();i++){
					JSONObject jitem = tagCategoryList.getJSONObject(i);
					int id = getId(list,jitem.getString("idStr"));
					boolean isExists = id > -1;
					
					TagCategory tc = new TagCategory();
					if(isExists){
						tc.setId(id);
					}
					tc.setOrdIdx(jitem.getInt("ordIdx"));
					tc.setIdStr(jitem.getString("idStr"));
					tc.setName(jitem.getString("name"));
					tc.setCategoryId(jitem.getString("categoryId"));
					
					// A state of 0 or more means insert-or-update; a negative state deletes the
					// row if it exists and is ignored otherwise.
					int state = jitem.getInt("state");
					if(state >= 0){
						if(isExists){
							db.update(tc);
						}else{
							db.save(tc);
						}
					}else{
						if(isExists){
							db.delete(tc);
						}
					}
				}
			}
			
			JSONArray tagList = jo.getJSONArray("tags");
			db.checkTableExist(Tags.class);
			if(tagList.length() > 0){
				// Same match-then-upsert-or-delete rules as the category loop above, applied to
				// the tags table.
				List<DbModel> list = db.findDbModelListBySQL("select id,idStr from tags");
				for(int i=0;i<tagList.length();i++){
					JSONObject jitem = tagList.getJSONObject(i);
					Tags ts = new Tags();
					
					int id = getId(list,jitem.getString("idStr"));
					boolean isExists = id > -1;
					if(isExists){
						ts.setId(id);
					}
					ts.setIdStr(jitem.getString("idStr"));
					ts.setName(jitem.getString("name"));
					ts.setCategoryId(jitem.getString("categoryId"));
					ts.setTagCategoryId(jitem.getString("tagCategoryId"));
					int state = jitem.getInt("state");
					if(state >= 0){
						if(isExists){
							db.update(ts);
						}else{
							db.save(ts);
						}
					}else{
						if(isExists){
							db.delete(ts);
						}
					}
				}
			}
			
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} 
	}
	
	public static boolean syncTags(final Context context,FinalDb db) {
		boolean res = false;
		if (db != null) {

			final User user = User.getInstance(context);
			
			// The key is per user, and a missing value sends an empty since parameter.
			String lastupdatetime = MySharedPreferences.getInstance(context)
					.getString("lastUpdateTime_tags" + user.IDStr, "");

			FinalHttp fh = new FinalHttp();
			fh.configTimeout(10000);
			AjaxParams params = new AjaxParams();
			params.put("since", lastupdatetime);
			
			fh.addHeader("Authorization", user.Authorization);
			fh.addHeader("Accept-Encoding", "gzip");
			
			// Blocking request, so call this off the UI thread; a null or empty body leaves res
			// false without touching the database.
			Object o = fh.getSync(Util.GetApiURL(Consts.TagsChangeListURL),
					params);
			if (!TextUtils.isEmpty((String)o)) {// update data
				res = syncTagstoDb((String)o, db);
			}
		}
		return res;
	}
}
