import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class INFINITY_CAPTURE implements PlugIn {

	/**
	 * This reads one byte at a time so nothing past the newline is consumed, because image data
	 * follows the header directly. It reads at most 1024 bytes and strips trailing whitespace,
	 * including a carriage return.
	 */
	private String readLine(InputStream is) throws IOException {
		byte b[] = new byte[1024];
		int i = 0;

		for (i = 0; i < b.length; i++) {
			if (is.read(b, i, 1) < 0)
				break;
			if (b[i] == 10)
				break;
		}

		return new String(b, 0, i).replaceAll("\\s+$", "");
	}

	@Override
	public void run(String arg) {
		Pattern p = Pattern
				.compile("@Image width=([0-9]+) height=([0-9]+) type=BMP");
		Matcher m = null;
		ServerSocket server = null;
		Socket client = null;
		ImageProcessor ip = null;
		int port = 35435;
		
		// start a socket listening on localhost for images, on the first free port in the range
		for (port = 35435; port < 36000; port++) {
			try {
				server = new ServerSocket(port, 5, InetAddress
						.getByName("localhost"));
				server.setSoTimeout(500);
			} catch (Exception ex) {
				continue;
			}

			break;
		}

		// The port only reaches 36000 when every port in the range failed to bind.
		if (port == 36000) {
			IJ.error("Infinity Error",
					"unable to communicate with INFINITY CAPTURE");
			return;
		}

		Process proc = null;

		// launch Infinity Capture!
		try {
			String cmd[] = { "open", "-W", "-a",
					"/Applications/INFINITY CAPTURE.app", "--args", "-port",
					Integer.toString(port) };

			proc = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			IJ.error("Infinity Error",
					"unable to launch INFINITY CAPTURE application");
			return;
		}
		// getting the image - waits  
		try {
			while (true) {
				// check to see if IC is still running
				try {
					// exitValue throws while the process still runs. With open -W the process
					// lasts as long as the application, so a return means the application has
					// exited.
					proc.exitValue();
					break;
				} catch (IllegalThreadStateException ie) {
				}

				// wait for a connection; the accept timeout lets the loop
				// recheck whether the application has exited
				try {
					client = server.accept();
				} catch (SocketTimeoutException t) {
					continue;
				}

				// got connection!
				InputStream is = client.getInputStream();

				// read line and check for quit
				String line = readLine(is);

				if (line.equals("@Quit"))
					break;

				// check for valid image format
				m = p.matcher(line);

				if (m.matches() == false) {
					IJ.error("Infinity Error",
							"unable to launch INFINITY CAPTURE application");
					break;
				}

				// get the image size
				int width = Integer.parseInt(m.group(1));
				int height = Integer.parseInt(m.group(2));
				byte bits[] = new byte[width * height * 3];
				
				// InputStream.read may return fewer bytes than requested, so this loops until all
				// width*height*3 bytes arrive. At end of stream it stops early and the rest of
				// bits stays zero.
				for(int bytesReadOffset = 0,bytesRemaining = width*height*3;
						bytesRemaining > 0;) {
						int bytesRead = is.read(bits, bytesReadOffset, bytesRemaining);
						if(bytesRead < 0) {
							break;
						}
						bytesReadOffset += bytesRead;
						bytesRemaining -= bytesRead;
				}
				

				ip = new ColorProcessor(width, height);

				// The ColorProcessor pixel array holds one packed RGB int per pixel. The first of
				// each three bytes goes to the red bits, so 0x12, 0x34, 0x56 becomes 0x123456.
				int pixels[] = (int[]) ip.getPixels();

				// get the data!
				for (int i = 0, tot = 0; i < (width * height); i++, tot += 3)
					pixels[i] = ((bits[0 + tot] & 0xFF) << 16)
							| ((bits[1 + tot] & 0xFF) << 8)
							| ((bits[2 + tot] & 0xFF));

				// show the image and close this connection
				new ImagePlus("INFINITY Image", ip).show();

				client.close();
				client = null;
			}
		} catch (IOException e) {
			IJ.error("Infinity Error",
					"error getting image from INFINITY CAPTURE: "
							+ e.toString());

		}
		try {
			server.close();
		} catch (IOException e) {
		}

		try {
			if(client != null)	    {
				client.close();
				}
		} catch (IOException e) {
		}
	}
}
