/*
 * Plain data object for one row of tipoff_category, mapped by the afinal annotations with id as
 * its key.
 */
package com.elnoren.db;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/** A reason for reporting a post (base database). */
@Table(name = "tipoff_category")
public class TipoffCategory {
	@Id(column = "id")
	private int id;
	private String name;
	/**
	 * Stored as a plain int column; this class applies no ordering itself.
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
