package neutron.core.hook;

import java.lang.instrument.ClassFileTransformer;
import java.util.ArrayList;
import java.util.List;

import neutron.bridge.Bridge;
import neutron.core.mapping.Mappings;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.IntInsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;

public final class GameTransformer implements ClassFileTransformer {
    private static final String BRIDGE = Type.getInternalName(Bridge.class);

    private final Mappings mappings;

    @FunctionalInterface
    private interface Anchor {
        boolean matches(Mappings mappings, AbstractInsnNode instruction);
    }

    private static boolean normalizedSoundVolume(Mappings mappings, AbstractInsnNode instruction) {
        return matchesCall(instruction, Mappings.GameClass.SOUND_MANAGER.internalName(mappings),
                Mappings.Member.NORMALIZED_SOUND_VOLUME.in(mappings), "(L"
                        + Mappings.GameClass.SOUND.internalName(mappings) + ";L"
                        + Mappings.GameClass.SOUND_POOL_ENTRY.internalName(mappings) + ";L"
                        + Mappings.GameClass.SOUND_CATEGORY.internalName(mappings) + ";)F");
    }

    /**
     * Keeps the sound and its category in scratch locals so the hook can adjust the computed volume
     * together with the owner, the sound and the category.
     */
    private static void patchNormalizedSoundVolume(MethodNode method, AbstractInsnNode call, Hook hook) {
        int category = method.maxLocals++;
        int entry = method.maxLocals++;
        int sound = method.maxLocals++;

        InsnList save = new InsnList();
        save.add(new VarInsnNode(Opcodes.ASTORE, category));
        save.add(new VarInsnNode(Opcodes.ASTORE, entry));
        save.add(new InsnNode(Opcodes.DUP));
        save.add(new VarInsnNode(Opcodes.ASTORE, sound));
        save.add(new VarInsnNode(Opcodes.ALOAD, entry));
        save.add(new VarInsnNode(Opcodes.ALOAD, category));
        method.instructions.insertBefore(call, save);

        InsnList adjust = new InsnList();
        adjust.add(new VarInsnNode(Opcodes.ALOAD, 0));
        adjust.add(new VarInsnNode(Opcodes.ALOAD, sound));
        adjust.add(new VarInsnNode(Opcodes.ALOAD, category));
        adjust.add(callback(hook));
        method.instructions.insert(call, adjust);
    }

    private static String chatComponent(Mappings mappings) {
        return "L" + Mappings.GameClass.CHAT_COMPONENT.internalName(mappings) + ";";
    }

    private static String screenshotSave(Mappings mappings, boolean named) {
        String nameArgument = named ? "Ljava/lang/String;" : "";
        return "(Ljava/io/File;" + nameArgument + "II"
                + "L" + Mappings.GameClass.FRAMEBUFFER.internalName(mappings) + ";)"
                + chatComponent(mappings);
    }

    private static boolean screenshotDirectory(Mappings mappings, AbstractInsnNode instruction) {
        return matchesCall(instruction, "java/io/File", "<init>", "(Ljava/io/File;Ljava/lang/String;)V")
                && nextOpcode(instruction) == Opcodes.ASTORE
                && particlePrevious(instruction) instanceof LdcInsnNode
                && "screenshots".equals(((LdcInsnNode) particlePrevious(instruction)).cst);
    }

    /**
     * Passes the result of the PNG write and the written image to the hook, leaving the result on the stack.
     */
    private static boolean patchScreenshotWrite(MethodNode method, AbstractInsnNode instruction, Hook hook) {
        AbstractInsnNode file = particlePrevious(instruction);
        if (particleOpcode(file) != Opcodes.ALOAD) return false;
        AbstractInsnNode format = particlePrevious(file);
        if (!(format instanceof LdcInsnNode) || !"png".equals(((LdcInsnNode) format).cst)) return false;
        AbstractInsnNode image = particlePrevious(format);
        if (particleOpcode(image) != Opcodes.ALOAD) return false;
        InsnList notify = new InsnList();
        notify.add(new InsnNode(Opcodes.DUP));
        notify.add(new VarInsnNode(Opcodes.ALOAD, ((VarInsnNode) image).var));
        notify.add(callback(hook));
        method.instructions.insert(instruction, notify);
        return true;
    }

    private static boolean screenshotChat(Mappings mappings, AbstractInsnNode instruction) {
        return matchesCall(instruction, Mappings.GameClass.GUI_NEW_CHAT.internalName(mappings),
                Mappings.Member.PRINT_CHAT_MESSAGE.in(mappings), "(" + chatComponent(mappings) + ")V")
                && matchesCall(particlePrevious(instruction),
                Mappings.GameClass.SCREENSHOT_HELPER.internalName(mappings),
                Mappings.Member.SAVE_SCREENSHOT.in(mappings),
                screenshotSave(mappings, false))
                && nextOpcode(instruction) == Opcodes.GOTO;
    }

    /** Lets the hook skip printing the screenshot chat message by jumping past it. */
    private static boolean patchScreenshotChat(MethodNode method, AbstractInsnNode instruction, Hook hook) {
        JumpInsnNode success = (JumpInsnNode) particleNext(instruction);
        int message = method.maxLocals++;
        int chat = method.maxLocals++;
        InsnList guard = new InsnList();
        guard.add(new VarInsnNode(Opcodes.ASTORE, message));
        guard.add(new VarInsnNode(Opcodes.ASTORE, chat));
        guard.add(new VarInsnNode(Opcodes.ALOAD, message));
        guard.add(callback(hook));
        guard.add(new JumpInsnNode(Opcodes.IFNE, success.label));
        guard.add(new VarInsnNode(Opcodes.ALOAD, chat));
        guard.add(new VarInsnNode(Opcodes.ALOAD, message));
        method.instructions.insertBefore(instruction, guard);
        return true;
    }

    private static boolean chatBackground(Mappings mappings, AbstractInsnNode instruction) {
        String name = Mappings.Member.DRAW_RECT.in(mappings);
        if (!matchesCall(instruction, Mappings.GameClass.GUI_NEW_CHAT.internalName(mappings), name, "(IIIII)V")
                && !matchesCall(instruction, Mappings.GameClass.GUI_BASE.internalName(mappings), name, "(IIIII)V")) {
            return false;
        }

        AbstractInsnNode color = instruction.getPrevious();
        while (color != null && color.getOpcode() < 0) {
            color = color.getPrevious();
        }
        return color != null && color.getOpcode() == Opcodes.ISHL;
    }

    private static boolean chatOrigin(Mappings mappings, AbstractInsnNode instruction) {
        if (!(instruction instanceof LdcInsnNode)
                || !Float.valueOf(20.0F).equals(((LdcInsnNode) instruction).cst)) return false;
        AbstractInsnNode z = instruction.getNext();
        while (z != null && z.getOpcode() < 0) z = z.getNext();
        if (z == null || z.getOpcode() != Opcodes.FCONST_0) return false;
        AbstractInsnNode translate = z.getNext();
        while (translate != null && translate.getOpcode() < 0) translate = translate.getNext();
        return matchesCall(translate, Mappings.GameClass.GL_STATE_MANAGER.internalName(mappings),
                Mappings.Member.TRANSLATE_FLOAT.in(mappings), "(FFF)V");
    }

    private static boolean chatScroll(Mappings mappings, AbstractInsnNode instruction) {
        return matchesCall(instruction, Mappings.GameClass.GUI_NEW_CHAT.internalName(mappings),
                Mappings.Member.CHAT_SCROLL.in(mappings), "(I)V");
    }

    /** Routes the text of each float-positioned chat draw through the hook before it is drawn. */
    private boolean patchChatShadow(MethodNode method, Hook hook) {
        boolean matched = false;
        int text = method.maxLocals;
        int x = text + 1;
        int y = text + 2;
        int color = text + 3;
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (!hook.anchor.matches(mappings, instruction)
                    || nextOpcode(instruction) != Opcodes.POP) continue;
            InsnList args = new InsnList();
            args.add(new VarInsnNode(Opcodes.ISTORE, color));
            args.add(new VarInsnNode(Opcodes.FSTORE, y));
            args.add(new VarInsnNode(Opcodes.FSTORE, x));
            args.add(new VarInsnNode(Opcodes.ASTORE, text));
            args.add(new InsnNode(Opcodes.DUP));
            args.add(new VarInsnNode(Opcodes.ALOAD, text));
            args.add(new VarInsnNode(Opcodes.FLOAD, x));
            args.add(new VarInsnNode(Opcodes.FLOAD, y));
            args.add(new VarInsnNode(Opcodes.ILOAD, color));
            args.add(callback(hook));
            args.add(new VarInsnNode(Opcodes.FLOAD, x));
            args.add(new VarInsnNode(Opcodes.FLOAD, y));
            args.add(new VarInsnNode(Opcodes.ILOAD, color));
            method.instructions.insertBefore(instruction, args);
            matched = true;
        }
        if (matched) method.maxLocals += 4;
        return matched;
    }

    private static String debugRight(Mappings mappings) {
        return "(L" + Mappings.GameClass.RESOLUTION.internalName(mappings) + ";)V";
    }

    private static Anchor debugLines(Mappings.Member member) {
        return (mappings, instruction) -> matchesCall(instruction,
                Mappings.GameClass.DEBUG_OVERLAY.internalName(mappings), member.in(mappings), "()Ljava/util/List;");
    }

    private static boolean debugBackground(Mappings mappings, AbstractInsnNode instruction) {
        String name = Mappings.Member.DRAW_RECT.in(mappings);
        return matchesCall(instruction, Mappings.GameClass.DEBUG_OVERLAY.internalName(mappings), name, "(IIIII)V")
                || matchesCall(instruction, Mappings.GameClass.GUI_BASE.internalName(mappings), name, "(IIIII)V");
    }

    private boolean patchDebugText(MethodNode method, Hook hook) {
        boolean matched = false;
        int text = method.maxLocals;
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (!hook.anchor.matches(mappings, instruction)
                    || nextOpcode(instruction) != Opcodes.POP) continue;
            method.instructions.insertBefore(instruction, debugTextCallback(hook, text, -1));
            matched = true;
        }
        if (matched) method.maxLocals = text + 4;
        return matched;
    }

    private static InsnList debugTextCallback(Hook hook, int text, int forgeRows) {
        int x = text + 1;
        int y = text + 2;
        int color = text + 3;
        InsnList callback = new InsnList();
        callback.add(new VarInsnNode(Opcodes.ISTORE, color));
        callback.add(new VarInsnNode(Opcodes.ISTORE, y));
        callback.add(new VarInsnNode(Opcodes.ISTORE, x));
        callback.add(new VarInsnNode(Opcodes.ASTORE, text));
        callback.add(new InsnNode(Opcodes.DUP));
        callback.add(new VarInsnNode(Opcodes.ALOAD, text));
        callback.add(new VarInsnNode(Opcodes.ILOAD, x));
        callback.add(new VarInsnNode(Opcodes.ILOAD, y));
        callback.add(new VarInsnNode(Opcodes.ILOAD, color));
        if (forgeRows >= 0) {
            callback.add(new VarInsnNode(Opcodes.ALOAD, forgeRows));
            callback.add(bridgeCall("f3ForgeText",
                    "(Ljava/lang/Object;Ljava/lang/String;IIILjava/util/Set;)Ljava/lang/String;"));
        } else {
            callback.add(callback(hook));
        }
        callback.add(new VarInsnNode(Opcodes.ILOAD, x));
        callback.add(new VarInsnNode(Opcodes.ILOAD, y));
        callback.add(new VarInsnNode(Opcodes.ILOAD, color));
        return callback;
    }

    private static boolean forgeDebugLines(Mappings mappings, AbstractInsnNode instruction) {
        if (!(instruction instanceof MethodInsnNode)) return false;
        String debug = Mappings.GameClass.FORGE_HUD.internalName(mappings) + "$GuiOverlayDebugForge";
        AbstractInsnNode next = tabInstruction(instruction, true);
        MethodInsnNode call = (MethodInsnNode) instruction;
        return call.getOpcode() == Opcodes.INVOKESTATIC
                && call.owner.equals(debug)
                && call.desc.equals("(L" + debug + ";)Ljava/util/List;")
                && matchesCall(next, "java/util/ArrayList", "addAll", "(Ljava/util/Collection;)Z");
    }

    private boolean patchForgeDebug(MethodNode method, Hook hook, String owner) {
        List<AbstractInsnNode> sources = new ArrayList<>();
        List<AbstractInsnNode> backgrounds = new ArrayList<>();
        List<AbstractInsnNode> textDraws = new ArrayList<>();
        List<VarInsnNode> rows = new ArrayList<>();
        Anchor fontDraw = nametagText();
        String font = Mappings.GameClass.FONT_RENDERER.internalName(mappings);
        String drawRect = Mappings.Member.DRAW_RECT.in(mappings);
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (hook.anchor.matches(mappings, instruction)) {
                sources.add(instruction);
            } else if (matchesCall(instruction, owner, drawRect, "(IIIII)V")
                    || matchesCall(instruction, Mappings.GameClass.GUI_BASE.internalName(mappings),
                    drawRect, "(IIIII)V")) {
                backgrounds.add(instruction);
            } else if (fontDraw.matches(mappings, instruction) && nextOpcode(instruction) == Opcodes.POP) {
                textDraws.add(instruction);
            } else if (matchesCall(instruction, font, Mappings.Member.STRING_WIDTH.in(mappings),
                    "(Ljava/lang/String;)I")) {
                AbstractInsnNode row = tabInstruction(instruction, false);
                if (row instanceof VarInsnNode && row.getOpcode() == Opcodes.ALOAD) {
                    rows.add((VarInsnNode) row);
                }
            }
        }
        if (sources.size() != 2 || backgrounds.size() != 2 || textDraws.size() != 2 || rows.size() != 2) {
            return false;
        }

        int debugRows = method.maxLocals;
        InsnList init = new InsnList();
        init.add(new InsnNode(Opcodes.ACONST_NULL));
        init.add(new VarInsnNode(Opcodes.ASTORE, debugRows));
        method.instructions.insert(init);
        // Every frame has to declare the new Set local at its slot.
        for (AbstractInsnNode instruction : method.instructions.toArray()) {
            if (instruction instanceof FrameNode) {
                FrameNode frame = (FrameNode) instruction;
                int slots = 0;
                for (Object local : frame.local) {
                    slots += Opcodes.LONG.equals(local) || Opcodes.DOUBLE.equals(local) ? 2 : 1;
                }
                while (slots++ < debugRows) {
                    frame.local.add(Opcodes.TOP);
                }
                frame.local.add("java/util/Set");
            }
        }

        for (int i = 0; i < 2; i++) {
            InsnList source = new InsnList();
            source.add(callback(i == 0 ? Hook.F3_LEFT_LINES : Hook.F3_RIGHT_LINES));
            source.add(new InsnNode(Opcodes.DUP));
            source.add(new VarInsnNode(Opcodes.ALOAD, debugRows));
            source.add(callback(hook));
            source.add(new VarInsnNode(Opcodes.ASTORE, debugRows));
            method.instructions.insert(sources.get(i), source);

            InsnList background = new InsnList();
            background.add(new VarInsnNode(Opcodes.ALOAD, debugRows));
            background.add(new VarInsnNode(Opcodes.ALOAD, rows.get(i).var));
            background.add(bridgeCall("f3ForgeBackground", "(ILjava/util/Set;Ljava/lang/String;)I"));
            method.instructions.insertBefore(backgrounds.get(i), background);

            method.instructions.insertBefore(textDraws.get(i), debugTextCallback(hook, debugRows + 1, debugRows));
        }
        method.maxLocals += 5;
        return true;
    }

    private static MethodInsnNode bridgeCall(String name, String descriptor) {
        return new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, name, descriptor, false);
    }

    private static String livingName(Mappings mappings) {
        return "(L" + Mappings.GameClass.ENTITY_LIVING_BASE.internalName(mappings) + ";DDD)V";
    }

    private static String livingLabel(Mappings mappings) {
        return "(L" + Mappings.GameClass.ENTITY.internalName(mappings) + ";Ljava/lang/String;DDDI)V";
    }

    private static int nextOpcode(AbstractInsnNode instruction) {
        AbstractInsnNode next = instruction.getNext();
        while (next != null && next.getOpcode() < 0) next = next.getNext();
        return next == null ? -1 : next.getOpcode();
    }

    private static String tabDescriptor(Mappings mappings) {
        return "(IL" + Mappings.GameClass.SCOREBOARD.internalName(mappings) + ";L"
                + Mappings.GameClass.SCORE_OBJECTIVE.internalName(mappings) + ";)V";
    }

    private static Anchor tabComponent(Mappings.Member component) {
        return (mappings, instruction) -> nextOpcode(instruction) == Opcodes.IFNULL
                && field(Mappings.GameClass.PLAYER_TAB_OVERLAY, component,
                "L" + Mappings.GameClass.CHAT_COMPONENT.internalName(mappings) + ";")
                .matches(mappings, instruction);
    }

    private static boolean tabBackground(Mappings mappings, AbstractInsnNode instruction) {
        if (!(instruction instanceof LdcInsnNode)) return false;
        Object color = ((LdcInsnNode) instruction).cst;
        if (!Integer.valueOf(Integer.MIN_VALUE).equals(color)
                && !Integer.valueOf(0x20FFFFFF).equals(color)) return false;
        AbstractInsnNode next = tabInstruction(instruction, true);
        String method = Mappings.Member.DRAW_GUI_RECT.in(mappings);
        return matchesCall(next, Mappings.GameClass.PLAYER_TAB_OVERLAY.internalName(mappings), method, "(IIIII)V")
                || matchesCall(next, Mappings.GameClass.GUI_BASE.internalName(mappings), method, "(IIIII)V");
    }

    private static boolean tabPingWidth(Mappings mappings, AbstractInsnNode instruction) {
        if (!(instruction instanceof IntInsnNode) || ((IntInsnNode) instruction).operand != 13
                || nextOpcode(instruction) != Opcodes.IADD
                || nextOpcode(tabInstruction(instruction, true)) != Opcodes.IMUL) return false;
        for (AbstractInsnNode previous = instruction.getPrevious(); previous != null; previous = previous.getPrevious()) {
            if (matchesCall(previous, "java/util/List", "subList", "(II)Ljava/util/List;")) {
                AbstractInsnNode store = tabInstruction(previous, true);
                return store instanceof VarInsnNode && store.getOpcode() == Opcodes.ASTORE
                        && ((VarInsnNode) store).var == 5;
            }
        }
        return false;
    }

    private static boolean tabHeads(Mappings mappings, AbstractInsnNode instruction) {
        if (instruction.getOpcode() != Opcodes.ISTORE) return false;
        AbstractInsnNode objective = tabInstruction(instruction, true);
        AbstractInsnNode disabled = tabInstruction(instruction, false);
        AbstractInsnNode useEnabled = disabled == null ? null : tabInstruction(disabled, false);
        return objective instanceof VarInsnNode && objective.getOpcode() == Opcodes.ALOAD
                && ((VarInsnNode) objective).var == 3 && nextOpcode(objective) == Opcodes.IFNULL
                && disabled != null && disabled.getOpcode() == Opcodes.ICONST_0
                && useEnabled instanceof JumpInsnNode && useEnabled.getOpcode() == Opcodes.GOTO
                && tabInstruction(((JumpInsnNode) useEnabled).label, true) == instruction;
    }

    private static AbstractInsnNode tabInstruction(AbstractInsnNode instruction, boolean forward) {
        do {
            instruction = forward ? instruction.getNext() : instruction.getPrevious();
        } while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }

    private static Anchor nametagLighting() {
        return (mappings, instruction) -> matchesCall(instruction,
                Mappings.GameClass.GL_STATE_MANAGER.internalName(mappings),
                Mappings.Member.DISABLE_LIGHTING.in(mappings), "()V");
    }

    private static Anchor nametagAlpha() {
        return (mappings, instruction) -> instruction instanceof LdcInsnNode
                && Float.valueOf(0.25F).equals(((LdcInsnNode) instruction).cst);
    }

    private static Anchor nametagText() {
        return (mappings, instruction) -> matchesCall(instruction,
                Mappings.GameClass.FONT_RENDERER.internalName(mappings), Mappings.Member.DRAW_STRING.in(mappings),
                "(Ljava/lang/String;III)I");
    }

    private static InsnList nametagTextCallback(Hook hook, int text) {
        int x = text + 1;
        int y = text + 2;
        int color = text + 3;
        InsnList callback = new InsnList();
        callback.add(new VarInsnNode(Opcodes.ISTORE, color));
        callback.add(new VarInsnNode(Opcodes.ISTORE, y));
        callback.add(new VarInsnNode(Opcodes.ISTORE, x));
        callback.add(new VarInsnNode(Opcodes.ASTORE, text));
        callback.add(new InsnNode(Opcodes.DUP));
        callback.add(new VarInsnNode(Opcodes.ALOAD, text));
        callback.add(new VarInsnNode(Opcodes.ILOAD, x));
        callback.add(new VarInsnNode(Opcodes.ILOAD, y));
        callback.add(new VarInsnNode(Opcodes.ILOAD, color));
        callback.add(new VarInsnNode(Opcodes.ALOAD, 1));
        callback.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, hook.bridge, hook.bridgeDescriptor, false));
        callback.add(new VarInsnNode(Opcodes.ILOAD, x));
        callback.add(new VarInsnNode(Opcodes.ILOAD, y));
        callback.add(new VarInsnNode(Opcodes.ILOAD, color));
        return callback;
    }
}
