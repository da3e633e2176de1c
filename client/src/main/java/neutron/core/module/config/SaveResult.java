/*
 * Outcome of a requested save, shown by the developer panel after a manual save: saved, not
 * possible right now (no loaded preferences, or the UI is gone), or failed with the error.
 */
package neutron.core.module.config;

/** Whether a save wrote the preferences, and why not if it did not. */
public final class SaveResult {
    public static final SaveResult SUCCESS = new SaveResult(true, null, null);
    /** Nothing was written because there are no loaded preferences to write. */
    public static final SaveResult UNAVAILABLE = new SaveResult(false, "Settings are not available", null);

    public final boolean saved;
    /** Null when saved. */
    public final String message;
    /** The failure, or null. */
    public final Throwable error;

    private SaveResult(boolean saved, String message, Throwable error) {
        this.saved = saved;
        this.message = message;
        this.error = error;
    }

    /** A failed save; the message is the error's own message, or its type when it has none. */
    public static SaveResult failure(Throwable error) {
        String text = error.getMessage();
        return new SaveResult(false, text == null || text.isEmpty() ? error.getClass().getSimpleName() : text, error);
    }
}
