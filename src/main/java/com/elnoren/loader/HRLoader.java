/*
 * Background loader that runs a list of HTTP requests one after another with FinalHttp and returns
 * a map from each request URL to its response text. Each request chooses GET, form POST or JSON
 * entity POST through its method field and may carry an Authorization header. The last map is
 * cached in mData, so a restart redelivers it without fetching again unless the content changed. A
 * map that has been replaced, or that arrives after a reset, is cleared.
 */
package com.elnoren.loader;

import android.annotation.TargetApi;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.apache.http.entity.ByteArrayEntity;

public class HRLoader extends AsyncTaskLoader<HashMap<String, String>> {
  public static final int HTTP_GET = 0;
  public static final int HTTP_POST = 1;
  public static final int HTTP_POST_ENTITY = 2;
  
  /**
   * Serializable so it can be placed in a Bundle for HRActivity.onCreateLoader; by default it uses
   * GET and carries on past a failed request.
   */
  public static class HRHttpRequest implements Serializable {
    private static final long serialVersionUID = -7892484015606747325L;

    public HRHttpRequest(String authorization, String url, AjaxParams params) {
      this.authorization = authorization;
      this.url = url;
      this.params = params;
    }

    public HRHttpRequest(String authorization, String url, AjaxParams params, int method) {
      this(authorization, url, params);
      this.method = method;
    }
    public String authorization;
    public String url;
    public ByteArrayEntity entity;
    public AjaxParams params;
    public int method = HTTP_GET;
    public boolean stopOnError = false;
  }

  public List<HRHttpRequest> request;

  public HRLoader(Context context, List<HRHttpRequest> re) {
    super(context);
    this.request = re;
  }

  public HRLoader(Context context, HRHttpRequest re) {
    super(context);
    this.request = new ArrayList<HRHttpRequest>();
    this.request.add(re);
  }

  @Override
  public HashMap<String, String> loadInBackground() {
    // Keyed by URL, so when two requests share a url only the later outcome remains.
    HashMap<String, String> result = new HashMap<String, String>();

    for (HRHttpRequest re : request) {
      String returnStr = null;
      FinalHttp fh = null;
      try {
        fh = new FinalHttp();
        if (!TextUtils.isEmpty(re.authorization)) {
          fh.addHeader("Authorization", re.authorization);
        }
        switch (re.method) {
        case HTTP_GET:
          // Only plain GET asks for gzip; the fallback case below does not.
          fh.addHeader("Accept-Encoding", "gzip");
          returnStr = (String) fh.getSync(re.url, re.params);
          break;
        case HTTP_POST:
          returnStr = (String) fh.postSync(re.url, re.params);
          break;
        case HTTP_POST_ENTITY:
          returnStr = (String) fh.postSync(re.url, re.entity, "application/json");
          break;
        // Any unrecognised method value is sent as GET.
        default:
          returnStr = (String) fh.getSync(re.url, re.params);
        }
      } catch (Exception e) {
        // A failure is logged and leaves returnStr null, which the code below handles.
        Log.e("HRLoader", String.valueOf(e.getMessage()));
      }
      if (returnStr != null) {
        result.put(re.url, returnStr);
      } else {
        // A failed request with stopOnError ends the loop, so neither it nor any later request
        // appears in the map; for requests A, B (stopOnError), C where B fails, only A is present.
        // Without the flag, the failed URL maps to an empty string.
        if (re.stopOnError) {
          break;
        } else {
          result.put(re.url, "");
        }
      }
    }
    return result;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void cancelLoadInBackground() {
    super.cancelLoadInBackground();
  }

  private HashMap<String, String> mData;

  @Override
  public void deliverResult(HashMap<String, String> data) {
    if (isReset()) {
      // An async query came in while the loader is reset.  We
      // don't need the result.
      if (data != null) {
        data.clear();
      }
    } else {
      HashMap<String, String> oldData = mData;
      mData = data;

      if (isStarted()) {
        // Only the Loader class knows the details of when and how
        // this is called by the framework.
        super.deliverResult(data);
      }

      // At this point we can release the resources associated with
      // 'oldData' if needed; now that the new result is delivered we
      // know that it is no longer in use.
      if (oldData != null && oldData != data) {
        oldData.clear();
      }
    }
  }

  @Override
  protected void onStartLoading() {
    // Redelivers the cached map at once, then fetches again only when the content changed or
    // nothing is cached yet.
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

    onStopLoading();

    // Dropping the cache makes the next onStartLoading force a fresh load.
    mData = null;
  }
}
