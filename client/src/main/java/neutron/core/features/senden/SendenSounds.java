/*
 * Plays short notification sounds for chat and call events on a single background thread, so
 * callers never wait on audio loading. play and preview both pass through queue, which checks the
 * shared settings, mute flags and volume, then drops repeats of the same event within 250 ms
 * before handing the event to the executor. The worker in open loads one of two bundled WAV files,
 * changes the pitch through the sample rate, and scales the loudness. It then swaps the new clip
 * in as current under the object lock, so at most one sound plays at a time. close stops the
 * executor and closes the current clip, after which nothing new is queued.
 */
package neutron.core.features.senden;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

final class SendenSounds implements Closeable
{
	enum Event
	{
		/**
		 * Several events share one setting key and one sound file and differ only by pitch, which
		 * multiplies the playback sample rate: 1.2 plays a fifth faster and higher, 0.75 plays
		 * slower and lower.
		 */
		MESSAGE("soundNewMsg", false, 1F), MENTION("soundNewMsg", false, 1.2F), INCOMING("soundIncomingRing", true, 1F), OUTGOING("soundOutgoingCall", true, 0.86F),
		CONNECT("soundCallState", false, 1.15F), END("soundCallState", false, 0.78F), MUTE("soundMicToggle", false, 0.82F), UNMUTE("soundMicToggle", false, 1.12F),
		DEAFEN("soundDeafenToggle", false, 0.72F), UNDEAFEN("soundDeafenToggle", false, 1.22F), SHARE("soundScreenShare", false, 1.28F),
		STOP_SHARE("soundScreenShare", false, 0.88F), JOIN("soundUserJoinLeave", false, 1.35F), LEAVE("soundUserJoinLeave", false, 0.75F);

		final String setting;
		final boolean call;
		final float pitch;

		Event(String setting, boolean call, float pitch)
		{
			this.setting = setting;
			this.call = call;
			this.pitch = pitch;
		}
	}

	/**
	 * One event per setting key, in the same order as the first eight entries of KEYS, so index i
	 * previews the sound that KEYS[i] toggles; "soundDisableAll" has no preview.
	 */
	static final Event[] PREVIEWS =
	{ Event.MESSAGE, Event.INCOMING, Event.OUTGOING, Event.CONNECT, Event.MUTE, Event.DEAFEN, Event.SHARE, Event.JOIN };

	/**
	 * KEYS and LABELS are parallel arrays matched by index.
	 */
	static final String[] KEYS =
	{ "soundNewMsg", "soundIncomingRing", "soundOutgoingCall", "soundCallState", "soundMicToggle", "soundDeafenToggle", "soundScreenShare", "soundUserJoinLeave",
			"soundDisableAll" };

	static final String[] LABELS =
	{ "New Message", "Incoming Ring", "Outgoing Call", "Call Connect / Disconnect", "Mute / Unmute", "Deafen / Undeafen", "Screen Share", "User Join / Leave",
			"Disable All Sounds" };

	volatile Map<?, ?> settings = Collections.emptyMap();
	volatile boolean enabled = true;
	volatile boolean dnd;
	volatile Path options;
	private final Map<Event, Long> last = new EnumMap<>(Event.class);

	/**
	 * A missing or non-Boolean value counts as on for ordinary keys but off for "soundDisableAll",
	 * so an empty settings map leaves every sound enabled.
	 */
	boolean selected(String setting)
	{
		return "soundDisableAll".equals(setting) ? Boolean.TRUE.equals(settings.get(setting)) : !Boolean.FALSE.equals(settings.get(setting));
	}

	private boolean audible(Event event, boolean preview)
	{
		// A preview skips only the per-event toggle; the global switches, do-not-disturb, zero
		// volume and "Disable all" still silence it.
		return enabled && !dnd && volume > 0 && !selected("soundDisableAll") && (preview || selected(event.setting));
	}

	/**
	 * Returns the product of the master and voice levels found in the options file, or 1 when
	 * there is no file. If a key appears twice, the last line wins: master 0.5 and voice 0.8 give
	 * 0.4.
	 */
	static float categoryGain(Path options) throws IOException
	{
		if(options == null || !Files.exists(options)) return 1F;
		float master = 1F, voice = 1F;
		try(BufferedReader reader = Files.newBufferedReader(options))
		{
			for(String line; (line = reader.readLine()) != null;)
			{
				if(line.startsWith("soundCategory_master:")) master = level(line);
				if(line.startsWith("soundCategory_voice:")) voice = level(line);
			}
		}
		return master * voice;
	}

	private static float level(String line)
	{
		try
		{
			// parseFloat trims whitespace, so "soundCategory_voice: 0.8" gives 0.8. A value
			// outside 0 to 1 is clamped, and NaN, infinity or unparsable text mutes the category.
			float value = Float.parseFloat(line.substring(line.indexOf(':') + 1));
			return java.lang.Float.isFinite(value) ? Math.min(1F, Math.max(0F, value)) : 0;
		}
		catch(NumberFormatException invalid)
		{
			return 0;
		}
	}

	/**
	 * With at most one worker and a queue of one, one sound can load while one waits; any further
	 * request is silently discarded. The idle thread exits after 10 seconds and is recreated on
	 * demand.
	 */
	private final ThreadPoolExecutor player = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), task ->
	{
		Thread thread = new Thread(task, "Neutron Senden sounds");
		thread.setDaemon(true);
		thread.setContextClassLoader(null);
		return thread;
	}, new ThreadPoolExecutor.DiscardPolicy());
	private Clip current;
	private boolean closed;
	volatile int volume = 100;

	void play(Event event)
	{
		queue(event, false);
	}

	void preview(Event event)
	{
		queue(event, true);
	}

	private synchronized void queue(Event event, boolean preview)
	{
		if(closed || !audible(event, preview)) return;
		long now = System.nanoTime();
		Long recent = last.get(event);
		// Per-event throttle: a MESSAGE at 0 ms plays, one at 100 ms is dropped, and one at 300 ms
		// plays. Other events keep their own timestamps.
		if(recent != null && now - recent < 250_000_000L) return;
		last.put(event, now);
		player.execute(() -> open(event, preview));
	}

	private void open(Event event, boolean preview)
	{
		String name = event.call ? "call" : "message";
		Clip next = null;
		try(InputStream resource = getClass().getResourceAsStream("/neutron/senden/sounds/" + name + ".wav"))
		{
			if(resource == null) return;
			try(AudioInputStream input = AudioSystem.getAudioInputStream(new BufferedInputStream(resource)))
			{
				next = AudioSystem.getClip();
				// Combines the user volume with the options file: volume 100 with category gain
				// 0.4 gives 40, and scale multiplies each sample by 40/100.
				int gain = Math.round(volume * categoryGain(options));
				if(gain == 0) return;
				AudioFormat source = input.getFormat();
				AudioFormat playback = new AudioFormat(source.getSampleRate() * event.pitch, 16, source.getChannels(), true, false);
				// Math.toIntExact throws if the byte count exceeds an int; like every failure
				// here, it ends in the catch, and finally closes the unused clip.
				int size = Math.toIntExact(input.getFrameLength() * source.getFrameSize());
				byte[] pcm = new byte[size];
				new DataInputStream(input).readFully(pcm);
				if(gain < 100) scale(pcm, gain);
				next.open(playback, pcm, 0, pcm.length);
			}
			Clip clip = next;
			clip.addLineListener(line ->
			{
				if(line.getType() == LineEvent.Type.STOP) finished(clip);
			});
			synchronized(this)
			{
				// Settings may change while the file loads, so audibility is checked again under
				// the lock before the clip replaces and closes the previous one. Clearing next
				// hands ownership to current so finally does not close it.
				if(!closed && audible(event, preview))
				{
					Clip previous = current;
					current = clip;
					if(previous != null) previous.close();
					clip.start();
					next = null;
				}
			}
		}
		catch(Exception e)
		{
			/* Playback failures are ignored. */
		}
		finally
		{
			if(next != null) next.close();
		}
	}

	static void scale(byte[] pcm, int percent)
	{
		for(int i = 0; i < pcm.length; i += 2)
		{
			// Reads each pair as a signed little-endian 16-bit sample and writes it back in the
			// same order; the short cast restores the sign before scaling.
			int sample = (short)((pcm[i] & 255) | (pcm[i + 1] << 8));
			sample = sample * percent / 100;
			pcm[i] = (byte)sample;
			pcm[i + 1] = (byte)(sample >> 8);
		}
	}

	/**
	 * Closes a clip that stopped on its own only if it is still current; a clip already replaced
	 * was closed by open.
	 */
	private synchronized void finished(Clip clip)
	{
		if(clip == current)
		{
			current = null;
			clip.close();
		}
	}

	@Override
	public synchronized void close()
	{
		closed = true;
		player.shutdownNow();
		if(current != null)
		{
			current.close();
			current = null;
		}
	}
}
