/*
 * Plain data object for one row of the category table, mapped by the afinal annotations with id as
 * its key.
 */
package com.elnoren.db;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/** A forum category (base database). */
@Table(name = "category")
public class Category {
	@Id(column = "id")
	private int id;
	private String name;
	/**
	 * Stored as a plain int column; any ordering by it happens outside this class.
	 */
	private int ord;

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

	public int getOrd() {
		return ord;
	}

	public void setOrd(int ord) {
		this.ord = ord;
	}
}
