/*
 * Stand-in for the game, not part of it: puts key and mouse events into LWJGL 2's own event
 * queues (the private readBuffer of Keyboard and Mouse, in their event layouts), so the game loop
 * and every hook read them through Keyboard.next() and Mouse.next() as real input. Call it on the
 * game thread only, after Display.update() (the stdin commands run at the start of runTick).
 */
package standin;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

final class InputQueue {
    private InputQueue() {
    }

    /** Key event: int key, byte state, int character, long nanos, byte repeat. */
    static void key(int key, char character, boolean down) {
        ByteBuffer queue = open(Keyboard.class, 18);
        queue.putInt(key).put((byte) (down ? 1 : 0)).putInt(character).putLong(System.nanoTime()).put((byte) 0);
        queue.flip();
    }

    /**
     * Mouse event: byte button (-1 for none), byte state, int x, int y (from the bottom; deltas
     * while the mouse is grabbed), int wheel, long nanos. x and y are window pixels from the top left.
     */
    static void mouse(Minecraft mc, int button, boolean down, int x, int y, int wheel) {
        ByteBuffer queue = open(Mouse.class, 22);
        boolean grabbed = Mouse.isGrabbed();
        queue.put((byte) button).put((byte) (down ? 1 : 0));
        queue.putInt(grabbed ? 0 : x).putInt(grabbed ? 0 : mc.displayHeight - 1 - y);
        queue.putInt(wheel).putLong(System.nanoTime());
        queue.flip();
    }

    /** Makes room for one event of the given size after the events still unread; the caller flips. */
    private static ByteBuffer open(Class<?> device, int size) {
        ByteBuffer queue;
        try {
            Field field = device.getDeclaredField("readBuffer");
            field.setAccessible(true);
            queue = (ByteBuffer) field.get(null);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("No event queue in " + device.getName(), error);
        }
        if (queue == null) throw new IllegalStateException(device.getSimpleName() + " is not created");
        queue.compact();
        if (queue.remaining() < size) {
            queue.flip();
            throw new IllegalStateException(device.getSimpleName() + " event queue is full");
        }
        return queue;
    }

    /** The character a key types without modifiers, or 0 when it types none. */
    static char character(int key) {
        if (key == Keyboard.KEY_SPACE) return ' ';
        if (key == Keyboard.KEY_RETURN) return '\r';
        if (key == Keyboard.KEY_BACK) return '\b';
        String name = Keyboard.getKeyName(key);
        return name != null && name.length() == 1 ? Character.toLowerCase(name.charAt(0)) : 0;
    }

    /** The key that types the character, or 0 (KEY_NONE) for one with no key of its own. */
    static int keyFor(char character) {
        if (character == ' ') return Keyboard.KEY_SPACE;
        return Keyboard.getKeyIndex(String.valueOf(Character.toUpperCase(character)));
    }
}
