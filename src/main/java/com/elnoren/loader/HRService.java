/*
 * Bound service whose exec runs a callback's onExec on an AsyncTask background thread and passes
 * the boolean result to onResult on the main thread. Clients get the instance through
 * HRBinder.getService after binding.
 */
package com.elnoren.loader;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

public class HRService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
     return new HRBinder();  
  }
  
  public class HRBinder extends Binder {
    public HRService getService() {
      return HRService.this;
    }
  }
  
  public interface HRServiceCallBack {
    boolean onExec();
    void onResult(boolean result);
  }
  
  /**
   * Each call starts its own task; the service keeps no state between calls.
   */
  public void exec(final HRServiceCallBack callback) {
    new HRTask(callback).execute();
  }
  
  private class HRTask extends AsyncTask<Void, Void, Boolean> {
    HRServiceCallBack callback;
    public HRTask(HRServiceCallBack callback) {
      this.callback = callback;
    }
    @Override
    protected Boolean doInBackground(Void... params) {
      return callback.onExec();
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      callback.onResult(result);
    }
  }
}
