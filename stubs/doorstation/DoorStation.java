/*
 * Stand-in for the door station: the door system's HTTP server, which serves config.ini, and the
 * doors' IP cameras, which stream MJPEG behind HTTP Basic authentication. Tests and the start run
 * it on 127.0.0.1.
 */
package doorstation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * GET /config.ini serves the config file it is given (404 while it has none). Any other path is a
 * camera: to a client with the right user and password (401 otherwise) it streams JPEG frames
 * 160 pixels wide and 10 pixels high per character of the path ("/video.mjpg": 160x110), until
 * the client goes away.
 */
public class DoorStation implements HttpHandler {

    private static final String BOUNDARY = "frame";
    private static final int FRAME_WIDTH = 160;
    private static final int FRAME_INTERVAL_MS = 50;

    private final String cameraUser;
    private final String cameraPassword;
    private final AtomicInteger framesSent = new AtomicInteger();
    private volatile String configIni;
    private volatile boolean running;
    private HttpServer server;
    private ExecutorService executor;

    public DoorStation(String cameraUser, String cameraPassword) {
        this.cameraUser = cameraUser;
        this.cameraPassword = cameraPassword;
    }

    /** Listens on 127.0.0.1 at port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        running = true;
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    /** The config file to serve; null answers 404. */
    public void setConfigIni(String configIni) {
        this.configIni = configIni;
    }

    public int framesSent() {
        return framesSent.get();
    }

    public static int frameHeight(String path) {
        return 10 * path.length();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/config.ini")) {
                serveConfig(exchange);
            } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"camera\"");
                exchange.sendResponseHeaders(401, -1);
            } else {
                streamFrames(exchange, jpeg(FRAME_WIDTH, frameHeight(path)));
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private void serveConfig(HttpExchange exchange) throws IOException {
        String config = configIni;
        if (config == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = config.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private boolean authorized(String authorization) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (cameraUser + ":" + cameraPassword).getBytes(StandardCharsets.UTF_8));
        return expected.equals(authorization);
    }

    private void streamFrames(HttpExchange exchange, byte[] frame) throws IOException {
        exchange.getResponseHeaders().add("Content-Type",
                "multipart/x-mixed-replace; boundary=" + BOUNDARY);
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        String partHeader = "--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: "
                + frame.length + "\r\n\r\n";
        while (running) {
            out.write(partHeader.getBytes(StandardCharsets.US_ASCII));
            out.write(frame);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            framesSent.incrementAndGet();
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static byte[] jpeg(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.DARK_GRAY);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.ORANGE);
        graphics.fillOval(width / 4, height / 4, width / 2, height / 2);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
