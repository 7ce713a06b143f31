/*
 * A Robolectric shadow that stands in for SurfaceView so tests can check what the playback thread
 * drew. Each lockCanvas hands out a fresh canvas over a bitmap. Each post records that canvas's
 * drawing description in a static list, which drew searches.
 */
package landero.fasttelphone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Gives each SurfaceView a 320x240 surface: its holder locks a Canvas over a Bitmap and keeps
 * what was drawn on each posted canvas.
 */
@Implements(SurfaceView.class)
public class CanvasSurfaceView extends ShadowSurfaceView {

	static final int WIDTH = 320;
	static final int HEIGHT = 240;
	/**
	 * The list is static, so it outlives a test and must be cleared in setup. It is a
	 * CopyOnWriteArrayList because the playback thread adds to it while the test thread iterates.
	 */
	static final List<String> posted = new CopyOnWriteArrayList<String>();

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			// A new bitmap on each lock means nothing drawn earlier carries into the next
			// description.
			return new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posted.add(shadowOf(canvas).getDescription());
		}
	};

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	/** Whether a posted frame was drawn at that place and size. */
	static boolean drew(int left, int top, int width, int height) {
		// Matches the text the shadow canvas records for a bitmap drawn into a destination rect;
		// for example, drew(0,10,320,220) looks for " at (0,10) with height=220 and width=320".
		String frame = " at (" + left + "," + top + ") with height=" + height + " and width=" + width;
		for (String description : posted) {
			if (description.contains(frame)) {
				return true;
			}
		}
		return false;
	}
}
