/*
 * Stand-in for the game: one file of the resource packs.
 */
package net.minecraft.client.resources;

import java.io.InputStream;

public interface IResource {
    InputStream getInputStream();
}
