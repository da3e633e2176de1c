/*
 * Stand-in for the game: the F3 debug text, left (game, position, facing, biome) and right (Java,
 * memory, display), each line on a grey background.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.util.BlockPos;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

public class GuiOverlayDebug extends Gui {
    private final Minecraft mc;

    public GuiOverlayDebug(Minecraft mc) {
        this.mc = mc;
    }

    public void renderDebugInfo(ScaledResolution resolution) {
        renderDebugInfoLeft();
        renderDebugInfoRight(resolution);
    }

    protected void renderDebugInfoLeft() {
        List<String> lines = call();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isEmpty()) continue;
            int top = 2 + mc.fontRendererObj.FONT_HEIGHT * i;
            drawRect(1, top - 1, 2 + mc.fontRendererObj.getStringWidth(line) + 1, top + mc.fontRendererObj.FONT_HEIGHT - 1,
                    0x90505050);
            mc.fontRendererObj.drawString(line, 2, top, 0xE0E0E0);
        }
    }

    protected void renderDebugInfoRight(ScaledResolution resolution) {
        List<String> lines = getDebugInfoRight();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isEmpty()) continue;
            int width = mc.fontRendererObj.getStringWidth(line);
            int left = resolution.getScaledWidth() - 2 - width;
            int top = 2 + mc.fontRendererObj.FONT_HEIGHT * i;
            drawRect(left - 1, top - 1, left + width + 1, top + mc.fontRendererObj.FONT_HEIGHT - 1, 0x90505050);
            mc.fontRendererObj.drawString(line, left, top, 0xE0E0E0);
        }
    }

    /**
     * The game's left column has more lines (chunks, entities, light, the block looked at) and
     * shortens the list under reduced debug info, which this stub ignores.
     */
    protected List<String> call() {
        List<String> lines = new ArrayList<>();
        lines.add("Minecraft 1.8.9 (stand-in)");
        lines.add(Minecraft.getDebugFPS() + " fps");
        Entity player = mc.thePlayer;
        if (player != null && mc.theWorld != null) {
            BlockPos pos = player.getPosition();
            lines.add("");
            lines.add(String.format("XYZ: %.3f / %.5f / %.3f", player.posX, player.posY, player.posZ));
            lines.add(String.format("Block: %d %d %d", pos.getX(), pos.getY(), pos.getZ()));
            String[] facing = {"south", "west", "north", "east"};
            float yaw = ((player.rotationYaw % 360) + 360) % 360;
            // The game adds the axis to this line, as "(Towards negative Z)".
            lines.add(String.format("Facing: %s (%.1f / %.1f)", facing[Math.round(yaw / 90) & 3],
                    player.rotationYaw, player.rotationPitch));
            lines.add("Biome: " + mc.theWorld.getBiomeGenForCoords(pos).biomeName);
        }
        return lines;
    }

    /**
     * The game's right column also lists allocated memory, the CPU and the GL renderer and
     * version.
     */
    protected List<String> getDebugInfoRight() {
        Runtime runtime = Runtime.getRuntime();
        long used = (runtime.totalMemory() - runtime.freeMemory()) >> 20;
        List<String> lines = new ArrayList<>();
        lines.add("Java: " + System.getProperty("java.version"));
        lines.add("Mem: " + used + "/" + (runtime.maxMemory() >> 20) + "MB");
        lines.add("");
        lines.add("Display: " + Display.getWidth() + "x" + Display.getHeight() + " (" + GL11.glGetString(GL11.GL_VENDOR) + ")");
        return lines;
    }
}
