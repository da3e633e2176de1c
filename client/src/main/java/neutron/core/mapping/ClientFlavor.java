/*
 * The kind of game client the core was injected into, named in the runtime manifest and in the
 * reason given for a module that did not register. It follows from the naming scheme the game
 * uses (Mappings.detect) and whether OptiFine is present.
 */
package neutron.core.mapping;

/** Which client build the session runs in. */
public enum ClientFlavor {
    VANILLA("vanilla"),
    VANILLA_OPTIFINE("vanilla with OptiFine"),
    FORGE("Forge"),
    FORGE_OPTIFINE("Forge with OptiFine"),
    /** A game with readable (MCP) names: a development environment or the stand-in game. */
    DEOBFUSCATED("a deobfuscated client");

    private final String label;

    ClientFlavor(String label) {
        this.label = label;
    }

    /** NOTCH names mean vanilla, SRG names Forge, MCP names a deobfuscated client. */
    public static ClientFlavor of(Mappings mappings, boolean optiFine) {
        if (mappings == Mappings.SRG) return optiFine ? FORGE_OPTIFINE : FORGE;
        if (mappings == Mappings.MCP) return DEOBFUSCATED;
        return optiFine ? VANILLA_OPTIFINE : VANILLA;
    }

    /** The readable label, as in "Module did not register on Forge". */
    @Override
    public String toString() {
        return label;
    }
}
