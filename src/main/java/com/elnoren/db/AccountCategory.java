package com.elnoren.db;

import com.elnoren.nikooga.R;

import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * A category of account entries. type 1 = expense, 2 = income. book_id "0" = built-in (from the base
 * database, shared by all books); a built-in category's idStr is its index into getCategoryResId().
 */
@Table(name = "account_category")
public class AccountCategory {
	private static final int[] categoryResId = { R.drawable.category0, R.drawable.category1,
			R.drawable.category2, R.drawable.category3, R.drawable.category4, R.drawable.category5,
			R.drawable.category6, R.drawable.category7, R.drawable.category8, R.drawable.category9,
			R.drawable.category10, R.drawable.category11, R.drawable.category12, R.drawable.category13,
			R.drawable.category14, R.drawable.category15, R.drawable.category16, R.drawable.category17,
			R.drawable.category18, R.drawable.category19, R.drawable.category20, R.drawable.category21,
			R.drawable.category22, R.drawable.category23, R.drawable.category24, R.drawable.category25,
			R.drawable.category26, R.drawable.category27, R.drawable.category28, R.drawable.category29,
			R.drawable.category30, R.drawable.category31, R.drawable.category32, R.drawable.category33,
			R.drawable.category34, R.drawable.category35 };

	/** Index into getCategoryResId() used for an id outside the table (icon 0, as the other screens use). */
	public static int customCategoryId = 0;

	@Id(column = "id")
	private int id;
	private String idStr;
	private String name;
	private String book_id;
	private int type;
	private Date created;

	/** The category icons: index i is drawable category<i>. */
	public static int[] getCategoryResId() {
		return categoryResId;
	}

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

	public String getBook_id() {
		return book_id;
	}

	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}
