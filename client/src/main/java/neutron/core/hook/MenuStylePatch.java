/*
 * Patches the vanilla menu widgets for the menu style: each MENU_* hook guards one draw in the
 * widget's method with Bridge.styleMenu(widget, part, x, y, w, h, state, label), and a true result
 * (the style painted the part) skips the vanilla draw. Parts, as MenuStyleModule numbers them: 0
 * button surface, 1 button label, 2 slider knob, 3 world backdrop, 4 dirt backdrop, 5 list
 * background, 6 list strip, 7 text field. Parts 0 to 2 pass x, y, width and height; parts 3 to 7
 * pass left, top, right and bottom edges. The transformer writes a class with a MENU_STYLE patch
 * with computed frames, so the branches added here need no frame nodes.
 */
package neutron.core.hook;

import java.util.Arrays;

import neutron.core.mapping.Mappings;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.IntInsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;

final class MenuStylePatch {
    private static final int BUTTON = 0;
    private static final int LABEL = 1;
    private static final int KNOB = 2;
    private static final int WORLD = 3;
    private static final int DIRT = 4;
    private static final int LIST = 5;
    private static final int STRIP = 6;
    private static final int FIELD = 7;

    private MenuStylePatch() {
    }

    /** drawButton and the sliders' mouseDragged share (Minecraft, int, int)V. */
    static String buttonDescriptor(Mappings mappings) {
        return "(L" + Mappings.GameClass.MINECRAFT.internalName(mappings) + ";II)V";
    }

    /**
     * Returns false, leaving the method untouched, when the draw a hook guards is not found in the
     * expected shape.
     */
    static boolean apply(Mappings mappings, ClassNode owner, MethodNode method, GameTransformer.Hook hook) {
        switch (hook) {
            case MENU_BUTTON:
                return button(mappings, owner, method, hook);
            case MENU_OPTION_KNOB:
            case MENU_KNOB:
            case MENU_SOUND_KNOB:
                return knob(mappings, owner, method, hook);
            case MENU_WORLD:
                return world(mappings, method, hook);
            case MENU_DIRT:
                return dirt(mappings, owner, method, hook);
            case MENU_LIST:
                return list(mappings, owner, method, hook);
            case MENU_STRIP:
                return strip(mappings, owner, method, hook);
            case MENU_FIELD:
                return field(mappings, owner, method, hook);
            default:
                return false;
        }
    }

    /**
     * The button surface is two texture halves: the first asks the style once with the whole
     * button, and both are skipped when it painted. The label draw is asked separately with its
     * own centre x and text top.
     */
    private static boolean button(Mappings mappings, ClassNode owner, MethodNode method, GameTransformer.Hook hook) {
        AbstractInsnNode[] code = method.instructions.toArray();
        // Checked before anything changes, so a refused method stays untouched.
        if (Arrays.stream(code).noneMatch(instruction -> textureRect(mappings, instruction))
                || Arrays.stream(code).noneMatch(instruction -> centeredLabel(mappings, instruction))) return false;
        int styled = -1;
        for (AbstractInsnNode instruction : code) {
            if (textureRect(mappings, instruction)) {
                boolean first = styled < 0;
                if (first) styled = flag(method);
                int decided = styled;
                wrap(method, (MethodInsnNode) instruction, first ? args -> {
                    InsnList style = new InsnList();
                    style.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    style.add(new IntInsnNode(Opcodes.BIPUSH, BUTTON));
                    style.add(buttonField(owner, Mappings.Member.VIEW_BUTTON_X, "I", mappings));
                    style.add(buttonField(owner, Mappings.Member.VIEW_BUTTON_Y, "I", mappings));
                    style.add(buttonField(owner, Mappings.Member.VIEW_BUTTON_WIDTH, "I", mappings));
                    style.add(buttonField(owner, Mappings.Member.VIEW_BUTTON_HEIGHT, "I", mappings));
                    style.add(buttonState(owner, mappings));
                    style.add(buttonField(owner, Mappings.Member.BUTTON_LABEL, "Ljava/lang/String;", mappings));
                    style.add(hook.bridgeCall());
                    style.add(new InsnNode(Opcodes.DUP));
                    style.add(new VarInsnNode(Opcodes.ISTORE, decided));
                    return style;
                } : args -> load(Opcodes.ILOAD, decided));
            } else if (centeredLabel(mappings, instruction)) {
                // Operands after the receiver: font, text, centre x, text top, colour.
                wrap(method, (MethodInsnNode) instruction, args -> {
                    InsnList style = new InsnList();
                    style.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    style.add(new IntInsnNode(Opcodes.BIPUSH, LABEL));
                    style.add(new VarInsnNode(Opcodes.ILOAD, args[2]));
                    style.add(new VarInsnNode(Opcodes.ILOAD, args[3]));
                    style.add(buttonField(owner, Mappings.Member.VIEW_BUTTON_WIDTH, "I", mappings));
                    style.add(buttonField(owner, Mappings.Member.VIEW_BUTTON_HEIGHT, "I", mappings));
                    style.add(buttonState(owner, mappings));
                    style.add(new VarInsnNode(Opcodes.ALOAD, args[1]));
                    style.add(hook.bridgeCall());
                    return style;
                });
            }
        }
        return true;
    }

    /** Each knob half is asked with its own rectangle, so together they form the knob. */
    private static boolean knob(Mappings mappings, ClassNode owner, MethodNode method, GameTransformer.Hook hook) {
        boolean done = false;
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (!textureRect(mappings, instruction)) continue;
            // Operands: x, y, texture u, texture v, width, height.
            wrap(method, (MethodInsnNode) instruction, args -> {
                InsnList style = new InsnList();
                style.add(new VarInsnNode(Opcodes.ALOAD, 0));
                style.add(new IntInsnNode(Opcodes.BIPUSH, KNOB));
                style.add(new VarInsnNode(Opcodes.ILOAD, args[0]));
                style.add(new VarInsnNode(Opcodes.ILOAD, args[1]));
                style.add(new VarInsnNode(Opcodes.ILOAD, args[4]));
                style.add(new VarInsnNode(Opcodes.ILOAD, args[5]));
                style.add(buttonState(owner, mappings));
                style.add(buttonField(owner, Mappings.Member.BUTTON_LABEL, "Ljava/lang/String;", mappings));
                style.add(hook.bridgeCall());
                return style;
            });
            done = true;
        }
        return done;
    }

    /** The in-world backdrop is one gradient draw over left, top, right and bottom. */
    private static boolean world(Mappings mappings, MethodNode method, GameTransformer.Hook hook) {
        boolean done = false;
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (!(instruction instanceof MethodInsnNode) || instruction.getOpcode() != Opcodes.INVOKEVIRTUAL
                    || !named((MethodInsnNode) instruction, Mappings.Member.MENU_GRADIENT.in(mappings), "(IIIIII)V"))
                continue;
            // Operands: left, top, right, bottom and the two colours.
            wrap(method, (MethodInsnNode) instruction, args -> edges(hook, WORLD,
                    new VarInsnNode(Opcodes.ILOAD, args[0]), new VarInsnNode(Opcodes.ILOAD, args[1]),
                    new VarInsnNode(Opcodes.ILOAD, args[2]), new VarInsnNode(Opcodes.ILOAD, args[3]),
                    new InsnNode(Opcodes.ICONST_0)));
            done = true;
        }
        return done;
    }

    /** The dirt backdrop covers the whole screen; the tint is passed as the state. */
    private static boolean dirt(Mappings mappings, ClassNode owner, MethodNode method, GameTransformer.Hook hook) {
        return guardDirt(mappings, method, edges(hook, DIRT,
                new InsnNode(Opcodes.ICONST_0), new InsnNode(Opcodes.ICONST_0),
                ownField(owner, Mappings.Member.SCREEN_WIDTH, mappings),
                ownField(owner, Mappings.Member.SCREEN_HEIGHT, mappings),
                new VarInsnNode(Opcodes.ILOAD, 1)));
    }

    /**
     * The list background is the first dirt quad of the list draw, or Forge's
     * drawContainerBackground call that replaces it.
     */
    private static boolean list(Mappings mappings, ClassNode owner, MethodNode method, GameTransformer.Hook hook) {
        InsnList style = edges(hook, LIST,
                ownField(owner, Mappings.Member.MENU_LEFT, mappings), ownField(owner, Mappings.Member.MENU_TOP, mappings),
                ownField(owner, Mappings.Member.MENU_RIGHT, mappings), ownField(owner, Mappings.Member.MENU_BOTTOM, mappings),
                new InsnNode(Opcodes.ICONST_0));
        String forge = "(L" + Mappings.GameClass.TESSELLATOR.internalName(mappings) + ";)V";
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (instruction instanceof MethodInsnNode && instruction.getOpcode() == Opcodes.INVOKEVIRTUAL
                    && named((MethodInsnNode) instruction, Mappings.Member.MENU_FORGE_LIST_BACKGROUND.in(mappings), forge)) {
                wrap(method, (MethodInsnNode) instruction, args -> style);
                return true;
            }
        }
        return guardDirt(mappings, method, style);
    }

    /** A strip over or under the list, from the list's left to right edge; state is the top alpha. */
    private static boolean strip(Mappings mappings, ClassNode owner, MethodNode method, GameTransformer.Hook hook) {
        return guardDirt(mappings, method, edges(hook, STRIP,
                ownField(owner, Mappings.Member.MENU_LEFT, mappings), new VarInsnNode(Opcodes.ILOAD, 1),
                ownField(owner, Mappings.Member.MENU_RIGHT, mappings), new VarInsnNode(Opcodes.ILOAD, 2),
                new VarInsnNode(Opcodes.ILOAD, 3)));
    }

    /**
     * The field's border and fill are the first two drawRect calls; the first asks the style with
     * the border's edges and the focus as state, and both are skipped when it painted. Later
     * rectangles (the cursor) stay vanilla.
     */
    private static boolean field(Mappings mappings, ClassNode owner, MethodNode method, GameTransformer.Hook hook) {
        int styled = -1;
        int rects = 0;
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (rects == 2) break;
            if (!(instruction instanceof MethodInsnNode) || instruction.getOpcode() != Opcodes.INVOKESTATIC
                    || !named((MethodInsnNode) instruction, Mappings.Member.DRAW_RECT.in(mappings), "(IIIII)V"))
                continue;
            boolean first = styled < 0;
            if (first) styled = flag(method);
            int decided = styled;
            wrap(method, (MethodInsnNode) instruction, first ? args -> {
                // Operands: left, top, right, bottom, colour.
                InsnList style = edges(hook, FIELD, new VarInsnNode(Opcodes.ILOAD, args[0]),
                        new VarInsnNode(Opcodes.ILOAD, args[1]), new VarInsnNode(Opcodes.ILOAD, args[2]),
                        new VarInsnNode(Opcodes.ILOAD, args[3]),
                        new FieldInsnNode(Opcodes.GETFIELD, owner.name, Mappings.Member.MENU_FOCUS.in(mappings), "Z"));
                style.add(new InsnNode(Opcodes.DUP));
                style.add(new VarInsnNode(Opcodes.ISTORE, decided));
                return style;
            } : args -> load(Opcodes.ILOAD, decided));
            rects++;
        }
        return rects > 0;
    }

    /**
     * Guards the first textured quad after the options-background texture is named: from the
     * WorldRenderer load before begin(mode, POSITION_TEX_COLOR) to the Tessellator draw that ends
     * it. Those are whole statements, so the skipped span leaves the stack as it found it.
     */
    private static boolean guardDirt(Mappings mappings, MethodNode method, InsnList style) {
        String resource = "L" + Mappings.GameClass.RESOURCE_LOCATION.internalName(mappings) + ";";
        String format = "L" + Mappings.GameClass.VERTEX_FORMAT.internalName(mappings) + ";";
        AbstractInsnNode texture = null;
        AbstractInsnNode begin = null;
        for (AbstractInsnNode instruction : method.instructions) {
            if (texture == null) {
                if (instruction.getOpcode() == Opcodes.GETSTATIC
                        && ((FieldInsnNode) instruction).name.equals(Mappings.Member.MENU_DIRT_TEXTURE.in(mappings))
                        && ((FieldInsnNode) instruction).desc.equals(resource))
                    texture = instruction;
            } else if (begin == null) {
                if (matches(instruction, Mappings.GameClass.WORLD_RENDERER.internalName(mappings),
                        Mappings.Member.MENU_BEGIN.in(mappings), "(I" + format + ")V"))
                    begin = instruction;
            } else if (matches(instruction, Mappings.GameClass.TESSELLATOR.internalName(mappings),
                    Mappings.Member.MENU_FLUSH.in(mappings), "()V")) {
                AbstractInsnNode vertexFormat = previous(begin);
                AbstractInsnNode mode = previous(vertexFormat);
                AbstractInsnNode renderer = previous(mode);
                if (vertexFormat == null || vertexFormat.getOpcode() != Opcodes.GETSTATIC
                        || !((FieldInsnNode) vertexFormat).owner.equals(
                        Mappings.GameClass.DEFAULT_VERTEX_FORMATS.internalName(mappings))
                        || !((FieldInsnNode) vertexFormat).name.equals(Mappings.Member.MENU_LIST_FORMAT.in(mappings))
                        || renderer == null || renderer.getOpcode() != Opcodes.ALOAD) return false;
                LabelNode skip = new LabelNode();
                style.add(new JumpInsnNode(Opcodes.IFNE, skip));
                method.instructions.insertBefore(renderer, style);
                method.instructions.insert(instruction, skip);
                return true;
            }
        }
        return false;
    }

    /**
     * Spills the call's receiver and arguments into fresh locals, pushes the decision built from
     * those slots (argument slots only, receiver excluded), and runs the call with the reloaded
     * operands only when the decision is 0. Only void calls are wrapped, so both paths leave the
     * same stack.
     */
    private static void wrap(MethodNode method, MethodInsnNode call, Decision decision) {
        Type[] types = Type.getArgumentTypes(call.desc);
        int[] args = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = method.maxLocals;
            method.maxLocals += types[i].getSize();
        }
        int receiver = -1;
        if (call.getOpcode() != Opcodes.INVOKESTATIC) receiver = method.maxLocals++;
        InsnList before = new InsnList();
        for (int i = types.length - 1; i >= 0; i--)
            before.add(new VarInsnNode(types[i].getOpcode(Opcodes.ISTORE), args[i]));
        if (receiver >= 0) before.add(new VarInsnNode(Opcodes.ASTORE, receiver));
        before.add(decision.build(args));
        LabelNode skip = new LabelNode();
        before.add(new JumpInsnNode(Opcodes.IFNE, skip));
        if (receiver >= 0) before.add(new VarInsnNode(Opcodes.ALOAD, receiver));
        for (int i = 0; i < types.length; i++)
            before.add(new VarInsnNode(types[i].getOpcode(Opcodes.ILOAD), args[i]));
        method.instructions.insertBefore(call, before);
        method.instructions.insert(call, skip);
    }

    /** Builds the instructions that leave the style's int decision on the stack. */
    @FunctionalInterface
    private interface Decision {
        InsnList build(int[] args);
    }

    /** A fresh int local set to 0 at method entry, so every path reads it assigned. */
    private static int flag(MethodNode method) {
        int slot = method.maxLocals++;
        InsnList init = new InsnList();
        init.add(new InsnNode(Opcodes.ICONST_0));
        init.add(new VarInsnNode(Opcodes.ISTORE, slot));
        method.instructions.insert(init);
        return slot;
    }

    /**
     * styleMenu(this, part, left, top, right, bottom, state, null) with the given pushes; a field
     * read gets its ALOAD 0 here.
     */
    private static InsnList edges(GameTransformer.Hook hook, int part, AbstractInsnNode left, AbstractInsnNode top,
            AbstractInsnNode right, AbstractInsnNode bottom, AbstractInsnNode state) {
        InsnList style = new InsnList();
        style.add(new VarInsnNode(Opcodes.ALOAD, 0));
        style.add(new IntInsnNode(Opcodes.BIPUSH, part));
        for (AbstractInsnNode push : new AbstractInsnNode[]{left, top, right, bottom, state}) {
            if (push instanceof FieldInsnNode) style.add(new VarInsnNode(Opcodes.ALOAD, 0));
            style.add(push);
        }
        style.add(new InsnNode(Opcodes.ACONST_NULL));
        style.add(hook.bridgeCall());
        return style;
    }

    /** Bit 0 enabled, bit 1 hovered, as MenuStyleModule reads the state of parts 0 to 2. */
    private static InsnList buttonState(ClassNode owner, Mappings mappings) {
        InsnList state = buttonField(owner, Mappings.Member.BUTTON_ENABLED, "Z", mappings);
        state.add(buttonField(owner, Mappings.Member.MENU_HOVER, "Z", mappings));
        state.add(new InsnNode(Opcodes.ICONST_1));
        state.add(new InsnNode(Opcodes.ISHL));
        state.add(new InsnNode(Opcodes.IOR));
        return state;
    }

    /** this.field for a GuiButton field read through the patched class, which is or extends it. */
    private static InsnList buttonField(ClassNode owner, Mappings.Member member, String descriptor, Mappings mappings) {
        InsnList read = new InsnList();
        read.add(new VarInsnNode(Opcodes.ALOAD, 0));
        read.add(new FieldInsnNode(Opcodes.GETFIELD, owner.name, member.in(mappings), descriptor));
        return read;
    }

    /** A GETFIELD of an int on the patched class (or a superclass); edges loads this before it. */
    private static FieldInsnNode ownField(ClassNode owner, Mappings.Member member, Mappings mappings) {
        return new FieldInsnNode(Opcodes.GETFIELD, owner.name, member.in(mappings), "I");
    }

    private static InsnList load(int opcode, int slot) {
        InsnList load = new InsnList();
        load.add(new VarInsnNode(opcode, slot));
        return load;
    }

    private static boolean textureRect(Mappings mappings, AbstractInsnNode instruction) {
        return instruction instanceof MethodInsnNode && instruction.getOpcode() == Opcodes.INVOKEVIRTUAL
                && named((MethodInsnNode) instruction, Mappings.Member.MENU_TEXTURE_RECT.in(mappings), "(IIIIII)V");
    }

    private static boolean centeredLabel(Mappings mappings, AbstractInsnNode instruction) {
        return instruction instanceof MethodInsnNode && instruction.getOpcode() == Opcodes.INVOKEVIRTUAL
                && named((MethodInsnNode) instruction, Mappings.Member.MENU_CENTER_LABEL.in(mappings),
                "(L" + Mappings.GameClass.FONT_RENDERER.internalName(mappings) + ";Ljava/lang/String;III)V");
    }

    /**
     * The owner is not compared: javac names the receiver's class (the widget or Gui), so only the
     * name and descriptor pin the inherited Gui method.
     */
    private static boolean named(MethodInsnNode call, String name, String descriptor) {
        return call.name.equals(name) && call.desc.equals(descriptor);
    }

    private static boolean matches(AbstractInsnNode instruction, String owner, String name, String descriptor) {
        return instruction instanceof MethodInsnNode && ((MethodInsnNode) instruction).owner.equals(owner)
                && named((MethodInsnNode) instruction, name, descriptor);
    }

    /** The nearest earlier real instruction, skipping labels, line numbers and frames. */
    private static AbstractInsnNode previous(AbstractInsnNode instruction) {
        do {
            instruction = instruction.getPrevious();
        } while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }
}
