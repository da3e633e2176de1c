/*
 * Moves video frames between pixel buffers and a byte stream of packed RGB rows. scale shrinks a
 * captured ARGB frame to the size chosen by ShareQuality.captureSize and gives the RGB bytes to a
 * sink. read parses an incoming text header, checks its limits, and rebuilds an opaque ARGB image
 * tagged with the sender id.
 */
package neutron.core.features.senden;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.DataInputStream;
import java.io.IOException;

import neutron.spi.port.ReplayFrameCapture;

public final class VideoFrame
{
	final String sid;
	public final BufferedImage image;

	private VideoFrame(String sid, BufferedImage image)
	{
		this.sid = sid;
		this.image = image;
	}

	static void scale(ReplayFrameCapture.Pixels frame, int maxHeight, GameReadback.Sink sink)
	{
		Dimension size = ShareQuality.captureSize(frame.width, frame.height, maxHeight);
		int width = size.width, height = size.height;
		byte[] rgb = new byte[width * height * 3];
		int i = 0;
		for(int y = 0; y < height; y++)
		{
			// Nearest-neighbour sampling picks one source pixel per output pixel; the long cast
			// keeps y × frame.height from overflowing.
			int row = (int)((long)y * frame.height / height) * frame.width;
			for(int x = 0; x < width; x++)
			{
				int pixel = frame.argb[row + (int)((long)x * frame.width / width)];
				rgb[i++] = (byte)(pixel >> 16);
				rgb[i++] = (byte)(pixel >> 8);
				rgb[i++] = (byte)pixel;
			}
		}
		sink.accept(width, height, rgb);
	}

	/// Reads one screen or camera frame of RGB rows into an ARGB image.
	static VideoFrame read(DataInputStream in, String header) throws IOException
	{
		// The header holds four space-separated fields: kind, sid, width and height. The -1 limit
		// keeps trailing empty fields, so a trailing space fails the count check.
		String[] parts = header.split(" ", -1);
		if(parts.length != 4 || !parts[1].matches("[A-Za-z0-9_-]{1,128}") || !parts[2].matches("[0-9]{1,4}") || !parts[3].matches("[0-9]{1,4}"))
			throw new IOException("Invalid screen frame header");
		int width = Integer.parseInt(parts[2]), height = Integer.parseInt(parts[3]);
		boolean tile = parts[0].equals("CAMFRAME");
		// Camera tiles are limited to 480×270 and all other frames to 2560×1440, which bounds the
		// allocation before any pixel data is read.
		if(width <= 0 || width > (tile ? 480 : 2560) || height <= 0 || height > (tile ? 270 : 1440))
			throw new IOException("Invalid screen dimensions");
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int[] pixels = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		byte[] row = new byte[width * 3];
		int index = 0;
		for(int y = 0; y < height; y++)
		{
			in.readFully(row);
			for(int x = 0; x < row.length; x += 3)
				pixels[index++] = 0xFF000000 | (row[x] & 255) << 16 | (row[x + 1] & 255) << 8 | row[x + 2] & 255;
		}
		return new VideoFrame(parts[1], image);
	}
}
