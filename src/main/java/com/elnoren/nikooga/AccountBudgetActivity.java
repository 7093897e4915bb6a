/*
 * Shows and edits the monthly budget of one account book: a book-wide total plus one budget per
 * expense category, each against what was spent this month. onCreate picks the book, then a
 * background loader reads the local user database and hands a BudgetInfo back to the screen, which
 * fills three totals and the list. Tapping the total or a list row opens a number pad; its result
 * is posted to the server, and only on a good reply is the local account_budget row saved or
 * updated and the screen refreshed. The budgetIndex field carries which of the two edits is meant
 * between the tap and the pad's callback.
 */
package com.elnoren.nikooga;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.KeyPadPopupWindows;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.AccountBook;
import com.elnoren.db.AccountBudget;
import com.elnoren.db.AccountCategory;
import com.elnoren.loader.HRActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the number pad's callback, so onResult is where every edited amount arrives.
 */
public class AccountBudgetActivity extends HRActivity implements View.OnClickListener,
		KeyPadPopupWindows.KeyPadCallback {
	private KeyPadPopupWindows keyWindow;
	private BudgetListAdapter mAdapter;
	private ListView mListView;
	/**
	 * Row position whose budget the pad is editing, or -1 when the book-wide total is being
	 * edited.
	 */
	private int budgetIndex = -1;
	private LoaderManager.LoaderCallbacks<BudgetInfo> mLoaderCallbacks;
	private TextView tvBudget;
	private TextView tvCredit;
	private TextView tvBalance;
	private BudgetInfo budgetInfo;
	/**
	 * Static so that the static HRBudgetLoader can read the current book without a reference to
	 * the activity; all instances share it.
	 */
	private static String bookId = "";
	/**
	 * Two fixed decimals without grouping, e.g. 1234.5 is shown as "1234.50".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_budget);
		// An explicit "bookId" extra wins; an absent or empty one falls back to the user's default
		// book.
		bookId = getIntent().getStringExtra("bookId");
		if (TextUtils.isEmpty(bookId)) {
			bookId = getCurrentUser().defaultBook;
		}
		initObject();
		initData();
	}

	@Override
	protected void onDestroy() {
		// Clearing budgetInfo here is what the pending HTTP callbacks check to see that the screen
		// has closed.
		decimalFormat = null;
		mListView = null;
		mAdapter = null;
		tvBudget = null;
		tvCredit = null;
		tvBalance = null;
		budgetInfo = null;
		bookId = null;
		setContentView(R.layout.activity_null);
		super.onDestroy();
	}

	/**
	 * Loader id 0 is reused: the first call creates it, a later call with a loader already
	 * registered discards its result and loads again.
	 */
	private void initData() {
		setLoadState(STYLE_INIT);
		LoaderManager manager = getLoaderManager();
		Loader<BudgetInfo> curDataLoader = manager.getLoader(0);
		if (curDataLoader == null) {
			manager.initLoader(0, null, mLoaderCallbacks);
		} else {
			manager.restartLoader(0, null, mLoaderCallbacks);
		}
	}

	private void initObject() {
		findViewById(R.id.account_budget_btnback).setOnClickListener(this);
		tvBudget = (TextView) findViewById(R.id.accountBudgetNum);
		tvCredit = (TextView) findViewById(R.id.account_budget_tvcredit);
		tvBalance = (TextView) findViewById(R.id.account_budget_tvbalance);
		tvBudget.setOnClickListener(this);

		keyWindow = new KeyPadPopupWindows(this);
		keyWindow.setCallback(this);
		mListView = (ListView) findViewById(R.id.account_budget_lv);
		mAdapter = new BudgetListAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is recorded here and read back in onResult once the user
				// confirms an amount.
				if (keyWindow != null) {
					keyWindow.autoShow(findViewById(R.id.account_budget_all), 0);
					budgetIndex = position;
				}
			}
		});
		// Callbacks are built here, so initObject must run before initData hands them to the
		// LoaderManager.
		mLoaderCallbacks = new LoaderManager.LoaderCallbacks<BudgetInfo>() {
			@Override
			public void onLoaderReset(Loader<BudgetInfo> loader) {
			}

			@Override
			public void onLoadFinished(Loader<BudgetInfo> loader, BudgetInfo data) {
				// A null result leaves the old values on screen; the finally still clears the
				// loading state so the screen never stays in STYLE_INIT.
				try {
					if (data != null) {
						budgetInfo = data;
						tvCredit.setText(decimalFormat.format(budgetInfo.credit));
						// Balance is budget minus credit, e.g. budget 500.00 and credit 120.00
						// give 380.00; overspending shows a negative number.
						tvBalance.setText(decimalFormat.format(budgetInfo.budget - budgetInfo.credit));
						tvBudget.setText(decimalFormat.format(budgetInfo.budget));
						mAdapter.notifyDataSetChanged();
					}
				} finally {
					setLoadState(STYLE_NONE);
				}
			}

			@Override
			public Loader<BudgetInfo> onCreateLoader(int id, Bundle args) {
				return new HRBudgetLoader(AccountBudgetActivity.this);
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_budget_btnback:
			finish();
			break;
		// Setting -1 routes the next pad result to setTotalBugdet instead of a category row.
		case R.id.accountBudgetNum:
			if (keyWindow != null) {
				budgetIndex = -1;
			}
			keyWindow.autoShow(findViewById(R.id.account_budget_all), 0);
			break;

		default:
			break;
		}
	}

	/**
	 * Doubles single quotes so the value can sit inside a quoted SQL literal, e.g. a'b becomes
	 * a''b; null becomes the text "null".
	 */
	private static String escapeSql(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Saves the book-wide budget, stored under category "0", the same id that doInit reads as the
	 * total. The local row is written only after the server replies with an "idStr". On failure,
	 * or when the screen has closed meanwhile, nothing local changes (a later sync brings it).
	 */
	private void setTotalBugdet(final double amount) {
		FinalHttp http = new FinalHttp();
		http.addHeader("Authorization", getCurrentUser().Authorization);
		AjaxParams params = new AjaxParams();
		params.put("book", bookId);
		params.put("category", "0");
		params.put("amount", "" + amount);
		http.post(Util.GetApiURL(Consts.AccountSetbudgetURL), params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				waitClose();
				// The screen was closed before the reply: onDestroy cleared the fields and the book.
				if (budgetInfo == null)
					return;
				try {
					JSONObject json = new JSONObject(t);
					if (json.has("idStr")) {
						// Looks up an existing row for this book and category "0" to decide
						// between update and save, so at most one local total row is added per
						// save.
						FinalDb db = getUserDb();
						List<AccountBudget> accountBudgets = db.findAllByWhere(AccountBudget.class,
								String.format("book_Id='%1$s' and category_id='%2$s'", escapeSql(bookId), "0"));
						boolean hasExists = accountBudgets != null ? accountBudgets.size() > 0 : false;
						AccountBudget accountBudget = hasExists ? accountBudgets.get(0)
								: new AccountBudget();
						accountBudget.setIdStr(json.getString("idStr"));
						accountBudget.setBook_id(bookId);
						accountBudget.setCategory_id("0");
						accountBudget.setAmount(amount);
						if (hasExists)
							db.update(accountBudget);
						else
							db.save(accountBudget);
						budgetInfo.budget = amount;
						// Spending is re-read from the database rather than kept, so the shown
						// credit matches records added since the load.
						budgetInfo.credit = AccountBook.getCurMonthCredit(db, bookId);
						tvBudget.setText(decimalFormat.format(budgetInfo.budget));
						tvCredit.setText(decimalFormat.format(budgetInfo.credit));
						tvBalance.setText(decimalFormat.format(budgetInfo.budget - budgetInfo.credit));
						// Static flag that another screen reads to know its budget figures
						// changed.
						MyAccountActivity.needRefresh = true;
					} else {
						myToast.showToast(AccountBudgetActivity.this, "设置预算失败", 1500);
					}
				} catch (JSONException e) {
					myToast.showToast(AccountBudgetActivity.this, "设置预算失败", 1500);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				waitClose();
				myToast.showToast(AccountBudgetActivity.this, "设置预算失败", 1500);
			}
		});
	}

	/**
	 * Parses the pad text first; unparsable input is ignored before any wait dialog is shown.
	 * Nothing is sent until the loader has delivered a BudgetInfo with a non-null list, even for
	 * the total.
	 */
	@Override
	public void onResult(String digitnum) {
		try {
			final double amount = Double.parseDouble(digitnum);
			if (budgetInfo != null && budgetInfo.budgetList != null) {
				showWait("正在保存...");
				// Row edits send the pad text unchanged ("12.50"), while the total sends the
				// parsed double ("12.5").
				if (budgetIndex == -1) {
					setTotalBugdet(amount);
				} else {
					final Budget budget = budgetInfo.budgetList.get(budgetIndex);
					FinalHttp http = new FinalHttp();
					http.addHeader("Authorization", getCurrentUser().Authorization);
					AjaxParams params = new AjaxParams();
					params.put("book", bookId);
					params.put("category", budget.category_id);
					params.put("amount", digitnum);
					http.post(Util.GetApiURL(Consts.AccountSetbudgetURL), params, new AjaxCallBack<String>() {
						@Override
						public void onSuccess(String t) {
							waitClose();
							// As for the total: nothing is left to update once the screen is closed.
							if (budgetInfo == null)
								return;
							try {
								JSONObject json = new JSONObject(t);
								// Success here means no "error" key; a reply without "idStr" then
								// throws JSONException at getString and ends in the generic
								// failure toast.
								if (!json.has("error")) {
									FinalDb db = getUserDb();
									List<AccountBudget> accountBudgets = db.findAllByWhere(AccountBudget.class,
											String.format("book_Id='%1$s' and category_id='%2$s'", escapeSql(bookId),
													escapeSql(budget.category_id)));
									boolean hasExists = accountBudgets != null ? accountBudgets.size() > 0 : false;
									AccountBudget accountBudget = hasExists ? accountBudgets.get(0)
											: new AccountBudget();
									accountBudget.setIdStr(json.getString("idStr"));
									accountBudget.setBook_id(bookId);
									accountBudget.setCategory_id(budget.category_id);
									accountBudget.setAmount(amount);
									if (hasExists)
										db.update(accountBudget);
									else
										db.save(accountBudget);
									// Only the edited row object changes; the book-wide total and
									// credit on screen are left as they were.
									budget.budget = amount;
									mAdapter.notifyDataSetChanged();
								} else {
									// Server errors carry their own text, which is shown as is.
									JSONObject error = json.getJSONObject("error");
									myToast.showToast(AccountBudgetActivity.this, error.getString("message"), 1500);
								}
							} catch (JSONException e) {
								myToast.showToast(AccountBudgetActivity.this, "设置预算失败", 1500);
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							waitClose();
							myToast.showToast(AccountBudgetActivity.this, "设置预算失败", 1500);
						}
					});
				}

			}
		} catch (NumberFormatException ex) {

		}
	}

	/**
	 * Result of one load: the book-wide total budget, this month's total spending, and one Budget
	 * per expense category; budgetList stays null when the category query returns no rows.
	 */
	static class BudgetInfo {
		double budget = 0.00;
		double credit = 0.00;

		List<Budget> budgetList;
	}

	/**
	 * One list row: the category id, its display name, the category's spending this month and its
	 * budget, both 0.00 when no record exists.
	 */
	static class Budget {
		public String category_id;

		public String budgetName;
		public double credit = 0.00;
		public double budget = 0.00;

		public Budget(String category_id, String budgetName, double credit, double budget) {
			this.category_id = category_id;
			this.budgetName = budgetName;
			this.credit = credit;
			this.budget = budget;
		}

		/**
		 * Private, yet the enclosing activity's adapter can call it because nested classes share
		 * access.
		 */
		private double getBalance() {
			return budget - credit;
		}
	}

	/**
	 * Caches a recycled row's child views so getView does not search for them on every bind.
	 */
	class ViewHolder {
		TextView tvCategory;
		ImageView budgetImage;
		TextView tvBalance;
		TextView tvBudget;
		ProgressBar mProgressBar;
	}

	/**
	 * Static so it holds no implicit activity reference; it gets the book from the static bookId
	 * and the database from the passed context.
	 */
	private static class HRBudgetLoader extends AsyncTaskLoader<BudgetInfo> {
		public HRBudgetLoader(Context context) {
			super(context);
			this.context = context;
			this.style = STYLE_INIT;
		}

		@Override
		public BudgetInfo loadInBackground() {
			BudgetInfo data = null;
			// style is only ever set to STYLE_INIT by the constructor, so each load runs doInit.
			switch (style) {
			case STYLE_INIT:
				data = this.doInit();
				break;
			default:
				break;
			}
			return data;
		}

		/**
		 * Called when there is new data to deliver to the client. The super
		 * class will take care of delivering it; the implementation here just
		 * adds a little more logic.
		 */
		@Override
		public void deliverResult(BudgetInfo data) {
			if (isReset()) {
				// An async query came in while the loader is reset. We don't
				// need the result.
				return;
			}
			// The result is cached even while stopped, so onStartLoading can hand it out again
			// without a new query.
			mData = data;

			if (isStarted()) {
				// If the Loader is currently started, we can immediately
				// deliver its results.
				super.deliverResult(data);
			}
		}

		/**
		 * Handles a request to start the Loader.
		 */
		@Override
		protected void onStartLoading() {
			if (mData != null) {
				// Deliver any previously loaded data immediately.
				deliverResult(mData);
			}

			// Reloads when content was flagged as changed or nothing is cached yet; with a cached
			// result and no change, the cached copy alone is delivered.
			if (takeContentChanged() || mData == null) {
				// When the observer detects a change, it should call
				// onContentChanged()
				// on the Loader, which will cause the next call to
				// takeContentChanged()
				// to return true. If this is ever the case (or if the current
				// data is null), we force a new load.
				forceLoad();
			}
		}

		/**
		 * Handles a request to completely reset the Loader.
		 */
		@Override
		protected void onReset() {
			super.onReset();
			onStopLoading();
			// Dropping the cache makes the next start run a fresh query.
			mData = null;
		}

		/**
		 * 当前正在加载的数据
		 */
		private BudgetInfo mData;

		/**
		 * 需要生成的数据
		 */
		private BudgetInfo data;

		private int style = 0;
		private FinalDb db;
		private Context context;

		private final static int STYLE_INIT = 0;

		private BudgetInfo doInit() {
			data = new BudgetInfo();
			// Opens a database of its own from the context, so the background thread does not use
			// the activity's getUserDb.
			db = FinalDb.create(context, Util.getUserDataBase(context));
			String sql = String.format("select amount from account_budget where book_id='%1$s' and category_id='0'",
					escapeSql(bookId));
			DbModel sumData = db.findDbModelBySQL(sql);
			// Category id "0" holds the book-wide total; with no such row the total stays 0.00.
			if (sumData != null && sumData.get("amount") != null)
				data.budget = sumData.getDouble("amount");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(Util.getMonthStart());
			String monthStart = sdf.format(calendar.getTime());
			// The month range is half-open: from the formatted month start up to, but not
			// including, the same day one calendar month later.
			calendar.add(Calendar.MONTH, 1);
			String monthEnd = sdf.format(calendar.getTime());
			data.credit = AccountBook.getCredit(db, bookId, monthStart, monthEnd);

			// Lists each category of type 1 belonging to this book or to book "0", left-joined to
			// its budget and to its summed spending inside the month, so categories with neither
			// still appear with nulls.
			sql = String.format(
					" select a.name as name ,a.category_id as category_id, b.amount as amount,c.sumcredit as sumcredit from(  select idStr as category_id,name from account_category  where book_id in ('%1$s','0') and type = 1) as a left join(  select category_id,amount from account_budget  where  book_id = '%1$s' ) b  on a.category_id= b.category_id left join (  select category_id,sum(credit) as sumcredit from account_daybook  where  book_id = '%1$s' and traded_at >=datetime('%2$s') and traded_at<datetime('%3$s')  group by category_id) c on a.category_id = c.category_id",
					escapeSql(bookId), escapeSql(monthStart), escapeSql(monthEnd));
			List<DbModel> budgetList = db.findDbModelListBySQL(sql);
			if (budgetList != null && budgetList.size() > 0) {
				data.budgetList = new ArrayList<Budget>();
				for (DbModel dbModel : budgetList) {
					// Null columns from the left joins become 0.00, so a category without budget
					// or spending shows zero for both.
					double credit = 0.00, budget = 0.00;
					if (dbModel.get("sumcredit") != null) {
						credit = dbModel.getDouble("sumcredit");
					}
					if (dbModel.get("amount") != null) {
						budget = dbModel.getDouble("amount");
					}
					data.budgetList.add(new Budget(dbModel.getString("category_id"), dbModel.getString("name"), credit,
							budget));
				}
			}
			return data;
		}
	}

	private class BudgetListAdapter extends BaseAdapter {

		private Context context;

		public BudgetListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Zero rows until a load with a non-null list has been delivered, so getItem and
			// getView are not reached before that.
			return budgetInfo != null && budgetInfo.budgetList != null ? budgetInfo.budgetList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return budgetInfo.budgetList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Budget budget = budgetInfo.budgetList.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.account_budget_item, null);
				holder = new ViewHolder();
				holder.tvCategory = (TextView) convertView.findViewById(R.id.budget_item_category);
				holder.budgetImage = (ImageView) convertView.findViewById(R.id.budget_item_image);
				holder.tvBalance = (TextView) convertView.findViewById(R.id.budget_item_balance);
				holder.tvBudget = (TextView) convertView.findViewById(R.id.budget_item_budget);
				holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.budget_item_pb);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			int resId = 0;
			int[] resArray = AccountCategory.getCategoryResId();
			try {
				// Category ids double as indexes into the local icon table; out-of-range ids, e.g.
				// 7 with five icons, or non-numeric ids that throw fall back to icon 0.
				resId = Integer.parseInt(budget.category_id);// 由于category_id和本地的要一致,在这里找到对应的resId
				// 获得categoryId的上限值
				if (resId < 0 || resId >= resArray.length) {
					resId = 0;
				}
			} catch (Exception ex) {
				// resId=0,不变。。。
			}
			holder.budgetImage.setImageResource(resArray[resId]);
			holder.tvCategory.setText(budget.budgetName);
			String s = "余额\n" + decimalFormat.format(budget.getBalance());
			// Only a negative balance gets the styling, applied from index 3 to the end, which is
			// right after the two-character label and the newline, so it covers just the number.
			holder.tvBalance.setText(budget.getBalance() < 0 ? Util.setStringStyle(s, 3, s.length(), false, "#FF0000",
					13.0f) : s);
			s = "预算\n" + decimalFormat.format(budget.budget);
			holder.tvBudget.setText(s);

			// Overspending pins the bar at 100; otherwise spending over budget as a percentage,
			// e.g. 120 of 500 gives 24. A zero budget with no spending leaves 0, and a zero budget
			// with spending has a negative balance, so it shows 100.
			double progress = 0.00;
			if (budget.getBalance() < 0)
				progress = 100.00;
			else {
				if (budget.budget > 0)
					progress = (budget.credit / budget.budget)*100.00;
			}
			holder.mProgressBar.setProgress((int) (progress));
			return convertView;
		}

	}
}
