/*
 * Records a new ledger entry or edits an existing one, and edit mode is chosen only when the
 * "daybookId" extra matches exactly one stored AccountDaybook. onCreate binds the views, then
 * initData loads members, the entry and the categories for the current side, and initCategoryViews
 * lays those categories out as pages of grid tiles in a ViewPager with page dots. The fields
 * bookStyle, categoryId and memberId hold the current choice; the tile adapters and saveAccount
 * read them. Adding or deleting a category and saving the entry are posted to the server first,
 * and the local FinalDb changes only after an accepted reply.
 */
package com.elnoren.nikooga;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.KeyPadPopupWindows;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.AccountCategory;
import com.elnoren.db.AccountDaybook;
import com.elnoren.db.AccountMember;
import com.elnoren.dialog.DateAndTimePickerDialog;
import com.elnoren.dialog.InputTextDialog;
import com.elnoren.dialog.MessageDialog;
import com.elnoren.loader.HRActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
 * 添加流水
 */
public class AddAccountsActivity extends HRActivity implements View.OnClickListener, KeyPadPopupWindows.KeyPadCallback {

	/**
	 * Codes for the two sides of an entry, stored as the entry's and category's type and sent as
	 * the "type" parameter when a category is added.
	 */
	private static int BOOK_CREDIT = 1;
	private static int BOOK_DEBIY = 2;

	private TextView tvDate;
	private TextView tvMember;
	private TextView tvBookStyle;
	private EditText remarkContent;
	private EditText editAccount;
	private ViewPager viewPager;
	private CategoryPagerAdapter mPageViewAdapter;
	private int viewPageCount;
	private List<GridView> mGridViewList;
	private LinearLayout group;

	/**
	 * Drives the category query, the title, which amount field is sent and which amount field is
	 * saved.
	 */
	private int bookStyle = BOOK_CREDIT; // 账本收支类型
	/**
	 * Tiles per pager page; with five columns set on each grid this gives three rows.
	 */
	private int categoryPageSize = 15;
	/**
	 * Marks the synthetic add tile that initCategoryViews appends, so the click handlers open the
	 * name dialog instead of selecting it.
	 */
	private final int ID_ADD = -10;
	/**
	 * The idStr of the selected category, compared ignoring case to pick the highlighted tile and
	 * the starting page, and sent as "category" on save.
	 */
	private String categoryId;
	private List<AccountCategory> mCategoryList;
	private List<AccountMember> mMemberList;
	private KeyPadPopupWindows keyWindow;
	private FinalDb db;

	private String bookId;
	private String daybookId;
	private String memberId;

	/**
	 * True only when daybookId found exactly one row; it switches the save URL, sends "id" instead
	 * of "book", and stops the keypad from opening by itself.
	 */
	private boolean ModifyMode = false;
	private AccountDaybook accountDaybook;

	/**
	 * saveAccount parses "yyyy-MM-dd HH:mm:00" back with this pattern; DateFormat.parse(String)
	 * stops after the minutes and ignores the trailing ":00".
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	/**
	 * Two decimals, so 12.5 shows as "12.50", with a point and Latin digits in any locale, as the
	 * save parses the amount text with Double.parseDouble.
	 */
	private DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_account);
		// No "daybookId" extra means a new entry.
		bookId = getIntent().getStringExtra("book_id");
		daybookId = getIntent().getStringExtra("daybookId");
		// Order matters: initObject binds the views that initData writes into, and initData fills
		// mCategoryList, which initCategoryViews reads.
		initObject();
		initData();
		initCategoryViews();
		showKeyPadDelay();
	}

	/**
	 * Loads the categories shared by all books (book_id '0') plus this book's, for the current
	 * side, ordered by type descending then id. It replaces mCategoryList and drops the add tile,
	 * so initCategoryViews must run afterwards.
	 */
	private void getCategoryData() {
		mCategoryList = db.findAllByWhere(
				AccountCategory.class,
				String.format("book_id in ('0', %1$s) and type=%2$s", sqlString(bookId),
						bookStyle == BOOK_CREDIT ? "1" : "2"), " type desc, id");
	}

	/**
	 * Quotes and escapes a value for a where clause, e.g. O'Neil becomes 'O''Neil'. A null becomes
	 * the quoted text 'null' through String.valueOf instead of a bare null.
	 */
	private static String sqlString(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	private void getMemberData() {
		mMemberList = db.findAllByWhere(AccountMember.class,
				String.format("book_id in ('0', %1$s)", sqlString(bookId)), "id");
	}

	/**
	 * Linear scan by idStr ignoring case. Returns "" when nothing matches, including for a null
	 * id, because equalsIgnoreCase(null) is false.
	 */
	private String getMemberName(String idStr) {
		for (AccountMember member : mMemberList) {
			if (member.getIdStr().equalsIgnoreCase(idStr)) {
				return member.getName();
			}
		}
		return "";
	}

	/**
	 * A result of -1 falls in no page range, so initCategoryViews keeps selectedPage at 0.
	 */
	private int getCategoryIndex() {
		int i;
		for (i = 0; i < mCategoryList.size(); i++) {
			AccountCategory ac = mCategoryList.get(i);
			if (ac.getIdStr().equalsIgnoreCase(categoryId)) {
				return i;
			}
		}
		return -1;
	}

	private void initData() {
		db = getUserDb();
		getMemberData();
		// If zero or several rows match, the screen falls back to adding a new entry even though
		// daybookId is set.
		if (!TextUtils.isEmpty(daybookId)) {
			List<AccountDaybook> books = db.findAllByWhere(AccountDaybook.class,
					String.format(" idStr=%1$s", sqlString(daybookId)));
			ModifyMode = (books != null && books.size() == 1) ? true : false;
			if (ModifyMode) {
				accountDaybook = books.get(0);
				// bookStyle must be set before getCategoryData so the category list matches the
				// entry's type.
				bookStyle = accountDaybook.getType();
			}
		}
		getCategoryData();
		// Shows the amount from the side that matches the type, formatted by df, e.g. a credit of
		// 12.5 shows as "12.50".
		if (ModifyMode) {
			categoryId = accountDaybook.getCategory_id();
			memberId = accountDaybook.getMember_id();
			remarkContent.setText(accountDaybook.getNotes());
			editAccount.setText(df.format((bookStyle == BOOK_CREDIT) ? accountDaybook
					.getCredit() : accountDaybook.getDebit()));
			String memberName = getMemberName(memberId);
			tvMember.setText(TextUtils.isEmpty(memberName) ? "无成员" : memberName);
			tvDate.setText(accountDaybook.getTraded_at() == null ? "" : sdf.format(accountDaybook.getTraded_at()));
			setTitle();
		} else {
			// A new entry preselects the first category. With an empty list, categoryId stays
			// null.
			if (mCategoryList.size() > 0) {
				categoryId = mCategoryList.get(0).getIdStr();
			}
			tvDate.setText(sdf.format(new Date()));
			setTitle();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 is the member picker started from onClick. The member list is reloaded
		// first so getMemberName can resolve a member the picker may have just added.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3:
				getMemberData();
				memberId = data.getStringExtra("memberId");
				tvMember.setText(getMemberName(memberId));
				break;
			}
		}
	}

	private void initObject() {
		tvBookStyle = (TextView) findViewById(R.id.addaccount_tvbookstyle);
		editAccount = (EditText) findViewById(R.id.accountNum);
		remarkContent = (EditText) findViewById(R.id.tvremarkcontent);
		tvDate = (TextView) findViewById(R.id.addaccount_tvdate);
		tvMember = (TextView) findViewById(R.id.addaccount_tvmember);

		viewPager = (ViewPager) findViewById(R.id.myviewpager);
		mPageViewAdapter = new CategoryPagerAdapter();
		keyWindow = new KeyPadPopupWindows(this);
		keyWindow.setCallback(this);
		editAccount.setOnClickListener(this);
		tvBookStyle.setOnClickListener(this);
		findViewById(R.id.addaccount_btnback).setOnClickListener(this);
		findViewById(R.id.addaccount_date).setOnClickListener(this);
		findViewById(R.id.addaccount_member).setOnClickListener(this);
		findViewById(R.id.addaccount_save).setOnClickListener(this);
	}

	// 延迟显示键盘
	private void showKeyPadDelay() {
		// Runs only for new entries. The 200 ms delay gives the layout time to attach the anchor
		// view, and the null check covers an activity destroyed meanwhile, since onDestroy clears
		// keyWindow.
		if (!ModifyMode) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (keyWindow != null) {
						keyWindow.autoShowAndDismiss(findViewById(R.id.qq));
					}
				}
			}, 200);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the view references and swaps in an empty layout before the superclass teardown.
		keyWindow = null;
		viewPager = null;
		editAccount = null;
		remarkContent = null;
		tvBookStyle = null;
		setContentView(R.layout.activity_null);
		super.onDestroy();
	}

	// 添加账本分类
	private void addCategory(final String category) {
		// Posts book, name and type with the user's Authorization header. If the reply has no
		// "error" key, the category is stored locally with the server's idStr and its RFC 3339
		// "created" time converted to millis, then the pager is rebuilt and moved to its last
		// page. A JSON error or transport failure shows the same failure toast.
		showWait("正在添加...");
		FinalHttp http = new FinalHttp();
		http.addHeader("Authorization", getCurrentUser().Authorization);
		AjaxParams params = new AjaxParams();
		params.put("book", bookId);
		params.put("name", category);
		params.put("type", bookStyle + "");

		http.post(Util.GetApiURL(Consts.AccountAddCategoryURL), params,
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String t) {
						waitClose();
						try {
							JSONObject json = new JSONObject(t);
							if (!json.has("error")) {
								FinalDb db = getUserDb();
								AccountCategory ac = new AccountCategory();
								Time time = new Time();
								time.parse3339(json.getString("created"));
								ac.setCreated(new Date(time.toMillis(true)));
								ac.setBook_id(bookId);
								ac.setIdStr(json.getString("idStr"));
								ac.setType(bookStyle);
								ac.setName(category);
								db.save(ac);
								getCategoryData();
								initCategoryViews();
								viewPager.setCurrentItem(viewPageCount - 1);
							} else {
								myToast.showToast(AddAccountsActivity.this,
										"添加分类失败", 1500);
							}
						} catch (JSONException e) {
							myToast.showToast(AddAccountsActivity.this,
									"添加分类失败", 1500);
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						waitClose();
						myToast.showToast(AddAccountsActivity.this, "添加分类失败",
								1500);
					}
				});

	}

	private void delectCategory(final AccountCategory category) {
		// Posts only the id. The local row is deleted only when the reply has a "success" key; any
		// other reply is treated as a failure.
		showWait("正在删除...");
		FinalHttp http = new FinalHttp();
		http.addHeader("Authorization", getCurrentUser().Authorization);
		AjaxParams params = new AjaxParams();
		params.put("id", category.getIdStr());
		http.post(Util.GetApiURL(Consts.AccountDelectCategoryURL), params,
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						waitClose();
						try {
							JSONObject json = new JSONObject(t);
							if (json.has("success")) {
								FinalDb db = getUserDb();
								db.delete(category);
								getCategoryData();
								initCategoryViews();
								viewPager.setCurrentItem(viewPageCount - 1);
							} else {
								myToast.showToast(AddAccountsActivity.this,
										"删除分类失败", 1500);
							}
						} catch (JSONException e) {
							myToast.showToast(AddAccountsActivity.this,
									"删除分类失败", 1500);
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						waitClose();
						myToast.showToast(AddAccountsActivity.this, "删除分类失败",
								1500);
					}
				});

	}

	// 初始化类别
	public void initCategoryViews() {
		// Reopens db on the user database at each rebuild; the long-press usage query below runs
		// on this instance.
		db = FinalDb.create(this, Util.getUserDataBase(this));

		// The add tile goes at the end of the list, so it is the last tile of the last page.
		// Because it is added to mCategoryList itself, each call must follow a getCategoryData
		// that replaced the list.
		AccountCategory addCategory = new AccountCategory();
		addCategory.setName("添加");
		addCategory.setBook_id("0");
		addCategory.setIdStr("0");
		addCategory.setId(ID_ADD);
		mCategoryList.add(addCategory);

		// Ceiling division. For example, 16 categories plus the add tile make 17 items: 17 / 15 =
		// 1 with remainder 2, so there are 2 pages. Exactly 15 items make 1 page.
		int remainder = mCategoryList.size() % categoryPageSize;
		viewPageCount = mCategoryList.size() / categoryPageSize;
		if (remainder > 0) {
			viewPageCount++;
		}
		if (mGridViewList != null) {
			mGridViewList.clear();
			mGridViewList = null;
		}
		mGridViewList = new ArrayList<GridView>();
		int categoryIndex = getCategoryIndex();
		int selectedPage = 0;
		for (int i = 0; i < viewPageCount; i++) {
			GridView gridView = new GridView(this);
			mGridViewList.add(gridView);
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gridView.setVerticalScrollBarEnabled(false);
			// Each page covers an inclusive range. With 17 items, page 1 has start 15 and end 29,
			// clamped to 16, so its adapter shows 2 tiles.
			int start = i * categoryPageSize;
			int end = (i + 1) * categoryPageSize - 1;
			if (end > mCategoryList.size() - 1) {
				end = mCategoryList.size() - 1;
			}
			// Remembers the page that holds the selected category, so the pager opens there.
			if (categoryIndex >= start && categoryIndex <= end) {
				selectedPage = i;
			}
			CategoryGridViewAdapter pageadapter = new CategoryGridViewAdapter(
					this, start, end);
			gridView.setAdapter(pageadapter);
			gridView.setNumColumns(5);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The adapter's start turns an in-page position into a list index, e.g.
					// position 1 on page 1 gives item 16.
					final CategoryGridViewAdapter pageadapter = (CategoryGridViewAdapter) parent
							.getAdapter();
					final AccountCategory category = mCategoryList
							.get(pageadapter.start + position);
					if (category.getId() == ID_ADD) {
						final InputTextDialog inputTextDialog = new InputTextDialog(
								AddAccountsActivity.this, 4, "输入分类名称", false,
								new InputTextDialog.InputTextDialogCallBack() {
									@Override
									public void onResult(boolean result,
											String text) {
										// The typed name reaches addCategory only when the dialog
										// reports a positive result.
										if (result) {
											addCategory(text);
										}
									}
								});
						inputTextDialog.setHintContent("最多输入4个字符");
						inputTextDialog.show();
					} else {
						// Selecting a tile only changes categoryId. Every page's adapter is
						// invalidated so a highlight on another page is redrawn as well.
						categoryId = category.getIdStr();
						for (GridView gv : mGridViewList) {
							((CategoryGridViewAdapter) gv.getAdapter())
									.notifyDataSetInvalidated();
						}
					}
				}
			});
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					boolean consumed = false;
					final CategoryGridViewAdapter pageadapter = (CategoryGridViewAdapter) parent
							.getAdapter();
					final AccountCategory category = mCategoryList
							.get(pageadapter.start + position);
					if (category.getId() == ID_ADD) {
						consumed = true;
					} else {
						consumed = true;
						boolean isUsed;
						// Checks whether any entry in this book uses the category; limit 1 keeps
						// the check to at most one row.
						List<DbModel> dbModelList = db.findDbModelListBySQL(String.format(
										"select id from account_daybook where book_id=%1$s and category_id=%2$s limit 1",
										sqlString(bookId), sqlString(category.getIdStr())));
						if (dbModelList != null && dbModelList.size() > 0) {
							isUsed = true;
						} else {
							isUsed = false;
						}
						// Shared categories (book_id "0") and categories in use get a refusal
						// message. Others ask for confirmation before the server delete.
						if (category.getBook_id().equalsIgnoreCase("0")
								|| isUsed) {
							MessageDialog.showMessage(AddAccountsActivity.this,
									"提示", "系统或已记录流水的类别无法删除", false, null);
						} else {
							MessageDialog
									.showMessage(
											AddAccountsActivity.this,
											"删除分类",
											"确定要删除[" + category.getName() + "]分类",
											"确定",
											"取消",
											new MessageDialog.MessageDialogCallback() {
												@Override
												public void onResult(
														boolean result) {
													if (result) {
														delectCategory(category);
													}
												}
											});
						}
					}
					// Reports whether the long press was consumed. Every tile consumes it (the
					// others show a dialog), so releasing the press does not also select the tile.
					return consumed;
				}
			});
		}
		// Setting the same adapter again makes the pager re-query the count and the pages from the
		// new mGridViewList.
		viewPager.setAdapter(mPageViewAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Enables only the dot for the shown page. group is assigned further down, before
				// setCurrentItem, so it is set when this runs.
				for (int i = 0; i < group.getChildCount(); i++) {
					group.getChildAt(i).setEnabled(i == position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		group = (LinearLayout) findViewById(R.id.viewGroup);
		group.removeAllViews();
		// Dots appear only for two or more pages; with one page the group stays empty.
		if (viewPageCount > 1) {
			for (int i = 0; i < viewPageCount; i++) {
				ImageView iv = new ImageView(this);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(18, 18);
				iv.setLayoutParams(params);
				iv.setPadding(2, 2, 2, 2);
				iv.setImageResource(R.drawable.selector_littlecircle);
				// The first dot starts enabled. If selectedPage is another page, the
				// setCurrentItem below fires onPageSelected, which moves the enabled state.
				iv.setEnabled(i == 0);
				group.addView(iv);
			}
		}
		viewPager.setCurrentItem(selectedPage, false);
	}

	/**
	 * Picks the label for the current side and adds the "新增" prefix when adding rather than
	 * editing.
	 */
	private void setTitle() {
		String type;
		if (bookStyle == BOOK_CREDIT) {
			type = "支出";
		} else {
			type = "收入";
		}

		tvBookStyle.setText(ModifyMode ? type : "新增" + type);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addaccount_btnback:
			finish();
			break;
		case R.id.addaccount_tvbookstyle:
			// Switches side and reloads its categories. In edit mode, returning to the entry's own
			// side restores its category; otherwise the new side's first category is picked, and
			// categoryId is left unchanged if that list is empty.
			bookStyle = (bookStyle == BOOK_CREDIT) ? BOOK_DEBIY : BOOK_CREDIT;
			setTitle();
			getCategoryData();
			if (ModifyMode && accountDaybook.getType() == bookStyle) {
				categoryId = accountDaybook.getCategory_id();
			} else if (mCategoryList.size() > 0) {
				categoryId = mCategoryList.get(0).getIdStr();
			}
			initCategoryViews();
			break;
		case R.id.addaccount_save:
			String amountText = editAccount.getText().toString();
			// An empty or non-positive amount is rejected before any request is made.
			if (TextUtils.isEmpty(amountText) || Double.parseDouble(amountText) <= 0) {
				myToast.showToast(AddAccountsActivity.this, "请先填写金额", 1500);
				break;
			}
			// Adds seconds to the minute-precision text shown in tvDate to form the tradedAt
			// value.
			String traded_at = tvDate.getText().toString() + ":00";
			String note = remarkContent.getText().toString();
			saveAccount(traded_at, amountText, note);
			break;
		case R.id.accountNum:
			keyWindow.autoShowAndDismiss(findViewById(R.id.qq));
			break;
		case R.id.addaccount_date:
			showDatedialog();
			break;
		case R.id.addaccount_member:
			// The member picker receives the book under the key "bookId"; its result comes back to
			// onActivityResult with request code 3.
			Intent intent = new Intent(this, EditMemberActivity.class);
			intent.putExtra("bookId", bookId);
			startActivityForResult(intent, 3);
			break;
		}
	}

	/**
	 * Posts with a 5 s timeout and the Authorization header. New entries send "book" to the add
	 * URL; edits send "id" to the update URL. Only the current side's amount is sent.
	 */
	private void saveAccount(final String traded_at, final String amountText,
			final String note) {
		showWait("正在提交...");
		FinalHttp http = new FinalHttp();
		http.configTimeout(5000);
		AjaxParams Params = new AjaxParams();
		if (!ModifyMode)
			Params.put("book", bookId);
		Params.put("tradedAt", traded_at);
		Params.put("category", categoryId);
		if (bookStyle == BOOK_CREDIT) {
			Params.put("credit", amountText);
		} else {
			Params.put("debit", amountText);
		}
		if (ModifyMode) {
			Params.put("id", daybookId);
		}
		Params.put("member", memberId);
		Params.put("notes", note);
		http.addHeader("Authorization", getCurrentUser().Authorization);
		http.post(
				Util.GetApiURL(ModifyMode ? Consts.AccountUpdateDaybookURL
						: Consts.AccountAddDaybookURL), Params,
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						waitClose();
						try {
							JSONObject jsonObj = new JSONObject(t);
							if (!jsonObj.has("error")) {
								double admount = Double.parseDouble(amountText);
								// A new entry is built from the reply's ids and its created,
								// updated and traded_at times, then saved. An edit is patched from
								// the local values instead.
								if (!ModifyMode) {
									accountDaybook = new AccountDaybook();
									accountDaybook.setId(jsonObj.getInt("id"));
									accountDaybook.setIdStr(jsonObj.getString("idStr"));
									accountDaybook.setBook_id(jsonObj.getString("bookId"));
									accountDaybook.setCategory_id(jsonObj.getString("categoryId"));
									accountDaybook.setMember_id(jsonObj.getString("memberId"));
									Time time = new Time();
									time.parse3339(jsonObj.getString("created"));
									accountDaybook.setCreated(new Date(time.toMillis(true)));
									time.parse3339(jsonObj.getString("updated"));
									accountDaybook.setUpdated(new Date(time.toMillis(true)));
									time.parse3339(jsonObj.getString("traded_at"));
									accountDaybook.setTraded_at(new Date(time.toMillis(true)));
									if (bookStyle == BOOK_CREDIT) {
										accountDaybook.setCredit(admount);
									} else {
										accountDaybook.setDebit(admount);
									}
									accountDaybook.setNotes(jsonObj.getString("notes"));
									db.save(accountDaybook);
								} else {
									// a switched type clears the other side, as the server does
									if (bookStyle == BOOK_CREDIT) {
										accountDaybook.setCredit(admount);
										accountDaybook.setDebit(0);
									} else {
										accountDaybook.setDebit(admount);
										accountDaybook.setCredit(0);
									}
									accountDaybook.setCategory_id(categoryId);
									accountDaybook.setMember_id(memberId);
									accountDaybook.setNotes(note);
									// A parse failure here is caught below and shows the save
									// failure toast.
									accountDaybook.setTraded_at(sdf.parse(traded_at));
									db.update(accountDaybook);
								}
								// Both static flags are set before closing.
								AccountDetailActivity.needRefresh = true;
								MyAccountActivity.needRefresh = true;
								finish();
							} else {
								// An error reply keeps the screen open and shows the server's
								// error.message text.
								JSONObject error = jsonObj
										.getJSONObject("error");
								myToast.showToast(AddAccountsActivity.this,
										error.getString("message"), 1500);
							}
						} catch (Exception e) {
							e.printStackTrace();
							myToast.showToast(AddAccountsActivity.this, "保存失败",
									1500);
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						waitClose();
						myToast.showToast(AddAccountsActivity.this, "保存失败",
								1500);
						Log.i("tag", strMsg);
					}
				});
	}

	private void showDatedialog() {
		// Seeds the picker from the date in tvDate. It falls back to the current time when the
		// text is empty or fails to parse, and the month is shifted to 1-based.
		String dateStr = tvDate.getText().toString();
		int[] dateArray = new int[5];
		Calendar calendar = Calendar.getInstance();
		Date date;
		if (!TextUtils.isEmpty(dateStr)) {
			try {
				date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale
						.getDefault()).parse(dateStr);
			} catch (ParseException e) {
				date = new Date();
				e.printStackTrace();
			}
			calendar.setTime(date);
		}
		dateArray[0] = calendar.get(Calendar.YEAR);
		dateArray[1] = calendar.get(Calendar.MONTH) + 1;
		dateArray[2] = calendar.get(Calendar.DAY_OF_MONTH);
		dateArray[3] = calendar.get(Calendar.HOUR_OF_DAY);
		dateArray[4] = calendar.get(Calendar.MINUTE);
		DateAndTimePickerDialog
				.showCategoryDialog(this, dateArray, 2099, 1949,
						new DateAndTimePickerDialog.DateAndTimePickerDialogCallback() {
							@Override
							public void onResult(boolean cancel, int[] date) {
								// On confirm, the text is built from elements 1 to 5 of the
								// dialog's array, and every element after the first is padded to
								// two digits.
								if (!cancel) {
									tvDate.setText(date[1]
											+ "-"
											+ Util.int2String(date[2], 2)
											+ "-"
											+ Util.int2String(date[3], 2)
											+ "  "
											+ Util.int2String(date[4], 2)
											+ ":"
											+ Util.int2String(date[5], 2));
								}
							}
						});
	}

	/**
	 * Serves the prebuilt grids in mGridViewList as pages. The count comes from viewPageCount, so
	 * both must be updated together before setAdapter.
	 */
	private class CategoryPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return viewPageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = mGridViewList.get(position);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Shows an inclusive window [start, end] of the shared mCategoryList; the item id is the
	 * absolute list index.
	 */
	public class CategoryGridViewAdapter extends BaseAdapter {
		Context context;
		int start;
		int end;

		// 构造函数
		public CategoryGridViewAdapter(Context context, int start, int end) {
			this.context = context;
			this.start = start;
			this.end = end;
		}

		@Override
		public int getCount() {
			return end - start + 1;
		}

		@Override
		public Object getItem(int position) {
			return mCategoryList.get(start + position);
		}

		@Override
		public long getItemId(int position) {
			return start + position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AccountCategory category = mCategoryList.get(start + position);
			Holder holder;
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.accountcategory_item, null);
				holder = new Holder();
				holder.ivCategory = (ImageView) convertView
						.findViewById(R.id.account_category_item_ivimage);
				holder.tvCategory = (TextView) convertView
						.findViewById(R.id.account_category_item_ivname);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// A book's own categories use the generic icon. Shared ones index getCategoryResId by
			// their numeric idStr, and an out-of-range value falls back to index 0. A non-numeric
			// idStr leaves the id at 0. The add tile has book_id "0" and idStr "0", so it takes
			// index 0.
			int id = 0;
			if (!category.getBook_id().equalsIgnoreCase("0")) {
				id = R.drawable.category;
			} else {
				int[] values = AccountCategory.getCategoryResId();
				try {
					int categoryResId = Integer.parseInt(category.getIdStr());
					if (categoryResId < 0 || categoryResId >= values.length) {
						categoryResId = 0;
					}
					id = values[categoryResId];
				} catch (Exception e) {
				}
			}
			holder.ivCategory.setImageResource(id);
			holder.tvCategory.setText(category.getName());
			// The selected tile's name is drawn in pink; all other tiles use the grey color
			// resource.
			if (category.getIdStr().equalsIgnoreCase(categoryId)) {
				holder.tvCategory.setTextColor(Color.parseColor("#EA7BB5"));
			} else {
				holder.tvCategory.setTextColor(getResources().getColor(
						R.color.c_808080));
			}
			return convertView;
		}

		class Holder {
			ImageView ivCategory;
			TextView tvCategory;
		}
	}

	@Override
	public void onResult(String digitnum) {
		editAccount.setText(digitnum);
	}

}
