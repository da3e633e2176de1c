/*
 * Declares the sort and incompatibility settings. On every tick it maps the chosen sort name to a
 * PackOrganizerAccess.Sort and hands it, with the visibility flag, to the access; disabling asks
 * the access to restore.
 */
package neutron.core.portable.features.n2s;

import neutron.spi.port.PackOrganizerAccess;

/** Sorting and compatibility filtering of the resource-pack lists. */
final class PackOrganizer extends Feature {
    private final PackOrganizerAccess access;

    PackOrganizer(PackOrganizerAccess access) {
        super("Pack Organizer", PackOrganizerAccess.class);
        this.access = access;
        define("Sort By", "Vanilla");
        define("Show Incompatible", true);
    }

    @Override public void tick() {
        String choice = string("Sort By");
        // Unrecognized choices fall back to vanilla order.
        PackOrganizerAccess.Sort sort = "Name".equals(choice)
            ? PackOrganizerAccess.Sort.NAME
            : "Recently Modified".equals(choice)
            ? PackOrganizerAccess.Sort.RECENT : PackOrganizerAccess.Sort.VANILLA;
        access.update(sort, on("Show Incompatible"));
    }

    @Override public void disable() { access.restore(); }
}
