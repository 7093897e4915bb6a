/*
 * Checks how the app finds the user's city and shows the weather: the main screen's summary, the
 * weather screen with its next days and indexes, refresh by location, and replies that arrive
 * after the screen is gone. A Robolectric shadow replaces the platform Geocoder so that any place
 * resolves to CityGeocoder.city, and deviceIn pairs that city with a last known network fix in
 * ShadowLocationManager. setCity writes the city to both places the app reads it from, the User
 * singleton and the preferences. The test server keys its weather data by city name; tests that
 * change that data or a route restore it in finally.
 */
package com.elnoren.nikooga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnoren.customclass.BaiduLocation;
import com.elnoren.customclass.Consts;
import com.elnoren.customclass.User;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Weather: the city located, the main screen's summary, the weather screen and its refresh. */
@Config(shadows = WeatherJobsTest.CityGeocoder.class)
public class WeatherJobsTest extends ServerTestBase {

	/** The device's geocoder: its city for any place (null: none found). */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * The field is static and shared by every geocoder instance; deviceIn and the tests set it
		 * before a lookup.
		 */
		static String city;

		@Implementation
		protected static boolean isPresent() {
			// Reporting a geocoder as present lets the app go on to reverse-geocode the fix.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// An empty list is the "no city found" case the refresh test relies on.
			if (city == null)
				return Collections.emptyList();
			Address a = new Address(Locale.CHINA);
			// Only the locality is filled in, so the app's city comes from getLocality().
			a.setLocality(city);
			return Collections.singletonList(a);
		}
	}

	Application app;
	ShadowLocationManager location;

	@Before
	public void signedInDevice() {
		app = RuntimeEnvironment.getApplication();
		// Location permissions are granted before any screen asks for a fix.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		signInTemporaryUser();
	}

	void setCity(String city) {
		User.getInstance(app).city = city;
		// commit() writes the preference synchronously, so a screen built right after reads the
		// new city.
		app.getSharedPreferences(Consts.SharedPreferencesName, 0).edit().putString("city", city).commit();
	}

	/** A last known fix in the city the geocoder will name. */
	void deviceIn(String city) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(31.23);
		// The coordinates are fixed because the shadow geocoder ignores them.
		l.setLongitude(121.47);
		// A current timestamp makes the fix recent rather than stale.
		l.setTime(System.currentTimeMillis());
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		CityGeocoder.city = city;
	}

	@Test
	public void mainScreenLocatesCityShowsSummaryAndOpensWeather() {
		// An empty known city forces the main screen to locate the device.
		setCity("");
		deviceIn("上海市");
		Activity main = Robolectric.buildActivity(RemindActivity.class).setup().get();
		waitFor(() -> main.findViewById(R.id.remind_ll_wheatherinfo).getVisibility() == View.VISIBLE);
		assertEquals("上海市", app.getSharedPreferences(Consts.SharedPreferencesName, 0).getString("city", ""));
		assertEquals("上海市", text(main, R.id.remind_tvcity));
		assertEquals("多云", text(main, R.id.remind_tvweather));
		assertEquals("21°", text(main, R.id.remind_tvtemperature));
		// The summary separates its air-quality parts with two tabs, while the weather screen uses
		// one.
		assertEquals("空气质量\t\t45\t\t优", text(main, R.id.remind_tvpm25));
		assertEquals("24 ~ 16℃\t\t东南风3级", text(main, R.id.remind_tvwind));
		// The other weather layout stays hidden while the summary shows.
		assertEquals(View.GONE, main.findViewById(R.id.remind_rl_wheather).getVisibility());
		// the summary's refresh locates again
		deviceIn("广州");
		main.findViewById(R.id.remind_ivrefreshweather).performClick();
		waitFor(() -> "广州".equals(text(main, R.id.remind_tvcity)));
		assertEquals("雷阵雨", text(main, R.id.remind_tvweather));
		// The latest toast is read directly without waiting, since the city change above happens
		// after the reply arrives.
		assertEquals("获取天气成功", ShadowToast.getTextOfLatestToast());
		assertEquals("广州", app.getSharedPreferences(Consts.SharedPreferencesName, 0).getString("city", ""));

		main.findViewById(R.id.remind_ll_wheatherinfo).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WeatherActivity.class.getName(), next.getComponent().getClassName());
		// the weather just fetched is shown at once, without another request
		Activity w = Robolectric.buildActivity(WeatherActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, w.findViewById(R.id.weather_info).getVisibility());
		assertEquals("广州", text(w, R.id.weather_tvcity));
		assertEquals("雷阵雨", text(w, R.id.weather_weather));
		assertEquals("空气质量\t30\t优", text(w, R.id.weather_pm25));
	}

	@Test
	public void weatherScreenLoadsTodayNextDaysAndIndexes() {
		setCity("北京");
		Activity w = Robolectric.buildActivity(WeatherActivity.class).setup().get();
		waitFor(() -> w.findViewById(R.id.weather_info).getVisibility() == View.VISIBLE);
		// The wait dialog must be closed once the weather has loaded.
		assertFalse("wait dialog closed", ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, w.findViewById(R.id.weather_empty).getVisibility());
		assertEquals("北京", text(w, R.id.weather_tvcity));
		assertEquals("晴", text(w, R.id.weather_weather));
		assertEquals("18°", text(w, R.id.weather_temperature));
		assertEquals("22 ~ 9℃", text(w, R.id.weather_temperature1));
		assertEquals("北风3-4级", text(w, R.id.weather_wind));
		assertEquals("空气质量\t86\t良", text(w, R.id.weather_pm25));
		// The icon is compared by the resource id its drawable was created from.
		assertEquals(R.drawable.wether_ico00, shadowOf(((android.widget.ImageView) w.findViewById(R.id.weather_img)).getDrawable()).getCreatedFromResId());
		// three next days with dividers between them
		ViewGroup future = w.findViewById(R.id.weather_future);
		// Three day rows with two dividers between them make 5 children, so the days sit at 0, 2
		// and 4.
		assertEquals(5, future.getChildCount());
		assertEquals("小雨", ((TextView) future.getChildAt(2).findViewById(R.id.weather_item_weather)).getText().toString());
		assertEquals("19 ~ 6℃", ((TextView) future.getChildAt(4).findViewById(R.id.weather_item_temperature)).getText().toString());
		ViewGroup index = w.findViewById(R.id.weather_index);
		// Three index entries are shown, each a title and its level.
		assertEquals(3, index.getChildCount());
		assertEquals("穿衣\t较舒适", ((TextView) index.getChildAt(0).findViewById(R.id.weather_index_title)).getText().toString());
		assertEquals("紫外线强度\t中等", ((TextView) index.getChildAt(2).findViewById(R.id.weather_index_title)).getText().toString());
	}

	@Test
	public void refreshLocatesAgainOrKeepsTheKnownCity() {
		setCity("北京");
		Activity w = Robolectric.buildActivity(WeatherActivity.class).setup().get();
		waitFor(() -> w.findViewById(R.id.weather_info).getVisibility() == View.VISIBLE);
		// the device moved: refresh locates, stores the city and shows its weather
		deviceIn("广州");
		w.findViewById(R.id.weather_ivrefresh).performClick();
		// The new city's weather shows once the fix has been geocoded and the weather fetched.
		waitFor(() -> "雷阵雨".equals(text(w, R.id.weather_weather)));
		assertEquals("广州", app.getSharedPreferences(Consts.SharedPreferencesName, 0).getString("city", ""));
		assertEquals("广州", User.getInstance(app).city);
		assertEquals("广州", text(w, R.id.weather_tvcity));
		// no city found for the place: the known city's weather is fetched again
		setCity("上海");
		// With no city found for the place, the refresh falls back to the known city.
		CityGeocoder.city = null;
		w.findViewById(R.id.weather_ivrefresh).performClick();
		waitFor(() -> "多云".equals(text(w, R.id.weather_weather)));
		// The fallback keeps the known city and does not clear it.
		assertEquals("上海", User.getInstance(app).city);
		// a city whose weather is refused: the header keeps naming the weather shown
		deviceIn("火星");
		w.findViewById(R.id.weather_ivrefresh).performClick();
		waitFor(() -> "获取天气失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		// The header still names the city whose weather is on screen.
		assertEquals("上海", text(w, R.id.weather_tvcity));
	}

	@Test
	public void leavingBeforeTheWeatherArrives() throws Exception {
		// the first load: its reply comes once the screen is gone
		CountDownLatch left = new CountDownLatch(1);
		String path = "/api/v1/" + Consts.WeatherURL;
		StubServer.Handler[] weather = new StubServer.Handler[1];
		// route returns the handler it replaces, so the wrapper holds the server's reply until the
		// screen is gone and then passes the request on; the array lets the lambda read a value
		// assigned after it is created.
		weather[0] = server.route(path, req -> {
			// The ten-second wait keeps a test that never counts down from blocking forever; on
			// timeout the reply is simply sent.
			left.await(10, TimeUnit.SECONDS);
			return weather[0].handle(req);
		});
		try {
			setCity("北京");
			ActivityController<WeatherActivity> c = Robolectric.buildActivity(WeatherActivity.class).setup();
			// The screen is destroyed while its request is still held.
			c.pause().stop().destroy();
			left.countDown();
			// The reply is expected to be stored in BaiduLocation's shared cache even though no
			// screen is left to show it.
			waitFor(() -> BaiduLocation.getInstance(app).getLastweather() != null);
		} finally {
			// The original handler is put back so later tests get immediate replies.
			server.route(path, weather[0]);
		}
		// a refresh: the place is found once the screen is gone
		ActivityController<WeatherActivity> c = Robolectric.buildActivity(WeatherActivity.class).setup();
		// Only the provider is enabled here, with no last known fix, so the refresh must wait for
		// a live update.
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		CityGeocoder.city = "广州";
		c.get().findViewById(R.id.weather_ivrefresh).performClick();
		c.pause().stop().destroy();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(23.13);
		fix.setLongitude(113.26);
		// The fix is delivered after the screen is destroyed, yet the city is still saved to the
		// preferences.
		location.simulateLocation(fix);
		waitFor(() -> "广州".equals(app.getSharedPreferences(Consts.SharedPreferencesName, 0).getString("city", "")));
	}

	@Test
	public void airQualityNotGiven() throws Exception {
		JSONObject all = server.users.data.getJSONObject("weather");
		// A toString round-trip copies the Beijing entry, so clearing pm25 in the copy leaves the
		// original unchanged.
		all.put("杭州", new JSONObject(all.getJSONObject("北京").toString()).put("pm25", ""));
		try {
			setCity("杭州");
			Activity main = Robolectric.buildActivity(RemindActivity.class).setup().get();
			waitFor(() -> main.findViewById(R.id.remind_ll_wheatherinfo).getVisibility() == View.VISIBLE);
			assertEquals("晴", text(main, R.id.remind_tvweather));
			// With no air quality, each label keeps its prefix and tabs with nothing after them.
			assertEquals("空气质量\t\t", text(main, R.id.remind_tvpm25));
			Activity w = Robolectric.buildActivity(WeatherActivity.class).setup().get();
			assertEquals("晴", text(w, R.id.weather_weather));
			assertEquals("空气质量\t", text(w, R.id.weather_pm25));
		} finally {
			// The added city is removed because the server data is shared with other tests.
			all.remove("杭州");
		}
	}

	@Test
	public void unknownCityShowsNoWeather() {
		setCity("火星");
		Activity w = Robolectric.buildActivity(WeatherActivity.class).setup().get();
		// For a city with no weather, the screen shows its no-weather text in place of the info
		// block.
		waitFor(() -> text(w, R.id.weather_tvtext).equals("无法获取天气i信息"));
		assertEquals(View.GONE, w.findViewById(R.id.weather_info).getVisibility());
		// The wait dialog is closed after a failed load too.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Activity main = Robolectric.buildActivity(RemindActivity.class).setup().get();
		// The main screen shows the failure text and hides the summary.
		waitFor(() -> text(main, R.id.remind_tvinfo).equals("获取天气失败，请检查网络"));
		assertEquals(View.GONE, main.findViewById(R.id.remind_ll_wheatherinfo).getVisibility());
	}
}
