package cn.smssdk;

/** Stand-in for the SMS code SDK's event handler, written for this project from the app's callers. */
public class EventHandler {
	/** Called on a background thread; result is SMSSDK.RESULT_COMPLETE, or 0 on failure (data a Throwable). */
	public void afterEvent(int event, int result, Object data) {
	}
}
