/*
 * The badge worker's log lines, on standard output with the client's prefix like the other
 * boot and module lines.
 */
package neutron.core.module.mods.badges;

/** Log lines of the badges module. */
final class BadgeLog {
    private BadgeLog() {}

    static void info(String line) {
        System.out.println("[Neutron] Badges: " + line);
    }
}
