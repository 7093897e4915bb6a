/*
 * Started service that syncs the current user's tags in the background and then stops itself. When
 * the user's syncAccountbook flag is set and Tags.syncTags succeeds, it fetches the server time
 * and stores it in shared preferences under a key ending with the user's IDStr. The isSyncing flag
 * stops repeated start commands from launching a second task while one is running.
 */
package com.elnoren.loader;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.elnoren.customclass.MySharedPreferences;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.db.Contact;
import com.elnoren.db.Tags;

import net.tsz.afinal.FinalDb;

public class SyncService extends Service {
  private boolean isSyncing = false;
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (!isSyncing) {
      this.isSyncing = true;
      new SyncContactTask().execute();
    }
    // START_NOT_STICKY means the system does not restart the service if it is killed mid-sync.
    return Service.START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  
  private class SyncContactTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      String serverTime = "";
      User user = User.getInstance(SyncService.this);
      FinalDb db = FinalDb.create(SyncService.this, Util.getUserDataBase(SyncService.this));
      if (user.syncAccountbook) {
        if (Tags.syncTags(SyncService.this, db)) {
          // serverTime is still empty here every time, so the server time is fetched whenever the
          // tag sync succeeds.
          if (TextUtils.isEmpty(serverTime)) {
            serverTime = Contact.getServerTime();
          }
          // An empty server time leaves the stored timestamp unchanged.
          if (!TextUtils.isEmpty(serverTime)) {
            SharedPreferences prefs = MySharedPreferences.getInstance(SyncService.this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lastUpdateTime_tags" + user.IDStr, serverTime);
            editor.commit();
          }
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // Cleared on the main thread before stopSelf, so a start command that arrives later launches
      // a new sync.
      isSyncing = false;
      super.onPostExecute(result);
      stopSelf();
    }
  }
}
