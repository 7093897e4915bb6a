/*
 * In background, either registers a temporary user with the default password and then logs in with
 * it, or logs in with params[0] as user name and params[1] as password. After a normal login it
 * also syncs contacts. The success flag and any server error message go to the ResultCallback on
 * the UI thread.
 */
package com.elnoren.customclass;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elnoren.db.Contact;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, String, Boolean>
{
	private Context context;
	private String errorMsg = "";
	private ResultCallback calback;
	private boolean regUser = false;

	public LoginTask(Context context, boolean regTmpUser, ResultCallback call)
	{
		this.context = context;
		this.calback = call;
		regUser = regTmpUser;
	}

	/**
	 * Success needs a non-empty response without an "error" object and a non-null parsed User,
	 * which is then saved to preferences with the password. A server error stores its message; a
	 * JSON parse failure returns false with no message.
	 */
	private boolean login(String userName, String password)
	{
		boolean result = false;
		FinalHttp fh = new FinalHttp();
		fh.configTimeout(10 * 1000);
		AjaxParams params = new AjaxParams();
		params.put("userName",userName);
		params.put("password", password);
		fh.addHeader("Accept-Encoding", "gzip");
		String value = (String) fh.postSync(Util.GetApiURL(Consts.LoginURL), params);
		if(!TextUtils.isEmpty(value))
		{
			try
			{
				JSONObject j = new JSONObject(value);
				if(!j.has("error"))
				{
					User user = User.fromJson(context, value);
					if(user != null)
					{
						user.PassWord = password;
						user.WriteToPreferences(context);
						result = true;
					}
				} else
				{
					errorMsg = j.getJSONObject("error").getString("message");
				}
			} catch (JSONException e)
			{
			}
		}
		return result;
	}

	/**
	 * Success only needs a response without an "error" object; the parsed User is discarded. Parse
	 * errors store their message.
	 */
	private boolean regTempUser(String userName)
	{
		boolean result = false;
		AjaxParams params = new AjaxParams();
		params.put("userName",userName);
		params.put("password", Consts.DefaultPassWord);
		FinalHttp fh = new FinalHttp();
		fh.addHeader("Accept-Encoding", "gzip");
		String value = (String) fh.postSync(Util.GetApiURL(Consts.RegTempUserURL), params);
		if (value != null)
		{
			try
			{
				JSONObject j = new JSONObject(value);
				if (!j.has("error"))
				{
					User.fromJson(context, value);
					result = true;
				} else
				{
					errorMsg = j.getJSONObject("error").getString("message");
				}
			} catch (JSONException e)
			{
				errorMsg = e.getMessage();
			}
		}
		return result;
	}

	@Override
	protected Boolean doInBackground(String... params)
	{
		if (regUser)
		{
			if (regTempUser(params[0]))
			{
				if(login(params[0], Consts.DefaultPassWord))
					return true;
			}
		} else
		{
			if(login(params[0], params[1]))
			{
				// Contacts are synced into the user's database; the server time is saved under
				// "lastUpdateTime" plus the user's IDStr only if sync succeeded and the time is
				// non-empty. Login still counts as success when sync fails.
				FinalDb dbUtil = FinalDb.create(context, Util.getUserDataBase(context));
				User user = User.getInstance(context);
				if(Contact.syncContacts(context, dbUtil))
				{
					String time = Contact.getServerTime();
					if(!TextUtils.isEmpty(time))
					{
						MySharedPreferences.getInstance(context).edit().putString("lastUpdateTime" + user.IDStr, time).commit();
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if (calback != null)
		{
			calback.onCompleted(result, errorMsg);
		}
		super.onPostExecute(result);
	}

	public interface ResultCallback
	{
		void onCompleted(Boolean success,String errorMsg);
	}
}
