/*
 * Lets the user pick a height in centimetres and a weight in kilograms from number pickers, then
 * shows the body mass index with a category label. Each picker writes its value into a field and a
 * text view. computeBMI requires both values to be positive before it computes and reveals the
 * result area.
 */
package com.elnoren.nikooga;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elnoren.customclass.myToast;
import com.elnoren.dialog.NumberPickerDialog;
import com.elnoren.loader.HRActivity;

import java.text.DecimalFormat;

/**
 * 体质指数检测：BMI  =  体重(千克) ÷ 身高(米)的平方
 */
public class BMIActivity extends HRActivity {
	private TextView height_tv,weight_tv,result_tv;
	/**
	 * Both start at 0, meaning not chosen yet; each picker opens on the current value.
	 */
	private int height,weight;//身高，体重
	private double BMI_result;
	private String resultStr = "";
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bmi);
		initObject();
	}

	private void initObject() {
		findViewById(R.id.BMI_btnback).setOnClickListener(this);
		findViewById(R.id.BMI_height).setOnClickListener(this);
		findViewById(R.id.BMI_weight).setOnClickListener(this);
		height_tv = (TextView) findViewById(R.id.BMI_height_tv);
		weight_tv = (TextView) findViewById(R.id.BMI_weight_tv);
		result_tv = (TextView) findViewById(R.id.BMI_result_tv);
		findViewById(R.id.BMI_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.BMI_btnback:
			finish();
			break;
		//身高选择
		case R.id.BMI_height:
			NumberPickerDialog.showDialog(this, "身高(单位:厘米)",height,new NumberPickerDialog.NumberPickerCallback() {
				
				@Override
				public void onResult(boolean cancellled, int number) {
					// A cancelled picker leaves the previous value in place.
					if (!cancellled) {
						height = number;
						height_tv.setText(height + "");
					}
				}
			});
			break;
		//体重选择
		case R.id.BMI_weight:
			NumberPickerDialog.showDialog(this, "体重(单位:公斤)",weight,new NumberPickerDialog.NumberPickerCallback() {
			
			@Override
			public void onResult(boolean cancellled, int number) {
				if (!cancellled) {
					weight = number;
					weight_tv.setText(weight + "");
				}
			}
		});
			break;
		//计算BMI指数，并显示结果
		case R.id.BMI_btn:
			computeBMI();
			break;
		default:
			break;
		}
	}
	
	private void computeBMI() {
		// Zero means that picker was never confirmed, and this check also keeps the division below
		// away from zero.
		if (height <= 0) {
			myToast.showToast(this, "请选择身高", 1500);
			return;
		}
		if (weight <= 0) {
			myToast.showToast(this, "请选择体重", 1500);
			return;
		}
		
		//BMI  =  体重(千克) ÷ 身高(米)的平方
		BMI_result = weight / (height/100.0 * (height /100.0));
		// Each band includes its lower bound, so exactly 24.0 lands in the third band.
		if (BMI_result < 18.5) {
			resultStr = "体重过轻";
		} else if (18.5<=BMI_result && BMI_result <24) {
			resultStr = "体重标准";
		} else if (24<=BMI_result && BMI_result <27) {
			resultStr = "过重";
		} else if (27<=BMI_result && BMI_result <30) {
			resultStr = "轻度肥胖";
		} else if (30<=BMI_result && BMI_result <35) {
			resultStr = "中度肥胖";
		} else if (35<=BMI_result) {
			resultStr = "重度肥胖";
		}
		findViewById(R.id.BMI_result_ll).setVisibility(View.VISIBLE);
		result_tv.setText("你的BMI值为" + decimalFormat.format(BMI_result) + "，" + resultStr + "。");
	}
}
