/*
 * Base activity that gives subclasses a loader-driven HTTP request path, one shared progress
 * dialog and an optional bound service. startLoader hands over a bundle whose "params" list names
 * serialized requests; onCreateLoader turns these into an HRLoader. onLoadFinished then closes the
 * dialog and resets loadState to STYLE_NONE, and cancelling a wait dialog that has this activity
 * as its listener does the same reset. Subclasses opt into binding HRService by overriding
 * canInitService, and onDestroy unbinds and stops it.
 */
package com.elnoren.loader;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class HRActivity extends Activity implements DialogInterface.OnCancelListener, View.OnClickListener, LoaderManager.LoaderCallbacks<HashMap<String, String>> {
  public static final int REQUESTCODE_DEFAULT = 0x01;
  
  /**
   * Values for loadState; this class assigns only STYLE_NONE, and the rest are left to callers of
   * setLoadState.
   */
  public static final int STYLE_NONE = -1;
  public static final int STYLE_INIT = 0;
  public static final int STYLE_LOADMORE = 1;
  public static final int STYLE_REFRESH = 2;
  
  public static final int STYLE_DELETE = 3;
  public static final int STYLE_INSERT = 4;
  public static final int STYLE_EDIT = 5;
  public static final int STYLE_UPDATE = 6;
  public static final int STYLE_SYNC = 7;
  public static final int STYLE_IMPORT = 8;
  public static final int STYLE_TIPOFF = 9;
  
  public static final int STYLE_BASE = 100;
  public static final int STYLE_SHARE_BASE = 200;
  
  private int loadState = STYLE_NONE;
  
  protected int getLoadState() {
    return loadState;
  }
  
  private HRService mService;
  
  private ServiceConnection mConnection;
  
  /**
   * Binding with BIND_AUTO_CREATE starts HRService if it is not running; mService stays null until
   * onServiceConnected arrives asynchronously and goes back to null on disconnect.
   */
  private void initServiceConnection() {
    mConnection = new ServiceConnection() {  
      @Override
      public void onServiceDisconnected(ComponentName name) {  
        mService = null;
      }
      
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        mService = ((HRService.HRBinder)service).getService();
      }
    };
    Intent intent = new Intent(this, HRService.class);
    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
  }
  
  protected boolean canInitService() {
    return false;
  }
  
  /**
   * Can return null while binding is pending, when no binding was started, or after the service
   * disconnected.
   */
  protected HRService getService() {
    if (mService == null) {
      if (mConnection != null) {
      }
    }
    return mService;
  }
  
  protected void setLoadState(int state) {
    this.loadState = state;
  }
  
  /**
   * The first call for an id uses initLoader; later calls use restartLoader, so a new bundle runs
   * its requests instead of re-delivering the earlier result.
   */
  protected void startLoader(int id, Bundle bundle) {
    LoaderManager lm = getLoaderManager();
    Loader<HashMap<String, String>> loader = lm.getLoader(id);
    if(loader == null){
      lm.initLoader(id, bundle, this);
    } else{
      lm.restartLoader(id, bundle, this);
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (canInitService()) {
      initServiceConnection();
    }
  }
  
  public User getCurrentUser() {
    return User.getInstance(this);
  }
  
  public FinalDb getUserDb() {
    return FinalDb.create(this, Util.getUserDataBase(this));
  }

  public FinalDb getBaseDb() {
    return FinalDb.create(this, Consts.databaseName);
  }
  
  private ProgressDialog processDialog;
  
  /**
   * Posts to the UI thread, so any thread may call it; any dialog already showing is dismissed
   * first, so at most one is on screen, and this one cannot be cancelled.
   */
  public void showWait(final String message) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (processDialog != null) {
          if (processDialog.isShowing()) {
            processDialog.dismiss();
          }
        }
        processDialog = new ProgressDialog(HRActivity.this);
        processDialog.setMessage(message);
        processDialog.setIndeterminate(true);
        processDialog.setCancelable(false);
        processDialog.show();
      }
    });
  }
  
  /**
   * Cancellable variant: the back key cancels the dialog and calls the listener, but a touch
   * outside it does not.
   */
  public void showWait(final String message, final DialogInterface.OnCancelListener listener) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (processDialog != null) {
          if (processDialog.isShowing()) {
            processDialog.dismiss();
          }
        }
        processDialog = new ProgressDialog(HRActivity.this);
        processDialog.setMessage(message);
        processDialog.setIndeterminate(true);
        processDialog.setCancelable(true);
        processDialog.setCanceledOnTouchOutside(false);
        processDialog.show();
        processDialog.setOnCancelListener(listener);
      }
    });
  }
  
  /**
   * Unlike waitClose, this runs on the calling thread, fires the dialog's cancel listener and
   * drops the reference.
   */
  public void cancel() {
    if (processDialog != null) {
      processDialog.cancel();
      processDialog = null;
    }
  }
  
  /**
   * Only dismisses the dialog and keeps the reference; the next showWait replaces it.
   */
  public void waitClose() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (processDialog != null) {
          if (processDialog.isShowing()) {
            processDialog.dismiss();
          }
        }
      }
    });
  }
  @Override
  public Loader<HashMap<String, String>> onCreateLoader(int id, Bundle bundle) {
      // Expects "params" to list keys, each naming an HRHttpRequest serialized in the same bundle;
      // for example ["a","b"] gives a loader running request a, then b. A null bundle or an empty
      // list yields no loader.
      if(bundle != null) {
        ArrayList<String> params = bundle.getStringArrayList("params");
        if (params.size() > 0) {
          List<HRLoader.HRHttpRequest> request = new ArrayList<HRLoader.HRHttpRequest>();
          for(int i=0; i<params.size(); i++) {
            request.add((HRLoader.HRHttpRequest) bundle.getSerializable(params.get(i)));
          }
          return new HRLoader(this, request);
        }
      }
      return null;
  }

  @Override
  public void onLoadFinished(Loader<HashMap<String, String>> loader, HashMap<String, String> data) {
    waitClose();
    setLoadState(STYLE_NONE);
  }

  @Override
  public void onLoaderReset(Loader<HashMap<String, String>> loader) {
    
  }
  
  @Override
  public void onClick(View v) {
    
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    setLoadState(STYLE_NONE);
  }
  
  @Override
  protected void onDestroy() {
    // Unbinds first, so this activity's own binding does not hold the service alive after
    // stopSelf.
    if (mConnection != null) {
      unbindService(mConnection);
    }
    if (mService != null) {
      mService.stopSelf();
    }
    super.onDestroy();
  }
}
