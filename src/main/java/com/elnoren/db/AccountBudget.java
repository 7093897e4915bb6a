/*
 * Holds one budget row as a plain data object that the afinal SQLite mapper ties to the
 * account_budget table, with the int id field as its key.
 */
package com.elnoren.db;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/** A monthly budget of a book; category_id "0" = the whole book. */
@Table(name = "account_budget")
public class AccountBudget {
	@Id(column = "id")
	private int id;
	/**
	 * A string key kept apart from the numeric id; the mapper treats it as an ordinary column.
	 */
	private String idStr;
	private String book_id;
	private String category_id;
	/**
	 * Stored as a double, so fractional sums are kept in binary floating point, not as exact
	 * decimals.
	 */
	private double amount;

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

	public String getBook_id() {
		return book_id;
	}

	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}

	public String getCategory_id() {
		return category_id;
	}

	public void setCategory_id(String category_id) {
		this.category_id = category_id;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
}
