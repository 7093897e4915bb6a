package com.elnoren.db;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An account book; userId is its owner, so a book of another user is one shared with this user. */
@Table(name = "account_book")
public class AccountBook {
	public interface SyncCallback {
		void onResult(Boolean success, String msg);
	}

	@Id(column = "id")
	private int id;
	private String idStr;
	private String name;
	private String userId;
	private String userName;
	private String coverUrl;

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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	/** True when the signed-in user owns this book. */
	public boolean isLocalAccount(Context context) {
		return isLocalAccount(context, userId);
	}

	public static boolean isLocalAccount(Context context, String userId) {
		return userId != null && userId.equalsIgnoreCase(User.getInstance(context).IDStr);
	}

	/** Sum of the book's expenses traded in [startYmd, endYmd), dates as yyyy-MM-dd. */
	public static double getCredit(FinalDb db, String bookId, String startYmd, String endYmd) {
		db.checkTableExist(AccountDaybook.class);
		DbModel m = db.findDbModelBySQL(
				"select sum(credit) as credit from account_daybook where book_id=? and traded_at>=datetime(?) and traded_at<datetime(?)",
				String.valueOf(bookId), startYmd, endYmd);
		return m == null || m.get("credit") == null ? 0 : m.getDouble("credit");
	}

	public static double getCurMonthCredit(FinalDb db, String bookId) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar c = Calendar.getInstance();
		c.setTime(Util.getMonthStart());
		String start = f.format(c.getTime());
		c.add(Calendar.MONTH, 1);
		return getCredit(db, bookId, start, f.format(c.getTime()));
	}

	/** syncAccountSync on a background thread; the callback runs on the main thread. */
	public static void syncAccount(final Context context, final String bookId, final FinalDb db,
			final SyncCallback callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean ok = syncAccountSync(context, bookId, db);
				main.post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(ok, ok ? "同步成功" : "同步失败");
					}
				});
			}
		}, "syncAccount").start();
	}

	/**
	 * Brings the local account tables up to date: adds the built-in categories of the base database,
	 * then applies the server's changes since the last sync (pref "lastUpdateTime_account"+IDStr).
	 * A bookId (a book just shared with the user) makes the server send all of that book's data.
	 * One sync at a time: two screens' loads at once would both insert the rows they lack.
	 */
	public static synchronized boolean syncAccountSync(Context context, String bookId, FinalDb db) {
		if (db == null)
			return false;
		// the screens query these tables with raw SQL, so they must exist even when nothing arrives
		db.checkTableExist(AccountBook.class);
		db.checkTableExist(AccountCategory.class);
		db.checkTableExist(AccountMember.class);
		db.checkTableExist(AccountDaybook.class);
		db.checkTableExist(AccountBudget.class);
		db.checkTableExist(UserBook.class);
		addBaseCategories(context, db);

		User user = User.getInstance(context);
		FinalHttp fh = new FinalHttp();
		fh.configTimeout(10 * 1000);
		fh.addHeader("Authorization", user.Authorization);
		fh.addHeader("Accept-Encoding", "gzip");
		AjaxParams params = new AjaxParams();
		params.put("since", MySharedPreferences.getInstance(context).getString("lastUpdateTime_account" + user.IDStr, ""));
		if (bookId != null)
			params.put("book", bookId);
		String reply = (String) fh.getSync(Util.GetApiURL(Consts.AccountChangeListURL), params);
		if (TextUtils.isEmpty(reply))
			return false;
		try {
			JSONObject jo = new JSONObject(reply);
			if (jo.has("error"))
				return false;
			JSONArray books = jo.optJSONArray("books");
			for (int i = 0; books != null && i < books.length(); i++) {
				if (books.getJSONObject(i).optInt("state") < 0)
					deleteBookData(db, books.getJSONObject(i).getString("idStr"));
			}
			apply(db, jo, "books", "account_book", new RowMaker() {
				public Object make(JSONObject j, int id) throws JSONException {
					AccountBook b = new AccountBook();
					b.id = id;
					b.idStr = j.getString("idStr");
					b.name = str(j, "name");
					b.userId = str(j, "userId");
					b.userName = str(j, "userName");
					b.coverUrl = str(j, "coverUrl");
					return b;
				}
			});
			apply(db, jo, "categories", "account_category", new RowMaker() {
				public Object make(JSONObject j, int id) throws JSONException {
					AccountCategory c = new AccountCategory();
					c.setId(id);
					c.setIdStr(j.getString("idStr"));
					c.setBook_id(str(j, "bookId"));
					c.setName(str(j, "name"));
					c.setType(j.optInt("type"));
					c.setCreated(Util.parse3339(str(j, "created")));
					return c;
				}
			});
			apply(db, jo, "members", "account_member", new RowMaker() {
				public Object make(JSONObject j, int id) throws JSONException {
					AccountMember m = new AccountMember();
					// new rows keep the server's id, as AddMemberActivity saves them
					m.setId(id != 0 ? id : j.optInt("id"));
					m.setIdStr(j.getString("idStr"));
					m.setBook_id(str(j, "bookId"));
					m.setName(str(j, "name"));
					return m;
				}
			});
			apply(db, jo, "daybooks", "account_daybook", new RowMaker() {
				public Object make(JSONObject j, int id) throws JSONException {
					AccountDaybook d = new AccountDaybook();
					// new rows keep the server's id, as AddAccountsActivity saves them
					d.setId(id != 0 ? id : j.optInt("id"));
					d.setIdStr(j.getString("idStr"));
					d.setBook_id(str(j, "bookId"));
					d.setCategory_id(str(j, "categoryId"));
					d.setMember_id(str(j, "memberId"));
					d.setTraded_at(Util.parse3339(str(j, "traded_at")));
					d.setCredit(j.optDouble("credit", 0));
					d.setDebit(j.optDouble("debit", 0));
					d.setNotes(str(j, "notes"));
					d.setCreated(Util.parse3339(str(j, "created")));
					d.setUpdated(Util.parse3339(str(j, "updated")));
					return d;
				}
			});
			apply(db, jo, "budgets", "account_budget", new RowMaker() {
				public Object make(JSONObject j, int id) throws JSONException {
					AccountBudget b = new AccountBudget();
					b.setId(id);
					b.setIdStr(j.getString("idStr"));
					b.setBook_id(str(j, "bookId"));
					b.setCategory_id(str(j, "categoryId"));
					b.setAmount(j.optDouble("amount", 0));
					return b;
				}
			});
			apply(db, jo, "shares", "user_book", new RowMaker() {
				public Object make(JSONObject j, int id) throws JSONException {
					UserBook u = new UserBook();
					u.setId(id);
					u.setIdStr(j.getString("idStr"));
					u.setBookId(str(j, "bookId"));
					u.setUserId(str(j, "userId"));
					u.setNickName(str(j, "nickName"));
					u.setAvatarUrl(str(j, "avatarUrl"));
					u.setCreated(Util.parse3339(str(j, "created")));
					return u;
				}
			});
			if (!jo.isNull("defaultBook")) {
				user.defaultBook = jo.getString("defaultBook");
				user.WriteToPreferences(context);
			}
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	private interface RowMaker {
		/** The row for item j; id is its local id, 0 when it has none yet. */
		Object make(JSONObject j, int id) throws JSONException;
	}

	/**
	 * Applies one list of the change list, matching local rows by idStr (ignoring case): state < 0
	 * deletes the row, any other state updates it, or inserts it when it is not there yet.
	 */
	private static void apply(FinalDb db, JSONObject reply, String key, String table, RowMaker maker)
			throws JSONException {
		JSONArray list = reply.optJSONArray(key);
		if (list == null)
			return;
		HashMap<String, Integer> ids = new HashMap<String, Integer>();
		for (DbModel m : db.findDbModelListBySQL("select id,idStr from " + table)) {
			if (m.getString("idStr") != null)
				ids.put(m.getString("idStr").toLowerCase(Locale.US), m.getInt("id"));
		}
		for (int i = 0; i < list.length(); i++) {
			JSONObject j = list.getJSONObject(i);
			Integer id = ids.get(j.getString("idStr").toLowerCase(Locale.US));
			Object row = maker.make(j, id == null ? 0 : id);
			if (j.optInt("state") < 0) {
				if (id != null)
					db.delete(row);
			} else if (id != null) {
				db.update(row);
			} else {
				db.save(row);
			}
		}
	}

	/** Removes a book the user no longer has, with everything recorded in it. */
	private static void deleteBookData(FinalDb db, String bookId) {
		db.deleteByWhere(AccountMember.class, "lower(book_id)=lower(?)", bookId);
		db.deleteByWhere(AccountDaybook.class, "lower(book_id)=lower(?)", bookId);
		db.deleteByWhere(AccountCategory.class, "lower(book_id)=lower(?)", bookId);
		db.deleteByWhere(AccountBudget.class, "lower(book_id)=lower(?)", bookId);
		db.deleteByWhere(UserBook.class, "lower(bookId)=lower(?)", bookId);
		db.deleteByWhere(AccountBook.class, "lower(idStr)=lower(?)", bookId);
	}

	/** Copies the built-in categories (book_id "0") of the base database that the user's lacks. */
	private static void addBaseCategories(Context context, FinalDb db) {
		HashSet<String> have = new HashSet<String>();
		for (DbModel m : db.findDbModelListBySQL("select idStr from account_category where book_id='0'"))
			have.add(m.getString("idStr"));
		FinalDb base = FinalDb.create(context, Consts.databaseName);
		for (AccountCategory c : base.findAllByWhere(AccountCategory.class, "book_id='0'", "id")) {
			if (!have.contains(c.getIdStr())) {
				c.setId(0);
				db.save(c);
			}
		}
	}

	private static String str(JSONObject j, String key) throws JSONException {
		return j.isNull(key) ? "" : j.getString(key);
	}
}
