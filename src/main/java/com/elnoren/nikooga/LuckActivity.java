/*
 * Runs a prize wheel: it loads the game's prizes through loader 0, draws one slice per prize on
 * the LuckView, then on a start-button tap or a strong shake posts a play request and spins the
 * start button image until it points at the returned prize. initGame feeds onLoadFinished, which
 * calls initLuckView only while the load state is 0. initLuckView builds the slices, starts the
 * icon downloads and only then registers the click and accelerometer listeners. getResult turns
 * the prize id into a target angle, startAnimation rotates, and the animation listener shows the
 * prize description. Taps and shakes act only at STYLE_NONE, which the result callbacks and the
 * animation end restore.
 */
package com.elnoren.nikooga;

import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.LuckView;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.dialog.MessageDialog;
import com.elnoren.loader.HRActivity;
import com.elnoren.loader.HRLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.bitmap.core.BitmapDecoder;
import net.tsz.afinal.core.AsyncTask;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuckActivity extends HRActivity implements SensorEventListener {
	/**
	 * Degrees beyond whole turns that the next spin adds so the pointer ends on the new prize's
	 * slice angle; set in getResult.
	 */
	private int angle = 0;
	/**
	 * Slice the pointer currently rests on; -1 until the first spin lands, which makes getResult
	 * use the slice angle directly.
	 */
	private int prizeIndex = -1;
	/**
	 * Milliseconds per full turn, used to scale spin duration.
	 */
	private static final long ONE_WHEEL_TIME = 300L;
	private LuckView luckView;
	private ImageView mStartBtn;
	private Animation.AnimationListener animationListener;
	private RotateAnimation rotateAnimation;
	private float per_angle = 0;
	private String prizeId, prizeDescription;// 结果
	private FinalBitmap fb;
	/**
	 * Total rotation applied so far; each new RotateAnimation starts here so it continues from
	 * where the previous spin stopped.
	 */
	private int startDegree = 0;

	private String gameId;
	private SensorManager mSensorManager;// 加速传感器管理器
	private Vibrator mVibrator;// 震动对象
	/**
	 * Recent over-threshold accelerometer readings; each increment is undone 500 ms later.
	 */
	private int sensorCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_luck);
		initObject();
		initGame();
	}

	/**
	 * Queues the show-game request on loader 0 with load state 0, the state onLoadFinished checks
	 * before parsing. restartLoader is used when loader 0 already exists so the new bundle is
	 * applied rather than the loader's earlier result.
	 */
	private void initGame() {
		showWait("正在加载...", this);
		setLoadState(0);
		Bundle bundle = new Bundle();
		ArrayList<String> paramList = new ArrayList<String>();
		HRLoader.HRHttpRequest request = new HRLoader.HRHttpRequest(getCurrentUser().Authorization,
				Util.GetApiURL(Consts.GameShowURL), null);
		// The params list names the bundle key under which the request is stored.
		paramList.add("request");
		bundle.putSerializable("request", request);
		bundle.putStringArrayList("params", paramList);
		LoaderManager lm = this.getLoaderManager();
		Loader<HashMap<String, String>> loader = lm.getLoader(0);
		if (loader == null)
			lm.initLoader(0, bundle, this);
		else
			lm.restartLoader(0, bundle, this);
	}

	@Override
	protected void onDestroy() {
		Log.e("onDestroy", "onDestroy");
		// Stops accelerometer callbacks so onSensorChanged can no longer start getResult after
		// destruction.
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
			mSensorManager = null;
		}
		// Cleared fields let running LoadBitmapTasks see a null fb or luckView and skip their
		// work.
		mVibrator = null;
		luckView = null;
		mStartBtn = null;
		animationListener = null;
		fb = null;
		rotateAnimation = null;
		setContentView(R.layout.activity_null);
		super.onDestroy();
	}

	// 转盘转起来
	private void startAnimation() {
		// Skipped while per_angle is 0, meaning no prizes were loaded.
		if (per_angle != 0) {
			// 圈数
			Random random = new Random();
			// 15 to 20 extra full turns.
			int count = random.nextInt(6) + 15;
			int to = angle + count * 360;
			rotateAnimation = new RotateAnimation(startDegree, startDegree + to,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			// startDegree now holds the end position, so the next spin begins from it. Example: a
			// first spin to a slice at 135 with 15 turns runs from 0 to 5535 degrees.
			startDegree += to;
			// Whole turns set the duration: angle 540 with 15 turns gives (540/360 + 15) * 300 =
			// 16 * 300 = 4800 ms, the integer division dropping the 180-degree remainder.
			long time = (long) ((angle / 360 + count) * ONE_WHEEL_TIME);
			rotateAnimation.setDuration(time);
			// fillAfter keeps the button at its end angle, which the next spin's start at
			// startDegree relies on.
			rotateAnimation.setFillAfter(true);
			rotateAnimation.setInterpolator(LuckActivity.this,
					android.R.anim.accelerate_decelerate_interpolator);
			// onAnimationEnd of this listener restores STYLE_NONE and shows the prize.
			rotateAnimation.setAnimationListener(animationListener);
			mStartBtn.startAnimation(rotateAnimation);
		}
	}

	/**
	 * Called only after prizes load, so taps and shakes cannot post a play before the slices and
	 * gameId exist.
	 */
	private void initStartButton() {
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(this, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		mStartBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Taps are ignored while a play or spin is in progress; state 0 blocks further
				// taps until a callback restores STYLE_NONE.
				if (getLoadState() == STYLE_NONE) {
					// Checking the network first avoids entering the busy state when there is no
					// connection.
					if (!Util.hasNetwork(LuckActivity.this)) {
						myToast.showToast(LuckActivity.this, "网络不给力哦", 1500);
					} else {
						setLoadState(0);
						getResult();
					}
				}
			}
		});
	}

	/**
	 * Maps a server prize id to its slice position by case-insensitive comparison with each item
	 * id; -1 when no slice matches.
	 */
	private int getPrizeIndex(String prizeId) {
		int i = -1;
		for (i = 0; i < luckView.getItems().size(); i++) {
			LuckView.LuckItem luckItem = luckView.getItems().get(i);
			if (prizeId.equalsIgnoreCase(luckItem.id)) {
				return i;
			}
		}
		return -1;
	}

	// 获得结果
	private void getResult() {
		// Cleared so a failed or unmatched play leaves no earlier id behind.
		prizeId = "";
		FinalHttp http = new FinalHttp();
		AjaxParams param = new AjaxParams();
		// gameId comes from the idStr read in initLuckView.
		param.put("id", gameId);
		http.addHeader("Authorization", getCurrentUser().Authorization);
		showWait("正在提交...");
		http.post(Util.GetApiURL(Consts.GamePlayURL), param,
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String t) {
						waitClose();
						try {
							JSONObject json = new JSONObject(t);
							// An error object in the body counts as a failed play: state returns
							// to idle and its message is shown.
							if (json.has("error")) {
								JSONObject jsonError = json
										.getJSONObject("error");
								setLoadState(STYLE_NONE);
								myToast.showToast(LuckActivity.this,
										jsonError.getString("message"), 1500);
							} else {
								prizeId = json.getString("prizeId");
								prizeDescription = json
										.getString("description");
								int newIndex = getPrizeIndex(prizeId);
								// An id that matches no slice cannot be spun to, so the result is
								// dropped and the user is told.
								if (newIndex == -1) {
									prizeId = "";
									prizeDescription = "";
									setLoadState(STYLE_NONE);
									myToast.showToast(LuckActivity.this,
											"数据错误", 1500);
								} else {
									// The first spin starts from 0 degrees, so the slice angle
									// itself is the target.
									if (prizeIndex == -1) {
										angle = (int) luckView.getItems()
												.get(newIndex).angle;
									} else {
										// Later spins start at the previous slice angle; adding
										// 360 minus it brings the pointer back round to 0 first.
										// Example: resting at 120 with the new slice at 300 gives
										// 240 + 300 = 540, which lands on 300 after whole turns.
										int tempAngle = 360
												- (int) luckView.getItems()
														.get(prizeIndex).angle;
										angle = (int) luckView.getItems()
												.get(newIndex).angle
												+ tempAngle;
									}
									// Saved so the next play can offset from this slice.
									prizeIndex = newIndex;
									startAnimation();
								}
							}
						} catch (JSONException e) {
							// Missing prizeId or description fields also land here.
							setLoadState(STYLE_NONE);
							myToast.showToast(LuckActivity.this, "数据错误", 1500);
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						setLoadState(STYLE_NONE);
						waitClose();
						myToast.showToast(LuckActivity.this, "网络不给力,再试试吧",
								1500);
					}
				});
	}

	/**
	 * Builds one wheel slice per prize. per_angle is 360 divided by the slice count, as the wheel
	 * draws its slices. Example: 7 prizes give about 51.4 degrees each.
	 */
	private void initLuckView(String res) {
		try {
			JSONObject json = new JSONObject(res);
			// An error object leaves the wheel empty and the start listeners unregistered.
			if (json.has("error"))
				myToast.showToast(LuckActivity.this, "初始化数据失败", 1500);
			else {
				// 14sp converted to pixels for the slice labels.
				float textSize = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_SP, 14, getResources()
								.getDisplayMetrics());
				// Kept as the id that getResult posts.
				gameId = json.getString("idStr");
				JSONArray arrJson = json.getJSONArray("prizes");
				if (arrJson.length() > 0) {
					per_angle = 360f / arrJson.length();
				}
				for (int i = 0; i < arrJson.length(); i++) {
					JSONObject j = arrJson.getJSONObject(i);
					// Half a slice past i slices, plus 90, wrapped when above 360. Example with 4
					// prizes (90 each): i=0 gives 135, i=3 gives 405, wrapped to 45.
					float itemAngle = per_angle * i + 90 + per_angle / 2;
					if (itemAngle > 360)
						itemAngle = itemAngle - 360;

					// Odd and even slices alternate fill colours; the icon starts null and
					// LoadBitmapTask sets it later.
					LuckView.LuckItem luckItem = luckView.addItem(j.getString("idStr"),
							j.getString("name"), null,
							i % 2 != 0 ? 0xFFFFC300 : 0xFFF17E01,
							Color.WHITE, textSize, itemAngle);
					new LoadBitmapTask(luckItem, Consts.HttpHostName2
							+ j.getString("image_url") + ":thumb").execute();
				}
				// Recomputed from the items actually added to the view.
				if (luckView.getItems().size() > 0) {
					per_angle = 360f / luckView.getItems().size();
				}

				TextView tvRule = (TextView) findViewById(R.id.luck_tvrule);
				tvRule.setText(json.getString("description"));
				luckView.show(true);
				// Input listeners start only after a successful parse.
				initStartButton();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			myToast.showToast(LuckActivity.this, "初始化数据失败", 1500);
		}
	}

	private void initObject() {

		// fb supplies the disk cache that LoadBitmapTask reads and writes.
		fb = FinalBitmap.create(this);

		mStartBtn = (ImageView) findViewById(R.id.id_start_btn);
		luckView = (LuckView) findViewById(R.id.luck_lv);
		luckView.setBg(BitmapFactory.decodeResource(getResources(),
				R.drawable.bigwheelgg));

		// Both buttons route to onClick below.
		findViewById(R.id.luck_btnback).setOnClickListener(this);
		findViewById(R.id.luck_btnprize).setOnClickListener(this);

		animationListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			// 结束动画的处理-核心
			@Override
			public void onAnimationEnd(Animation animation) {
				// Ends the busy state set when the play started, re-enabling taps and shakes.
				setLoadState(STYLE_NONE);
				MessageDialog.showMessage(LuckActivity.this, "提示",
						prizeDescription, false, null);
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.luck_btnback:
			// Back is ignored while loading or spinning.
			if (getLoadState() == STYLE_NONE)
				finish();
			break;
		case R.id.luck_btnprize:
			Intent it = new Intent(this, MyPrizeActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches one slice icon off the UI thread and hands it to its LuckItem.
	 */
	private class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
		LuckView.LuckItem item;
		String url;

		public LoadBitmapTask(LuckView.LuckItem item, String url) {
			this.item = item;
			this.url = url;
		}

		/**
		 * Checks the disk cache first. Otherwise it downloads, decodes at 80x80 sampling and
		 * caches the raw bytes. A task that starts after onDestroy has cleared fb produces no bitmap;
		 * fb is read once, as onDestroy may clear it meanwhile.
		 */
		@Override
		protected Bitmap doInBackground(Void... params) {
			FinalBitmap fb = LuckActivity.this.fb;
			Bitmap bitmap = null;
			if (fb == null)
				bitmap = null;
			else {
				bitmap = fb.getBitmapFromDiskCache(url);
				if (bitmap == null) {
					byte[] imgBuff = getFromHttp(url);
					if (imgBuff != null) {
						bitmap = BitmapDecoder.decodeSampledBitmapFromByteArray(
								imgBuff, 0, imgBuff.length, 80, 80);
						if (fb != null)
							fb.addBitmapToDiskCache(url, imgBuff);
					}
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task's bitmap is discarded.
			if (isCancelled()) {
				bitmap = null;
			}
			// luckView is null after onDestroy, so late results are dropped.
			if (bitmap != null && item != null && luckView != null) {
				item.icon = bitmap;
				luckView.invalidate();
			}
		}

		/**
		 * Reads the whole response into memory one byte at a time through an 8 KB buffer; returns
		 * null on a malformed URL or any I/O error, which leaves the item without an icon.
		 */
		private byte[] getFromHttp(String url) {
			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;
			FlushedInputStream in = null;
			try {
				final URL u = new URL(url);
				urlConnection = (HttpURLConnection) u.openConnection();
				in = new FlushedInputStream(new BufferedInputStream(
						urlConnection.getInputStream(), 8 * 1024));
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int chunk;
				while ((chunk = in.read()) != -1)
					buffer.write(chunk);

				return buffer.toByteArray();
			} catch (final MalformedURLException e) {
				Log.e("iori", "Error in downloadBitmap - " + url + " : " + e);
			} catch (final IOException e) {
				Log.e("iori", "Error in downloadBitmap - " + url + " : " + e);
			} finally {
				// Disconnect and close run on success and failure alike.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				try {
					if (out != null)
						out.close();
					if (in != null)
						in.close();
				} catch (final IOException e) {
				}
			}
			return null;
		}

		/**
		 * Makes skip advance the full count even when the wrapped stream skips nothing.
		 */
		public class FlushedInputStream extends FilterInputStream {
			public FlushedInputStream(InputStream inputStream) {
				super(inputStream);
			}

			@Override
			public long skip(long n) throws IOException {
				long totalBytesSkipped = 0L;
				while (totalBytesSkipped < n) {
					long bytesSkipped = in.skip(n - totalBytesSkipped);
					// A zero skip may be a stall rather than the end, so one byte is read to tell
					// them apart. Example: skip(10) where in.skip gives 4 then 0 reads one byte,
					// reaching 5, and keeps going.
					if (bytesSkipped == 0L) {
						int b = read();
						if (b < 0)
							break; // we reached EOF
						else
							bytesSkipped = 1; // we read one byte
					}
					totalBytesSkipped += bytesSkipped;
				}
				return totalBytesSkipped;
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<HashMap<String, String>> loader,
			HashMap<String, String> result) {
		// A null or empty result map means the request produced nothing.
		if (result != null && result.size() > 0) {

			// 解析json数据
			String strJson = "";
			// Responses are keyed by the URL of the loader's first request.
			strJson = result.get(((HRLoader) loader).request.get(0).url);
			if (!TextUtils.isEmpty(strJson)) {
				// Only the state 0 set by initGame parses the body; other states ignore it.
				switch (getLoadState()) {
				case 0:// 初始化
					initLuckView(result.get(((HRLoader) loader).request.get(0).url));
					break;
				default:
					break;
				}

			} else
				myToast.showToast(this, "网络不给力", 1500);

		} else {
			myToast.showToast(this, "网络不给力", 1500);
		}
		// The base handler runs after this screen's own handling.
		super.onLoadFinished(loader, result);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancelled dialog that reports to this activity, such as the one showWait received this
		// for in initGame, resets state and closes the screen.
		setLoadState(STYLE_NONE);
		finish();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		float[] values = event.values;

		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// A reading above 14 m/s² on any axis counts as a shake.
			if ((Math.abs(values[0]) > 14 || Math.abs(values[1]) > 14 || Math
					.abs(values[2]) > 14)) {
				// Three strong readings trigger a play: two raise sensorCount to 2 and the third
				// fires. Because each increment is undone after 500 ms, readings spread too far
				// apart do not reach the trigger.
				if (sensorCount >= 2) {
					sensorCount = 0;
					// Closes an open prize dialog before a new play.
					MessageDialog.close();
					// The count resets even while busy; only an idle state starts a play, with a
					// 500 ms vibration.
					if (getLoadState() == STYLE_NONE){
						setLoadState(0);
						mVibrator.vibrate(500);
						getResult();
					}
				} else {
					sensorCount++;
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (sensorCount > 0)
								sensorCount--;
						}
					}, 500);
				}
			}

		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
}
