/*
 * Stand-in for the game: the player model (a humanoid model; the game's adds the skin's outer
 * layers, which the stand-in does not draw).
 */
package net.minecraft.client.model;

public class ModelPlayer extends ModelBiped {
    public ModelPlayer(float modelSize, boolean smallArms) {
    }
}
