/*
 * Stand-in for the game: a value made the first time it is asked for.
 */
package net.minecraft.util;

public abstract class LazyLoadBase<T> {
    private T value;
    private boolean isLoaded;

    public T getValue() {
        if (!isLoaded) {
            isLoaded = true;
            value = load();
        }
        return value;
    }

    protected abstract T load();
}
