/*
 * Shows today's weather, the following days and the life indices for the user's city, using
 * BaiduLocation for both location and weather. On open it draws the cached last result if there is
 * one, otherwise it fetches with a wait dialog. The refresh icon spins, relocates the user, saves
 * the new city to shared preferences and fetches again. If location fails, it falls back to the
 * stored city. Every callback first checks mBaidu, which onDestroy nulls, so results that arrive
 * after the screen closes are dropped. showWeather renders only the first Weather entry: its first
 * WeatherData is today and the rest become columns.
 */
package com.elnoren.nikooga;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnoren.customclass.BaiduLocation;
import com.elnoren.customclass.BaiduLocation.LocationCallback;
import com.elnoren.customclass.BaiduLocation.Weather;
import com.elnoren.customclass.BaiduLocation.WeatherCallback;
import com.elnoren.customclass.BaiduLocation.WeatherData;
import com.elnoren.customclass.BaiduLocation.WeatherIndex;
import com.elnoren.customclass.Consts;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.loader.HRActivity;

import java.util.List;

public class WeatherActivity extends HRActivity {
	private TextView tvCity;
	private BaiduLocation mBaidu;
	/**
	 * Only element 0 is rendered, by showWeather.
	 */
	private List<Weather> weatherInfo;
	private ImageView ivRefresh;
	private RotateAnimation animation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather);
		initObject();
	}
	
	@Override
	protected void onDestroy(){
		tvCity=null;
		mBaidu=null;
		weatherInfo=null;
		animation=null;
		super.onDestroy();
	}
	
	//是否显示进度圈
	//showProgressbar  true = 显示progressbar false = 隐藏progressbar
	private void showProgress(boolean showProgressbar,String text){
		TextView tvText=(TextView)findViewById(R.id.weather_tvtext);
		ProgressBar pb=(ProgressBar)findViewById(R.id.weather_pb);
		if(showProgressbar){
			pb.setVisibility(View.VISIBLE);
			pb.setActivated(true);
		}else{
			pb.setVisibility(View.GONE);
			pb.setActivated(false);
		}
		tvText.setText(text);
	}
	
	//按钮转圈圈动画
	private void startRotateArrow(ImageView arrow){
		// Built once, with its pivot taken from the arrow's size at the first call (a 48 px arrow
		// pivots at 24,24). It turns 720° per 1000 ms and repeats until a callback cancels it.
		if(animation==null){
			float pivotX=arrow.getWidth()/2f;
			float pivotY=arrow.getHeight()/2f;
			
			float fromDegrees=0;
			float toDegrees=360*2;//转两圈
			animation=new RotateAnimation(fromDegrees, toDegrees,pivotX, pivotY);
			animation.setRepeatCount(RotateAnimation.INFINITE);
			animation.setDuration(1000);
			animation.setFillAfter(false);
		}
		arrow.startAnimation(animation);
	}
	
	//获取天气
	private void getWeather(){
		// mBaidu is null after onDestroy, so no fetch starts then.
		if(mBaidu==null)
			return;
		mBaidu.getWeather(getCurrentUser().city,new WeatherCallback() {
			
			@Override
			public void onResult(boolean scucess, List<Weather> weatherInfo) {
				if(mBaidu==null)
					return;
				if(animation!=null)
					animation.cancel();
				try{
					if (scucess&&weatherInfo!=null) {
						myToast.showToast(WeatherActivity.this, "获取天气成功", 1500);
						WeatherActivity.this.weatherInfo=weatherInfo;
						tvCity.setText(getCurrentUser().city);
						showWeather();
					}else{
						myToast.showToast(WeatherActivity.this, "获取天气失败，请检查网络", 1500);
					}	
				}finally{
					setLoadState(-1);
				}
			}
		});
	}
	
	//刷新天气
	private void refreshWeather(){
		setLoadState(0);
		startRotateArrow(ivRefresh);
		mBaidu.Location(new LocationCallback() {	
			@Override
			public void onScucess(String city) {
				// Updates the city both in memory and in shared preferences under "city" before
				// fetching its weather.
				getCurrentUser().city=city;
				getSharedPreferences(Consts.SharedPreferencesName,Activity.MODE_PRIVATE).edit().putString("city", city).commit();
				getWeather();
			}
			
			@Override
			public void onFailure(String msg) {
				// Uses the last known city; if that is empty, it stops the spin and resets the
				// load state without fetching.
				if(getCurrentUser().city.length()>0)
					getWeather();
				else{
					if(animation!=null)
						animation.cancel();
					setLoadState(-1);
				}
			}
		});
	}

	private void showWeather(){
		TextView tvWeather=(TextView)findViewById(R.id.weather_weather);
		TextView tvDate=(TextView)findViewById(R.id.weather_date);
		TextView tvTemperature=(TextView)findViewById(R.id.weather_temperature);
		TextView tvPm25=(TextView)findViewById(R.id.weather_pm25);
		TextView tvWind=(TextView)findViewById(R.id.weather_wind);
		ImageView ivImage=(ImageView)findViewById(R.id.weather_img);
		TextView tvTemperature2=(TextView)findViewById(R.id.weather_temperature1);
		
		Weather weather=weatherInfo.get(0);
		WeatherData weatherData=weather.weatherData.get(0);
		
		tvWeather.setText(weatherData.weather);
		tvDate.setText(weatherData.date);
		// Drops the last character of the temperature and appends "°", so "25C" becomes "25°".
		tvTemperature.setText(weather.temperature.subSequence(0, weather.temperature.length()-1)+"°");
		
		// A pm25 that is not an integer string (e.g. empty) is shown without its level.
		try{
			int pm25=Integer.parseInt(weather.pm25);
			// The level text for a numeric value comes from mBaidu.getPM25.
			tvPm25.setText("空气质量\t"+weather.pm25+"\t"+mBaidu.getPM25(pm25));
		}catch(NumberFormatException e){
			tvPm25.setText("空气质量\t"+weather.pm25);
		}
		
		tvWind.setText(weatherData.wind);
		ivImage.setImageResource(weatherData.imageResId);
		tvTemperature2.setText(weatherData.temperature);
		
		findViewById(R.id.weather_info).setVisibility(View.VISIBLE);
		findViewById(R.id.weather_empty).setVisibility(View.GONE);
		
		//分割线颜色
		int bgColor=getResources().getColor(R.color.dialog_buttom_bg);			
		//动态创建未来几天天气的view
		int width=(Util.getScreenWidth(WeatherActivity.this)-Util.dip2px(WeatherActivity.this, 16)-weather.weatherData.size()+1)/3;
		ViewGroup weatherView=(ViewGroup)findViewById(R.id.weather_future);
		weatherView.removeAllViews();
		int i;
		// Starts at 1 because entry 0 is shown above as today.
		for(i=1;i<weather.weatherData.size();i++){
			WeatherData data=weather.weatherData.get(i);
			View contentView=View.inflate(WeatherActivity.this, R.layout.weatheritem, null);
			contentView.setLayoutParams(new LayoutParams(width, LayoutParams.WRAP_CONTENT));
			
			((TextView)contentView.findViewById(R.id.weather_item_date)).setText(data.date);
			((TextView)contentView.findViewById(R.id.weather_item_temperature)).setText(data.temperature);
			((TextView)contentView.findViewById(R.id.weather_item_wind)).setText(data.wind);
			((TextView)contentView.findViewById(R.id.weather_item_weather)).setText(data.weather);
			((ImageView)contentView.findViewById(R.id.weather_item_img)).setImageResource(data.imageResId);
			weatherView.addView(contentView);
			// Adds dividers only between columns, never after the last one.
			if(i<weather.weatherData.size()-1){
				View v=new View(WeatherActivity.this);
				v.setLayoutParams(new LayoutParams(Util.dip2px(WeatherActivity.this,0.5f), LayoutParams.MATCH_PARENT));
				v.setBackgroundColor(bgColor);
				weatherView.addView(v);
			}
		}
		
		//生活指数
		ViewGroup indexView=(ViewGroup)findViewById(R.id.weather_index);
		indexView.removeAllViews();
		// Each index gets a full-width row, with horizontal dividers between rows only.
		for(i=0;i<weather.indexs.size();i++){
			WeatherIndex index=weather.indexs.get(i);
			View contentView=View.inflate(WeatherActivity.this, R.layout.weatherindex, null);
			((TextView)contentView.findViewById(R.id.weather_index_title)).setText(index.title+"\t"+index.zs);
			((TextView)contentView.findViewById(R.id.weather_index_des)).setText("\t\t\t\t"+index.des);
			indexView.addView(contentView);
			if(i<weather.indexs.size()-1){
				View v=new View(WeatherActivity.this);
				v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						Util.dip2px(WeatherActivity.this, 0.5f)));
				v.setBackgroundColor(bgColor);
				indexView.addView(v);
			}
		}
	}
	
	private void initObject(){
		findViewById(R.id.weather_btnback).setOnClickListener(this);
		ivRefresh=(ImageView)findViewById(R.id.weather_ivrefresh);
		ivRefresh.setOnClickListener(this);
		tvCity=(TextView)findViewById(R.id.weather_tvcity);
		tvCity.setText(getCurrentUser().city);
		mBaidu=BaiduLocation.getInstance(WeatherActivity.this);
		// A cached result is drawn at once without a network call.
		weatherInfo=mBaidu.getLastweather();
		if(weatherInfo==null){
			showWait("正在加载...");
			mBaidu.getWeather(getCurrentUser().city, new WeatherCallback() {
				@Override
				public void onResult(boolean scucess, List<Weather> weatherInfo) {
					// Drops the result if the activity was destroyed while the request was
					// pending.
					if(mBaidu==null)
						return;
					waitClose();
					if (scucess&&weatherInfo!=null) {
						WeatherActivity.this.weatherInfo=weatherInfo;
						showWeather();
						showProgress(false,"");
					}else{
						showProgress(false,"无法获取天气i信息");
					}
				}
			});
		}else{
			showWeather();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.weather_btnback:
			finish();
			break;
		case R.id.weather_ivrefresh:
			refreshWeather();
			break;
		default:
			break;			
		}
	}
}
