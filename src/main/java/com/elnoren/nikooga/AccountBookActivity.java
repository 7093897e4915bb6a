/*
 * Shows the current user's own account books and the books shared by others in two grids, both
 * read from the user database. A book tapped in either grid is opened for editing, or, when the
 * screen was started with the "isSelect" extra, its id is handed back to MyAccountActivity through
 * that class's static fields and the screen finishes. onCreate binds the views and then calls
 * initData, and onResume calls initData again only when the static needRefresh flag has been set.
 * Each initData call rebuilds both lists, adapters and click listeners, then resizes each grid to
 * fit all its rows. BookViewAdapter draws own books and shared books differently, chosen by its
 * tag.
 */
package com.elnoren.nikooga;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.db.AccountBook;
import com.elnoren.image.MyGifImageView;
import com.elnoren.loader.HRActivity;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class AccountBookActivity extends HRActivity {
    /**
     * Static so that other screens can request a reload; onResume reads it and clears it.
     */
    public static boolean needRefresh = false;
    private GridView gvMyBook;
    private GridView gvShareBook;
    private List<AccountBook> mMyBookList;
    private List<AccountBook> mSharebookList;
    /**
     * Decides the title, whether the add cell is appended, and whether a tap picks a book or edits
     * it.
     */
    private boolean isSelect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_book);
        // Read before initObject because the title depends on it.
        isSelect = getIntent().getBooleanExtra("isSelect", false);
        initObject();
        initData();
    }

    @Override
    protected void onDestroy() {
        mMyBookList = null;
        mSharebookList = null;
        gvMyBook = null;
        gvShareBook = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Cleared before reloading, so one request produces exactly one reload.
        if (needRefresh) {
            needRefresh = false;
            initData();
        }
        super.onResume();
    }

    private void initObject() {
        gvMyBook = (GridView) findViewById(R.id.account_book_gvmybook);
        gvShareBook = (GridView) findViewById(R.id.account_book_gvsharebook);
        TextView tvTitle = (TextView) findViewById(R.id.account_book_tvtitle);
        tvTitle.setText(isSelect ? "选择账本" : "账本管理");
        findViewById(R.id.account_book_btnback).setOnClickListener(this);
    }

    private void showEditView(String bookId, String bookName, String userId) {
        Intent intent = new Intent(AccountBookActivity.this, EditAccounBookActivity.class);
        intent.putExtra("bookName", bookName);
        intent.putExtra("bookId", bookId);
        intent.putExtra("userId", userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showNewView() {
        Intent intent = new Intent(AccountBookActivity.this, AddAcountBookActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void initData() {
        // Own books are those whose userId equals the current user's IDStr; every other row counts
        // as shared.
        mMyBookList = getUserDb().findAllByWhere(AccountBook.class,
                String.format("userId='%1$s'", getCurrentUser().IDStr));
        mSharebookList = getUserDb().findAllByWhere(AccountBook.class,
                String.format("userId<>'%1$s'", getCurrentUser().IDStr));
        // Outside select mode, a placeholder named "添加" with an empty id is appended last; the
        // empty id is how the click listener and the adapter recognise it as the add cell.
        if (!isSelect) {
            AccountBook accountBook = new AccountBook();
            accountBook.setName("添加");
            accountBook.setIdStr("");
            accountBook.setUserId(getCurrentUser().IDStr);
            mMyBookList.add(accountBook);
        }
        // Shown again on a reload once shared books have come.
        findViewById(R.id.account_book_sharelayout).setVisibility(mSharebookList.size() <= 0 ? View.GONE : View.VISIBLE);

        // Tag 0 marks the own-books grid and tag 1 the shared grid; getView branches on it.
        gvMyBook.setAdapter(new BookViewAdapter(AccountBookActivity.this, mMyBookList, 0));
        gvMyBook.setVerticalScrollBarEnabled(false);
        gvShareBook.setAdapter(new BookViewAdapter(AccountBookActivity.this, mSharebookList, 1));

        gvShareBook.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gvMyBook.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gvMyBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter draws, so the last cell maps to
                // the placeholder when it is present.
                AccountBook accountBook = mMyBookList.get(position);
                if (isSelect) {
                    // Setting both static fields makes MyAccountActivity switch to this book when
                    // it resumes.
                    MyAccountActivity.curBookId = accountBook.getIdStr();
                    MyAccountActivity.needRefresh = true;
                    finish();
                    return;
                }
                if (TextUtils.isEmpty(accountBook.getIdStr())) {
                    showNewView();
                } else {
                    showEditView(accountBook.getIdStr(),accountBook.getName(),accountBook.getUserId());
                }
            }
        });
        gvShareBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AccountBook accountBook = mSharebookList.get(position);
                if (isSelect) {
                    MyAccountActivity.curBookId = accountBook.getIdStr();
                    MyAccountActivity.needRefresh = true;
                    finish();
                    return;
                }
                // The owner's name is appended in parentheses, so a book "Trip" owned by "Ann" is
                // opened as "Trip(Ann)".
                showEditView(accountBook.getIdStr(),
                        accountBook.getName() + "(" + accountBook.getUserName() + ")",accountBook.getUserId());
            }
        });
        ((BookViewAdapter) gvMyBook.getAdapter()).notifyDataSetChanged();
        // Runs after the adapter is set, because the sizing method calls the adapter's getView.
        setListViewHeightBasedOnChildren(mMyBookList, gvMyBook);
        ((BookViewAdapter) gvShareBook.getAdapter()).notifyDataSetChanged();
        setListViewHeightBasedOnChildren(mSharebookList, gvShareBook);
    }

    /**
     * Sums the height of the first item in each row of a fixed three-column layout, so col must
     * match the grid's column count. With seven books, i takes the values 0, 3 and 6, giving three
     * rows whose heights are added together with a margin of Util.dip2px(this, 16).
     */
    public void setListViewHeightBasedOnChildren(List<AccountBook> books, GridView listView) {
        int col = 3;
        int totalHeight = 0;
        for (int i = 0; i < books.size(); i += col) {
            View listItem = listView.getAdapter().getView(i, null, listView);
            // Both measure specs of 0 mean UNSPECIFIED, so the item reports its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + Util.dip2px(this, 16);
        listView.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_book_btnback:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Binds one list of books to a grid; the tag chooses between local icons and circular remote
     * covers.
     */
    public class BookViewAdapter extends BaseAdapter {
        List<AccountBook> bookList;
        Context context;
        int tag;
        FinalBitmap fb;

        public BookViewAdapter(Context context, List<AccountBook> bookList, int tag) {
            this.bookList = bookList;
            this.context = context;
            this.tag = tag;
            // The bitmap loader is used only for the covers of shared books.
            fb = FinalBitmap.create(context);
        }

        @Override
        public int getCount() {
            return bookList != null ? bookList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AccountBook book = bookList.get(position);
            Holder holder;
            // New cells are inflated once and their views are cached in a Holder stored as the
            // view's tag; recycled cells reuse that Holder.
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(context, R.layout.account_book_settings_item, null);
                holder.ivbook = (MyGifImageView) convertView.findViewById(R.id.accountbook_item_image);
                holder.tvName = (TextView) convertView.findViewById(R.id.accountbook_item_tv);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            if (tag == 0) {
                // Shows a dot beside the user's default book, matched ignoring case. The drawable
                // is set on every bind, so a recycled cell never keeps a dot from an earlier book.
                holder.tvName.setCompoundDrawablesWithIntrinsicBounds(
                        book.getIdStr().equalsIgnoreCase(User.getInstance(context).defaultBook) ? context.getResources().getDrawable(R.drawable.dot) : null,
                        null, null, null);

                // An empty id marks the add placeholder, which gets the category0 icon instead of
                // the book icon.
                if (TextUtils.isEmpty(book.getIdStr())) {
                    holder.ivbook.setImageResource(R.drawable.category0);
                    holder.tvName.setText(book.getName());
                } else {
                    holder.ivbook.setImageResource(R.drawable.accountbook);
                    holder.tvName.setText(book.getName());
                }
            } else {
                // Scale type and circle mode are set again on each bind because the cell may have
                // been recycled.
                holder.ivbook.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.ivbook.setType(MyGifImageView.TYPE_CIRCLE);
                fb.display(holder.ivbook, book.getCoverUrl());
                // Puts the book name and its owner on two lines.
                holder.tvName.setText(book.getName() + "\n(" + book.getUserName() + ")");
            }
            return convertView;
        }
    }

    /**
     * Caches the image and text views of one grid cell.
     */
    class Holder {
        MyGifImageView ivbook;
        TextView tvName;
    }
}
