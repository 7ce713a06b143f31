/*
 * Builds a two-part multipart MJPEG byte stream in memory and checks that MjpegInputStream decodes
 * each part to a Bitmap of the right size, then throws EOFException once the data after the last
 * boundary runs out.
 */
package landero.fasttelphone;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MjpegInputStreamTest {

	/**
	 * ImageIO encodes an all-black RGB image of this size, so a decoded frame can only be checked
	 * on its width and height.
	 */
	private static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	@Test(expected = EOFException.class)
	public void readsFramesWithAndWithoutContentLengthUntilTheStreamEnds() throws Exception {
		byte[] first = jpeg(40, 30);
		byte[] second = jpeg(20, 50);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + first.length + "\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		stream.write(first);
		// This part has no Content-Length header, so the only thing that marks its end is the
		// boundary that follows.
		stream.write("\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		stream.write(second);
		stream.write("\r\n--frame\r\n".getBytes(StandardCharsets.US_ASCII));

		MjpegInputStream frames = new MjpegInputStream(new ByteArrayInputStream(stream.toByteArray()));
		Bitmap frame = frames.readMjpegFrame();
		assertEquals(40, frame.getWidth());
		assertEquals(30, frame.getHeight());
		frame = frames.readMjpegFrame();
		assertEquals(20, frame.getWidth());
		assertEquals(50, frame.getHeight());
		// Only the closing boundary is left, so this third read must throw the EOFException that
		// the annotation expects.
		frames.readMjpegFrame();
	}
}
