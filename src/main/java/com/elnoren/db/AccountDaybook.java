/*
 * Carries one ledger row of account_daybook through the afinal mapper. It links a book, a category
 * and a member by string ids, and stores a trade date, separate expense and income amounts, notes
 * and timestamps. getType works out the entry kind from the two amounts, since no type field is
 * stored.
 */
package com.elnoren.db;

import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/** One account entry: credit = expense amount, debit = income amount. */
@Table(name = "account_daybook")
public class AccountDaybook {
	@Id(column = "id")
	private int id;
	private String idStr;
	private String book_id;
	private String category_id;
	private String member_id;
	private Date traded_at;
	private double credit;
	private double debit;
	private String notes;
	private Date created;
	private Date updated;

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

	public String getMember_id() {
		return member_id;
	}

	public void setMember_id(String member_id) {
		this.member_id = member_id;
	}

	public Date getTraded_at() {
		return traded_at;
	}

	public void setTraded_at(Date traded_at) {
		this.traded_at = traded_at;
	}

	public double getCredit() {
		return credit;
	}

	public void setCredit(double credit) {
		this.credit = credit;
	}

	public double getDebit() {
		return debit;
	}

	public void setDebit(double debit) {
		this.debit = debit;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	/** 1 = expense, 2 = income, as the amounts say. */
	public int getType() {
		// Income needs a positive debit and a credit of exactly zero. For example, debit 50 with
		// credit 0 gives 2, while debit 50 with credit 10 gives 1, and so does an entry with both
		// amounts zero.
		return debit > 0 && credit == 0 ? 2 : 1;
	}
}
