package cn.jpush.android.api;

import java.util.Set;

/** Stand-in for the JPush SDK's alias/tag callback, written for this project from the app's callers. */
public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
