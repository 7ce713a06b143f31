/*
 * Checks that the camera list screen shows the camera names from config.ini, in file order.
 */
package landero.fasttelphone;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListSelectorTest {

	@Test
	public void listsTheConfiguredCameraNames() throws Exception {
		// No station runs in this test; only the names are checked.
		Host.writeConfig(Host.config(8081));
		ListAdapter cameras = Robolectric.setupActivity(ListSelector.class).getListAdapter();
		assertEquals(2, cameras.getCount());
		assertEquals("Porch", cameras.getItem(0));
		assertEquals("Garden", cameras.getItem(1));
	}
}
