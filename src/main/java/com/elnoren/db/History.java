/*
 * Plain data object for one row of the history table, mapped by the afinal annotations, keeping a
 * post's id, title, author and a timestamp.
 */
package com.elnoren.db;

import java.util.Date;
import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/** A post the user has read (user database). */
@Table(name = "history")
public class History {
	@Id(column = "id")
	private int id;
	/**
	 * The post is referenced by a string id, apart from this row's own int key.
	 */
	private String postId;
	private String title;
	private String author;
	/**
	 * java.util.Date value that the mapper persists alongside the other columns.
	 */
	private Date created;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}
