/*
 * Menu screen with a back button and three entries. Tapping an entry starts the house loan
 * calculator, the BMI screen or the hand light screen, each with FLAG_ACTIVITY_NEW_TASK; back
 * finishes this screen.
 */
package com.elnoren.nikooga;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.elnoren.loader.HRActivity;

public class ToolBoxActivity extends HRActivity
{
	
	private LinearLayout tbhandligth,tbhouseloan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toolbox);
		initObject();
	}

	private void initObject(){
		findViewById(R.id.toolbox_btnback).setOnClickListener(this);
		
		tbhandligth = (LinearLayout) findViewById(R.id.toolbox_handlight);
		tbhandligth.setOnClickListener(this);
		tbhouseloan = (LinearLayout) findViewById(R.id.toolbox_houseloan);
		tbhouseloan.setOnClickListener(this);
		findViewById(R.id.toolbox_BMI).setOnClickListener(this);
	}
	
	private void showCalculator(){
		Intent intent = new Intent(this,HouseLoanActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void showBMI(){
		Intent intent = new Intent(this,BMIActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	private void showHandLigth(){
		Intent intent = new Intent(this,HandLightActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v)
	{
		// The base class gets the click first, and then the switch below routes it by view id.
		super.onClick(v);
		switch (v.getId())
		{
		case R.id.toolbox_btnback:
			finish();
			break;
		case R.id.toolbox_handlight:
			showHandLigth();
			break;
		case R.id.toolbox_houseloan:
			showCalculator();
			break;
		case R.id.toolbox_BMI:
			showBMI();
			break;
		default:
			break;
		}
	}
	
}
