/*
 * Every broadcast from the JPush SDK arrives in onReceive, which branches on the intent action.
 * Only two actions do work: a custom message and an opened notification. For an opened
 * notification, the JSON payload selects one of the private do* helpers. Those helpers either
 * start an activity in a new task or send an app broadcast, depending on Util.isRunningForeground
 * for the target class name. After every branch, including the empty ones, onReceive increments
 * the "badgeNumber" counter in MySharedPreferences.
 */
package com.elnoren.msgpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myNotify;
import com.elnoren.db.Contact;
import com.elnoren.nikooga.AddContactActivity;
import com.elnoren.nikooga.EditAccounBookActivity;
import com.elnoren.nikooga.MyAccountActivity;
import com.elnoren.nikooga.NewBirthdayActivity;
import com.elnoren.nikooga.PostDetailActivity;
import com.elnoren.nikooga.SchemeMsgActivity;
import com.elnoren.nikooga.SkinCarePlanActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;

/**
 * Handles JPush broadcasts. A notification being opened: the "action" key of the JSON in
 * EXTRA_EXTRA picks which screen to start or which broadcast to send. A custom message is shown
 * through myNotify. Every other action type is received and ignored.
 */
public class JPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The extras bundle is read once and shared by the branches below; only the message and
		// opened branches use it.
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			// JPush does not show a custom message; the app's own notification opens the app
			myNotify.notify(context, (int) System.currentTimeMillis(), bundle.getString(JPushInterface.EXTRA_MESSAGE),
					context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			// A missing or malformed payload makes the JSONObject constructor throw; the catch
			// below absorbs it, so nothing is opened.
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			try {
				JSONObject jobj = new JSONObject(extras);
				// getString throws when "action" is absent. The first three checks are
				// case-sensitive and the last three ignore case, so "SCHEME" matches but "Post"
				// does not.
				String action = jobj.getString("action");

				if (action.equals("newBirthday")) {
					doNewBirthdayNotify(context);
				} else if (action.equals("post")) {
					String postId = jobj.getString("postId");
					doPostNotify(context, postId);
				} else if (action.equals("birthday")) {
					String uuid = jobj.getString("uuid");
					doBirthdayNotify(context, uuid);
				} else if (action.equals("product")) {

					// "category" is required and throws if absent, while "product" is optional and
					// falls back to "". SchemeMsgActivity therefore always receives a non-null
					// product extra.
					String category = jobj.getString("category");
					String product = "";
					if (jobj.has("product")) {
						product = jobj.getString("product");
					}
					doProductNotify(context, category, product);
				} else if (action.equalsIgnoreCase("scheme")) {
					doScheme(context);
				} else if (action
						.equalsIgnoreCase("newAccountBookInvitation")) {
					doNewAccountBookInvitation(context);
				} else if (action
						.equalsIgnoreCase("acceptAccountBookInvitation")) {
					String bookId = jobj.getString("bookId");
					String bookName = jobj.getString("bookName");
					
					// The payload's "time" is parsed by Util.parse3339 and reformatted in the
					// device's default locale as "yyyy-MM-dd HH:mm:ss".
					Date dt = Util.parse3339(jobj.getString("time"));
					String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dt);
					
					// userId comes from the logged-in User singleton, not from the payload.
					String userId = User.getInstance(context).IDStr;
					doAcceptAccountBookInvitation(context, bookId, bookName,
							time, userId);
				}
			} catch (Exception e) {
				// Any failure in this branch only prints a stack trace: a bad payload, a missing
				// key, a time that does not parse or a failed activity start. The badge counter
				// below is still incremented.
				e.printStackTrace();
			}

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent
				.getAction())) {

		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent
				.getAction())) {

		} else {

		}

		// The count rises for every received intent, including registration and connection
		// changes. Because of the num >= 0 guard, a stored 3 becomes 4 while a stored -1 stays -1.
		int num = MySharedPreferences.getInstance(context).getInt(
				"badgeNumber", 0);
		if (num >= 0)
			MySharedPreferences.getInstance(context).edit().putInt("badgeNumber", ++num).commit();// 加1
	}

	/**
	 * 跳转到护肤计划
	 */
	private void doScheme(Context context) {
		Intent intent = new Intent(context, SkinCarePlanActivity.class);
		// NEW_TASK is needed because a receiver's context is not an activity; SINGLE_TOP reuses
		// the plan screen when it is already on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	/**
	 * 处理产品的消息推送
	 */
	private void doProductNotify(Context context, String category,
			String productId) {
		// productId may be the empty string when the payload had no "product" key.
		Intent intent = new Intent(context, SchemeMsgActivity.class);
		intent.putExtra("category", category);
		intent.putExtra("product", productId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 处理帖子的消息推送
	 */
	private void doPostNotify(Context context, String postId) {
		Intent intent = new Intent(context, PostDetailActivity.class);
		intent.putExtra("postId", postId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 处理生日的消息推送
	 */
	private void doBirthdayNotify(Context context, String uuid) {
		// The contact is looked up by uuid in the per-user database named by Util.getUserDataBase.
		// If no contact matches, the notification opens nothing.
		FinalDb db = FinalDb.create(context, Util.getUserDataBase(context));

		Contact c = Contact.getContactByUuid(db, uuid);
		if (c != null) {
			Intent intent = new Intent(context, AddContactActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("id", c.getId());
			// The contact screen receives the contact's local id, not the uuid, along with
			// isReadOnly set to true.
			intent.putExtra("isReadOnly", true);
			context.startActivity(intent);
		}
	}

	private void doNewBirthdayNotify(Context context) {
		String className = "com.elnoren.nikooga.NewBirthdayActivity";
		// If Util.isRunningForeground returns false for the class name, only the
		// NEWBIRTHDAYRECEIVER broadcast is sent; if it returns true, NewBirthdayActivity is
		// started.
		boolean result = Util.isRunningForeground(context, className);
		if (!result) {
			Intent intent = new Intent("com.elnoren.nikooga.NEWBIRTHDAYRECEIVER");
			context.sendBroadcast(intent);
		} else {
			Intent intent = new Intent(context, NewBirthdayActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	private void doNewAccountBookInvitation(Context context) {		
		String className = "com.elnoren.nikooga.MyAccountActivity";
		// The invitation count on the User singleton is raised before the check, so it grows
		// whichever branch is taken.
		User.getInstance(context).newAccountInvitationCount++;
		boolean result = Util.isRunningForeground(context, className);
		if (!result) {
			Intent intent = new Intent(
					"com.elnoren.nikooga.NEWACCOUNTBOOKRECEIVER");
			context.sendBroadcast(intent);
		} else {
			Intent intent = new Intent(context, MyAccountActivity.class);
			intent.putExtra("newInvitation", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// CLEAR_TOP removes any activities above an existing MyAccountActivity, and
			// newInvitation tells it there is a new invitation.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}

	private void doAcceptAccountBookInvitation(Context context,
			String bookId, String bookName, String invitationTime, String userId) {
		String className = "com.elnoren.nikooga.EditAccounBookActivity";
		// Both branches carry the same bookId, bookName, userId and needSync=true extras. They
		// differ only in whether a broadcast is sent or EditAccounBookActivity is started.
		boolean result = Util.isRunningForeground(context, className);
		if (!result) {
			Intent intent = new Intent(
					"com.elnoren.nikooga.ACCEPTSHARERECEIVER");
			intent.putExtra("bookId", bookId);
			intent.putExtra("bookName", bookName);
			intent.putExtra("needSync", true);
			intent.putExtra("userId", userId);
			context.sendBroadcast(intent);
		} else {
			Intent intent = new Intent(context, EditAccounBookActivity.class);
			intent.putExtra("bookId", bookId);
			intent.putExtra("bookName", bookName);
			intent.putExtra("userId", userId);
			intent.putExtra("needSync", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

}
