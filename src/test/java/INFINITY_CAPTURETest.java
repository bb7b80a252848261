import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.macro.Interpreter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import javax.imageio.ImageIO;

import org.junit.Test;

public class INFINITY_CAPTURETest {

	private int pixel(int n, int x, int y) {
		return (0x123456 * (x + 1) + 0x0F1E2D * (y + 1) + 0x404040 * n) & 0xFFFFFF;
	}

	/**
	 * Runs the plugin as ImageJ does, with the stand-in of stubs/ sending two images of different
	 * sizes. The first port of the range is taken, so the plugin must bind and hand on the next.
	 */
	@Test(timeout = 60000)
	public void showsEachImageSent() throws Exception {
		int sizes[][] = { { 3, 2 }, { 2, 5 } };
		File dir = new File(System.getenv("INFINITY_CAPTURE_IMAGES"));
		dir.mkdirs();
		for (int n = 0; n < sizes.length; n++) {
			BufferedImage bi = new BufferedImage(sizes[n][0], sizes[n][1], BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < sizes[n][1]; y++)
				for (int x = 0; x < sizes[n][0]; x++)
					bi.setRGB(x, y, pixel(n, x, y));
			ImageIO.write(bi, "png", new File(dir, n + ".png"));
		}

		Interpreter.batchMode = true;
		try (ServerSocket taken = new ServerSocket(35435, 5, InetAddress.getByName("localhost"))) {
			IJ.runPlugIn("INFINITY_CAPTURE", "");
		}

		int ids[] = WindowManager.getIDList();
		assertEquals(sizes.length, ids.length);
		for (int n = 0; n < sizes.length; n++) {
			ImagePlus imp = WindowManager.getImage(ids[n]);
			assertEquals("INFINITY Image", imp.getTitle());
			assertEquals(ImagePlus.COLOR_RGB, imp.getType());
			assertEquals(sizes[n][0], imp.getWidth());
			assertEquals(sizes[n][1], imp.getHeight());
			for (int y = 0; y < sizes[n][1]; y++)
				for (int x = 0; x < sizes[n][0]; x++)
					assertEquals(pixel(n, x, y), imp.getProcessor().getPixel(x, y) & 0xFFFFFF);
		}
	}

	/**
	 * A header line that the application ends by closing the stream, with no newline, is read as
	 * far as it goes, so an @Quit sent that way still ends the capture.
	 */
	@Test
	public void readsLineCutOffByEndOfStream() throws Exception {
		Method readLine = INFINITY_CAPTURE.class.getDeclaredMethod("readLine", InputStream.class);
		readLine.setAccessible(true);
		assertEquals("@Quit", readLine.invoke(new INFINITY_CAPTURE(),
				new ByteArrayInputStream("@Quit".getBytes("US-ASCII"))));
	}
}
