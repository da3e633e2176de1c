/*
 * Checks that parse turns "trigger -> answer" lines into rules, that a rule answers chat with
 * colour codes stripped by plain, and that select picks the first matching rule not cooling down,
 * recording its time in the caller's map.
 */
package neutron.core.module.mods.autotextactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Reading rules and matching chat messages for auto replies. */
class AutoTextActionsModuleTest {

    @Test
    void rulesMatchPlainTextIgnoringCaseAndColoursAndFillRegexGroups() {
        // Of these seven lines only the last two become rules: the comment, blank, arrow-less,
        // trigger-less and uncompilable regex lines are all dropped.
        List<AutoTextActionsModule.Rule> rules = AutoTextActionsModule.parse(List.of(
                "# comment", "", "no arrow here", "-> no trigger", "/[/ -> broken",
                "has invited you to join their party -> /party accept",
                "/^From (\\w+): hi$/ -> /msg $1 hello"));
        assertEquals(2, rules.size());
        String invite = AutoTextActionsModule.plain("§9Steve §ehas §lInvited§r you to join their party!");
        assertEquals("/party accept", rules.get(0).answer(invite));
        assertEquals("/msg Alex hello", rules.get(1).answer("From Alex: hi"));
        // Slashes make the trigger a regex, anchored here, so text after hi fails to match.
        assertNull(rules.get(1).answer("From Alex: hi there"));
    }

    @Test
    void aRuleDoesNotFireAgainWithinTheCooldown() {
        List<AutoTextActionsModule.Rule> rules = AutoTextActionsModule.parse(List.of("gg -> gg", "good game -> gg wp"));
        Map<AutoTextActionsModule.Rule, Long> fired = new HashMap<>();
        assertSame(rules.get(0), AutoTextActionsModule.select(rules, fired, "Steve: gg", 1_000L, 3_000L));
        assertNull(AutoTextActionsModule.select(rules, fired, "Alex: gg", 2_000L, 3_000L));
        // The first rule is still cooling down, so the next matching rule answers.
        assertSame(rules.get(1), AutoTextActionsModule.select(rules, fired, "gg, good game", 2_500L, 3_000L));
        // Fired at 1,000 with a 3,000 cooldown, rule 0 answers again at 4,000, so an elapsed time
        // equal to the cooldown is enough.
        assertSame(rules.get(0), AutoTextActionsModule.select(rules, fired, "gg", 4_000L, 3_000L));
    }
}
