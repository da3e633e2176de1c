package neutron.test;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

/**
 * Test harness: runs the game stand-in (stubs/game/target/game-standin.jar) as its own process on the
 * current X display, optionally with the program's agent, and lets a test type stand-in commands on
 * its standard input, wait for its output and take a screenshot.
 */
public final class GameProcess implements AutoCloseable {
    private final Process process;
    private final Writer stdin;
    private final List<String> lines = new ArrayList<>();

    private GameProcess(Process process) {
        this.process = process;
        this.stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(this::readOutput, "game-output");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Starts the stand-in with {@code -Duser.home=home}; with the agent it gets {@code -javaagent:...=agentArgs}.
     * {@code jvmOptions} go before the jar, e.g. {@code -Dneutron.senden=...} to point the program at a stand-in.
     */
    public static GameProcess start(boolean withAgent, String agentArgs, Path home, String... jvmOptions)
            throws IOException {
        Path root = root();
        Files.createDirectories(home);
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-Dorg.lwjgl.librarypath=/usr/lib/jni");
        command.add("-Duser.home=" + home.toAbsolutePath());
        if (withAgent) {
            String agent = root.resolve("client/target/neutron-agent.jar").toString();
            command.add("-javaagent:" + agent + (agentArgs == null || agentArgs.isEmpty() ? "" : "=" + agentArgs));
        }
        command.addAll(List.of(jvmOptions));
        command.add("-jar");
        command.add(root.resolve("stubs/game/target/game-standin.jar").toString());
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        return new GameProcess(builder.start());
    }

    /**
     * Starts the game with OptiFine and the program's agent ({@code =agentArgs} unless empty): the
     * OptiFine stand-in's jar (stubs/optifine/target/optifine-standin.jar) goes before the game's on the class path.
     */
    public static GameProcess startOptiFine(String agentArgs, Path home) throws IOException {
        Path root = root();
        Files.createDirectories(home);
        String classPath = root.resolve("stubs/optifine/target/optifine-standin.jar") + java.io.File.pathSeparator
                + root.resolve("stubs/game/target/game-standin.jar");
        return new GameProcess(new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dorg.lwjgl.librarypath=/usr/lib/jni", "-Duser.home=" + home.toAbsolutePath(),
                "-javaagent:" + root.resolve("client/target/neutron-agent.jar") + (agentArgs.isEmpty() ? "" : "=" + agentArgs),
                "-cp", classPath, "net.minecraft.client.main.Main").redirectErrorStream(true).start());
    }

    /** The repo root: the first folder upward from the working directory that holds stubs/game. */
    public static Path root() {
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null && !Files.isDirectory(dir.resolve("stubs/game"))) {
            dir = dir.getParent();
        }
        if (dir == null) {
            throw new IllegalStateException("Repo root not found above " + Paths.get("").toAbsolutePath());
        }
        return dir;
    }

    private void readOutput() {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                synchronized (lines) {
                    lines.add(line);
                    lines.notifyAll();
                }
            }
        } catch (IOException ignored) {
            // the process ended
        } finally {
            synchronized (lines) {
                lines.notifyAll();
            }
        }
    }

    /** Writes one command line to the game's standard input. */
    public void send(String stdinLine) throws IOException {
        stdin.write(stdinLine + "\n");
        stdin.flush();
    }

    /** The first output line (from the start) that contains the fragment; fails on timeout or if the game died. */
    public String await(String outputFragment, Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        int next = 0;
        synchronized (lines) {
            while (true) {
                for (; next < lines.size(); next++) {
                    if (lines.get(next).contains(outputFragment)) {
                        return lines.get(next);
                    }
                }
                long left = deadline - System.nanoTime();
                boolean dead = !process.isAlive();
                if (left <= 0 || dead) {
                    lines.wait(dead ? 200 : 1); // let the reader drain what is left
                    if (next < lines.size()) {
                        continue;
                    }
                    throw new AssertionError((dead ? "Game exited" : "Timed out") + " waiting for \""
                            + outputFragment + "\"; output:\n" + String.join("\n", lines));
                }
                lines.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(Math.min(left, 200_000_000L))));
            }
        }
    }

    /** The first output line after mark (a length of output()) that contains the fragment; fails on timeout. */
    public String after(int mark, String fragment, Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            String output = output();
            int at = output.indexOf(fragment, mark);
            if (at >= 0) {
                int end = output.indexOf('\n', at);
                return output.substring(output.lastIndexOf('\n', at) + 1, end < 0 ? output.length() : end);
            }
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out waiting for \"" + fragment + "\":\n" + output.substring(mark));
            }
            Thread.sleep(50);
        }
    }

    /** All output so far, one line per line. */
    public String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    /** A screenshot of the whole X display ({@code import -window root}). */
    public BufferedImage screenshot() throws IOException, InterruptedException {
        Process shot = new ProcessBuilder("import", "-window", "root", "png:-")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] png = shot.getInputStream().readAllBytes();
        if (shot.waitFor() != 0 || png.length == 0) {
            throw new IOException("import failed with status " + shot.exitValue());
        }
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    /** The game window's pixels, cut out of a screenshot of the display. */
    public BufferedImage window() throws IOException, InterruptedException {
        String id = xdotool("search", "--sync", "--name", "^Minecraft 1.8.9$").trim().split("\\s+")[0];
        int x = 0, y = 0;
        for (String line : xdotool("getwindowgeometry", "--shell", id).split("\n")) {
            if (line.startsWith("X=")) x = Integer.parseInt(line.substring(2).trim());
            if (line.startsWith("Y=")) y = Integer.parseInt(line.substring(2).trim());
        }
        return screenshot().getSubimage(x, y, 854, 480);
    }

    /** How many of the box's pixels (x, y, width, height) pass the test of their 0xAARRGGBB colour. */
    public static int count(BufferedImage image, int[] box, java.util.function.IntPredicate colour) {
        int count = 0;
        for (int y = box[1]; y < box[1] + box[3]; y++) {
            for (int x = box[0]; x < box[0] + box[2]; x++) {
                if (colour.test(image.getRGB(x, y))) count++;
            }
        }
        return count;
    }

    /** The share of the box's pixels (x, y, width, height) whose colour differs between the two images. */
    public static double changed(BufferedImage a, BufferedImage b, int[] box) {
        int changed = 0;
        for (int y = box[1]; y < box[1] + box[3]; y++) {
            for (int x = box[0]; x < box[0] + box[2]; x++) {
                int p = a.getRGB(x, y), q = b.getRGB(x, y), diff = 0;
                for (int shift = 0; shift <= 16; shift += 8) diff += Math.abs((p >> shift & 255) - (q >> shift & 255));
                if (diff > 30) changed++;
            }
        }
        return changed / (double) (box[2] * box[3]);
    }

    /** Runs xdotool (real X input) and returns what it printed. */
    public static String xdotool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("xdotool " + String.join(" ", args) + " failed");
        return out;
    }

    /** Sends {@code quit}, waits a little, then ends the process. */
    @Override
    public void close() throws InterruptedException {
        try {
            send("quit");
        } catch (IOException ignored) {
            // already gone
        }
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroy();
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        }
    }
}
