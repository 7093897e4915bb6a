/*
 * Finds the device's city and fetches a weather report for it through one shared instance built on
 * the application context. Location takes the newest last-known fix among the enabled providers,
 * or else asks for one update with a timeout. It then geocodes the fix on a background thread and
 * posts the city, or a failure, through the main-thread handler. getWeather sends the city to the
 * server, parses the JSON reply into Weather objects, and keeps the last good result for
 * getLastweather.
 */
package com.elnoren.customclass;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elnoren.nikooga.R;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's city (Android LocationManager + Geocoder) and its weather from the app server's
 * Consts.WeatherURL path. Callbacks run on the main thread.
 */
public class BaiduLocation {
	public interface LocationCallback {
		void onScucess(String city);

		void onFailure(String msg);
	}

	public interface WeatherCallback {
		void onResult(boolean success, List<Weather> weatherInfo);
	}

	/**
	 * One entry of the reply's results array; weatherData holds its days and indexs holds the
	 * optional index items.
	 */
	public static class Weather {
		public String city, temperature, pm25;
		public List<WeatherData> weatherData = new ArrayList<WeatherData>();
		public List<WeatherIndex> indexs = new ArrayList<WeatherIndex>();
	}

	public static class WeatherData {
		public String date, weather, wind, temperature;
		public int imageResId;
	}

	public static class WeatherIndex {
		public String title, zs, des;
	}

	// weather names in the order of the icons wether_ico00..31 (national weather codes 00-31)
	private static final String[] NAMES = { "晴", "多云", "阴", "阵雨", "雷阵雨", "雷阵雨伴有冰雹", "雨夹雪", "小雨", "中雨",
			"大雨", "暴雨", "大暴雨", "特大暴雨", "阵雪", "小雪", "中雪", "大雪", "暴雪", "雾", "冻雨", "沙尘暴", "小到中雨",
			"中到大雨", "大到暴雨", "暴雨到大暴雨", "大暴雨到特大暴雨", "小到中雪", "中到大雪", "大到暴雪", "浮尘", "扬沙", "强沙尘暴" };
	/**
	 * Parallel to NAMES: getImageResId returns ICONS[i] for a match at NAMES[i], so both arrays
	 * must keep the same length and order.
	 */
	private static final int[] ICONS = {
			R.drawable.wether_ico00, R.drawable.wether_ico01, R.drawable.wether_ico02, R.drawable.wether_ico03,
			R.drawable.wether_ico04, R.drawable.wether_ico05, R.drawable.wether_ico06, R.drawable.wether_ico07,
			R.drawable.wether_ico08, R.drawable.wether_ico09, R.drawable.wether_ico10, R.drawable.wether_ico11,
			R.drawable.wether_ico12, R.drawable.wether_ico13, R.drawable.wether_ico14, R.drawable.wether_ico15,
			R.drawable.wether_ico16, R.drawable.wether_ico17, R.drawable.wether_ico18, R.drawable.wether_ico19,
			R.drawable.wether_ico20, R.drawable.wether_ico21, R.drawable.wether_ico22, R.drawable.wether_ico23,
			R.drawable.wether_ico24, R.drawable.wether_ico25, R.drawable.wether_ico26, R.drawable.wether_ico27,
			R.drawable.wether_ico28, R.drawable.wether_ico29, R.drawable.wether_ico30, R.drawable.wether_ico31 };
	/**
	 * Milliseconds before a pending single update is cancelled and reported as a failure.
	 */
	private static final long LOCATE_TIMEOUT = 15000;
	private static BaiduLocation instance;
	private final Context ctx;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private List<Weather> lastWeather;

	private BaiduLocation(Context ctx) {
		// The application context is kept so that the shared instance holds no Activity.
		this.ctx = ctx.getApplicationContext();
	}

	public static synchronized BaiduLocation getInstance(Context ctx) {
		if (instance == null)
			instance = new BaiduLocation(ctx);
		return instance;
	}

	// the weather of the last successful getWeather, null before
	public List<Weather> getLastweather() {
		return lastWeather;
	}

	public String getPM25(int v) {
		// Bounds are inclusive: 50 gives the first label, 120 is past 100 but within 150 and gives
		// the third, and anything above 300 gives the last.
		return v <= 50 ? "优" : v <= 100 ? "良" : v <= 150 ? "轻度污染" : v <= 200 ? "中度污染" : v <= 300 ? "重度污染" : "严重污染";
	}

	// the last known location, or one fresh fix, then the city name through the Geocoder
	public void Location(final LocationCallback cb) {
		final LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location best = null;
			List<String> providers = lm.getProviders(true);
			for (String p : providers) {
				Location l = lm.getLastKnownLocation(p);
				// Among all enabled providers, the fix with the latest time wins.
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
			if (best != null) {
				geocode(best, cb);
				return;
			}
			// With no cached fix and no enabled provider, there is nothing to request an update
			// from.
			if (providers.isEmpty()) {
				cb.onFailure("无法定位");
				return;
			}
			// Shared by the listener and the timeout, which both run on the main looper, so only
			// the first of them reports.
			final boolean[] done = new boolean[1];
			final LocationListener listener = new LocationListener() {
				public void onLocationChanged(Location l) {
					if (done[0])
						return;
					done[0] = true;
					geocode(l, cb);
				}

				public void onStatusChanged(String p, int s, Bundle b) {
				}

				public void onProviderEnabled(String p) {
				}

				public void onProviderDisabled(String p) {
				}
			};
			// The network provider is preferred when it is enabled; otherwise the first enabled
			// provider is used.
			lm.requestSingleUpdate(providers.contains(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
					: providers.get(0), listener, Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				public void run() {
					if (done[0])
						return;
					done[0] = true;
					// Drops the pending request so the listener is released once the failure is
					// reported.
					lm.removeUpdates(listener);
					cb.onFailure("定位超时");
				}
			}, LOCATE_TIMEOUT);
		} catch (RuntimeException e) { // no permission or no provider
			cb.onFailure("无法定位");
		}
	}

	private void geocode(final Location l, final LocationCallback cb) {
		new Thread() {
			public void run() {
				String city = null;
				try {
					// Runs on its own thread because getFromLocation blocks; only one address is
					// requested.
					List<Address> list = new Geocoder(ctx, Locale.CHINA).getFromLocation(l.getLatitude(), l.getLongitude(), 1);
					if (list != null && !list.isEmpty()) {
						Address a = list.get(0);
						// Falls back from locality to sub-admin area to admin area; an exception
						// or an empty address list leaves city null, which is reported as a
						// failure.
						city = !TextUtils.isEmpty(a.getLocality()) ? a.getLocality()
								: !TextUtils.isEmpty(a.getSubAdminArea()) ? a.getSubAdminArea() : a.getAdminArea();
					}
				} catch (Exception e) {
				}
				final String c = city;
				handler.post(new Runnable() {
					public void run() {
						if (TextUtils.isEmpty(c))
							cb.onFailure("无法获取城市");
						else
							cb.onScucess(c);
					}
				});
			}
		}.start();
	}

	// GET <api>weather/show?city=<city>
	public void getWeather(final String city, final WeatherCallback cb) {
		FinalHttp fh = new FinalHttp();
		fh.configTimeout(10000);
		AjaxParams params = new AjaxParams();
		// A null city is sent as an empty parameter.
		params.put("city", city == null ? "" : city);
		fh.get(Util.GetApiURL(Consts.WeatherURL), params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String response) {
				List<Weather> result = null;
				try {
					result = parse(new JSONObject(response), city);
				} catch (Exception e) {
				}
				// A failed parse keeps the previous lastWeather.
				if (result != null)
					lastWeather = result;
				cb.onResult(result != null, result);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				cb.onResult(false, null);
			}
		});
	}

	private List<Weather> parse(JSONObject json, String city) throws Exception {
		JSONArray results = json.getJSONArray("results");
		List<Weather> list = new ArrayList<Weather>();
		for (int i = 0; i < results.length(); i++) {
			JSONObject r = results.getJSONObject(i);
			Weather w = new Weather();
			w.city = r.optString("currentCity", city);
			// getString throws when a required field is missing, which fails the whole reply;
			// currentCity and index are optional.
			w.temperature = r.getString("temperature");
			w.pm25 = r.getString("pm25");
			JSONArray days = r.getJSONArray("weather_data");
			for (int j = 0; j < days.length(); j++) {
				JSONObject o = days.getJSONObject(j);
				WeatherData d = new WeatherData();
				d.date = o.getString("date");
				d.weather = o.getString("weather");
				d.wind = o.getString("wind");
				d.temperature = o.getString("temperature");
				d.imageResId = getImageResId(d.weather);
				w.weatherData.add(d);
			}
			JSONArray idx = r.optJSONArray("index");
			for (int j = 0; idx != null && j < idx.length(); j++) {
				JSONObject o = idx.getJSONObject(j);
				WeatherIndex x = new WeatherIndex();
				x.title = o.getString("title");
				x.zs = o.getString("zs");
				x.des = o.getString("des");
				w.indexs.add(x);
			}
			// Entries without days are dropped, and an empty list becomes null so that the caller
			// reports a failure.
			if (!w.weatherData.isEmpty())
				list.add(w);
		}
		return list.isEmpty() ? null : list;
	}

	// icon of the first part of e.g. "多云转晴"
	private static int getImageResId(String weather) {
		// Only the trimmed text before the first separator counts: "小雨转中雨" gives "小雨", which
		// matches NAMES[7] and so yields ICONS[7]; unknown names get ICONS[0].
		String w = weather.split("转")[0].trim();
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i].equals(w))
				return ICONS[i];
		return ICONS[0];
	}
}
