package com.elnoren.nikooga;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tools area's tests: each test runs as a fresh app process would, without the app's
 * process-wide singletons (preferences, location helper, signed-in user, SMS code helper) of
 * another test's app.
 */
public abstract class ToolsTestBase extends ServerTestBase {
	@Before
	@After
	public void freshProcess() throws Exception {
		for (String[] s : new String[][] { { "customclass.MySharedPreferences", "mInstance" }, { "customclass.BaiduLocation", "instance" },
				{ "customclass.User", "curUser" }, { "msgpush.ValidateCode", "mValidateCode" } }) {
			Field f = Class.forName("com.elnoren." + s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		// as on a device, starting an activity the manifest does not declare fails
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}
}
