/*
 * Plays a camera stream by running one background thread per setSource call. The thread reads
 * frames from an MjpegInputStream and draws each scaled frame on the SurfaceView's holder, with an
 * optional frame-rate label. The UI thread and that thread share only the volatile flags, and the
 * playback thread reads those on every frame. stopPlayback clears playing and closes the stream,
 * so a blocked read throws and the thread ends.
 */
package landero.fasttelphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Plays a camera's MJPEG stream on the SurfaceView it is given: a thread reads frame after frame
 * and draws each on the surface's holder.
 */
public class MjpegView extends View {

	/** Scales each frame to fit the surface, keeping its proportions, centred. */
	public static final int SIZE_BEST_FIT = 4;

	private static final int FPS_TEXT_SIZE = 20;

	private final SurfaceHolder holder;
	private final Paint fpsPaint = new Paint();
	/**
	 * Kept so stopPlayback can close the stream the thread is reading.
	 */
	private MjpegInputStream source;
	private Thread playback;
	/**
	 * These flags are volatile because the playback thread reads them on every frame while setters
	 * run on other threads.
	 */
	private volatile boolean playing = false;
	private volatile int displayMode = SIZE_BEST_FIT;
	private volatile boolean showFps = false;

	public MjpegView(Context context, SurfaceView surfaceView) {
		super(context);
		holder = surfaceView.getHolder();
		fpsPaint.setColor(Color.WHITE);
		fpsPaint.setTextSize(FPS_TEXT_SIZE);
	}

	/** Starts playing source; a null source shows nothing. */
	public void setSource(MjpegInputStream source) {
		this.source = source;
		if (source == null) {
			return;
		}
		// playing must be true before the thread starts, or its loop would exit at once.
		playing = true;
		playback = new PlaybackThread(source);
		playback.start();
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public void showFps(boolean show) {
		showFps = show;
	}

	/** Stops the playback thread and closes the stream. */
	public void stopPlayback() {
		// Closing the stream is what ends a read blocked in readMjpegFrame: it throws into run's
		// catch. Clearing playing stops the loop between frames.
		playing = false;
		if (playback != null) {
			playback.interrupt();
		}
		if (source != null) {
			try {
				source.close();
			} catch (Exception e) {
			}
		}
	}

	/** Where a frame is drawn on a surface of the given size. */
	Rect destination(int frameWidth, int frameHeight, int surfaceWidth, int surfaceHeight) {
		if (displayMode != SIZE_BEST_FIT) {
			// In any other mode the frame is drawn at its own size from the top-left corner,
			// unscaled and possibly cropped.
			return new Rect(0, 0, frameWidth, frameHeight);
		}
		// The smaller ratio makes the frame fit both ways. For example, a 320x220 frame on a
		// 320x240 surface gets a scale of min(1, 1.09) = 1, so it is drawn 320x220 at (0,10).
		float scale = Math.min((float) surfaceWidth / frameWidth, (float) surfaceHeight / frameHeight);
		int width = Math.round(frameWidth * scale);
		int height = Math.round(frameHeight * scale);
		// The leftover space is split evenly, so the frame is centred, with integer division
		// rounding down.
		int left = (surfaceWidth - width) / 2;
		int top = (surfaceHeight - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}

	private class PlaybackThread extends Thread {
		private final MjpegInputStream stream;

		PlaybackThread(MjpegInputStream stream) {
			this.stream = stream;
		}

		@Override
		public void run() {
			int framesThisSecond = 0;
			int fps = 0;
			long secondStart = System.currentTimeMillis();
			try {
				while (playing) {
					Bitmap frame = stream.readMjpegFrame();
					// Every frame read counts toward the rate, including one that did not decode.
					framesThisSecond++;
					long now = System.currentTimeMillis();
					// Once per second, fps takes the count of frames read in that window; for
					// example, 12 frames in 1000 ms shows "12 fps" until the next update.
					if (now - secondStart >= 1000) {
						fps = framesThisSecond;
						framesThisSecond = 0;
						secondStart = now;
					}
					// A frame read just as playback stops is dropped rather than drawn on a
					// surface that may be going away.
					if (frame == null || !playing) {
						continue;
					}
					Canvas canvas = holder.lockCanvas();
					// No surface yet: this frame is skipped.
					if (canvas == null) {
						continue;
					}
					try {
						Rect dest = destination(frame.getWidth(), frame.getHeight(),
								canvas.getWidth(), canvas.getHeight());
						// The black fill clears the margins that best fit leaves around the frame.
						canvas.drawColor(Color.BLACK);
						canvas.drawBitmap(frame, null, dest, null);
						if (showFps) {
							canvas.drawText(fps + " fps", dest.left + 4, dest.top + FPS_TEXT_SIZE, fpsPaint);
						}
					} finally {
						// Posting in finally keeps the surface from staying locked if drawing
						// throws.
						holder.unlockCanvasAndPost(canvas);
					}
				}
			} catch (Exception e) {
				// The stream ended or was closed by stopPlayback.
			}
		}
	}
}
