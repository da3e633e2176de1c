package neutron.core.features.senden;

import java.awt.Dimension;
import java.util.Map;

/**
 * Maps requested share settings onto a fixed 3×3 grid of heights (720, 1080, 1440) and frame rates
 * (15, 30, 60). Each cell has its own bitrate, stored in kbps and multiplied to bits per second.
 */
public final class ShareQuality
{
	private static final int[] HEIGHTS = { 720, 1080, 1440 }, RATES = { 15, 30, 60 };
	private static final int[][] KBPS = { { 2000, 3000, 4500 }, { 3500, 5000, 8000 }, { 6000, 9000, 14000 } };
	public static final ShareQuality DEFAULT = new ShareQuality(0, 0);
	public final int height, fps, bitrate;

	private ShareQuality(int resolution, int rate)
	{
		height = HEIGHTS[resolution];
		fps = RATES[rate];
		bitrate = KBPS[resolution][rate] * 1000;
	}

	public static ShareQuality from(Object height, Object fps)
	{
		int h = height instanceof Number n ? n.intValue() : 720;
		// Values snap down to a tier: height 1200 and fps 45 give 1080 at 30 fps with 5,000,000
		// bps. Frame rates may also be stored as the strings "30" or "60"; anything else means 15.
		int f = fps instanceof Number n ? n.intValue() : "60".equals(fps) ? 60 : "30".equals(fps) ? 30 : 15;
		return new ShareQuality(h >= 1440 ? 2 : h >= 1080 ? 1 : 0, f >= 60 ? 2 : f >= 30 ? 1 : 0);
	}

	public static void migrate(Map<String, Object> settings)
	{
		Object height = settings.get("Share height"), rate = settings.get("Share FPS");
		ShareQuality quality = from(height, rate);
		// Rewrites numeric values in the stored form: the height as the tier value in a double,
		// the frame rate as a string.
		if(height instanceof Number n && n.intValue() != quality.height) settings.put("Share height", (double)quality.height);
		if(rate instanceof Number) settings.put("Share FPS", String.valueOf(quality.fps));
	}

	ShareQuality nextHeight()
	{
		return from(height == 1440 ? 720 : height + 360, fps);
	}

	ShareQuality nextRate()
	{
		return from(height, fps == 60 ? 15 : fps * 2);
	}

	static Dimension captureSize(int width, int height, int maxHeight)
	{
		// Caps the height at maxHeight and the width at maxHeight×16/9, and never upscales. Both
		// sides are rounded down to even: 3440×1440 at 720 gives a factor of about 0.372, so
		// 1280×534.
		double factor = Math.min(1, Math.min(maxHeight / (double)height, maxHeight * 16D / 9D / width));
		return new Dimension(Math.max(1, (int)(width * factor) & ~1), Math.max(1, (int)(height * factor) & ~1));
	}
}
