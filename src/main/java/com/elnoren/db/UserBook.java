/*
 * Plain data object for one row of user_book, mapped by the afinal annotations, holding a book id,
 * a user id with avatar and nickname, and a creation date. A transient bookName rides along for
 * display only.
 */
package com.elnoren.db;

import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/** A user an account book is shared with. */
@Table(name = "user_book")
public class UserBook {
	@Id(column = "id")
	private long id;
	private String idStr;
	private String bookId;
	/**
	 * The field name starts with a capital letter; getUserId and setUserId are the accessors that
	 * reach it.
	 */
	private String UserId;
	private String avatarUrl;
	private String nickName;
	private Date created;
	/** Display text of the screen's placeholder entries; not stored. */
	private transient String bookName;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getIdStr() {
		return idStr;
	}

	public void setIdStr(String idStr) {
		this.idStr = idStr;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getUserId() {
		return UserId;
	}

	public void setUserId(String userId) {
		this.UserId = userId;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	/**
	 * Returns only what setBookName stored; nothing in this class fills it.
	 */
	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}
}
