/*
 * Plain data object for one row of the topic table, mapped by the afinal annotations with id as
 * its key.
 */
package com.elnoren.db;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/** A forum topic within a category (base database). */
@Table(name = "topic")
public class Topic {
	@Id(column = "id")
	private int id;
	private String name;
	/**
	 * An int, the same type as the id field of Category, unlike the string category ids of the
	 * account classes.
	 */
	private int category_id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCategory_id() {
		return category_id;
	}

	public void setCategory_id(int category_id) {
		this.category_id = category_id;
	}
}
