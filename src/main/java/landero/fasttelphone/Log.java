/*
 * Sends info messages to android.util.Log under one fixed tag that the tests read back.
 */
package landero.fasttelphone;

/**
 * The app's own log, for classes that name no tag: hands each message to android.util.Log.
 */
public final class Log {

	private static final String TAG = "Landero";

	public static void i(String message)
	{
		android.util.Log.i(TAG, message);
	}
}
