/*
 * Shows a summary screen for one account book. A background loader opens the user's database and
 * syncs first if the launching intent asked for it. It then picks the current book and totals
 * income and expenditure for today, this week and this month, reads the budget and the newest
 * entry, and fetches pending shared-book invitations over HTTP. onLoadFinished stores the result
 * in bkinfo, and initList rebuilds the content list and starts the animated totals. The static
 * curBookId connects the two sides: the activity seeds it from the user's default book, the loader
 * replaces it with the book it actually chose, and a sync after accepting an invitation switches
 * it. Reloads come from onResume when needRefresh is set, from a newInvitation intent, from the
 * broadcast receiver, and after every sync.
 */
package com.elnoren.nikooga;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoren.customclass.AnimatorTextView;
import com.elnoren.customclass.Consts;
import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.AccountBook;
import com.elnoren.db.AccountCategory;
import com.elnoren.db.AccountDaybook;
import com.elnoren.db.Contact;
import com.elnoren.dialog.AskDialog;
import com.elnoren.dialog.AskDlgItem;
import com.elnoren.loader.HRActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountActivity extends HRActivity {

    /**
     * MAA_DATA is the loader id. The other three equal the row positions built in initList (1
     * today, 2 week, 3 month; row 0 is the latest entry), and the same number is passed on as the
     * detail style.
     */
    final int MAA_DATA = 0;
    final int MAA_TODAY = 1;
    final int MAA_MONTH = 3;
    final int MAA_WEEK = 2;
    /**
     * Static so the static loader can read it in doInit. It is written in onCreate, in doInit, and
     * after a successful sync that named a book, and setDefaultAccount sends it to the server.
     */
    public static String curBookId;
    /**
     * Read by the loader's syncAccount on every load. It is set only in onCreate, so while it is
     * true every reload of this activity syncs again.
     */
    private static boolean sync;

    /**
     * When true at onResume, it is cleared and a reload starts, so one request produces exactly
     * one reload.
     */
    public static boolean needRefresh = false;
    private AnimatorTextView tvbudget,tvIncome,tvexpenditure;
    /**
     * Latest loader result. It stays null until a load finds at least one book, and onClick
     * ignores every button except back while it is null.
     */
    private AccountBook_month bkinfo;
    int ITEM_STYLE = 0;
    private LoaderManager.LoaderCallbacks<AccountBook_month> mLoaderCallbacks;
    private NewAccountReceiver newAccountReceiver;
    private TextView tv_set_budget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        // The loader matches this id case-insensitively against the stored books and falls back to
        // the first book when nothing matches.
        curBookId = User.getInstance(this).defaultBook;
        sync = getIntent().getBooleanExtra("sync",false);
        getIntent().removeExtra("sync");
        // initObject builds mLoaderCallbacks, which initData hands to the LoaderManager, so it has
        // to run first.
        initObject();
        initData();
        initReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents that carry newInvitation trigger a reload; any other new intent leaves the
        // screen as it is.
        if(intent.getBooleanExtra("newInvitation",false)){
            initData();
        }

    }

    @Override
    protected void onResume() {
        // The flag is reset before initData so a second onResume does not load again.
        if(needRefresh){
            needRefresh = false;
            initData();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in initReceiver. The animated totals are cancelled before their
        // references are dropped.
        unregisterReceiver(newAccountReceiver);
        tv_set_budget = null;
        mLoaderCallbacks = null;
        bkinfo = null;
        if(tvbudget!=null){
            tvbudget.cancel();
            tvbudget=null;
        }
        if(tvIncome!=null){
            tvIncome.cancel();
            tvIncome=null;
        }
        if(tvexpenditure!=null){
            tvexpenditure.cancel();
            tvexpenditure=null;
        }
        super.onDestroy();
    }

    /**
     * The wait dialog opened here is closed in onLoadFinished on every path, including a null
     * result when the database has no books.
     */
    private void initData() {
        setLoadState(STYLE_INIT);
        showWait("正在加载...",this);
        LoaderManager lm = getLoaderManager();
        Loader<AccountBook_month> loader = lm.getLoader(MAA_DATA);
        // The first call creates the loader through onCreateLoader. Later calls restart it, which
        // builds a new HRAccountLoader with no cached result, so doInit always runs again instead
        // of redelivering old data.
        if (loader == null) {
            lm.initLoader(MAA_DATA, null, mLoaderCallbacks);
        } else {
            lm.restartLoader(MAA_DATA, null, mLoaderCallbacks);
        }
    }

    private void initReceiver() {
        newAccountReceiver = new NewAccountReceiver();
        IntentFilter filter = new IntentFilter();
        // Broadcasts must use exactly this action; onReceive checks it again, ignoring case.
        filter.addAction("com.elnoren.nikooga.NEWACCOUNTBOOKRECEIVER");
        registerReceiver(newAccountReceiver, filter);
    }

    /**
     * Runs the asynchronous sync on the user database. On success it records the server time under
     * the same per-user key the loader uses. A non-null bookId then becomes the current book,
     * while null, as the menu passes, keeps the current one. The screen reloads whether the sync
     * succeeded or not.
     */
    private void syncAccount(final String bookId, final boolean showMsg){
        showWait("正在同步...");
       AccountBook.syncAccount(this, bookId, getUserDb(),new AccountBook.SyncCallback() {
           @Override
           public void onResult(Boolean success, String msg) {
               waitClose();
               if(success){
                   // An empty server time is not stored, so the previous lastUpdateTime_account
                   // value stays in place.
                   String _updateTime = Contact.getServerTime();
                   if(!TextUtils.isEmpty(_updateTime)){
                       MySharedPreferences.getInstance(MyAccountActivity.this).edit().putString("lastUpdateTime_account" + getCurrentUser().IDStr, _updateTime).commit();
                   }
                   if(bookId!=null)
                       curBookId = bookId;
               }
               if(showMsg)
                   myToast.showToast(MyAccountActivity.this, "同步" + (success ? "成功" : "失败"), 1500);
               // Reloading after a failure too makes the screen show whatever local data the
               // database holds.
               initData();
           }
       });
    }

    /**
     * action is 1 to accept and 2 to decline. On success one pending invitation is subtracted from
     * the user's count and persisted. Accepting then syncs and switches to the invited book, and
     * that reload rebuilds the whole list. Declining only removes the invitation row in place.
     */
    private void doAcceptInvitation(View v, String idStr, final String bookId, final boolean accept){
        showWait("请稍候...");
        FinalHttp http = new FinalHttp();
        http.addHeader("Authorization", getCurrentUser().Authorization);
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("id",idStr);
        ajaxParams.put("action", (accept?1:2)+"");
        // Only the ignore button has a tag, which is its invitation row, so view is null when
        // called from the add button. It is used only on the decline path.
        final View view = (View)v.getTag();

        http.post(Util.GetApiURL(Consts.AccountInvitationAcceptURL), ajaxParams, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                waitClose();
                try {
                    JSONObject json = new JSONObject(t);
                    // A missing or false success field is treated as failure, and so is a body
                    // that is not JSON, through the catch.
                    if(json.has("success") && json.getBoolean("success")){
                        User user = getCurrentUser();
                        user.newAccountInvitationCount--;
                        user.WriteToPreferences(MyAccountActivity.this);

                        if(accept) {
                            // The row is not removed here, because syncAccount ends in initData
                            // and initList clears and refills the container.
                            syncAccount(bookId, false);
                        }
                        else{
                            // Removes just this row from the same container that initList fills,
                            // without reloading.
                            ViewGroup vg = (ViewGroup)findViewById(R.id.myaccount_llcontent);
                            vg.removeView(view);
                            vg.invalidate();
                        }
                    }
                    else{
                        myToast.showToast(MyAccountActivity.this, "操作失败", 1500);
                    }
                } catch (JSONException e) {
                    myToast.showToast(MyAccountActivity.this, "操作失败", 1500);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                waitClose();
                myToast.showToast(MyAccountActivity.this, "网络不给力,请重试", 1500);
            }
        });
    }

    /**
     * Needs bkinfo to be non-null, and does nothing when curBook is null. It empties the content
     * list, adds one row per pending invitation, adds four summary rows separated by thin lines,
     * and finally animates the budget balance, month income and month expenditure.
     */
    private void initList() {
        if(bkinfo.curBook!=null){
           //没有邀请时清零未读邀请数
            if(bkinfo.AccountInvitationList == null
                    || bkinfo.AccountInvitationList.size()==0){
               if(getCurrentUser().newAccountInvitationCount>0) {
                   getCurrentUser().newAccountInvitationCount = 0;
                   getCurrentUser().WriteToPreferences(this);
               }
            }
            TextView tvName = (TextView) findViewById(R.id.myaccount_accountbook);
            String name = bkinfo.curBook.getName();
            // Books that are not local get the owner's user name appended, so a shared book named
            // X is shown as X(owner).
            if (!bkinfo.curBook.isLocalAccount(MyAccountActivity.this)) {
                name += "(" + bkinfo.curBook.getUserName() + ")";
            }
            tvName.setText(name);
            //显示 or 隐藏预算
            if (bkinfo.budget > 0) {
                tv_set_budget.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tv_set_budget.setText("预算余额");
                tvbudget.setVisibility(View.VISIBLE);
            } else {
                tv_set_budget.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.setting), null);
                tvbudget.setVisibility(View.GONE);
                tv_set_budget.setText("设置预算");
            }

            // Used inside the loop to load each inviter's avatar URL into that row's image view.
            FinalBitmap fb = FinalBitmap.create(this);

            String[] content = {"", "今天", "本周", "本月"};
            ViewGroup llContent = (ViewGroup) findViewById(R.id.myaccount_llcontent);
            // Clearing first keeps repeated loads from stacking duplicate rows.
            llContent.removeAllViews();



            if(bkinfo.AccountInvitationList!=null){
                // Invitation rows are added before the summary rows, so they appear at the top.
                for(AccountInvitation _item : bkinfo.AccountInvitationList){
                    View view = View.inflate(this, R.layout.new_shareacountbook_item, null);

                    ImageView newAC_Ivimage = (ImageView) view.findViewById(R.id.newshareaccountbook_item_ivimage);
                    TextView newAC_tvtime = (TextView) view.findViewById(R.id.newshareaccountbook_item_tvtime);
                    TextView newAC_tvdes = (TextView) view.findViewById(R.id.newshareaccountbook_item_tvdes);

                    SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    newAC_tvtime.setText(sd.format(Util.parse3339(_item.created)));
                    newAC_tvdes.setText(String.format("\t\t[%1$s]\t邀请您一起记账,快接受吧。", _item.from));

                    fb.display(newAC_Ivimage, _item.fromAvatar);
                    // Copied into final locals per row so each row's listeners act on its own
                    // invitation.
                    final String bookId = _item.bookId;
                    final String idStr = _item.idStr;

                    view.findViewById(R.id.newshareaccountbook_item_add).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doAcceptInvitation(v, idStr, bookId,true);
                        }
                    });
                    View btnIgnore = view.findViewById(R.id.newshareaccountbook_item_ignore);
                    // This tag is how doAcceptInvitation finds the row to remove when declining.
                    btnIgnore.setTag(view);
                    btnIgnore.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            doAcceptInvitation(v, idStr, bookId,false);
                        }
                    });
                    llContent.addView(view);
                }
            }

            // content is used only for its length, giving four rows. The index i doubles as the
            // row's tag and matches the MAA_ constants in the switch below, with index 0 reaching
            // default as the latest-entry row.
            for (int i = 0; i < content.length; i++) {
                View view = View.inflate(this, R.layout.accountitem, null);
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dip2px(this, 70)));
                view.setTag(i);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Row 0 edits the newest entry, or opens a new entry when there is none.
                        // Rows 1 to 3 open the detail screen for today, the week or the month.
                        int _curPos = (Integer) v.getTag();
                        switch (_curPos) {
                            case 0:
                                if(bkinfo.lastItem!=null){
                                    showEditAccount(bkinfo.lastItem.getIdStr());
                                }
                                else{
                                    showAddAccount();
                                }
                                break;
                            default:
                                showDetailView(_curPos);
                                break;
                        }

                    }
                });
                llContent.addView(view);

                // Dividers go only between rows, giving three lines for four rows.
                if(i< content.length -1){
                    View viewline = new View(this);
                    ViewGroup.LayoutParams laline = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dip2px(this,0.5f));
                    viewline.setBackgroundColor(Color.parseColor("#ffe7e7e7"));
                    viewline.setLayoutParams(laline);
                    llContent.addView(viewline);
                }

                TextView tvincome_item = (TextView) view.findViewById(R.id.account_item_tvincome);
                TextView tvexpenditure_item = (TextView) view.findViewById(R.id.account_item_tvexpenditure);
                TextView tvtitle_item = (TextView) view.findViewById(R.id.account_item_tvtitle);
                TextView tvdate_item = (TextView) view.findViewById(R.id.account_item_tvdate);
                ImageView iv_item = (ImageView) view.findViewById(R.id.account_item_iv);

                // Always two decimals, so 12.5 is shown as "12.50" and 0 as "0.00".
                DecimalFormat df = new DecimalFormat("0.00");

                switch (i) {
                    case MAA_TODAY:
                        tvtitle_item.setText("今天");
                        tvincome_item.setText(df.format(bkinfo.todayIncome));
                        tvexpenditure_item.setText(df.format(bkinfo.todayExpenditure));
                        iv_item.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.day));
                        SimpleDateFormat sd = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                        tvdate_item.setText(sd.format(new Date()));
                        break;
                    case MAA_WEEK:
                        iv_item.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.week));
                        tvtitle_item.setText("本周");
                        sd = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                        // Shown as a start and end label from Util, while showDetailView builds
                        // its own query window from the week start plus 7 days.
                        tvdate_item.setText(sd.format(Util.getWeekStart()) + "-" + sd.format(Util.getWeekEnd()));
                        tvincome_item.setText(df.format(bkinfo.weekIncome));
                        tvexpenditure_item.setText(df.format(bkinfo.weekExpenditure));
                        break;
                    case MAA_MONTH:
                        iv_item.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.month));
                        tvtitle_item.setText("本月");
                        sd = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                        tvdate_item.setText(sd.format(Util.getMonthStart()) + "-" + sd.format(Util.getMonthEnd()));
                        tvincome_item.setText(df.format(bkinfo.monthIncome));
                        tvexpenditure_item.setText(df.format(bkinfo.monthExpenditure));
                        break;
                    default:
                    {
                        // A positive debit marks the entry as income and shows the debit.
                        // Otherwise it counts as expenditure and shows the credit. For example,
                        // debit 0 and credit 30 show "30.00" with "[支出]", and an entry where both
                        // are 0 also falls on the expenditure side.
                        if(bkinfo.lastItem!=null){
                            String _style = "[支出]";
                            if(bkinfo.lastItem.getDebit()>0){
                                _style = "[收入]";
                                tvincome_item.setVisibility(View.VISIBLE);
                                tvincome_item.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                                tvincome_item.setText(df.format(bkinfo.lastItem.getDebit()));
                                tvexpenditure_item.setVisibility(View.GONE);
                            }
                            else{
                                tvexpenditure_item.setVisibility(View.VISIBLE);
                                tvexpenditure_item.setText(df.format(bkinfo.lastItem.getCredit()));
                                tvexpenditure_item.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                                tvincome_item.setVisibility(View.GONE);
                            }
                            tvtitle_item.setText(bkinfo.lastItem_categoryName);
                            sd = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                            // A null trade date, from a missing or unparsable traded_at, leaves
                            // only the type label.
                            tvdate_item.setText((bkinfo.lastItem.getTraded_at() == null ? "" : sd.format(bkinfo.lastItem.getTraded_at()))+_style);
                            // category_id is used as an index into the category resource table. An
                            // index outside the table is replaced by customCategoryId before the
                            // lookup, and a non-numeric id (a custom category) keeps that icon.
                            int[] resArray = AccountCategory.getCategoryResId();
                            int resId = resArray[AccountCategory.customCategoryId];
                            try {
                                resId = Integer.parseInt(bkinfo.lastItem.getCategory_id());
                                if (resId <0 || resId >= resArray.length) {
                                    resId = AccountCategory.customCategoryId;
                                }
                                resId = resArray[resId];
                            } catch (Exception e) {

                            }
                            iv_item.setImageResource(resId);

                        }
                        else{
                            // With no entries, the amounts and icon are hidden and a prompt is
                            // shown. Because lastItem is null, tapping this row opens the add
                            // screen.
                            tvincome_item.setVisibility(View.GONE);
                            tvexpenditure_item.setVisibility(View.GONE);
                            tvtitle_item.setText("账本动态");
                            iv_item.setVisibility(View.GONE);
                            View amountLayout = view.findViewById(R.id.account_item_ll);
                            amountLayout.setVisibility(View.GONE);
                            tvdate_item.setText("您还没有开始记账，快来记一笔吧");
                        }
                        break;
                    }
                }
            }

            // The top figures come from month values: income and expenditure are copied from the
            // month sums, and the balance is the budget minus month expenditure. All three
            // animations start only after their targets and durations are set.
            tvbudget.withNumber(new BigDecimal(bkinfo.budgetBalance).floatValue());
            tvbudget.setDuration(1000);

            tvIncome.withNumber(new BigDecimal(bkinfo.income).floatValue());
            tvIncome.setDuration(1000);

            tvexpenditure.withNumber(new BigDecimal(bkinfo.expenditure).floatValue());
            tvexpenditure.setDuration(1000);

            tvbudget.start();
            tvIncome.start();
            tvexpenditure.start();
        }
    }

    /**
     * Binds the header views and sends their clicks to this activity's onClick. It also builds the
     * loader callbacks that deliver results into bkinfo and initList.
     */
    private void initObject() {
        //初始化相关控件
        tvbudget = (AnimatorTextView) findViewById(R.id.myaccount_tvbudget);
        tvIncome = (AnimatorTextView) findViewById(R.id.myaccount_tvIncome);
        tvexpenditure = (AnimatorTextView) findViewById(R.id.myaccount_tvexpenditure);
        TextView tvTitle = (TextView) findViewById(R.id.myaccount_tvtitle);

        tv_set_budget = (TextView) findViewById(R.id.myaccount_set_budget);
        tv_set_budget.setOnClickListener(this);
        tvbudget.setOnClickListener(this);
        //设置标题(月份)
        SimpleDateFormat sd = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
        // The title is set once from the current date here, and reloads do not update it.
        tvTitle.setText(sd.format(new Date()));

        findViewById(R.id.myaccount_btnback).setOnClickListener(this);
        findViewById(R.id.myaccount_add).setOnClickListener(this);
        findViewById(R.id.myaccount_detail).setOnClickListener(this);
        findViewById(R.id.myaccount_accountbook).setOnClickListener(this);
        findViewById(R.id.myaccount_ivbook).setOnClickListener(this);

        mLoaderCallbacks = new LoaderManager.LoaderCallbacks<AccountBook_month>() {

            @Override
            public Loader<AccountBook_month> onCreateLoader(int id, Bundle args) {
                // Every creation yields a fresh loader with style 0, so loading always goes
                // through doInit.
                return new HRAccountLoader(MyAccountActivity.this);
            }

            @Override
            public void onLoadFinished(Loader<AccountBook_month> loader, AccountBook_month data) {
                // A null result, meaning no books, leaves bkinfo unchanged, so on a first load
                // only back stays active.
                if (data != null) {
                    try {
                        bkinfo = data;
                        initList();
                    }
                    catch (Throwable e) {
                        // If initList throws, the wait dialog and load state are cleared before
                        // the error is rethrown, so the screen is not left waiting.
                        waitClose();
                        setLoadState(STYLE_NONE);
                        throw e;
                    }
                }
                waitClose();
                setLoadState(STYLE_NONE);
            }

            @Override
            public void onLoaderReset(Loader<AccountBook_month> loader) {
            }
        };

    }

    /**
     * The budget and detail screens read the book as bookId, while AddAccountsActivity reads it as
     * book_id.
     */
    private void showBudget(){

        Intent intent = new Intent(this, AccountBudgetActivity.class);
        intent.putExtra("bookId", bkinfo.curBook.getIdStr());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showAddAccount() {
        Intent intent = new Intent(this, AddAccountsActivity.class);
        intent.putExtra("book_id", bkinfo.curBook.getIdStr());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Same as showAddAccount, but also passes the newest entry's id as daybookId.
     */
    private void showEditAccount(String daybookId) {

        Intent intent = new Intent(this, AddAccountsActivity.class);
        intent.putExtra("book_id", bkinfo.curBook.getIdStr());
        intent.putExtra("daybookId", daybookId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    /**
     * Builds a date window as yyyy-MM-dd strings with an exclusive end. Today runs from today to
     * tomorrow, the week from its start to 7 days later, and the month from its start to the day
     * after its last day, so a month ending on day 30 ends on day 1 of the next month. id 0 leaves
     * both dates empty.
     */
    private void showDetailView(int id) {
        String beginDate = "";
        String endDate = "";
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        switch (id) {
            case MAA_TODAY:
                beginDate = sd.format(calendar.getTime());
                calendar.add(Calendar.DATE, 1);
                endDate = sd.format(calendar.getTime());
                break;
            case MAA_WEEK:
                calendar.setTime(Util.getWeekStart());
                beginDate = sd.format(calendar.getTime());
                calendar.add(Calendar.DATE, 7);
                endDate = sd.format(calendar.getTime());
                break;
            case MAA_MONTH:
                calendar.setTime(Util.getMonthStart());
                beginDate = sd.format(calendar.getTime());
                calendar.setTime(Util.getMonthEnd());
                calendar.add(Calendar.DATE, 1);
                endDate = sd.format(calendar.getTime());
                break;
            default:
                break;
        }
        Intent intent = new Intent(this, AccountDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("bookId", bkinfo.curBook.getIdStr());
        intent.putExtra("style", id);
        intent.putExtra("startDate", beginDate);
        intent.putExtra("endDate", endDate);
        startActivity(intent);
    }

    private void showBookView() {
        Intent intent = new Intent(this, AccountBookActivity.class);
        startActivity(intent);
    }

    /**
     * Same screen as showBookView, but with isSelect set to true.
     */
    private void showSelectAccountView() {
        Intent intent = new Intent(this, AccountBookActivity.class);
        intent.putExtra("isSelect", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Posts curBookId as the new default book. On success it is stored in the user's defaultBook,
     * which onCreate reads to choose the starting book. A server-side failure shows the server's
     * error message.
     */
    private void setDefaultAccount(){
        this.showWait("请稍候...");
        FinalHttp http = new FinalHttp();
        http.addHeader("Authorization", getCurrentUser().Authorization);
        AjaxParams params = new AjaxParams();
        params.put("book",curBookId);

        http.post(Util.GetApiURL(Consts.AccountDefaultUpdatURL), params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                waitClose();
                try {
                    JSONObject json = new JSONObject(t);
                    if (json.has("success") && json.getBoolean("success")) {

                        User user = getCurrentUser();
                        user.defaultBook = curBookId;
                        user.WriteToPreferences(MyAccountActivity.this);
                        myToast.showToast(MyAccountActivity.this, "默认账本设置成功", 1500);
                    } else {
                        // If the error object or its message is missing, the JSONException is
                        // caught and the generic failure toast is shown.
                        JSONObject error = json.getJSONObject("error");
                        myToast.showToast(MyAccountActivity.this, error.getString("message"), 1500);
                    }
                } catch (JSONException e) {
                    myToast.showToast(MyAccountActivity.this, "操作失败", 1500);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                waitClose();
                myToast.showToast(MyAccountActivity.this, "网络不给力,请重试", 1500);
            }
        });
    }

    /**
     * Menu positions follow the order items are added. The fourth item, set as default, exists
     * only for local books, so position 3 can only be chosen for them.
     */
    private void showMenu(View v) {
        List<AskDlgItem> items = new ArrayList<AskDlgItem>();
        items.add(new AskDlgItem("账本管理", R.drawable.accountbook32));
        items.add(new AskDlgItem("切换账本", R.drawable.accountswitch));
        items.add(new AskDlgItem("同步数据", R.drawable.sync));

        if(bkinfo.curBook.isLocalAccount(this))
            items.add(new AskDlgItem("设为默认", R.drawable.accountdefault));

        final AskDialog mDlg = new AskDialog(this, items, 0);
        mDlg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDlg.dismiss();
                switch (position) {
                    case 0:
                        showBookView();
                        break;
                    case 1:
                        showSelectAccountView();
                        break;
                    case 2:
                        // A null bookId keeps the current book, and showMsg true reports the
                        // outcome in a toast.
                        syncAccount(null, true);
                        break;
                    case 3:
                        setDefaultAccount();
                        break;
                }
            }
        });
        mDlg.show();
    }

    /**
     * Passes the current book's name, id and owner id.
     */
    private void showEditView() {
        Intent intent = new Intent(this, EditAccounBookActivity.class);
        intent.putExtra("bookName", bkinfo.curBook.getName());
        intent.putExtra("bookId", bkinfo.curBook.getIdStr());
        intent.putExtra("userId", bkinfo.curBook.getUserId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Until a load has found a book (there is none yet) only back works; the rest need bkinfo.
        if(bkinfo == null && v.getId() != R.id.myaccount_btnback)
            return;
        switch (v.getId()) {
            case R.id.myaccount_btnback:
                finish();
                break;
            case R.id.myaccount_add:
                showAddAccount();
                break;
            case R.id.myaccount_detail:
                // Style 0 reaches showDetailView's default branch, so the detail screen gets empty
                // start and end dates.
                showDetailView(0);
                break;
            case R.id.myaccount_ivbook:
                showMenu(v);
                break;
            case R.id.myaccount_accountbook:
                showEditView();
                break;

            case R.id.myaccount_set_budget:
            // The budget label and the balance figure both open the budget screen.
            case R.id.myaccount_tvbudget:
                showBudget();
                break;
            default:
                break;
        }
    }

    /**
     * One pending invitation, filled from the invitation list JSON. created is passed to
     * Util.parse3339 for display.
     */
    private static class AccountInvitation{
        String idStr;
        String bookId;
        String bookName;
        String from;
        String fromAvatar;
        String created;
        String fromMobile;
    }

    /**
     * Result of one load. Sums default to 0.0 and stay there when the query returns nothing.
     * budgetBalance equals budget minus monthExpenditure, so a budget of 2000 with 350.5 spent
     * gives 1649.5.
     */
    private static class AccountBook_month {
        public List<AccountBook> bookList;
        public AccountBook curBook;
        public double budgetBalance = 0.0;
        public double income = 0.0;
        public double expenditure = 0.0;
        public double budget = 0.0;
        public double todayIncome = 0.0;
        public double todayExpenditure = 0.0;
        public double weekIncome = 0.0;
        public double weekExpenditure = 0.0;
        public double monthIncome = 0.0;
        public double monthExpenditure = 0.0;
        public String lastItem_categoryName;
        public AccountDaybook lastItem;
        public List<AccountInvitation> AccountInvitationList;
    }

    /**
     * mData caches the last delivered result for onStartLoading. data is the result being built in
     * doInit, which the helper methods fill. style is always 0, which selects doInit.
     */
    private static class HRAccountLoader extends AsyncTaskLoader<AccountBook_month> {
        private AccountBook_month mData;
        private Context context;
        private FinalDb db;
        private int style = 0;
        private AccountBook_month data;

        public HRAccountLoader(Context context) {
            super(context);
            this.context = context;
            style = 0;
        }

        /**
         * Runs one aggregate query over the current book. Rows are first limited to the union of
         * the week and month windows, and each pair of sums then picks its own window: month,
         * today to tomorrow, and week. Each window's end is exclusive: the week ends 7 days after
         * its start and the month one month after its start. A week that starts in the previous
         * month widens the lower bound, and one that runs into the next month widens the upper
         * bound.
         */
        private void getCreditandDebit() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String strCurD = sdf.format(new Date());
            Calendar clf = Calendar.getInstance();
            clf.add(Calendar.DATE, 1);
            String strNextD = sdf.format(clf.getTime());
            Date weekStart = Util.getWeekStart();
            clf.setTime(weekStart);
            String strCurWeek = sdf.format(weekStart);
            Util.clearCalendarTime(clf);
            clf.add(Calendar.DATE, 7);
            Date weekEnd = clf.getTime();
            String strCurWeekE = sdf.format(weekEnd);

            Date monthStart = Util.getMonthStart();
            clf.setTime(monthStart);
            String strCurMonth = sdf.format(clf.getTime());

            Util.clearCalendarTime(clf);
            clf.add(Calendar.MONTH, 1);
            Date monthEnd = clf.getTime();
            String strCurMonthE = sdf.format(monthEnd);

            //查询区间取本周与本月的并集
            String strBegin = weekStart.before(monthStart) ? strCurWeek : strCurMonth;
            String strEnd = weekEnd.after(monthEnd) ? strCurWeekE : strCurMonthE;


            // Arguments %1/%2 are the month, %3/%4 today, %5/%6 the week, %7/%8 the union and %9
            // the escaped book id. debit is summed as income and credit as expenditure. SQLite's
            // datetime turns each yyyy-MM-dd into midnight of that day.
            String sql = String.format(" select  sum(case when traded_at >= datetime('%1$s') and traded_at < datetime('%2$s') then debit else 0 end ) as Monthsumdebit," +
                            " sum(case when traded_at >= datetime('%1$s') and traded_at < datetime('%2$s') then credit else 0 end) as monthsumcredit," +
                            " sum(case when traded_at >= datetime('%3$s') and traded_at < datetime('%4$s') then debit else 0 end ) as todaysumdebit," +
                            " sum(case when traded_at >= datetime('%3$s') and traded_at < datetime('%4$s') then credit else 0 end) as todaysumcredit," +
                            " sum(case when traded_at >= datetime('%5$s') and traded_at < datetime('%6$s') then debit else 0 end ) as weeksumdebit," +
                            " sum(case when traded_at >= datetime('%5$s') and traded_at < datetime('%6$s') then credit else 0 end) as weeksumcredit" +
                            " from account_daybook where book_id=%9$s and traded_at >= datetime('%7$s') and traded_at <datetime('%8$s')"
                    , strCurMonth, strCurMonthE, strCurD, strNextD, strCurWeek, strCurWeekE, strBegin, strEnd, DatabaseUtils.sqlEscapeString(data.curBook.getIdStr()));

            // SQL SUM over no matching rows gives NULL, so those checks leave the matching fields
            // at 0.0.
            DbModel dbmodel = db.findDbModelBySQL(sql);
            if (dbmodel != null) {
                if (dbmodel.get("todaysumdebit") != null)
                    data.todayIncome = dbmodel.getDouble("todaysumdebit");
                if (dbmodel.get("todaysumcredit") != null)
                    data.todayExpenditure = dbmodel.getDouble("todaysumcredit");

                if (dbmodel.get("weeksumdebit") != null)
                    data.weekIncome = dbmodel.getDouble("weeksumdebit");
                if (dbmodel.get("weeksumcredit") != null)
                    data.weekExpenditure = dbmodel.getDouble("weeksumcredit");

                if (dbmodel.get("Monthsumdebit") != null)
                    data.monthIncome = dbmodel.getDouble("Monthsumdebit");
                if (dbmodel.get("monthsumcredit") != null)
                    data.monthExpenditure = dbmodel.getDouble("monthsumcredit");


            }

            // The header totals are the month totals.
            data.income = data.monthIncome;
            data.expenditure = data.monthExpenditure;
        }

        /**
         * Returns the amount from the book's account_budget row with category_id '0'. A missing
         * row or a null amount gives 0, which initList treats as no budget.
         */
        private double getBudget(String bookid) {
            double budget = 0;
            String sql = String.format("select amount from account_budget where book_id=%1$s and category_id='0'", DatabaseUtils.sqlEscapeString(bookid));

            DbModel bmodel = db.findDbModelBySQL(sql);
            if (bmodel != null) {
                if (bmodel.get("amount") != null)
                    budget = bmodel.getDouble("amount");
            }
            return budget;
        }

        /**
         * Returns the entry with the highest id for the book, or null when the book has none. The
         * left join keeps entries whose category has no row, in which case lastItem_categoryName
         * is null.
         */
        private AccountDaybook getLastDaybook(String bookid) {
            AccountDaybook daybook = null;
            String sql = " select a.idStr as idStr, a.id as id, a.category_id as category_id, a.member_id as member_id, a.traded_at as traded_at, a.credit as credit," +
                    "  a.debit as debit, b.name as category_name from account_daybook a left join account_category b  on a.category_id = b.idStr" +
                    " where a.book_id=" + DatabaseUtils.sqlEscapeString(bookid) + " order by id desc limit 1 ";

            DbModel bmodel = db.findDbModelBySQL(sql);
            if (bmodel != null) {
                data.lastItem_categoryName = bmodel.getString("category_name");
                daybook = new AccountDaybook();
                daybook.setIdStr(bmodel.getString("idStr"));
                daybook.setId(bmodel.getInt("id"));
                daybook.setBook_id(bookid);
                daybook.setCategory_id(bmodel.getString("category_id"));
                daybook.setMember_id(bmodel.getString("member_id"));
                Date _date = null;
                try {
                    // The pattern is date only, but DateFormat.parse(String) stops after the
                    // matched prefix, so a value like "yyyy-MM-dd HH:mm:ss" keeps only its date
                    // and loses the time. If even the start cannot be parsed, or there is no
                    // trade time, traded_at stays null.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    if (bmodel.get("traded_at") != null)
                        _date = sdf.parse(bmodel.getString("traded_at"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                daybook.setTraded_at(_date);

                if (bmodel.get("credit") != null)
                    daybook.setCredit(bmodel.getDouble("credit"));
                if (bmodel.get("debit") != null)
                    daybook.setDebit(bmodel.getDouble("debit"));
            }


            return daybook;
        }

        /**
         * Blocking GET, run on the loader's background thread. An empty response or any JSON error
         * returns null. Since every field is read with getString, a single element missing any key
         * discards the whole list. An empty array gives an empty list.
         */
        private List<AccountInvitation> getAccountInvitationList(){
            User user = User.getInstance(context);
            FinalHttp fh = new FinalHttp();
            fh.addHeader("Authorization", user.Authorization);
            String json = (String) fh.getSync(Util.GetApiURL(Consts.AccountInvitationListURL));
            if(!TextUtils.isEmpty(json)){
                List<AccountInvitation> list = new ArrayList<AccountInvitation>();
                try {
                    JSONArray array = new JSONArray(json);
                    for(int i=0;i<array.length();i++){
                        JSONObject j = array.getJSONObject(i);
                        AccountInvitation invite = new AccountInvitation();
                        invite.bookId = j.getString("bookId");
                        invite.idStr = j.getString("idStr");
                        invite.from = j.getString("from");
                        invite.fromAvatar = j.getString("fromAvatar");
                        invite.fromMobile = j.getString("fromMobile");
                        invite.bookName = j.getString("bookName");
                        invite.created = j.getString("created");

                        list.add(invite);
                    }
                    return list;
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
            return null;
        }

        /**
         * Runs before the local tables are read, so the query sees synced data. After a successful
         * sync it stores the server time under the same per-user key that the activity's
         * syncAccount uses.
         */
        private void syncAccount(){
            if(sync){
                boolean ok = AccountBook.syncAccountSync(context, null, db);
                // A failed sync keeps the old time, so the next sync still asks for what it missed.
                String _updateTime = ok ? Contact.getServerTime() : null;
                if (!TextUtils.isEmpty(_updateTime)) {
                    MySharedPreferences.getInstance(context).edit().putString("lastUpdateTime_account" + User.getInstance(context).IDStr, _updateTime).commit();
                }
            }
        }

        /**
         * Opens the user database and syncs first, so the queries see synced data. No books
         * returns null, and onLoadFinished then skips initList. Otherwise it picks the book
         * matching curBookId, or the first one, and writes its id back to curBookId. Then it
         * collects sums, budget, balance, newest entry and invitations, in that order.
         */
        private AccountBook_month doInit() {
            db = FinalDb.create(context, Util.getUserDataBase(context));
            syncAccount();

            // Created before the helper calls, because getCreditandDebit and getLastDaybook write
            // into it.
            data = new AccountBook_month();
            List<AccountBook> lst = db.findAll(AccountBook.class);
            data.bookList = lst;
            if ((lst == null) || (lst.size() == 0)) {
                return null;
            }

            for (AccountBook book : lst) {
                if (book.getIdStr().equalsIgnoreCase(MyAccountActivity.curBookId)) {
                    data.curBook = book;
                    break;
                }
            }

            if (data.curBook == null) {
                data.curBook = lst.get(0);
            }

            if (data.curBook != null) {
                curBookId = data.curBook.getIdStr();
                getCreditandDebit();
                data.budget = getBudget(data.curBook.getIdStr());
                // Must come after getCreditandDebit, which fills monthExpenditure. Otherwise the
                // balance would equal the full budget.
                data.budgetBalance = data.budget - data.monthExpenditure;
                data.lastItem = getLastDaybook(data.curBook.getIdStr());
                data.AccountInvitationList = getAccountInvitationList();

            }
            return data;
        }


        @Override
        public AccountBook_month loadInBackground() {
            AccountBook_month data = null;
            switch (style) {
                case 0:
                    data = doInit();
                    break;
                default:
                    break;
            }

            return data;
        }


        @Override
        public void deliverResult(AccountBook_month data) {
            if (isReset()) {
                return;
            }

            mData = data;

            if (isStarted()) {
                super.deliverResult(data);
            }
        }


        @Override
        protected void onStartLoading() {
            if (mData != null) {
                deliverResult(mData);
            }

            if (takeContentChanged() || mData == null) {
                forceLoad();
            }
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            // Clearing the cache makes the next start load again.
            mData = null;
        }
    }

    /**
     * Non-static so it can call initData on this activity. Every matching broadcast reloads the
     * screen.
     */
    public class NewAccountReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("com.elnoren.nikooga.NEWACCOUNTBOOKRECEIVER")){
                initData();
            }
        }
    }
}
