/*
 * Stand-in for the game: the sound categories of Minecraft 1.8.9, each with its own volume
 * slider in the options (MASTER scales them all).
 */
package net.minecraft.client.audio;

public enum SoundCategory {
    MASTER("master", 0),
    MUSIC("music", 1),
    RECORDS("record", 2),
    WEATHER("weather", 3),
    BLOCKS("block", 4),
    MOBS("hostile", 5),
    ANIMALS("neutral", 6),
    PLAYERS("player", 7),
    AMBIENT("ambient", 8);

    private final String categoryName;
    private final int categoryId;

    SoundCategory(String name, int id) {
        this.categoryName = name;
        this.categoryId = id;
    }

    public String getCategoryName() { return categoryName; }

    public int getCategoryId() { return categoryId; }

    /** The category of that name, or null. */
    public static SoundCategory getCategory(String name) {
        for (SoundCategory category : values()) {
            if (category.categoryName.equals(name)) return category;
        }
        return null;
    }
}
