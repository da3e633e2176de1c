/*
 * Patches the badge hooks into the tab list and the name labels: BADGE_TAB_WIDTH widens each
 * measured name by its badge, BADGE_TAB_DRAW moves each name draw right past the badge it draws,
 * and BADGE_LABEL / BADGE_SNEAK_LABEL draw the head badge before the label's final text draw.
 * The code added is straight-line (operands spilled to fresh locals and pushed back), since these
 * classes may be written without recomputed frames.
 */
package neutron.core.hook;

import java.util.ArrayList;
import java.util.List;

import neutron.core.mapping.Mappings;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;

final class BadgeDisplayPatch {
    private BadgeDisplayPatch() {
    }

    /**
     * bridgeCall is a fresh call of the hook's Bridge method; a hook with several sites clones
     * it. Returns false, leaving the method untouched, when the expected calls are not found.
     */
    static boolean apply(Mappings mappings, MethodNode method, GameTransformer.Hook hook, MethodInsnNode bridgeCall) {
        switch (hook) {
            case BADGE_TAB_WIDTH:
                return tabWidth(mappings, method, bridgeCall);
            case BADGE_TAB_DRAW:
                return tabDraw(mappings, method, bridgeCall);
            case BADGE_LABEL:
            case BADGE_SNEAK_LABEL:
                return label(mappings, method, bridgeCall);
            default:
                return false;
        }
    }

    /**
     * The one width measurement of a row name, getStringWidth(getPlayerName(info)), becomes
     * badgeTabWidth(name, width, info). Any other count of such measurements is refused.
     */
    private static boolean tabWidth(Mappings mappings, MethodNode method, MethodInsnNode bridgeCall) {
        MethodInsnNode name = null;
        for (AbstractInsnNode instruction : method.instructions) {
            if (playerName(mappings, instruction) && is(previous(instruction), Opcodes.ALOAD)
                    && matches(next(instruction), Mappings.GameClass.FONT_RENDERER.internalName(mappings),
                    Mappings.Member.STRING_WIDTH.in(mappings), "(Ljava/lang/String;)I")) {
                if (name != null) return false;
                name = (MethodInsnNode) instruction;
            }
        }
        if (name == null) return false;
        int info = ((VarInsnNode) previous(name)).var;
        int text = method.maxLocals++;
        InsnList keep = new InsnList();
        keep.add(new InsnNode(Opcodes.DUP));
        keep.add(new VarInsnNode(Opcodes.ASTORE, text));
        InsnList widen = new InsnList();
        widen.add(new VarInsnNode(Opcodes.ALOAD, text));
        widen.add(new InsnNode(Opcodes.SWAP));
        widen.add(new VarInsnNode(Opcodes.ALOAD, info));
        widen.add(bridgeCall);
        method.instructions.insert(next(name), widen);
        method.instructions.insert(name, keep);
        return true;
    }

    /**
     * A row name is stored from getPlayerName(info) into a local and drawn with
     * drawStringWithShadow(name, (float) x, (float) y, colour); the int x of each such draw is
     * replaced by badgeTabX(x, y, info, name). The x local itself is kept, since the ping and
     * score columns are placed from it.
     */
    private static boolean tabDraw(Mappings mappings, MethodNode method, MethodInsnNode bridgeCall) {
        List<int[]> names = new ArrayList<>();
        for (AbstractInsnNode instruction : method.instructions) {
            AbstractInsnNode info = previous(instruction);
            AbstractInsnNode store = next(instruction);
            if (playerName(mappings, instruction) && is(info, Opcodes.ALOAD) && is(store, Opcodes.ASTORE))
                names.add(new int[]{((VarInsnNode) store).var, ((VarInsnNode) info).var});
        }
        List<VarInsnNode> xs = new ArrayList<>();
        List<int[]> rows = new ArrayList<>();
        for (AbstractInsnNode instruction : method.instructions) {
            if (!matches(instruction, Mappings.GameClass.FONT_RENDERER.internalName(mappings),
                    Mappings.Member.DRAW_STRING_WITH_SHADOW.in(mappings), "(Ljava/lang/String;FFI)I")) continue;
            // Operands walked back from the draw: colour, I2F, ILOAD y, I2F, ILOAD x, ALOAD name.
            AbstractInsnNode floatY = previous(previous(instruction));
            AbstractInsnNode y = previous(floatY);
            AbstractInsnNode floatX = previous(y);
            AbstractInsnNode x = previous(floatX);
            AbstractInsnNode text = previous(x);
            if (!is(floatY, Opcodes.I2F) || !is(y, Opcodes.ILOAD) || !is(floatX, Opcodes.I2F)
                    || !is(x, Opcodes.ILOAD) || !is(text, Opcodes.ALOAD)) continue;
            for (int[] name : names)
                if (name[0] == ((VarInsnNode) text).var) {
                    xs.add((VarInsnNode) x);
                    rows.add(new int[]{((VarInsnNode) y).var, name[1], name[0]});
                    break;
                }
        }
        for (int i = 0; i < xs.size(); i++) {
            InsnList shift = new InsnList();
            shift.add(new VarInsnNode(Opcodes.ILOAD, rows.get(i)[0]));
            shift.add(new VarInsnNode(Opcodes.ALOAD, rows.get(i)[1]));
            shift.add(new VarInsnNode(Opcodes.ALOAD, rows.get(i)[2]));
            shift.add(i == 0 ? bridgeCall : bridgeCall.clone(null));
            method.instructions.insert(xs.get(i), shift);
        }
        return !xs.isEmpty();
    }

    /**
     * Before the label's last drawString(text, x, y, colour), the operands are spilled and
     * drawHeadBadge(x, y, entity, text) runs with the entity from slot 1; the draw then gets its
     * operands back unchanged. Only the last draw (the opaque pass) gets the badge.
     */
    private static boolean label(Mappings mappings, MethodNode method, MethodInsnNode bridgeCall) {
        AbstractInsnNode draw = null;
        for (AbstractInsnNode instruction : method.instructions)
            if (matches(instruction, Mappings.GameClass.FONT_RENDERER.internalName(mappings),
                    Mappings.Member.DRAW_STRING.in(mappings), "(Ljava/lang/String;III)I"))
                draw = instruction;
        if (draw == null) return false;
        int text = method.maxLocals;
        int x = text + 1;
        int y = text + 2;
        int colour = text + 3;
        method.maxLocals += 4;
        InsnList badge = new InsnList();
        badge.add(new VarInsnNode(Opcodes.ISTORE, colour));
        badge.add(new VarInsnNode(Opcodes.ISTORE, y));
        badge.add(new VarInsnNode(Opcodes.ISTORE, x));
        badge.add(new VarInsnNode(Opcodes.ASTORE, text));
        badge.add(new VarInsnNode(Opcodes.ILOAD, x));
        badge.add(new VarInsnNode(Opcodes.ILOAD, y));
        badge.add(new VarInsnNode(Opcodes.ALOAD, 1));
        badge.add(new VarInsnNode(Opcodes.ALOAD, text));
        badge.add(bridgeCall);
        badge.add(new VarInsnNode(Opcodes.ALOAD, text));
        badge.add(new VarInsnNode(Opcodes.ILOAD, x));
        badge.add(new VarInsnNode(Opcodes.ILOAD, y));
        badge.add(new VarInsnNode(Opcodes.ILOAD, colour));
        method.instructions.insertBefore(draw, badge);
        return true;
    }

    private static boolean is(AbstractInsnNode instruction, int opcode) {
        return instruction != null && instruction.getOpcode() == opcode;
    }

    /** A call of the tab overlay's getPlayerName(info). */
    private static boolean playerName(Mappings mappings, AbstractInsnNode instruction) {
        return matches(instruction, Mappings.GameClass.PLAYER_TAB_OVERLAY.internalName(mappings),
                Mappings.Member.TAB_PLAYER_NAME.in(mappings),
                "(L" + Mappings.GameClass.PLAYER_INFO.internalName(mappings) + ";)Ljava/lang/String;");
    }

    private static boolean matches(AbstractInsnNode instruction, String owner, String name, String descriptor) {
        return instruction instanceof MethodInsnNode && ((MethodInsnNode) instruction).owner.equals(owner)
                && ((MethodInsnNode) instruction).name.equals(name)
                && ((MethodInsnNode) instruction).desc.equals(descriptor);
    }

    /** The nearest real instruction before, skipping labels, line numbers and frames; null-safe. */
    private static AbstractInsnNode previous(AbstractInsnNode instruction) {
        if (instruction == null) return null;
        do {
            instruction = instruction.getPrevious();
        } while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }

    private static AbstractInsnNode next(AbstractInsnNode instruction) {
        do {
            instruction = instruction.getNext();
        } while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }
}
