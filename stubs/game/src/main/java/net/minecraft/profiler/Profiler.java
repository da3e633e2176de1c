/*
 * Stand-in for the game: the section profiler the game loop marks its phases with ("root",
 * "gameRenderer", "gui", ...). It keeps the current section path; the stand-in takes no timings.
 */
package net.minecraft.profiler;

import java.util.ArrayDeque;
import java.util.Deque;

public class Profiler {
    private final Deque<String> sections = new ArrayDeque<>();

    public void startSection(String name) { sections.push(name); }

    public void endSection() {
        if (!sections.isEmpty()) sections.pop();
    }

    public void endStartSection(String name) {
        endSection();
        startSection(name);
    }

    /** The current section path, e.g. root.gameRenderer.gui. */
    public String getNameOfLastSection() {
        StringBuilder path = new StringBuilder();
        for (java.util.Iterator<String> it = sections.descendingIterator(); it.hasNext(); ) {
            path.append(path.length() == 0 ? "" : ".").append(it.next());
        }
        return path.toString();
    }
}
