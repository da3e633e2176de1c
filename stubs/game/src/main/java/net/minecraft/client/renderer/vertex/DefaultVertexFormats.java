/*
 * Stand-in for the game: the vertex layouts Minecraft 1.8.9 draws with; the menus' backgrounds use
 * position, texture and colour.
 */
package net.minecraft.client.renderer.vertex;

public class DefaultVertexFormats {
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat();
}
