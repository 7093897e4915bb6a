/*
 * Caches the private preferences file "nikooga" on first call; later calls return it whatever
 * context is passed.
 */
package com.elnoren.customclass;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreferences
{
	private static SharedPreferences mInstance = null;
	private static String SharedPreferencesName = "nikooga";
	public static synchronized SharedPreferences getInstance(Context context)
	{
		if(mInstance != null)
			return mInstance;
		else
		{
			mInstance = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
			return mInstance;
		}
	}
}
