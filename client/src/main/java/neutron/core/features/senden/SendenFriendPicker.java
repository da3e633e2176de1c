/*
 * Holds the state of the dialog that picks friends for a new DM or group, or for adding to an
 * existing group when group is set. update recomputes which friends can be picked and how many,
 * and trims the current selection to fit. matches, canToggle, toggle and confirmLabel read that
 * state, and the payload methods turn the selection into request bodies.
 */
package neutron.core.features.senden;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neutron.core.net.senden.SendenChat;
import neutron.core.portable.ui.TextBuffer;
import neutron.spi.port.TextClipboard;

final class SendenFriendPicker {
    /**
     * Maximum group size, counting the current user and existing members.
     */
    static final int GROUP_LIMIT = 10;

    final SendenInbox.Target group;
    final TextBuffer name;
    private final Set<String> selected = new LinkedHashSet<>();
    private final Map<String, Map<?, ?>> eligible = new LinkedHashMap<>();
    private int capacity;

    SendenFriendPicker(SendenInbox.Target group, TextClipboard clipboard) {
        this.group = group;
        name = new TextBuffer("", 100, false, clipboard);
    }

    void update(SendenPeople people, String self) {
        Set<String> members = new HashSet<>();
        members.add(self);
        if (group != null) {
            for (Map<?, ?> member : group.members) members.add(SendenInbox.string(member, "id"));
        }
        // For example, a group holding the user plus three others gives members of size 4 and
        // leaves 6 picks; a new chat leaves 9.
        capacity = Math.max(0, GROUP_LIMIT - members.size());
        eligible.clear();
        for (Map<?, ?> friend : people.friends) {
            Map<?, ?> user = people.user(friend);
            String id = SendenInbox.string(user, "id");
            if (!id.isEmpty() && !members.contains(id)) eligible.put(id, user);
        }
        // Selections of friends who are no longer eligible are dropped first. Picks beyond
        // capacity are then removed, keeping the earliest ones, since the set keeps insertion
        // order.
        selected.retainAll(eligible.keySet());
        // Drop selections beyond the remaining capacity
        int count = 0;
        Iterator<String> it = selected.iterator();
        while (it.hasNext()) {
            it.next();
            if (++count > capacity) it.remove();
        }
    }

    List<Map<?, ?>> matches(String query) {
        String needle = SendenPeople.needle(query);
        List<Map<?, ?>> result = new ArrayList<>();
        for (Map<?, ?> user : eligible.values()) {
            if (SendenPeople.matches(user, needle)) result.add(user);
        }
        return result;
    }

    String emptyHint(boolean hasFriends) {
        if (!hasFriends) return "No friends yet";
        return group != null && eligible.isEmpty() ? "All friends are already in this group" : "No matches";
    }

    boolean canToggle(String id) {
        // A selected id can always be unticked; an unselected id can be ticked only while there is
        // room.
        return eligible.containsKey(id) && (selected.contains(id) || selected.size() < capacity);
    }

    void toggle(String id) {
        if (canToggle(id) && !selected.remove(id)) selected.add(id);
    }

    Set<String> selected() {
        return Collections.unmodifiableSet(selected);
    }

    String confirmLabel(boolean busy) {
        int count = selected.size();
        if (group != null) {
            return busy ? "Adding…" : count == 0 ? "Add" : "Add " + count;
        }
        // For a new chat, one pick opens a DM and two or more create a group. The busy label
        // applies only to group creation.
        if (count < 2) return count == 0 ? "Create" : "Open DM";
        return busy ? "Creating…" : "Create Group";
    }

    static Map<String, Object> createPayload(SendenChat.Scope scope, List<String> ids, String name) {
        Map<String, Object> body = new LinkedHashMap<>();
        if (scope == SendenChat.Scope.DM) {
            // A DM uses only the first id, so ids must contain at least one element here.
            body.put("recipientId", ids.get(0));
        } else {
            body.put("memberIds", new ArrayList<>(ids));
            // The name is trimmed and omitted entirely when blank.
            if (!name.trim().isEmpty()) body.put("name", name.trim());
        }
        return body;
    }

    Map<String, ?> addPayload() {
        return Collections.singletonMap("userIds", new ArrayList<>(selected));
    }
}
