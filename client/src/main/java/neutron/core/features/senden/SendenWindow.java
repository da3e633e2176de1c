/*
 * Keeps the floating Senden window's position and size as fractions of the screen, so a saved
 * layout fits any resolution. load and save move those fractions to and from a "sendenWindow"
 * entry in a GUI settings map. layout computes pixel bounds every frame and shows a drag in
 * progress. press starts a move or an edge resize, and release stores the result as new fractions.
 * A change of screen size or minimum size cancels an active drag.
 */
package neutron.core.features.senden;

import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.portable.ui.PixelRect;

public final class SendenWindow
{
	private static final String PREFERENCE = "sendenWindow";
	static final int TITLE_HEIGHT = 24;
	private PixelRect fractions;
	private PixelRect start;
	private PixelRect bounds = new PixelRect(0, 0, 0, 0);
	private int screenWidth, screenHeight;
	private int edgeX, edgeY;
	private float minWidth, minHeight;
	private float pressX, pressY;

	public void load(Map<?, ?> gui)
	{
		cancel();
		fractions = null;
		Object saved = gui.get(PREFERENCE);
		// Any missing or out-of-range field discards the whole saved layout, which falls back to
		// the centred default.
		if(!(saved instanceof Map<?, ?> values)) return;
		float x = fraction(values.get("x")), y = fraction(values.get("y"));
		float w = fraction(values.get("width")), h = fraction(values.get("height"));
		if(x >= 0 && y >= 0 && w > 0 && h > 0) fractions = new PixelRect(x, y, w, h);
	}

	private static float fraction(Object stored)
	{
		float value = stored instanceof Number number ? number.floatValue() : -1;
		return value >= 0 && value <= 1 ? value : -1;
	}

	public void save(Map<String, Object> gui)
	{
		if(fractions == null)
		{
			gui.remove(PREFERENCE);
			return;
		}
		Map<String, Object> saved = new LinkedHashMap<>();
		saved.put("x", (double)fractions.x);
		saved.put("y", (double)fractions.y);
		saved.put("width", (double)fractions.width);
		saved.put("height", (double)fractions.height);
		gui.put(PREFERENCE, saved);
	}

	PixelRect layout(int width, int height, float scale, float mx, float my)
	{
		// The minimum is 360×344 scaled, but never more than 90% of the screen.
		float minimumW = Math.min(width * 0.9F, 360 * scale), minimumH = Math.min(height * 0.9F, 344 * scale);
		if(width != screenWidth || height != screenHeight || minimumW != minWidth || minimumH != minHeight) cancel();
		screenWidth = width;
		screenHeight = height;
		minWidth = minimumW;
		minHeight = minimumH;
		// During a drag, the mouse position drives the bounds live instead of the stored
		// fractions.
		if(start != null) return drag(mx, my);
		float w = Math.round(clamp(width * (fractions == null ? 0.7F : fractions.width), minWidth, width));
		float h = Math.round(clamp(height * (fractions == null ? 0.75F : fractions.height), minHeight, height));
		// Default is centred: on a 1000-wide screen the width is 700 and x is 150. A saved x is
		// clamped so the window stays fully on screen.
		float x = fractions == null ? (width - w) / 2 : fractions.x * width;
		float y = fractions == null ? (height - h) / 2 : fractions.y * height;
		bounds = new PixelRect(Math.round(clamp(x, 0, width - w)), Math.round(clamp(y, 0, height - h)), w, h);
		return bounds;
	}

	boolean press(float x, float y, float scale)
	{
		if(!bounds.contains(x, y)) return false;
		float grip = 5 * scale;
		// Each axis gets -1 for the near edge, 1 for the far edge, or 0 within grip pixels, so
		// corners resize both axes.
		edgeX = edge(x - bounds.x, bounds.width, grip);
		edgeY = edge(y - bounds.y, bounds.height, grip);
		// Presses in the body below the title bar fall through to the window contents; the title
		// bar starts a move.
		if(edgeX == 0 && edgeY == 0 && y >= bounds.y + TITLE_HEIGHT * scale) return false;
		start = bounds;
		pressX = x;
		pressY = y;
		return true;
	}

	private static int edge(float offset, float extent, float grip)
	{
		return offset < grip ? -1 : offset >= extent - grip ? 1 : 0;
	}

	private PixelRect drag(float x, float y)
	{
		float dx = x - pressX, dy = y - pressY;
		float left = start.x, top = start.y, right = left + start.width, bottom = top + start.height;
		if(edgeX == 0 && edgeY == 0)
		{
			bounds = new PixelRect(clamp(left + dx, 0, screenWidth - start.width), clamp(top + dy, 0, screenHeight - start.height), start.width, start.height);
		}
		else
		{
			// Resizing never shrinks below the minimum, or below the starting size if the window
			// was already smaller, and only the grabbed edges move.
			if(edgeX < 0) left = clamp(left + dx, 0, right - Math.min(minWidth, start.width));
			if(edgeX > 0) right = clamp(right + dx, left + Math.min(minWidth, start.width), screenWidth);
			if(edgeY < 0) top = clamp(top + dy, 0, bottom - Math.min(minHeight, start.height));
			if(edgeY > 0) bottom = clamp(bottom + dy, top + Math.min(minHeight, start.height), screenHeight);
			bounds = new PixelRect(left, top, right - left, bottom - top);
		}
		return bounds;
	}

	boolean release(float x, float y)
	{
		if(start == null) return false;
		drag(x, y);
		boolean changed = bounds.x != start.x || bounds.y != start.y || bounds.width != start.width || bounds.height != start.height;
		// Stores fractions only when the bounds really changed, so a plain click on the title bar
		// keeps the saved layout.
		if(changed) fractions = new PixelRect(bounds.x / screenWidth, bounds.y / screenHeight, bounds.width / screenWidth, bounds.height / screenHeight);
		cancel();
		return changed;
	}

	void cancel()
	{
		start = null;
	}

	private static float clamp(float value, float min, float max)
	{
		return Math.max(min, Math.min(value, max));
	}
}
