// Stand-in for a Wi-Fi camera (a device, not rebuilt here): a small MJPEG HTTP server that serves, at
// /stream, multipart/x-mixed-replace JPEG frames that it draws itself, a solid colour that changes with
// each frame. Run: java stubs/MjpegCamera.java ADDRESS PORT
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;
import com.sun.net.httpserver.HttpServer;

public class MjpegCamera {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(args[0]), Integer.parseInt(args[1])), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/stream", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int frame = 0; ; frame++) {
                    BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
                    var graphics = image.createGraphics();
                    graphics.setColor(Color.getHSBColor(frame % 36 / 36f, 0.8f, 0.9f));
                    graphics.fillRect(0, 0, 160, 120);
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    ImageIO.write(image, "jpg", jpeg);
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    jpeg.writeTo(out);
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // the viewer went away
            }
        });
        server.start();
    }
}
