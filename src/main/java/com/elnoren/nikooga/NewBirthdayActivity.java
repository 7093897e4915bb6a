/*
 * Shows pending birthday entries from the server and lets the user turn each one into a local
 * contact, update an existing contact, ignore it, or clear them all. initData starts loader 0 with
 * a GET request. onLoadFinished takes the response body stored under the request URL, and in the
 * STYLE_INIT state doInit loads every local contact from FinalDb and parses the JSON array into
 * mList. The adapter draws rows straight from mList and contactList. The add, ignore and clear
 * actions call Contact helpers whose callbacks edit mList only on success and then refresh the
 * adapter and the empty bar. A receiver registered in onCreate and unregistered in onDestroy plays
 * a sound and reloads the list when it gets a new-birthday broadcast.
 */
package com.elnoren.nikooga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.db.BirthdayNotify;
import com.elnoren.db.Contact;
import com.elnoren.dialog.MessageDialog;
import com.elnoren.dialog.MyDateHelper;
import com.elnoren.imageparser.PostParser;
import com.elnoren.loader.HRActivity;
import com.elnoren.loader.HRLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;

public class NewBirthdayActivity extends HRActivity{

    /**
     * Every contact in the local database, reloaded by each doInit; the adapter matches pending
     * entries against it by name or mobile.
     */
    private List<Contact> contactList;
    private ListView mListView;
    private BirthdayNotifyListAdapter mAdapter;
    /**
     * Pending entries shown in the list; the adapter reads it directly, and the add and delete
     * callbacks remove rows from it before notifying the adapter.
     */
    private ArrayList<BirthdayNotify> mList;
    /**
     * Decoded avatar bitmaps keyed by their index into PostParser.contactImageResId; getView fills
     * it lazily, and destoryImages recycles and releases it.
     */
    private SparseArray<Bitmap> localImages;
    private MsgReceiver msgReceiver; // 自定义接收窗口

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_birthday);
        initObject();
        initListView();
        initReceiver();
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initData();
    }

    private void destoryImages(){
        // 内存池
        if(localImages != null){
            // Recycles every cached bitmap; it runs from onDestroy, after the list references have
            // been cleared.
            for(int i =0; i< localImages.size(); i++){
                Bitmap val = localImages.valueAt(i);
                if(val!=null){
                    val.recycle();
                }
            }
            localImages.clear();
            // Setting the field to null makes a second call a no-op.
            localImages=null;
        }
    }

    private void initObject(){
        localImages = new SparseArray<>();
        findViewById(R.id.newbirthday_btnback).setOnClickListener(this);
        findViewById(R.id.newbirthday_tvclear).setOnClickListener(this);
        findViewById(R.id.newbirthday_tvdisplayname).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initData(){
        // STYLE_INIT tells onLoadFinished to send this response to doInit.
        setLoadState(STYLE_INIT);
        showWait("正在加载...",this);
        Bundle bundle = new Bundle();
        ArrayList<String> paramList = new ArrayList<>();
        HRLoader.HRHttpRequest request = new HRLoader.HRHttpRequest(getCurrentUser().Authorization, Util.GetApiURL(Consts.getTempContact),null);
        request.method = HRLoader.HTTP_GET;
        // The params list holds the name "request", which is the same key the request object is
        // stored under below.
        paramList.add("request");
        bundle.putStringArrayList("params",paramList);
        bundle.putSerializable("request", request);
        startLoader(0,bundle);

    }

    /**
     * A new entry builds a fresh Contact. An update entry loads the existing contact by uuid and
     * returns silently if it is gone. Either way the birthday fields are copied, the contact is
     * submitted to the add or update URL, and only after the server succeeds is the local database
     * written and the row removed.
     */
    private void addContact(final BirthdayNotify notify){
        if(!Util.hasNetwork(this)){
            myToast.showToast(this, "网络不给力哦", 1500);
            return;
        }
        final FinalDb db = FinalDb.create(this, Util.getUserDataBase(this));
        Contact c;
        if(!notify.isUpdate()){
            c = new Contact();
            c.setName(notify.getName());
            Random r = new Random();
            // The avatar is stored as a decimal index string from 0 to 29, which the adapter later
            // parses back with Integer.parseInt to pick a bundled image.
            c.setPhoto("" + r.nextInt(30));
            c.setMobile(notify.getMobile());
        }else{
            c = Contact.findContactByUuid(db,notify.getContactId());
            if(c == null){
                return;
            }
        }

        c.setIsLunar(notify.getIsLunar());
        c.setBirthday(notify.getBirthday());
        // A negative month marks a leap month: -4 becomes month 4 with isLeap true, while 4 stays
        // month 4 with isLeap false.
        c.setBirthmonth(Math.abs(notify.getBirthmonth()));
        c.setIsLeap(notify.getBirthmonth() < 0);
        c.setBirthyear(notify.getBirthyear());

        // A final copy lets the anonymous callback save or update the same object.
        final Contact contactToSave=c;
        String url = "";
        if(!notify.isUpdate()){
            url = Util.GetApiURL(Consts.AddContactURL);
        }else{
            url= Util.GetApiURL(Consts.UpdateContactURL);
        }
        setLoadState(4);
        showWait("正在提交...");
        // The local save, the broadcast and the list removal all wait for this callback, so a
        // failed submit leaves the database and the list unchanged and only shows a toast.
        Contact.addContactAndDeleteTemp(this, c, url, notify.getIdStr() ,new Contact.AddContactCallback() {
            @Override
            public void onResult(Boolean sucess, CharSequence errorMsg) {
                waitClose();
                setLoadState(STYLE_NONE);
                if(sucess){
                    if(!notify.isUpdate()){
                        db.save(contactToSave);
                    }else{
                        db.update(contactToSave);
                    }
                    // Lets receivers registered for this action react to the changed contacts.
                    Intent intent = new Intent("com.elnoren.nikooga.BIRTHDAYRECEIVER");
                    sendBroadcast(intent);
                    // Removes the entry by object, not by position, so the row bound to it is the
                    // one removed even if positions have shifted.
                    mList.remove(notify);
                    mAdapter.notifyDataSetChanged();
                    showEmptyText();
                }else{
                    myToast.showToast(NewBirthdayActivity.this,"生日数据保存失败",1500);
                }
            }
        });
    }

    /**
     * Dynamic registration; onDestroy unregisters this same receiver.
     */
    private void initReceiver(){
        msgReceiver=new MsgReceiver();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.elnoren.nikooga.NEWBIRTHDAYRECEIVER");
        registerReceiver(msgReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // The list references are cleared and the bitmaps recycled before the receiver is
        // unregistered and the list layout is swapped for activity_null.
        mListView=null;
        mAdapter= null;
        mList = null;
        destoryImages();
        unregisterReceiver(msgReceiver);
        setContentView(R.layout.activity_null);
        super.onDestroy();
    }

    /**
     * Each broadcast on the new-birthday action plays the default notification sound and reloads
     * the list from the server.
     */
    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ring();
            initData();
        }
    }

    private void ring(){
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone rt = RingtoneManager.getRingtone(this, alert);
        rt.play();
    }


    private void initListView(){
        mListView = (ListView)findViewById(R.id.newbirthday_listview);
        // A colour value of 0 is fully transparent, so tapped rows show no selector highlight.
        mListView.setSelector(new ColorDrawable(0));
        mList = new ArrayList<BirthdayNotify>();
        mAdapter= new BirthdayNotifyListAdapter(this);
        mListView.setAdapter(mAdapter);

    }

    /**
     * Clears mList first, so if the third element is not an object the list keeps the first two
     * entries and the JSONException goes to doInit.
     */
    private void parserContact(String data) throws JSONException {
        mList.clear();
        final JSONArray json = new JSONArray(data);
        for (int i = 0; i < json.length(); i++) {
            mList.add(BirthdayNotify.jsonToObject(json.getJSONObject(i)));
        }
    }

    /**
     * Once the server has deleted the entries, an index of -1 clears the whole list, as after
     * "clear all". A valid index removes that one row. Any other index changes nothing locally.
     */
    private void deleteTempContact(final int index, String id){
        setLoadState(STYLE_DELETE);
        showWait("正在加载...",this);
        Contact.deleteTempContact(this,id, new Contact.AddContactCallback() {
            @Override
            public void onResult(Boolean success, CharSequence errorMsg) {
                waitClose();
                setLoadState(STYLE_NONE);
                if(!success){
                    myToast.showToast(NewBirthdayActivity.this,"删除失败",1500);
                    return;
                }
                if(index == -1){
                    mList.clear();
                }else if(index >= 0 && index < mList.size()){
                    mList.remove(index);
                }
                mAdapter.notifyDataSetChanged();
                showEmptyText();
            }
        });
    }

    /**
     * Shows the empty bar when mList has no entries and hides it otherwise; it is called after
     * every change to the list.
     */
    private void showEmptyText(){
        View v = findViewById(R.id.newbirthday_emptybar);
        if(mList.size() == 0){
            v.setVisibility(View.VISIBLE);
        }else{
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newbirthday_btnback:
                finish();
                break;
            case R.id.newbirthday_tvclear:
                // With nothing to clear, no confirmation dialog is shown.
                if(mList.size()==0){
                    return;
                }
                MessageDialog.showMessage(this,"提示","确定要清空所有消息？", true,
                        new MessageDialog.MessageDialogCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if(result){
                            // Joins all ids with commas and no trailing separator: ids a, b and c
                            // give "a,b,c". Index -1 then makes deleteTempContact clear the whole
                            // list.
                            String idstr= "";
                            for(int i = 0; i<mList.size(); i++){
                                idstr+=mList.get(i).getIdStr();
                                if(i< mList.size() -1){
                                    idstr+=",";
                                }
                            }
                            deleteTempContact(-1,idstr);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * contactList is reloaded before the JSON is parsed, so it is set even when parsing throws
     * midway. It must be non-null before the adapter builds rows for new entries, because
     * addSimilarContacList iterates it.
     */
    private void doInit(String json){
        try {
            final FinalDb db = FinalDb.create(this, Util.getUserDataBase(this));
            contactList = db.findAll(Contact.class);
            parserContact(json);
        } catch (JSONException ignored) {
        }
        // This still runs after a parse failure, so the list and the empty bar show whatever was
        // parsed.
        showEmptyText();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFinished(
            Loader<HashMap<String, String>> loader,
            HashMap<String, String> data) {
        // The loader's map is keyed by request URL, and the body of the first request is looked
        // up. A null or empty map only shows the network toast. super.onLoadFinished runs in both
        // cases.
        if(data != null && data.size()>0){
            String value = data.get(((HRLoader)loader).request.get(0).url);
            // Only results for the initial load are handled; any other load state is ignored here.
            switch(getLoadState()){
                case STYLE_INIT:
                    doInit(value);
                    break;
                default:
                    break;
            }
        }else{
            myToast.showToast(this, "网络不给力哦", 1500);
        }
        super.onLoadFinished(loader, data);

    }
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling a dialog that reports to this activity, such as the wait dialog given this in
        // initData and deleteTempContact, closes the screen.
        finish();
    }

    /**
     * Reads mList and contactList from the activity and keeps its own FinalDb to look up the
     * existing contacts behind update entries.
     */
    private class BirthdayNotifyListAdapter extends BaseAdapter{

        private Context context;
        FinalDb db;

        public BirthdayNotifyListAdapter(Context context) {
            this.context=context;
            db = FinalDb.create(context,Util.getUserDataBase(context));
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply list positions.
            return position;
        }

        /**
         * Rebuilds vg_contact from scratch, because holders are reused across rows. Each local
         * contact whose name matches the entry, ignoring case, or whose mobile matches gets a row.
         * vg is shown when at least one row is added and hidden otherwise.
         */
        private void addSimilarContacList(final Holder holder, BirthdayNotify notify){
            int count = 0;
            holder.vg_contact.removeAllViews();
            for(Contact c:contactList){
                boolean sameName = c.getName().equalsIgnoreCase(notify.getName());
                boolean sameMobile = notify.getMobile().equalsIgnoreCase(c.getMobile());
                if(sameName || sameMobile){
                    if(holder.vg.getVisibility()!=View.VISIBLE){
                        holder.vg.setVisibility(View.VISIBLE);
                    }
                    View convertView = View.inflate(context, R.layout.birthday_contact_item, null);
                    // A divider goes before every matched row except the first: three matches give
                    // row, divider, row, divider, row.
                    if(count>0){
                        View v = new View(context);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
                        v.setLayoutParams(layoutParams);
                        v.setBackgroundResource(R.drawable.line);
                        holder.vg_contact.addView(v);
                    }
                    holder.vg_contact.addView(convertView);
                    ImageView ivImage = (ImageView) convertView.findViewById(R.id.birthday_contact_item_ivcontact);
                    TextView tvName = (TextView) convertView.findViewById(R.id.birthday_contact_item_tvname);
                    TextView tvSame = (TextView)convertView.findViewById(R.id.birthday_contact_item_tvdays);
                    TextView tvBirthday = (TextView)convertView.findViewById(R.id.birthday_contact_item_tvbirthday);
                    TextView tvMobile = (TextView)convertView.findViewById(R.id.birthday_contact_item_tvage);
                    TextView tvDay = (TextView)convertView.findViewById(R.id.birthday_contact_item_tvday);
                    tvName.setText(c.getName());
                    // A numeric photo string selects a bundled image by index. Any other non-null
                    // value is handed to FinalBitmap to load. A null photo gets a random bundled
                    // image on each bind.
                    if(c.getPhoto()!=null){
                        try {
                            int resid = Integer.parseInt(c.getPhoto());
                            ivImage.setImageResource(PostParser.contactImageResId[resid]);
                        } catch (NumberFormatException e) {
                            FinalBitmap.create(context).display(ivImage, c.getPhoto());
                        }
                    }else{
                        int imgid = new Random().nextInt(30);
                        ivImage.setImageResource(PostParser.contactImageResId[imgid]);
                    }
                    // This reused item layout is filled differently here: tvdays shows the match
                    // label, tvage shows the mobile, and tvday is hidden.
                    tvSame.setVisibility(View.VISIBLE);
                    tvMobile.setVisibility(View.VISIBLE);
                    tvDay.setVisibility(View.GONE);
                    String sameLabel;
                    Drawable drawable;
                    // Gregorian dates read month then day, as in "5月3日". Lunar dates use Chinese
                    // month and day names, with the leap form when isLeap is set. Stored contacts
                    // keep the month positive, unlike pending entries.
                    if(!c.getIsLunar()){
                        drawable= getResources().getDrawable(R.drawable.gregoria);
                        tvBirthday.setText(c.getBirthmonth() +"月" + c.getBirthday() +"日");
                    }else{
                        drawable= getResources().getDrawable(R.drawable.lunar);
                        String ch_month = MyDateHelper.getChinaMonth(c.getBirthmonth());
                        if(c.getIsLeap()){
                            ch_month = MyDateHelper.getChinaLeapMonth(c.getBirthmonth());
                        }
                        tvBirthday.setText(ch_month + MyDateHelper.getChinaDay(c.getBirthday()));
                    }
                    // When both the name and the mobile match, the name label is shown.
                    if(sameName){
                        sameLabel = "名称相同";
                    }else{
                        sameLabel= "手机号相同";
                    }
                    tvMobile.setText(c.getMobile());
                    tvSame.setText(Util.setStringStyle(sameLabel, sameLabel, true, "#fe8d49", 13.0f));
                    tvBirthday.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    View v = convertView.findViewById(R.id.birthday_contact_body);
                    v.setBackgroundResource(R.color.transparent);
                    count++;
                }
            }
            if(count==0){
                holder.vg.setVisibility(View.GONE);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // View-holder pattern: the child views are looked up once per inflated row and reused
            // through the tag.
            final BirthdayNotify notify = mList.get(position);
            final Holder holder;
            if(convertView == null){
                convertView = View.inflate(context, R.layout.birthdaynotyfy_item, null);
                holder = new Holder();
                holder.ivImage = (ImageView)convertView.findViewById(R.id.birthdaynotify_item_ivimage);
                holder.tvName = (TextView)convertView.findViewById(R.id.birthdaynotify_item_tvname);
                holder.tvBirthday = (TextView)convertView.findViewById(R.id.birthdaynotify_item_tvbirthday);
                holder.tvSource = (TextView)convertView.findViewById(R.id.birthdaynotify_item_tvsource);
                holder.tvTime = (TextView)convertView.findViewById(R.id.birthdaynotify_item_tvtime);
                holder.tvIgnore = (TextView)convertView.findViewById(R.id.birthdaynotify_item_tvignore);
                holder.tvAdd = (TextView)convertView.findViewById(R.id.birthdaynotify_item_tvadd);
                holder.vg = (ViewGroup)convertView.findViewById(R.id.birthdaynotify_llcontact);
                holder.vg_contact = (ViewGroup)convertView.findViewById(R.id.birthdaynotify_similarcontacts);
                convertView.setTag(holder);
            }else{
                holder = (Holder)convertView.getTag();
            }
            // The avatar for a pending row is picked at random on every bind, so it can change as
            // rows scroll. Each decoded bitmap is reused from localImages by its index.
            int imgid = new Random().nextInt(30);
            Bitmap bmp = localImages.get(imgid,null);
            if(bmp!=null){
                holder.ivImage.setImageBitmap(bmp);
            }else{
                Bitmap decodedBmp = BitmapFactory.decodeResource(getResources(), PostParser.contactImageResId[imgid]);
                localImages.put(imgid, decodedBmp);
                holder.ivImage.setImageBitmap(decodedBmp);
            }
            // Re-enabled on every bind because a recycled view may have been disabled for an
            // expired entry.
            holder.tvAdd.setEnabled(true);
            // New entries show their own name, an add label and similar local contacts. Update
            // entries hide that section and show the local contact's name, or the expired text and
            // a disabled, empty button if the uuid no longer matches a contact.
            if(!notify.isUpdate()){
                holder.tvName.setText(notify.getName());
                holder.tvAdd.setText("添加");
                addSimilarContacList(holder, notify);
            }else{
                holder.vg.setVisibility(View.GONE);
                holder.tvAdd.setText("更新");
                Contact contact =  Contact.findContactByUuid(db,notify.getContactId());
                if(contact != null){
                    holder.tvName.setText(contact.getName());
                }else{
                    holder.tvName.setText("已过期");
                    holder.tvAdd.setText("");
                    holder.tvAdd.setEnabled(false);
                }
            }
            String year = "";
            // The year is shown only when positive: 1990, month 5 and day 3 in the Gregorian
            // calendar gives "1990年5月3日", while a year of 0 gives "5月3日".
            if(notify.getBirthyear()>0){
                year = notify.getBirthyear() + "年";
            }
            String birthday;
            int resid;
            if(!notify.getIsLunar()){
                birthday= year + notify.getBirthmonth() + "月" + notify.getBirthday() +"日";
                resid = R.drawable.gregoria;
            }else{
                resid = R.drawable.lunar;
                String ch_month = MyDateHelper.getChinaMonth(notify.getBirthmonth());
                // 负数月份表示闰月
                if(notify.getBirthmonth()<0){
                    ch_month = MyDateHelper.getChinaLeapMonth(Math.abs(notify.getBirthmonth()));
                }
                birthday=year+ch_month + MyDateHelper.getChinaDay(notify.getBirthday());
            }
            holder.tvBirthday.setText(birthday);
            holder.tvBirthday.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(resid), null, null, null);

            holder.tvSource.setText("来源 "+ Util.getBirthdaySource(notify.getSource()));
            holder.tvTime.setText(notify.getCreatedDate());
            // Bound again on each getView so the listener captures the current position and entry
            // id for deleteTempContact.
            holder.tvIgnore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteTempContact(position,notify.getIdStr());
                }
            });
            // The add listener is attached only when the button is enabled.
            if(holder.tvAdd.isEnabled()){
                holder.tvAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addContact(notify);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Holds the child views of one list row; it is kept in the row's tag.
     */
    private class Holder{
        public ImageView ivImage;
        public TextView tvName;
        public TextView tvBirthday;
        public TextView tvSource;
        public TextView tvTime;
        public TextView tvIgnore;
        public TextView tvAdd;
        public ViewGroup vg;
        public ViewGroup vg_contact;
    }
}
