/*
 * Rewrites game classes as they load, using the ASM tree API, so that chosen points in their
 * methods call static methods on Bridge. patch finds the target method by the name and descriptor
 * that the shared Mappings resolve for the running game. It then either inserts a callback at
 * method entry, with an optional early return, or walks the body backwards for instructions
 * matching the hook's anchor and splices a callback before or after each match. Several hooks need
 * their own stack handling and go to dedicated helpers. Any new locals go at or above the method's
 * old maxLocals, and jump targets get an F_SAME frame in class files of version 50 or later.
 */
package neutron.core.hook;

import java.lang.instrument.ClassFileTransformer;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import neutron.bridge.Bridge;
import neutron.core.cosmetics.skin.SkinPart;
import neutron.core.mapping.Mappings;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.FrameNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.IntInsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LabelNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TypeInsnNode;
import neutron.shaded.asm.tree.VarInsnNode;

/** Injects hooks into game classes as they are loaded. */
public final class GameTransformer implements ClassFileTransformer {
    /**
     * Internal name of Bridge, the owner of every INVOKESTATIC this transformer emits.
     */
    private static final String BRIDGE = Type.getInternalName(Bridge.class);
    /**
     * Translates logical class and member names into the names present in the loaded game; every
     * match and every emitted type reference goes through it.
     */
    private final Mappings mappings;
    /**
     * Where a hook's callback goes. Sites not tested by name below, such as RETURN and
     * BEFORE_INSTRUCTION, reach the default anchor scan and are inserted before each match.
     */
    private enum Site {
        ENTRY, ENTRY_CANCEL, RETURN, LAST_RETURN, BEFORE_INSTRUCTION,
        AFTER_INSTRUCTION, ENTRY_REPLACE_FIRST_STRING, ENTRY_CANCEL_ZERO,
        MENU_STYLE, BADGE_DISPLAY, VISUAL_COLOR_RETURN
    }

    /**
     * Returns true as soon as one matching method has been changed and false if none was. Later
     * methods with the same name and descriptor are never visited after a success.
     */
    private boolean patch(ClassNode owner, Hook hook) {
        if (hook == Hook.ACTION_BAR) return patchActionBar(owner, hook);
        if (hook == Hook.TITLES) return patchTitles(owner, hook);
        // GUI_SCALE_RESOLUTION always targets a constructor, whatever member the hook names.
        String methodName = hook == Hook.GUI_SCALE_RESOLUTION ? "<init>" : hook.method.in(mappings);
        String methodDesc = hook.descriptor.apply(mappings);
        // When the class declares renderHand with descriptor (FIZZZ)V, that method is targeted
        // instead of the mapped name and descriptor.
        if (hook.method == Mappings.Member.RENDER_HAND && owner.methods.stream()
                .anyMatch(method -> method.name.equals("renderHand") && method.desc.equals("(FIZZZ)V"))) {
            methodName = "renderHand";
            methodDesc = "(FIZZZ)V";
        }
        // A zero-length instruction list means an abstract or native method with no body to patch,
        // so it is skipped.
        for (MethodNode method : owner.methods)
            if (method.desc.equals(methodDesc)
                    && (method.name.equals(methodName) || isForgeWeatherBody(hook, method.name))
                    && method.instructions.size() != 0) {
                if (hook.site == Site.BADGE_DISPLAY)
                    return BadgeDisplayPatch.apply(mappings, method, hook,
                            bridgeCall(hook.bridge, hook.bridgeDescriptor));
                if (hook.site == Site.MENU_STYLE) return MenuStylePatch.apply(mappings, owner, method, hook);
                if (hook == Hook.SKIN_HAT || hook == Hook.SKIN_CLOTHING
                        || hook == Hook.SKIN_RIGHT_SLEEVE || hook == Hook.SKIN_LEFT_SLEEVE)
                    return patchSkinLayers(owner, method, hook);
                // The callback's result is stored into local 1, so the first parameter of an
                // instance method is replaced before any original code reads it.
                if (hook.site == Site.ENTRY_REPLACE_FIRST_STRING) {
                    InsnList callback = callback(hook);
                    callback.add(new VarInsnNode(Opcodes.ASTORE, 1));
                    method.instructions.insert(callback);
                    return true;
                }
                // Returning false here ends the search for this hook entirely, not just for this
                // method.
                if (hook == Hook.HYPIXEL_CHAT && !hasHypixelChatBridge()) return false;
                if (hook == Hook.INVENTORY_TOOLTIP) return patchInventoryTooltip(owner, method, hook);
                if (hook == Hook.GUI_SCALE_DRAW) return patchGuiScaleDraw(method, hook);
                if (hook == Hook.GUI_SCALE_LAYOUT) {
                    patchGuiScaleLayout(method, hook);
                    return true;
                }
                if (hook == Hook.GUI_SCALE_MENU_MOUSE || hook == Hook.GUI_SCALE_CHAT_MOUSE)
                    return patchGuiScaleMouse(method, hook);
                boolean cancelZero = hook.site == Site.ENTRY_CANCEL_ZERO;
                // The callback result is cast to the owner class and written into local 0, so the
                // rest of the method runs with the returned object in place of this.
                if (hook == Hook.CHAT_DRAW_VIEW || hook == Hook.CHAT_HIT_VIEW) {
                    InsnList callback = callback(hook);
                    callback.add(new TypeInsnNode(Opcodes.CHECKCAST, owner.name));
                    callback.add(new VarInsnNode(Opcodes.ASTORE, 0));
                    method.instructions.insert(callback);
                    return true;
                }
                if (hook == Hook.CHAT_SHADOW) return patchChatShadow(method, hook);
                if (hook == Hook.F3_LEFT_TEXT || hook == Hook.F3_RIGHT_TEXT)
                    return patchDebugText(method, hook);
                if (hook == Hook.F3_FORGE_HUD) return patchForgeDebug(method, hook, owner.name);
                // The callback yields an int. With IFEQ a zero result continues into the original
                // body and a non-zero result returns at once; VISUAL_PARTICLE uses IFNE, so for it
                // zero cancels. ENTRY_CANCEL_ZERO returns 0 from an int-returning method.
                // REPLAY_HUD_CANCEL also runs the HUD callback before returning.
                if (hook.site == Site.ENTRY_CANCEL || cancelZero) {
                    InsnList callback = callback(hook);
                    LabelNode proceed = new LabelNode();
                    callback.add(new JumpInsnNode(
                            hook == Hook.VISUAL_PARTICLE ? Opcodes.IFNE : Opcodes.IFEQ, proceed));
                    if (hook == Hook.REPLAY_HUD_CANCEL) callback.add(callback(Hook.HUD));
                    if (cancelZero) callback.add(new InsnNode(Opcodes.ICONST_0));
                    callback.add(new InsnNode(cancelZero ? Opcodes.IRETURN : Opcodes.RETURN));
                    callback.add(proceed);
                    // The proceed label is a branch target, so verified class files need a frame
                    // there. F_SAME fits because nothing has changed the locals at method entry.
                    if (owner.version >= 50) callback.add(new FrameNode(
                            Opcodes.F_SAME, 0, null, 0, null));
                    method.instructions.insert(callback);
                    return true;
                }
                // The callback only runs when argument 1 is an instance of the mapped
                // ABSTRACT_CLIENT_PLAYER class; otherwise control jumps straight to the original
                // code.
                if (hook == Hook.COSMETIC_LAYERS) {
                    LabelNode vanilla = new LabelNode();
                    InsnList callback = new InsnList();
                    callback.add(new VarInsnNode(Opcodes.ALOAD, 1));
                    callback.add(new TypeInsnNode(Opcodes.INSTANCEOF,
                            Mappings.GameClass.ABSTRACT_CLIENT_PLAYER.internalName(mappings)));
                    callback.add(new JumpInsnNode(Opcodes.IFEQ, vanilla));
                    callback.add(callback(hook));
                    callback.add(vanilla);
                    if (owner.version >= 50) callback.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                    method.instructions.insert(callback);
                    return true;
                }
                if (hook.site == Site.ENTRY) {
                    method.instructions.insert(callback(hook));
                    return true;
                }
                // All remaining hooks are anchored: each instruction that hook.anchor matches gets
                // its own insertion.
                boolean done = false;
                boolean nametagText = hook == Hook.NAMETAG_LABEL_TEXT || hook == Hook.NAMETAG_SNEAK_TEXT;
                // The first local slot the original method does not use; helpers that need
                // temporaries allocate from here upward.
                int scratch = method.maxLocals;
                AbstractInsnNode[] instructions = method.instructions.toArray();
                // Iterates a snapshot taken before any change, from the end. Inserted instructions
                // are therefore never rescanned, and with LAST_RETURN's break only the match
                // latest in code order is patched.
                for (int i = instructions.length - 1; i >= 0; i--) {
                    AbstractInsnNode instruction = instructions[i];
                    if (!hook.anchor.matches(mappings, instruction)) continue;
                    // DUP copies the value on top of the stack just before the anchor into the
                    // scratch slot. After the anchor, the bridge receives locals 1, 3 and 4 plus
                    // that copy. Every match reuses the same slot, so maxLocals grows by one.
                    if (hook == Hook.VISUAL_FACES_AO || hook == Hook.VISUAL_FACES_STANDARD
                            || hook == Hook.VISUAL_FACES_FORGE) {
                        InsnList lighting = new InsnList();
                        lighting.add(new InsnNode(Opcodes.DUP));
                        lighting.add(new VarInsnNode(Opcodes.ASTORE, scratch));
                        method.instructions.insertBefore(instruction, lighting);
                        InsnList callback = new InsnList();
                        callback.add(new VarInsnNode(Opcodes.ALOAD, 1));
                        callback.add(new VarInsnNode(Opcodes.ALOAD, 3));
                        callback.add(new VarInsnNode(Opcodes.ALOAD, 4));
                        callback.add(new VarInsnNode(Opcodes.ALOAD, scratch));
                        callback.add(bridgeCall(hook.bridge, hook.bridgeDescriptor));
                        method.instructions.insert(instruction, callback);
                        method.maxLocals = scratch + 1;
                        done = true;
                        continue;
                    }
                    // Duplicates the anchor's top operand and passes the copy to the callback. A
                    // non-zero result runs the anchor. Zero pops the operand and jumps past it to
                    // resume, which keeps the stack balanced only when the anchor consumes that
                    // single value and pushes nothing.
                    if (hook == Hook.VISUAL_ANIMATION) {
                        LabelNode resume = new LabelNode();
                        LabelNode call = new LabelNode();
                        InsnList gate = new InsnList();
                        gate.add(new InsnNode(Opcodes.DUP));
                        gate.add(callback(hook));
                        gate.add(new JumpInsnNode(Opcodes.IFNE, call));
                        gate.add(new InsnNode(Opcodes.POP));
                        gate.add(new JumpInsnNode(Opcodes.GOTO, resume));
                        gate.add(call);
                        method.instructions.insertBefore(instruction, gate);
                        method.instructions.insert(instruction, resume);
                        done = true;
                        continue;
                    }
                    // These helpers report whether they changed anything, and only that report
                    // sets done.
                    if (hook == Hook.SCREENSHOT_WRITTEN || hook == Hook.SCREENSHOT_TOAST) {
                        done |= hook == Hook.SCREENSHOT_WRITTEN
                                ? patchScreenshotWrite(method, instruction, hook)
                                : patchScreenshotChat(method, instruction, hook);
                        continue;
                    }
                    // Returns from inside the scan, so only the latest matching call in code order
                    // is handed to patchItemTooltip.
                    if (hook == Hook.ITEM_TOOLTIP || hook == Hook.CREATIVE_ITEM_TOOLTIP)
                        return patchItemTooltip(owner, method, (MethodInsnNode) instruction, hook);
                    if (hook == Hook.SOUND_VOLUME || hook == Hook.SOUND_TICK_VOLUME) {
                        patchNormalizedSoundVolume(method, instruction, hook);
                        done = true;
                        continue;
                    }
                    if (hook == Hook.PARTICLE_STYLE || hook == Hook.PARTICLE_LIT_STYLE) {
                        done |= patchParticleStyle(method, instruction, hook);
                        continue;
                    }
                    // Nametag text and weather tint callbacks build on scratch locals. Every other
                    // hook uses the plain bridge call.
                    InsnList callback = nametagText ? nametagTextCallback(hook, scratch)
                            : hook == Hook.WEATHER_TINT ? weatherTint(hook, method.maxLocals)
                            : callback(hook);
                    // Steps back over two pose operands to the instruction that loads the swing
                    // angle local. A reload of that local goes in just before the callback's final
                    // instruction, which makes it an extra argument. The cast fails with
                    // ClassCastException if that operand is not a local load.
                    if (hook == Hook.ITEM_SWING) {
                        VarInsnNode angle = (VarInsnNode) previousPoseOperand(
                                previousPoseOperand(instruction));
                        callback.insertBefore(callback.getLast(), new VarInsnNode(Opcodes.FLOAD, angle.var));
                    }
                    // Casts the callback's result to the mapped VECTOR type so that the code after
                    // the insertion point gets that type.
                    if (hook.site == Site.VISUAL_COLOR_RETURN)
                        callback.add(new TypeInsnNode(Opcodes.CHECKCAST,
                                Mappings.GameClass.VECTOR.internalName(mappings)));
                    if (hook == Hook.NICK_HIDER_SKIN) callback.add(new TypeInsnNode(Opcodes.CHECKCAST,
                            Mappings.GameClass.RESOURCE_LOCATION.internalName(mappings)));
                    // A non-zero callback result returns from the method before the anchor runs;
                    // zero falls through to deliver.
                    if (hook == Hook.HYPIXEL_CHAT) {
                        LabelNode deliver = new LabelNode();
                        callback.add(new JumpInsnNode(Opcodes.IFEQ, deliver));
                        callback.add(new InsnNode(Opcodes.RETURN));
                        callback.add(deliver);
                        if (owner.version >= 50) callback.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                    }
                    if (hook.site == Site.AFTER_INSTRUCTION) method.instructions.insert(instruction, callback);
                    else method.instructions.insertBefore(instruction, callback);
                    done = true;
                    if (hook.site == Site.LAST_RETURN) break;
                }
                // Nametag text callbacks use four scratch slots starting at the old maxLocals.
                if (done && nametagText) method.maxLocals = scratch + 4;
                if (done) return true;
            }
        return false;
    }

    /**
     * Patches only when exactly one candidate draw exists. Zero or several candidates leave the
     * class untouched and return false.
     */
    private boolean patchActionBar(ClassNode owner, Hook hook) {
        // Forge renders the record overlay in its own method. Only a single draw call that is
        // centred on the record message gets hooked.
        boolean forge = owner.name.equals("net/minecraftforge/client/GuiIngameForge");
        String methodName = (forge ? Mappings.Member.FORGE_RENDER_RECORD_OVERLAY : hook.method)
                .in(mappings);
        // Forge's record overlay method always has descriptor (IIF)V, so no mapping lookup is
        // needed for it.
        String methodDescriptor = forge ? "(IIF)V" : hook.descriptor.apply(mappings);
        for (MethodNode method : owner.methods) {
            if (!method.name.equals(methodName) || !method.desc.equals(methodDescriptor)) continue;
            AbstractInsnNode target = null;
            // A candidate must match the anchor, have POP as its next opcode so its result is
            // discarded, and take its x coordinate from the width of the record message.
            for (AbstractInsnNode instruction : method.instructions)
                if (hook.anchor.matches(mappings, instruction)
                        && nextOpcode(instruction) == Opcodes.POP
                        && centersRecordMessage(owner, instruction)) {
                    if (target != null) return false;
                    target = instruction;
                }
            if (target == null) return false;
            // The helper stores four operands into slots starting at maxLocals, hence the increase
            // by four afterwards.
            method.instructions.insertBefore(target, actionBarCallback(hook, method.maxLocals));
            method.maxLocals += 4;
            return true;
        }
        return false;
    }

    /**
     * Walks back from the draw to the nearest method call or jump. Stopping at a jump keeps the
     * search within straight-line code. That instruction must be the font renderer's string width
     * call, and its result must be negated by INEG.
     */
    private boolean centersRecordMessage(ClassNode owner, AbstractInsnNode draw) {
        AbstractInsnNode width = draw.getPrevious();
        while (width != null && !(width instanceof MethodInsnNode) && !(width instanceof JumpInsnNode)) {
            width = width.getPrevious();
        }
        if (!matchesCall(width, Mappings.GameClass.FONT_RENDERER.internalName(mappings),
                Mappings.Member.STRING_WIDTH.in(mappings), "(Ljava/lang/String;)I")
                || nextOpcode(width) != Opcodes.INEG)
            return false;

        // Negative opcodes mark labels, line numbers and frames, which are skipped to reach the
        // real instruction that produced the width call's argument.
        AbstractInsnNode played = width.getPrevious();
        while (played != null && played.getOpcode() < 0) played = played.getPrevious();
        if (!(played instanceof FieldInsnNode) || played.getOpcode() != Opcodes.GETFIELD) return false;
        FieldInsnNode field = (FieldInsnNode) played;
        // The record field may be read from the patched class itself or from the vanilla HUD.
        return (field.owner.equals(owner.name) || field.owner.equals(Mappings.GameClass.HUD.internalName(mappings)))
                && field.name
                .equals(Mappings.Member.RECORD_PLAYING.in(mappings)) && field.desc.equals("Ljava/lang/String;");
    }

    /**
     * Pops the four values on top of the stack into consecutive slots from scratch, with colour on
     * top. DUP then copies the value beneath them. The bridge receives that copy and the four
     * saved values, and the three ints are pushed again afterwards. The stack the draw expects is
     * restored only if the bridge descriptor takes those five values and returns one value, which
     * takes the message's place.
     */
    private static InsnList actionBarCallback(Hook hook, int scratch) {
        int message = scratch;
        int previousColour = scratch + 1;
        int opacity = scratch + 2;
        int colour = scratch + 3;
        InsnList callback = new InsnList();
        callback.add(new VarInsnNode(Opcodes.ISTORE, colour));
        callback.add(new VarInsnNode(Opcodes.ISTORE, opacity));
        callback.add(new VarInsnNode(Opcodes.ISTORE, previousColour));
        callback.add(new VarInsnNode(Opcodes.ASTORE, message));
        callback.add(new InsnNode(Opcodes.DUP));
        callback.add(new VarInsnNode(Opcodes.ALOAD, message));
        callback.add(new VarInsnNode(Opcodes.ILOAD, previousColour));
        callback.add(new VarInsnNode(Opcodes.ILOAD, opacity));
        callback.add(new VarInsnNode(Opcodes.ILOAD, colour));
        callback.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, hook.bridge,
                hook.bridgeDescriptor, false));
        callback.add(new VarInsnNode(Opcodes.ILOAD, previousColour));
        callback.add(new VarInsnNode(Opcodes.ILOAD, opacity));
        callback.add(new VarInsnNode(Opcodes.ILOAD, colour));
        return callback;
    }
    /**
     * Descriptor of a method taking the mapped entity type and six floats and returning void.
     */
    private static String skinModelDescriptor(Mappings mappings) {
        return "(L" + Mappings.GameClass.ENTITY.internalName(mappings) + ";FFFFFF)V";
    }

    /**
     * Matches only virtual calls to the mapped model part render method with descriptor (F)V.
     */
    private static boolean skinPartCall(Mappings mappings, AbstractInsnNode instruction) {
        return instruction.getOpcode() == Opcodes.INVOKEVIRTUAL && matchesCall(instruction,
                Mappings.GameClass.MODEL_RENDERER.internalName(mappings),
                Mappings.Member.MODEL_PART_RENDER.in(mappings), "(F)V");
    }

    /**
     * All or nothing: the method changes only if every expected part is found. SKIN_CLOTHING falls
     * to the default and expects every part except the hat.
     */
    private boolean patchSkinLayers(ClassNode owner, MethodNode method, Hook hook) {
        EnumSet<SkinPart> expected = switch (hook) {
            case SKIN_HAT -> EnumSet.of(SkinPart.HAT);
            case SKIN_RIGHT_SLEEVE -> EnumSet.of(SkinPart.RIGHT_SLEEVE);
            case SKIN_LEFT_SLEEVE -> EnumSet.of(SkinPart.LEFT_SLEEVE);
            default -> EnumSet.complementOf(EnumSet.of(SkinPart.HAT));
        };
        // First-person layers render the same model fields, but with a constant 1/16 scale
        // instead of the scale local of the model render method.
        boolean firstPerson = hook == Hook.SKIN_RIGHT_SLEEVE || hook == Hook.SKIN_LEFT_SLEEVE;
        Map<AbstractInsnNode, SkinPart> targets = new LinkedHashMap<>();
        EnumSet<SkinPart> matched = EnumSet.noneOf(SkinPart.class);
        for (AbstractInsnNode call : method.instructions.toArray()) {
            if (!hook.anchor.matches(mappings, call)) continue;
            // Expected prefix: this, the model field, then the scale (local 7 in third person,
            // a 0.0625F constant in first person). The field name tells the layers apart.
            AbstractInsnNode scale = call.getPrevious();
            AbstractInsnNode field = scale.getPrevious();
            // Besides the scale check, the prefix must be ALOAD 0 followed by GETFIELD of a field
            // declared on the owner class whose type is the mapped model renderer. Calls on other
            // receivers are ignored.
            if (!(field instanceof FieldInsnNode)
                    || field.getOpcode() != Opcodes.GETFIELD
                    || !((FieldInsnNode) field).owner.equals(owner.name)
                    || !((FieldInsnNode) field).desc.equals(
                    "L" + Mappings.GameClass.MODEL_RENDERER.internalName(mappings) + ";")
                    || !(field.getPrevious() instanceof VarInsnNode)
                    || field.getPrevious().getOpcode() != Opcodes.ALOAD
                    || ((VarInsnNode) field.getPrevious()).var != 0) continue;
            // The cast is sound because FLOAD only occurs on VarInsnNode.
            boolean thirdPersonScale = scale.getOpcode() == Opcodes.FLOAD && ((VarInsnNode) scale).var == 7;
            boolean firstPersonScale =
                    scale instanceof LdcInsnNode && Float.valueOf(0.0625F).equals(((LdcInsnNode) scale).cst);
            if (firstPerson ? !firstPersonScale : !thirdPersonScale) continue;
            String fieldName = ((FieldInsnNode) field).name;
            // Each part's field name comes from the Member constant called MODEL_ plus the part
            // name. valueOf throws if no such constant exists.
            for (SkinPart part : expected)
                if (Mappings.Member.valueOf("MODEL_" + part.name()).in(mappings).equals(fieldName)) {
                    // The LinkedHashMap keeps the calls in code order. If a part appears twice,
                    // both calls are patched.
                    targets.put(call, part);
                    matched.add(part);
                    break;
                }
        }
        if (!matched.equals(expected)) return false;
        for (Map.Entry<AbstractInsnNode, SkinPart> target : targets.entrySet()) {
            AbstractInsnNode call = target.getKey();
            AbstractInsnNode scale = call.getPrevious();
            FieldInsnNode renderer = (FieldInsnNode) scale.getPrevious();
            // The callback goes before the ALOAD 0 that starts the prefix. Taking the branch then
            // skips the loads as well as the call, so the stack stays balanced.
            AbstractInsnNode start = renderer.getPrevious();
            LabelNode render = new LabelNode();
            InsnList callback = new InsnList();
            // The bridge gets the model, the part renderer, the entity (null in first person), the
            // scale and the part ordinal; a non-zero result skips the vanilla render call.
            callback.add(new VarInsnNode(Opcodes.ALOAD, 0));
            callback.add(new VarInsnNode(Opcodes.ALOAD, 0));
            callback.add(new FieldInsnNode(Opcodes.GETFIELD, renderer.owner, renderer.name, renderer.desc));
            callback.add(firstPerson ? new InsnNode(Opcodes.ACONST_NULL)
                    : new VarInsnNode(Opcodes.ALOAD, 1));
            callback.add(scale.clone(null));
            // BIPUSH holds values up to 127, which bounds the ordinals that can be passed this
            // way.
            callback.add(new IntInsnNode(Opcodes.BIPUSH, target.getValue().ordinal()));
            callback.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, hook.bridge,
                    hook.bridgeDescriptor, false));
            callback.add(new JumpInsnNode(Opcodes.IFNE, render));
            method.instructions.insertBefore(start, callback);
            InsnList join = new InsnList();
            join.add(render);
            // Looks at the pseudo-instructions that follow the call. A frame is added at the join
            // only when none already sits there.
            AbstractInsnNode next = call.getNext();
            boolean hasFrame = false;
            while (next != null && next.getOpcode() < 0) {
                hasFrame |= next instanceof FrameNode;
                next = next.getNext();
            }
            if (owner.version >= 50 && !hasFrame)
                join.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
            method.instructions.insert(call, join);
        }
        return true;
    }

    /**
     * Matches a virtual call to the screen's hovering-text method followed directly by RETURN.
     * Either form is accepted: the mapped one with descriptor (Ljava/util/List;II)V, or
     * drawHoveringText with an extra font renderer parameter.
     */
    private static boolean isInventoryTooltipCall(Mappings mappings, AbstractInsnNode instruction) {
        String screen = Mappings.GameClass.SCREEN.internalName(mappings);
        String unforged = "(Ljava/util/List;II";
        String forged = unforged + "L" + Mappings.GameClass.FONT_RENDERER.internalName(mappings) + ";)V";
        return instruction.getOpcode() == Opcodes.INVOKEVIRTUAL
                && nextOpcode(instruction) == Opcodes.RETURN && (
                matchesCall(instruction, screen, Mappings.Member.DRAW_HOVERING_TEXT.in(mappings), unforged + ")V")
                        || matchesCall(instruction, screen, "drawHoveringText", forged));
    }

}
