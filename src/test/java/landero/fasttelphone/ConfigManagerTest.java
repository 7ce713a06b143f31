/*
 * Checks how ConfigManager turns config.ini into one string per door. A door that matches a camera
 * is joined with that camera's name, address:port/path, username and password by "|". The returned
 * array is longer than the door count, and the slots past the count stay null.
 */
package landero.fasttelphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

	@Test
	public void pairsEachDoorWithTheCameraOfItsNumber() throws Exception {
		Host.writeConfig("[cameras]\ncount=2\n[camera_2]\nname=Garden\nport=82\npath=g\n"
				+ "[camera_1]\nname=Porch\nport=81\npath=p\nusername=cam\npassword=pw\n"
				+ "[doors]\ncount=2\n[door_1]\nname=Front\ncamera=1\n[door_2]\nname=Back\ncamera=2\n");
		String[] doors = new ConfigManager().analyseConfigFile();
		// Porch has no address, so its location begins at the colon, ":81/p". Camera sections are
		// matched by number even though camera_2 comes first.
		assertEquals("Front|Porch|:81/p|cam|pw", doors[0]);
		// Garden has no username or password, so both trailing fields are empty.
		assertEquals("Back|Garden|:82/g||", doors[1]);
		assertNull(doors[2]);
	}

	@Test
	public void aDoorWhoseCameraNumberMatchesNoneIsItsNameAlone() throws Exception {
		Host.writeConfig("[cameras]\ncount=1\n[camera_1]\nname=Porch\n[doors]\ncount=1\n[door_1]\nname=Side\ncamera=7\n");
		assertEquals("Side", new ConfigManager().analyseConfigFile()[0]);
	}

	@Test
	public void countCreatesTheEntriesAndSectionsFillThemInTheirOrder() throws Exception {
		// door_2 appears first, so it fills index 0: sections fill the entries in file order, not
		// by their number.
		Host.writeConfig("[doors]\ncount=3\n[door_2]\nname=Second\n[door_1]\nname=First\n");
		ConfigManager config = new ConfigManager();
		String[] doors = config.analyseConfigFile();
		assertEquals("Second", doors[0]);
		assertEquals("First", doors[1]);
		// count=3 with only two sections leaves the third entry empty, while index 3, past the
		// count, stays null.
		assertEquals("", doors[2]);
		assertNull(config.GetDoorsInfos()[3]);
	}

	@Test
	public void aMissingConfigIniGivesNoDoorsAndNoCameras() {
		ConfigManager config = new ConfigManager();
		assertNull(config.analyseConfigFile()[0]);
		assertNull(config.GetCamerasInfos()[0]);
		assertNull(config.GetCameraInfobyName("Porch"));
	}
}
