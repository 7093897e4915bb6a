package com.elnoren.nikooga;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tools area's tests: each test runs as a fresh app process would, without the app's
 * process-wide singletons (preferences, location helper, signed-in user) of another test's app.
 */
public abstract class ToolsTestBase extends ServerTestBase {
	@Before
	@After
	public void freshProcess() throws Exception {
		for (String[] s : new String[][] { { "MySharedPreferences", "mInstance" }, { "BaiduLocation", "instance" }, { "User", "curUser" } }) {
			Field f = Class.forName("com.elnoren.customclass." + s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}
}
