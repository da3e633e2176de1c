/*
 * Stand-in for the game: a vertex layout of Minecraft 1.8.9. The stand-in's WorldRenderer draws in
 * immediate mode, so a format only names the layout.
 */
package net.minecraft.client.renderer.vertex;

public class VertexFormat {
}
