/*
 * Checks that a screen-on broadcast sent after reset, before any service is created, is answered
 * with a log line under the Log class's tag.
 */
package landero.fasttelphone;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveReceiverTest {

	@Test
	public void logsScreenBroadcastsWhileTheServiceIsNotReady() throws Exception {
		Host.reset();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle();
		// get(0) requires this to be the first message under that tag in the test.
		assertEquals("Keep alive broadcast received while ft2100Client service not ready",
				ShadowLog.getLogsForTag("Landero").get(0).msg);
	}
}
