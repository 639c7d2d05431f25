// Stand-in for asl-native, the device's native screen server, which is not rebuilt here.
// It serves the pixels of a PNG as the screen, on localhost:42128, in the server's protocol:
// the client writes SCREEN, and gets "<width> <height> <bpp>", a 0 byte, then the pixels.
// It stands for the screen server of the device that the app runs on, here Robolectric's host,
// whose ARGB_8888 bitmaps hold each pixel as B, G, R, A: so it sends them in that order.
// The PNG is read again for each request, so it stands for what the screen shows now.
// Run: java stubs/asl-native/AslNative.java <screen.png>
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.imageio.ImageIO;

public class AslNative {
	private static final int PORT = 42128;
	private static final String REQUEST = "SCREEN";

	public static void main(String[] args) throws Exception {
		File screen = new File(args[0]);
		try (ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress())) {
			for (;;) {
				try (Socket s = server.accept()) {
					serve(s, screen);
				} catch (Exception e) {
					System.err.println("asl-native: " + e);
				}
			}
		}
	}

	private static void serve(Socket s, File screen) throws Exception {
		InputStream is = s.getInputStream();
		byte[] request = is.readNBytes(REQUEST.length());
		if (!REQUEST.equals(new String(request, "ASCII"))) {
			return; // a connect-only probe
		}
		BufferedImage img = ImageIO.read(screen);
		int w = img.getWidth();
		int h = img.getHeight();
		byte[] pixels = new byte[w * h * 4];
		int i = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int argb = img.getRGB(x, y);
				pixels[i++] = (byte) argb;
				pixels[i++] = (byte) (argb >> 8);
				pixels[i++] = (byte) (argb >> 16);
				pixels[i++] = (byte) (argb >>> 24);
			}
		}
		OutputStream os = s.getOutputStream();
		os.write((w + " " + h + " 32").getBytes("ASCII"));
		os.write(0);
		os.write(pixels);
		os.flush();
	}
}
