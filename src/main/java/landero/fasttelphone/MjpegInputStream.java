/*
 * Reads JPEG frames out of an MJPEG HTTP stream and decodes each into a Bitmap. read opens the
 * connection, adding Basic authentication when a login is given, and wraps the response body.
 * readMjpegFrame then scans one part's header for the JPEG start marker and copies the image
 * either by its declared length or up to its end marker. Each call consumes exactly one part from
 * the shared buffered stream, so frames must be read one after another from one thread.
 */
package landero.fasttelphone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An IP camera's MJPEG stream (multipart/x-mixed-replace), read one JPEG frame at a time.
 */
public class MjpegInputStream extends DataInputStream {

	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int MARKER = 0xFF;
	private static final int START_OF_IMAGE = 0xD8;
	private static final int END_OF_IMAGE = 0xD9;
	private static final Pattern CONTENT_LENGTH = Pattern.compile(
			"content-length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

	public MjpegInputStream(InputStream in) {
		// Buffering matters because readMjpegFrame reads one byte at a time while it scans for
		// markers.
		super(new BufferedInputStream(in));
	}

	/**
	 * Opens the camera's stream at url, with login and password as HTTP Basic authentication when
	 * a login is given. Returns null when the camera can't be reached or refuses the login.
	 */
	public static MjpegInputStream read(String ipAddress, String url, String login, String password) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			// A null or empty login sends no Authorization header at all.
			if (login != null && login.length() > 0) {
				String credentials = login + ":" + password;
				connection.setRequestProperty("Authorization", "Basic "
						+ Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			// Errors such as a refused connection or an HTTP error status surface here as
			// IOException, which the catch turns into null.
			return new MjpegInputStream(connection.getInputStream());
		} catch (IOException e) {
			android.util.Log.w("MjpegInputStream", "cannot open " + url + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Reads the next frame: the part's header up to the JPEG start marker, then the JPEG itself,
	 * Content-Length bytes long when the header gives it, else up to its end marker.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int previous = 0;
		int current = readUnsignedByte();
		// The loop stops right after the bytes 0xFF then 0xD8, so the header keeps the 0xFF but
		// not the 0xD8. End of stream makes readUnsignedByte throw EOFException.
		while (!(previous == MARKER && current == START_OF_IMAGE)) {
			header.write(current);
			previous = current;
			current = readUnsignedByte();
		}

		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// Both marker bytes were consumed by the scan, so they are written back to make the JPEG
		// start with FF D8.
		frame.write(MARKER);
		frame.write(START_OF_IMAGE);
		// ISO-8859-1 maps each byte to one char, so the header text matches the bytes exactly.
		Matcher length = CONTENT_LENGTH.matcher(header.toString("ISO-8859-1"));
		if (length.find()) {
			// Two bytes are subtracted because the start marker is already in frame; for example,
			// Content-Length: 5000 reads 4998 more bytes. readFully blocks until all of them
			// arrive or throws EOFException.
			byte[] rest = new byte[Integer.parseInt(length.group(1)) - 2];
			readFully(rest);
			frame.write(rest);
		} else {
			// Without a length, bytes are copied up to and including the FF D9 end marker.
			previous = 0;
			do {
				current = readUnsignedByte();
				frame.write(current);
				if (previous == MARKER && current == END_OF_IMAGE) {
					break;
				}
				previous = current;
			} while (true);
		}
		byte[] jpeg = frame.toByteArray();
		// The result is null when the bytes don't decode, and MjpegView skips such frames.
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}
}
