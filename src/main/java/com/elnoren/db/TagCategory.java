/*
 * Plain data object for one row of tagcategory, mapped by the afinal annotations with the int id
 * as key and a string idStr beside it.
 */
package com.elnoren.db;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/** A group of tags within a forum category (user database, filled by Tags.syncTags). */
@Table(name = "tagcategory")
public class TagCategory {
	@Id(column = "id")
	private int id;
	private String idStr;
	private String name;
	/**
	 * Held as a string, unlike Topic's int category_id, so links to categories use different types
	 * in the two classes.
	 */
	private String categoryId;
	/**
	 * An int position column that only has a setter here.
	 */
	private int ordIdx;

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

	public void setOrdIdx(int ordIdx) {
		this.ordIdx = ordIdx;
	}
}
