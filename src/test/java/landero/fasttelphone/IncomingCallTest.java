/*
 * End-to-end tests of an incoming door call. A DoorEnd places a SIP call to the tablet's account,
 * and the test hands the INCOMING_CALL broadcast to the service's receiver itself. The
 * IncomingCallActivity that opens is then driven by clicks. The tests check the labels, the
 * ringtone service, the DTMF codes sent, the door end's call events and the frames
 * CanvasSurfaceView recorded.
 */
package landero.fasttelphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import doorstation.DoorStation;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
public class IncomingCallTest {

	private final DoorStation station = new DoorStation(Host.CAMERA_USER, Host.CAMERA_PASSWORD);
	private int port;
	private ft2100SipService service;
	private IncomingCallReceiver receiver;
	private IncomingCallActivity screen;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// posted is static, so frames from an earlier test would otherwise match.
		CanvasSurfaceView.posted.clear();
		port = station.start(0);
		Host.writeConfig(Host.config(port));
		service = Host.registeredService("127.0.0.1");
		// On a phone the service's receiver gets the broadcast with the service as its context;
		// here the test delivers it so.
		receiver = Host.incomingCallReceiver();
		// With the receiver unregistered, each announcement is handled only by the explicit
		// onReceive call in doorCalls.
		Host.app().unregisterReceiver(receiver);
	}

	@After
	public void tearDown() throws Exception {
		// Lets the screen's poll see the call gone and stop.
		Thread.sleep(800);
		Host.idle();
		station.stop();
	}

	private DoorEnd doorCalls(String user) throws Exception {
		// The user becomes the caller's user part, so "101" matches Front's tel=101.
		DoorEnd door = new DoorEnd(user, "127.0.0.1");
		door.call(Host.accountUri("127.0.0.1"));
		receiver.onReceive(service, Host.lastBroadcast("landero.fasttelphone.INCOMING_CALL"));
		// The screen is built from the very intent the receiver started, extras included.
		Intent opened = shadowOf(Host.app()).getNextStartedActivity();
		screen = Robolectric.buildActivity(IncomingCallActivity.class, opened).setup().get();
		return door;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		Host.idle();
	}

	@Test
	public void ringsShowsTheDoorsCameraAndAnswersOpensChangesCameraAndEnds() throws Exception {
		DoorEnd front = doorCalls("101");
		assertEquals("Door: Front", text(R.id.textDoorSelected));
		assertEquals("Camera: Porch", text(R.id.textCameraSelected));
		assertEquals(Arrays.asList(RingToneService.class.getName()), Host.startedServices());
		// Porch fills the width with 10 px bands above and below on the 320x240 surface. waitFor
		// is needed because drawing happens on the playback thread.
		assertTrue(Host.waitFor(() -> CanvasSurfaceView.drew(0, 10, 320, 220)));

		click(R.id.buttonAnswerCall);
		assertEquals(RingToneService.class.getName(),
				shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		// Answering is what makes the door end see the call established.
		assertEquals(Arrays.asList("established"), front.events);
		assertEquals(View.GONE, screen.findViewById(R.id.buttonAnswerCall).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonOpenDoor).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonOtherCamera).getVisibility());

		click(R.id.buttonOpenDoor);
		// Front's dtmf=5 is sent for opening.
		assertEquals(Arrays.asList(5), Host.dtmfSent());

		click(R.id.buttonOtherCamera);
		// posted is cleared once the camera list is open, so only frames drawn after the switch
		// can match.
		CanvasSurfaceView.posted.clear();
		((ListView) screen.findViewById(R.id.mainListView)).performItemClick(null, 1, 1);
		// Picking item 1, Garden, sends that camera's dtmf=3.
		assertEquals(Arrays.asList(5, 3), Host.dtmfSent());
		// Garden is scaled to the full height, 240, and 202 wide, then centred: (320 - 202) / 2 =
		// 59.
		assertTrue(Host.waitFor(() -> CanvasSurfaceView.drew(59, 0, 202, 240)));

		click(R.id.buttonEndCall);
		// Ending sends Front's endCallDtmf=7, and the door end then sees the call ended.
		assertEquals(Arrays.asList(5, 3, 7), Host.dtmfSent());
		assertEquals(Arrays.asList("established", "ended"), front.events);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aDoorTelWrittenAsUriMatchesAndTheScreenClosesWhenTheDoorHangsUp() throws Exception {
		// A tel written as a full SIP URI must still match caller 102.
		Host.writeConfig(Host.config(port).replace("tel=102", "tel=sip:102@127.0.0.1"));
		DoorEnd back = doorCalls("102");
		assertEquals("Door: Back", text(R.id.textDoorSelected));
		click(R.id.buttonAnswerCall);
		click(R.id.buttonOpenDoor);
		// Back configures no DTMF code, yet opening sends 2.
		assertEquals(Arrays.asList(2), Host.dtmfSent());

		// The door hangs up; the screen notices on its own thread, hence waitFor.
		back.call.endCall();
		assertTrue(Host.waitFor(() -> screen.isFinishing()));
	}

	@Test
	public void aDoorWhoseCameraIsNotConfiguredRingsAndOpens() throws Exception {
		// camera=9 matches no camera section, and the door's own dtmf=6 is used for opening.
		Host.writeConfig(Host.config(port).replace("tel=102\ncamera=2\n", "tel=102\ncamera=9\ndtmf=6\n"));
		doorCalls("102");
		assertEquals("Door: Back", text(R.id.textDoorSelected));
		click(R.id.buttonAnswerCall);
		click(R.id.buttonOpenDoor);
		assertEquals(Arrays.asList(6), Host.dtmfSent());
	}

	@Test
	public void aCallThatCannotBeTakenLeavesTheCallInProgressUp() throws Exception {
		DoorEnd front = doorCalls("101");
		click(R.id.buttonAnswerCall);
		// The same announcement again: its call is already taken.
		receiver.onReceive(service, Host.lastBroadcast("landero.fasttelphone.INCOMING_CALL"));
		Host.idle();
		assertEquals(Arrays.asList("established"), front.events);
		assertTrue(ft2100SipService.getSipCall().isInCall());
	}

	@Test
	public void theCameraListLeavesOutAnUnnamedCameraAndShowsThePickedOne() throws Exception {
		// Removing Porch's name leaves Garden as the only entry, so list position 0 is Garden.
		Host.writeConfig(Host.config(port).replace("name=Porch\n", ""));
		doorCalls("101");
		click(R.id.buttonAnswerCall);
		for (int pick = 0; pick < 2; pick++) {
			click(R.id.buttonOtherCamera);
			((ListView) screen.findViewById(R.id.mainListView)).performItemClick(null, 0, 0);
			assertEquals("Camera: Garden", text(R.id.textCameraSelected));
		}
		// Each pick sends Garden's 3, so picking twice sends it twice.
		assertEquals(Arrays.asList(3, 3), Host.dtmfSent());
	}

	@Test
	public void aCallerThatMatchesNoneOfAFullDoorTableCanOpenAndEnd() throws Exception {
		StringBuilder config = new StringBuilder(Host.config(port));
		// The doors section is cut off and replaced with 100 doors whose tel values run from 201
		// to 300, so caller 199 matches none.
		config.setLength(config.indexOf("[doors]"));
		config.append("[doors]\ncount=100\n");
		for (int n = 1; n <= 100; n++) {
			config.append("[door_" + n + "]\nname=Door " + n + "\ntel=" + (200 + n) + "\n");
		}
		Host.writeConfig(config.toString());
		DoorEnd door = doorCalls("199");
		click(R.id.buttonAnswerCall);
		click(R.id.buttonOtherCamera);
		((ListView) screen.findViewById(R.id.mainListView)).performItemClick(null, 0, 0);
		click(R.id.buttonOpenDoor);
		click(R.id.buttonEndCall);
		// With no door matched and Porch having no DTMF code, no code is sent at all.
		assertEquals(Arrays.asList(), Host.dtmfSent());
		assertEquals(Arrays.asList("established", "ended"), door.events);
	}

	@Test
	public void aCallerThatMatchesNoDoorShowsNoDoorAndNoVideo() throws Exception {
		doorCalls("199");
		// No door matched, so nothing follows the label.
		assertEquals("Door:", text(R.id.textDoorSelected));
		// The sleep gives any playback time to draw; an empty list shows that no video started.
		Thread.sleep(300);
		assertTrue(CanvasSurfaceView.posted.isEmpty());
		screen.findViewById(R.id.buttonEndCall).performClick();
		assertEquals(Arrays.asList(), Host.dtmfSent());
	}
}
