package landero.fasttelphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.sip.SipManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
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
public class OutgoingCallTest {

	private final DoorStation station = new DoorStation(Host.CAMERA_USER, Host.CAMERA_PASSWORD);
	private int port;
	private DoorEnd front;
	private FT2100Client_Configurator main;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		CanvasSurfaceView.posted.clear();
		// The port returned here must be in the config before setupActivity runs, because the
		// activity reads the config when it is set up.
		port = station.start(0);
		Host.writeConfig(Host.config(port));
		Host.registeredService("127.0.0.1");
		front = new DoorEnd("101", "127.0.0.1");
		main = Robolectric.setupActivity(FT2100Client_Configurator.class);
	}

	@After
	public void tearDown() {
		station.stop();
	}

	/**
	 * Clicks the door button at this index, then idles so that the callbacks the call posted reach
	 * the screen.
	 */
	private void callDoor(int index) {
		((LinearLayout) main.findViewById(R.id.DoorsVLayout)).getChildAt(index).performClick();
		Host.idle();
	}

	private void callFrontAndAnswer() throws Exception {
		callDoor(0);
		// Answering only works from the callee's end of the call. Answering posts
		// onCallEstablished to both ends, and the idle that follows delivers it.
		front.take().answerCall(30);
		Host.idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private boolean selectorShows(int doors) {
		LinearLayout selector = (LinearLayout) main.findViewById(R.id.DoorsVLayout);
		return selector != null && selector.getChildCount() == doors;
	}

	@Test
	public void callsTheDoorShowsItsCameraAndRingsBackUntilAnswered() throws Exception {
		callDoor(0);
		assertEquals("sip:101@127.0.0.1", ft2100SipService.getSipCall().getPeerProfile().getUriString());
		assertEquals(Arrays.asList(RingBackToneService.class.getName()), Host.startedServices());
		assertEquals("Door:Front", text(R.id.textDoorSelected));
		assertEquals("Camera:Porch", text(R.id.textCameraSelected));
		// Developer mode is off, so the keypad button stays hidden. The rectangle checked next
		// reads as x, y, width and height. The 160x110 frame is scaled by min(320/160, 240/110) =
		// 2 to 320x220, which leaves (240 - 220) / 2 = 10 above it.
		assertEquals(View.GONE, main.findViewById(R.id.buttonKeyboardCall).getVisibility());
		// Porch's frames are 160x110: fitted to the 320x240 surface, centred.
		assertTrue(Host.waitFor(() -> CanvasSurfaceView.drew(0, 10, 320, 220)));

		front.take().answerCall(30);
		Host.idle();
		assertEquals(RingBackToneService.class.getName(),
				shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(ft2100SipService.getSipCall().isInCall());
		assertEquals(Arrays.asList("established"), front.events);
	}

	@Test
	public void opensTheDoorWithItsCodeAndEndsTheCallWithItsEndCode() throws Exception {
		callFrontAndAnswer();
		main.findViewById(R.id.buttonOpenDoor).performClick();
		// Door 101's open code is 5. Its end code, 7, follows when the call is ended.
		assertEquals(Arrays.asList(5), Host.dtmfSent());

		main.findViewById(R.id.buttonEndCall).performClick();
		Host.idle();
		assertEquals(Arrays.asList(5, 7), Host.dtmfSent());
		assertEquals(Arrays.asList("established", "ended"), front.events);
		assertTrue(selectorShows(2));
	}

	@Test
	public void aDoorWithoutCodesOpensWith2AndEndsWith9() throws Exception {
		DoorEnd back = new DoorEnd("102", "127.0.0.1");
		callDoor(1);
		back.take().answerCall(30);
		Host.idle();
		main.findViewById(R.id.buttonOpenDoor).performClick();
		main.findViewById(R.id.buttonEndCall).performClick();
		assertEquals(Arrays.asList(2, 9), Host.dtmfSent());
	}

	@Test
	public void otherCameraListsTheCamerasAndShowsThePickedOne() throws Exception {
		callFrontAndAnswer();
		main.findViewById(R.id.buttonOtherCamera).performClick();
		ListView cameras = (ListView) main.findViewById(R.id.mainListView);
		assertEquals(2, cameras.getAdapter().getCount());
		assertEquals("Garden", cameras.getAdapter().getItem(1));

		CanvasSurfaceView.posted.clear();
		cameras.performItemClick(null, 1, 1);
		assertEquals(Arrays.asList(3), Host.dtmfSent());
		// The frames were cleared before the pick, so only frames drawn after the switch count.
		// Garden's 160x190 frame is scaled by 240/190 ≈ 1.26 to about 202x240, which leaves (320 -
		// 202) / 2 = 59 on the left.
		assertEquals("Camera:Garden", text(R.id.textCameraSelected));
		// Garden's frames are 160x190.
		assertTrue(Host.waitFor(() -> CanvasSurfaceView.drew(59, 0, 202, 240)));
	}

	@Test
	public void whenTheDoorDeclinesTheBusyTonePlaysAndTheSelectorComesBack() throws Exception {
		callDoor(0);
		front.take().endCall();
		assertTrue(Host.waitFor(() -> selectorShows(2)));
		assertTrue(Host.startedServices().contains(busyToneService.class.getName()));
	}

	@Test
	public void readyToCallOnTheSipStacksOwnThreadGivesBackTheSelector() throws Exception {
		callDoor(0);
		// The device's SIP stack calls the listener on a thread of its own.
		Thread stack = new Thread(() -> main.listener.onReadyToCall(main.call));
		stack.start();
		stack.join();
		assertTrue(Host.waitFor(() -> selectorShows(2)));
	}

	@Test
	public void aDoorThatCannotBeReachedGivesBackTheSelector() throws Exception {
		// Door 102 is off line, whatever an earlier test left open.
		SipManager.newInstance(Host.app()).close("sip:102@127.0.0.1");
		// With 102 closed, makeAudioCall finds no open peer and posts onError with code -1. That
		// must bring the door buttons back and leave no call in progress.
		callDoor(1);
		assertTrue(selectorShows(2));
		assertFalse(ft2100SipService.getSipCall().isInCall());
	}

	@Test
	public void wrongCameraCredentialsDrawNothing() throws Exception {
		Host.writeConfig(Host.config(port).replace("password=" + Host.CAMERA_PASSWORD, "password=wrong"));
		main = Robolectric.setupActivity(FT2100Client_Configurator.class);
		callDoor(0);
		assertEquals("Camera:Porch", text(R.id.textCameraSelected));
		// This is a fixed wait because waitFor cannot show that something never happens. After 300
		// ms nothing has been drawn and the station has sent no frame.
		Thread.sleep(300);
		assertTrue(CanvasSurfaceView.posted.isEmpty());
		assertEquals(0, station.framesSent());
	}

	@Test
	public void theKeypadSendsOneCodePerKeyDuringTheCallAndItsReturnRestartsTheVideo() throws Exception {
		// Developer mode, together with this password setting, makes the keypad button visible,
		// and the next assertion checks that.
		Host.setting("dev_mode_password", "HiddenKeyboard");
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("developper_mode", true).commit();
		callDoor(0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonKeyboardCall).getVisibility());
		main.findViewById(R.id.buttonKeyboardCall).performClick();
		Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
		numPad keypad = Robolectric.buildActivity(numPad.class, opened).setup().get();
		keypad.findViewById(R.id.Digit1).performClick();
		assertEquals(Arrays.asList(), Host.dtmfSent());

		front.take().answerCall(30);
		Host.idle();
		for (int key : new int[] { R.id.Digit5, R.id.DigitStar, R.id.DigitHash, R.id.Digit00 }) {
			keypad.findViewById(key).performClick();
		}
		// Star maps to 10, hash to 11, and the 00 key to the single code 0.
		assertEquals(Arrays.asList(5, 10, 11, 0), Host.dtmfSent());

		keypad.findViewById(R.id.Retour).performClick();
		assertTrue(keypad.isFinishing());
		assertEquals(1, shadowOf(keypad).getResultCode());
		CanvasSurfaceView.posted.clear();
		// Hands the keypad's result code 1 back to the main screen, which draws frames again.
		// Earlier frames were cleared so that only new ones count.
		shadowOf(main).receiveResult(opened, 1, null);
		assertTrue(Host.waitFor(() -> CanvasSurfaceView.drew(0, 10, 320, 220)));
	}

	@Test
	public void sendsTheDtmfLettersAsCodes12To15() throws Exception {
		callFrontAndAnswer();
		main.SendDtmfFromCode("abcdABCD");
		// Lower and upper case both map a to 12 through d to 15, one code per letter.
		assertEquals(Arrays.asList(12, 13, 14, 15, 12, 13, 14, 15), Host.dtmfSent());
	}
}
