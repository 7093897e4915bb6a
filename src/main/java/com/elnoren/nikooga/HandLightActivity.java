/*
 * Switches the torch on the first camera that reports a flash unit, using camera2 setTorchMode,
 * and mirrors the state in two images. The on flag flips on each tap even when no camera was found
 * or the call fails, so the images always toggle. A failure clears cameraId, so later taps only
 * change the images. onDestroy turns the torch off if the flag says it is on.
 */
package com.elnoren.nikooga;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/** Torch: the toggle turns the camera flash on and off. */
public class HandLightActivity extends Activity implements View.OnClickListener
{
	private CameraManager cameraManager;
	private String cameraId;
	private boolean on;
	private ImageView ivImg, btnSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handlight);
		ivImg = (ImageView) findViewById(R.id.light_ivimg);
		btnSwitch = (ImageView) findViewById(R.id.light_btnswitcht);
		btnSwitch.setOnClickListener(this);
		cameraId = findFlashCamera();
		show();
	}

	private String findFlashCamera()
	{
		// setTorchMode needs API 23; older versions get no camera id.
		if (Build.VERSION.SDK_INT < 23) return null;
		try
		{
			cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
			if (cameraManager == null) return null;
			for (String id : cameraManager.getCameraIdList())
			{
				Boolean flash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				// The characteristic can be null, which Boolean.TRUE.equals treats as no flash.
				if (Boolean.TRUE.equals(flash)) return id;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private void setLight(boolean value)
	{
		// Set before the camera call so the images follow the tap whatever the call does.
		on = value;
		if (cameraId != null)
		{
			try
			{
				cameraManager.setTorchMode(cameraId, on);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// After a failure, later taps skip the camera.
				cameraId = null;
			}
		}
		show();
	}

	private void show()
	{
		ivImg.setImageResource(on ? R.drawable.shou_on : R.drawable.shou_off);
		btnSwitch.setImageResource(on ? R.drawable.switch_open : R.drawable.switch_close);
	}

	@Override
	public void onClick(View v)
	{
		setLight(!on);
	}

	@Override
	protected void onDestroy()
	{
		if (on) setLight(false);
		super.onDestroy();
	}
}
