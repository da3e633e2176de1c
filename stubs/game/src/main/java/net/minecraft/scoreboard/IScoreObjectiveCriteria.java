/*
 * Stand-in for the game: what an objective of Minecraft 1.8.9 counts; here only how its scores
 * are shown, as numbers or as hearts (a health objective).
 */
package net.minecraft.scoreboard;

public interface IScoreObjectiveCriteria {
    enum EnumRenderType {
        INTEGER("integer"),
        HEARTS("hearts");

        private final String renderType;

        EnumRenderType(String name) { this.renderType = name; }

        public String getRenderType() { return renderType; }
    }
}
