/*
 * Finds patch points in game methods by matching ASM tree instructions, and builds the instruction
 * lists that splice calls to static Bridge methods into them. Static predicates and Anchor lambdas
 * compare opcodes, owners, names and descriptors against one instruction and a fixed walk of its
 * neighbours. Class and member names are resolved through a Mappings value given at match time.
 * Neighbour walks skip labels, line numbers and frames, which report a negative opcode. Descriptor
 * builders assemble the JVM signatures those matches need from mapped internal names. Builders
 * such as the particle and weather ones emit INVOKESTATIC calls named by a Hook, and
 * hasBridgeMethod checks that Bridge declares the named method.
 */
package neutron.core.hook;

import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import neutron.bridge.Bridge;
import neutron.core.mapping.Mappings;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.InsnList;
import neutron.shaded.asm.tree.InsnNode;
import neutron.shaded.asm.tree.IntInsnNode;
import neutron.shaded.asm.tree.JumpInsnNode;
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.VarInsnNode;

/**
 * Patches the game's Java classes after they are loaded but before the JVM defines them.
 */
public final class GameTransformer implements ClassFileTransformer {

    /**
     * Slash-separated internal name of Bridge, used as the owner of every INVOKESTATIC this class
     * emits.
     */
    private static final String BRIDGE = Type.getInternalName(Bridge.class);
    /**
     * The only instance state; isForgeWeatherBody compares it with NOTCH, while the static helpers
     * take the mapping as an argument instead.
     */
    private final Mappings mappings;

    /**
     * Only an exact match counts: the Entity owner, the mapped SET_VELOCITY name and three doubles
     * returning void.
     */
    private static boolean knockbackVelocity(Mappings mappings, AbstractInsnNode instruction) {
        return matchesCall(instruction, Mappings.GameClass.ENTITY.internalName(mappings),
                Mappings.Member.SET_VELOCITY.in(mappings), "(DDD)V");
    }

    private static boolean knockbackExplosionField(Mappings mappings, AbstractInsnNode instruction,
            int opcode, Mappings.Member member) {
        // The field instruction may name either the player class or the entity class as owner, so
        // both are accepted with a double descriptor.
        return knockbackField(mappings, instruction, opcode, Mappings.GameClass.PLAYER, member, "D")
                || knockbackField(mappings, instruction, opcode, Mappings.GameClass.ENTITY, member, "D");
    }

    private static boolean knockbackField(
            Mappings mappings,
            AbstractInsnNode instruction,
            int opcode,
            Mappings.GameClass owner,
            Mappings.Member member,
            String descriptor
    ) {
        // The opcode is tested before the cast below, so callers must pass a field-access opcode
        // (GETFIELD, PUTFIELD, GETSTATIC or PUTSTATIC) or the cast fails.
        if (instruction.getOpcode() != opcode) {
            return false;
        }
        final FieldInsnNode field = (FieldInsnNode) instruction;
        return field.owner.equals(owner.internalName(mappings))
                && field.name.equals(member.in(mappings))
                && field.desc.equals(descriptor);
    }

    /** Recognises a GETFIELD read of the mapped field on the given owner. */
    private static Anchor field(Mappings.GameClass owner, Mappings.Member member, String descriptor) {
        // Names are resolved inside the lambda, so one Anchor built here serves whichever Mappings
        // is passed to matches.
        return (mappings, instruction) -> {
            if (instruction.getOpcode() != Opcodes.GETFIELD) {
                return false;
            }

            // ASM always carries GETFIELD in a FieldInsnNode, so this cast holds once the opcode
            // has passed.
            final FieldInsnNode read = (FieldInsnNode) instruction;
            return read.owner.equals(owner.internalName(mappings))
                    && read.name.equals(member.in(mappings))
                    && read.desc.equals(descriptor);
        };
    }

    /** Recognises a call to a method given by its literal owner, name and descriptor. */
    private static Anchor call(String owner, String name, String descriptor) {
        // The owner, name and descriptor are used literally, with no mapping lookup.
        return (mappings, instruction) -> matchesCall(instruction, owner, name, descriptor);
    }

    /**
     * Recognises a first-person transform call whose swing operand is either 0.0F or a local
     * that was last stored from the OptiFine item-render helper.
     */
    static boolean suppressedItemSwing(Mappings mappings, AbstractInsnNode instruction) {
        // The call takes two floats; the one pushed last (swing) sits directly before the call,
        // and the one before it (lowering) must be an FLOAD.
        if (!matchesCall(instruction, Mappings.GameClass.ITEM_RENDERER.internalName(mappings),
                Mappings.Member.TRANSFORM_FIRST_PERSON.in(mappings), "(FF)V")) {
            return false;
        }
        final AbstractInsnNode swing = previousPoseOperand(instruction);
        if (swing == null) {
            return false;
        }
        final AbstractInsnNode lowering = previousPoseOperand(swing);
        // For example, FLOAD 4; FCONST_0; call matches at once, and FLOAD 4; FLOAD 6; call goes on
        // to check how local 6 was last stored.
        if (lowering != null && lowering.getOpcode() == Opcodes.FLOAD) {
            if (swing.getOpcode() == Opcodes.FCONST_0) {
                return true;
            }
            if (swing.getOpcode() != Opcodes.FLOAD) {
                return false;
            }
            // An FLOAD is always a VarInsnNode, so the slot can be read directly.
            final int slot = ((VarInsnNode) swing).var;
            // The scan goes back in list order, not control flow, and stops at the nearest FSTORE
            // to the same slot; with no such store the result is false.
            for (AbstractInsnNode node = lowering.getPrevious(); node != null; node = node.getPrevious()) {
                if (node.getOpcode() == Opcodes.FSTORE && ((VarInsnNode) node).var == slot) {
                    // The value stored must come straight from the static helper that takes an
                    // ItemStack and a float and returns a float; a null producer fails in
                    // matchesCall.
                    final AbstractInsnNode producer = previousPoseOperand(node);
                    return matchesCall(producer, "BytecodeMethods", "renderItemInFirstPerson",
                            "(" + descriptor(Mappings.GameClass.ITEM_STACK, mappings) + "F)F");
                }
            }
            return false;
        }
        return false;
    }

    /** Steps back to the previous real instruction, skipping labels, frames and line numbers. */
    private static AbstractInsnNode previousPoseOperand(AbstractInsnNode instruction) {
        // Returns null once it passes the start of the list; the argument itself must not be null.
        do {
            instruction = instruction.getPrevious();
        } while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }

    /** Recognises an IFNULL test on the item renderer's rendered stack field. */
    private static boolean heldItemNullCheck(Mappings mappings, AbstractInsnNode instruction) {
        if (instruction.getOpcode() != Opcodes.IFNULL) {
            return false;
        }
        // The instruction being tested for null must be a read of the rendered-stack field typed
        // as ItemStack, with pseudo-instructions skipped.
        AbstractInsnNode stack = instruction.getPrevious();
        while (stack != null && stack.getOpcode() < 0) {
            stack = stack.getPrevious();
        }
        return stack != null && field(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.RENDERED_STACK,
                "L" + Mappings.GameClass.ITEM_STACK.internalName(mappings) + ";").matches(mappings, stack);
    }

    /** Recognises popMatrix directly followed by disableRescaleNormal. */
    private static boolean firstPersonPoseEnd(Mappings mappings, AbstractInsnNode instruction) {
        final String gl = Mappings.GameClass.GL_STATE_MANAGER.internalName(mappings);
        // The two GL state calls must be adjacent apart from pseudo-instructions; a null next
        // instruction makes the second check fail.
        return matchesCall(instruction, gl, Mappings.Member.POP_MATRIX.in(mappings), "()V")
                && matchesCall(particleNext(instruction), gl,
                        Mappings.Member.DISABLE_RESCALE_NORMAL.in(mappings), "()V");
    }

    /** Recognises the item renderer's held-item draw call. */
    private static boolean heldItemDraw(Mappings mappings, AbstractInsnNode instruction) {
        // With internal names A, B and C this yields "(LA;LB;LC;)V".
        final String descriptor = "(L" + Mappings.GameClass.LIVING_ENTITY.internalName(mappings) + ";L"
                + Mappings.GameClass.ITEM_STACK.internalName(mappings) + ";L"
                + Mappings.GameClass.ITEM_CAMERA_TRANSFORM_TYPE.internalName(mappings) + ";)V";
        return matchesCall(instruction, Mappings.GameClass.ITEM_RENDERER.internalName(mappings),
                Mappings.Member.RENDER_HELD_ITEM.in(mappings), descriptor);
    }

    /** Builds the (BakedModel) void descriptor of the item glint. */
    private static String itemGlint(Mappings mappings) {
        return "(L" + Mappings.GameClass.BAKED_MODEL.internalName(mappings) + ";)V";
    }

    /** Builds the (EntityLivingBase, ModelBase, seven floats) void descriptor of the armour glint. */
    private static String armorGlint(Mappings mappings) {
        // With internal names X and Y this yields "(LX;LY;FFFFFFF)V", seven floats in all.
        return "(L" + Mappings.GameClass.ENTITY_LIVING_BASE.internalName(mappings) + ";L"
                + Mappings.GameClass.MODEL_BASE.internalName(mappings) + ";FFFFFFF)V";
    }

    /** Builds the (Entity) void descriptor of the player's visual strike callbacks. */
    private static String particleStrikeDescriptor(Mappings mappings) {
        return "(L" + Mappings.GameClass.ENTITY.internalName(mappings) + ";)V";
    }

    /** Builds the (Entity, float) void descriptor. */
    private static String particlePassDescriptor(Mappings mappings) {
        return "(L" + Mappings.GameClass.ENTITY.internalName(mappings) + ";F)V";
    }

    /**
     * Recognises a load and branch that skip exactly one {@code this.visual(target)} call on the
     * player, where {@code this} is local 0 and the target is local 1.
     */
    private static Anchor particleStrikeGuard(Mappings.Member visual, int load, int branch) {
        // The expected sequence is the load, an optional FCONST_0 and FCMPL, the branch, ALOAD 0,
        // ALOAD 1 and the visual call on the player.
        return (mappings, instruction) -> {
            if (instruction.getOpcode() != load) {
                return false;
            }
            // particleNext tolerates null, so running off the end of the list just makes a later
            // opcode check fail.
            AbstractInsnNode test = particleNext(instruction);
            // A float guard compares against 0.0F before branching.
            if (load == Opcodes.FLOAD && particleOpcode(test) == Opcodes.FCONST_0
                    && particleOpcode(particleNext(test)) == Opcodes.FCMPL) {
                test = particleNext(particleNext(test));
            }
            // For example, ILOAD 3; IFEQ L; ALOAD 0; ALOAD 1; call; L: matches when IFEQ is the
            // given branch opcode.
            if (particleOpcode(test) != branch) {
                return false;
            }
            final AbstractInsnNode receiver = particleNext(test);
            final AbstractInsnNode target = particleNext(receiver);
            final AbstractInsnNode call = particleNext(target);
            // The final test resolves the branch label to its next real instruction and requires
            // that to equal the one after the call, so the branch skips that call and nothing
            // more. The cast needs branch to be a jump opcode.
            return receiver instanceof VarInsnNode && receiver.getOpcode() == Opcodes.ALOAD
                    && ((VarInsnNode) receiver).var == 0
                    && target instanceof VarInsnNode && target.getOpcode() == Opcodes.ALOAD
                    && ((VarInsnNode) target).var == 1
                    && matchesCall(call, Mappings.GameClass.ENTITY_PLAYER.internalName(mappings),
                            visual.in(mappings), particleStrikeDescriptor(mappings))
                    && particleNext(((JumpInsnNode) test).label) == particleNext(call);
        };
    }

    /** Builds the (WorldRenderer, Entity, six floats) void descriptor of a particle draw. */
    private static String particleDrawDescriptor(Mappings mappings) {
        return "(L" + Mappings.GameClass.WORLD_RENDERER.internalName(mappings) + ";L"
                + Mappings.GameClass.ENTITY.internalName(mappings) + ";FFFFFF)V";
    }

    /** Recognises the mapped particle render call. */
    private static boolean particleRenderCall(Mappings mappings, AbstractInsnNode instruction) {
        // Matches the mapped render method on the particle class with the WorldRenderer, Entity
        // and six-float signature.
        return matchesCall(instruction, Mappings.GameClass.ENTITY_FX.internalName(mappings),
                Mappings.Member.RENDER_PARTICLE.in(mappings), particleDrawDescriptor(mappings));
    }

    /**
     * Wraps a particle render call in begin and end callbacks when its operands are six float
     * loads preceded by three reference loads, the first of which is the particle.
     */
    private static boolean patchParticleStyle(MethodNode method, AbstractInsnNode call, Hook hook) {
        // Walks back nine real instructions: the nearest six must be FLOADs (the floats pushed
        // last), and the three before them ALOADs. receiver ends on the furthest ALOAD, taken as
        // the particle.
        AbstractInsnNode receiver = call;
        for (int operand = 0; operand < 9; operand++) {
            receiver = particlePrevious(receiver);
            if (particleOpcode(receiver) != (operand < 6 ? Opcodes.FLOAD : Opcodes.ALOAD)) {
                return false;
            }
        }
        // For example, ALOAD 1; ALOAD 2; ALOAD 3; FLOAD 4 to FLOAD 9; call gives particle slot 1.
        int particle = ((VarInsnNode) receiver).var;
        // Begin goes before the first operand load and end goes after the call, so the stack at
        // the original call is unchanged only if the bridge method takes an object and a boolean
        // and returns nothing.
        method.instructions.insertBefore(receiver, particleStyleCallback(particle, true, hook));
        method.instructions.insert(call, particleStyleCallback(particle, false, hook));
        return true;
    }

    /** Passes the particle local and a begin/end flag to the hook's bridge method. */
    private static InsnList particleStyleCallback(int particle, boolean begin, Hook hook) {
        final InsnList instructions = new InsnList();
        instructions.add(new VarInsnNode(Opcodes.ALOAD, particle));
        // The JVM passes a boolean as an int, so 1 marks begin and 0 marks end.
        instructions.add(new InsnNode(begin ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
        instructions.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC, BRIDGE, hook.bridge, hook.bridgeDescriptor, false));
        return instructions;
    }

    private static int particleOpcode(AbstractInsnNode instruction) {
        // Returning -1 for null lets chained opcode comparisons fail without separate null checks.
        return instruction == null ? -1 : instruction.getOpcode();
    }

    private static AbstractInsnNode particlePrevious(AbstractInsnNode instruction) {
        // Same walk as previousPoseOperand; the argument must not be null.
        do {
            instruction = instruction.getPrevious();
        } while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }

    private static AbstractInsnNode particleNext(AbstractInsnNode instruction) {
        do {
            // A null argument yields null, so nested calls such as particleNext(particleNext(x))
            // are allowed past the end of the list.
            instruction = instruction == null ? null : instruction.getNext();
        } while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }

    /** Builds the (BlockPos, int) int descriptor. */
    private static String visualLightDescriptor(Mappings m) {
        return "(" + descriptor(Mappings.GameClass.BLOCKPOS, m) + "I)I";
    }

    /** Builds the (float, float) vector descriptor. */
    private static String visualFogDescriptor(Mappings m) {
        return "(FF)" + descriptor(Mappings.GameClass.VECTOR, m);
    }

    /** Builds the (IBlockAccess, BakedModel, Block, BlockPos, WorldRenderer, boolean) boolean descriptor. */
    private static String visualModelDescriptor(Mappings m) {
        // Concatenates six parameter descriptors, for example "(LA;LB;LC;LD;LE;Z)Z", returning
        // boolean.
        return "(" + descriptor(Mappings.GameClass.BLOCK_ACCESS, m) + descriptor(Mappings.GameClass.BAKED_MODEL, m)
                + descriptor(Mappings.GameClass.BLOCK, m) + descriptor(Mappings.GameClass.BLOCKPOS, m)
                + descriptor(Mappings.GameClass.WORLD_RENDERER, m) + "Z)Z";
    }

    /** Same as {@link #visualModelDescriptor} with Forge's VertexLighterFlat as first parameter. */
    private static String forgeVisualModelDescriptor(Mappings m) {
        // substring(1) drops the leading "(", so the extra parameter comes first and the rest of
        // the mapped signature follows unchanged.
        return "(Lnet/minecraftforge/client/model/pipeline/VertexLighterFlat;"
                + visualModelDescriptor(m).substring(1);
    }

    /** Recognises the baked model's per-face quad list call. */
    private static boolean visualFaceCall(Mappings m, AbstractInsnNode instruction) {
        // The call must take a facing argument and return java.util.List.
        return matchesCall(instruction, Mappings.GameClass.BAKED_MODEL.internalName(m),
                Mappings.Member.FACE_QUADS.in(m),
                "(" + descriptor(Mappings.GameClass.FACING, m) + ")Ljava/util/List;");
    }

    /** Builds the mapped {@code World.getSkyColor(Entity, float)} descriptor. */
    private static String skyColorDescriptor(Mappings mappings) {
        return "(L" + Mappings.GameClass.ENTITY.internalName(mappings) + ";F)L"
                + Mappings.GameClass.VECTOR.internalName(mappings) + ";";
    }

    /** Builds the mapped (float) vector descriptor of the cloud colour. */
    private static String cloudColourDescriptor(Mappings mappings) {
        return "(F)L" + Mappings.GameClass.VECTOR.internalName(mappings) + ";";
    }

    /** Recognises a call to a mapped method on the given owner. */
    private static Anchor weatherCall(Mappings.GameClass owner, Mappings.Member member, String descriptor) {
        // Names are resolved at match time, like the field anchor.
        return (mappings, instruction) -> matchesCall(instruction, owner.internalName(mappings),
                member.in(mappings), descriptor);
    }

    /** Recognises the given strength call on either World or WorldClient. */
    private static Anchor weatherStrengthCall(Mappings.Member member) {
        final Anchor world = weatherCall(Mappings.GameClass.WORLD, member, "(F)F");
        final Anchor clientWorld = weatherCall(Mappings.GameClass.WORLD_CLIENT, member, "(F)F");
        // Both anchors use the same (F)F signature; the match succeeds if either owner fits.
        return (mappings, instruction) -> world.matches(mappings, instruction)
                || clientWorld.matches(mappings, instruction);
    }

    /** Recognises the world renderer's four-float vertex colour call. */
    private static boolean matchesWeatherTint(Mappings mappings, AbstractInsnNode instruction) {
        final String owner = Mappings.GameClass.WORLD_RENDERER.internalName(mappings);
        // The call returns the world renderer itself, so the descriptor ends with the owner type,
        // for example "(FFFF)LR;".
        return matchesCall(instruction, owner, Mappings.Member.VERTEX_COLOR.in(mappings),
                "(FFFF)L" + owner + ";");
    }

    /** Identifies the Forge {@code *Body} method that holds a World weather hook outside Notch mappings. */
    private boolean isForgeWeatherBody(Hook hook, String name) {
        // Only applies under a mapping other than NOTCH and to hooks owned by World; each listed
        // hook method pairs with one literal method name, and every other case is false.
        if (mappings != Mappings.NOTCH && hook.owner == Mappings.GameClass.WORLD) {
            switch (hook.method) {
                case GET_SKY_COLOR:
                    return name.equals("getSkyColorBody");
                case GET_CLOUD_COLOUR:
                    return name.equals("drawCloudsBody");
                case GET_SUN_BRIGHTNESS:
                    return name.equals("getSunBrightnessBody");
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Traced with r g b a on the stack and a on top: a goes to scratch, b to scratch+1 and g to
     * scratch+2. The bridge is called on r with 16, on g with 8 and on b with 0, and a is
     * reloaded. Slots scratch to scratch+2 must be free float locals. The bridge must map (float,
     * int) to float for four floats to remain.
     */
    private static InsnList weatherTint(Hook hook, int scratch) {
        final InsnList instructions = new InsnList();
        instructions.add(new VarInsnNode(Opcodes.FSTORE, scratch));
        instructions.add(new VarInsnNode(Opcodes.FSTORE, scratch + 1));
        instructions.add(new VarInsnNode(Opcodes.FSTORE, scratch + 2));
        for (int channel = 0; channel < 3; channel++) {
            if (channel > 0) {
                instructions.add(new VarInsnNode(Opcodes.FLOAD, scratch + 3 - channel));
            }
            instructions.add(new IntInsnNode(Opcodes.BIPUSH, 16 - channel * 8));
            instructions.add(new MethodInsnNode(
                    Opcodes.INVOKESTATIC, BRIDGE, hook.bridge, hook.bridgeDescriptor, false));
        }
        instructions.add(new VarInsnNode(Opcodes.FLOAD, scratch));
        return instructions;
    }

    /** Recognises an LDC of the given constant. */
    private static Anchor constant(Object value) {
        // LDC constants are boxed, so -0.3F matches only a Float of the same value and never a
        // Double.
        return (mappings, instruction) -> instruction instanceof LdcInsnNode
                && value.equals(((LdcInsnNode) instruction).cst);
    }

    /** Recognises the -0.3F Y offset followed by a 0.0F Z and a float translate call. */
    private static boolean fireOverlayY(Mappings mappings, AbstractInsnNode instruction) {
        // The LDC must load exactly -0.3F; the instruction tabInstruction returns after it must be
        // FCONST_0, and the one after that the float translate call with (FFF)V.
        if (!constant(-0.3F).matches(mappings, instruction)) {
            return false;
        }
        final AbstractInsnNode zeroLoad = tabInstruction(instruction, true);
        return zeroLoad != null
                && zeroLoad.getOpcode() == Opcodes.FCONST_0
                && matchesCall(tabInstruction(zeroLoad, true),
                        Mappings.GameClass.GL_STATE_MANAGER.internalName(mappings),
                        Mappings.Member.TRANSLATE_FLOAT.in(mappings), "(FFF)V");
    }

    /** Recognises the 0.9F alpha passed straight to a colour call. */
    private static boolean fireOverlayAlpha(Mappings mappings, AbstractInsnNode instruction) {
        // The 0.9F constant must be followed, as tabInstruction reports, by the GL colour call
        // with four floats.
        return constant(0.9F).matches(mappings, instruction)
                && matchesCall(tabInstruction(instruction, true),
                        Mappings.GameClass.GL_STATE_MANAGER.internalName(mappings),
                        Mappings.Member.GL_COLOR.in(mappings), "(FFFF)V");
    }

    /** Recognises a colour call whose alpha is 1.0F and whose blue is a float product. */
    private static boolean armorGlintTint(Mappings mappings, AbstractInsnNode instruction) {
        if (!matchesCall(instruction, Mappings.GameClass.GL_STATE_MANAGER.internalName(mappings),
                Mappings.Member.GL_COLOR.in(mappings), "(FFFF)V")) {
            return false;
        }
        // Uses raw getPrevious, so the 1.0F and the multiply must sit directly before the call
        // with no label or frame between them.
        final AbstractInsnNode alpha = instruction.getPrevious();
        final AbstractInsnNode blue = alpha == null ? null : alpha.getPrevious();
        return alpha != null && alpha.getOpcode() == Opcodes.FCONST_1
                && blue != null && blue.getOpcode() == Opcodes.FMUL;
    }

    /** Returns whether {@code instruction} is a method call with the exact owner, name and descriptor. */
    private static boolean matchesCall(AbstractInsnNode instruction, String owner, String name, String descriptor) {
        // The instanceof test also rejects null, so callers can pass the result of a neighbour
        // walk unchecked.
        if (!(instruction instanceof MethodInsnNode)) {
            return false;
        }

        final MethodInsnNode call = (MethodInsnNode) instruction;
        return call.owner.equals(owner) && call.name.equals(name) && call.desc.equals(descriptor);
    }

    /**
     * Recognises a glTexEnv colour-buffer upload whose nearest preceding IFEQ, other than those
     * testing {@code Config.isShaders()}, tests the int in local 7.
     */
    private static boolean hitColorUpload(Mappings mappings, AbstractInsnNode instruction) {
        // The owner is the literal LWJGL class name, not a mapped one.
        if (!matchesCall(instruction, "org/lwjgl/opengl/GL11", "glTexEnv", "(IILjava/nio/FloatBuffer;)V")) {
            return false;
        }
        // Every earlier IFEQ is visited, nearest first; when none remains the result is false.
        for (AbstractInsnNode current = instruction.getPrevious(); current != null; current = current.getPrevious()) {
            if (current.getOpcode() != Opcodes.IFEQ) {
                continue;
            }
            final AbstractInsnNode load = particlePrevious(current);
            // An IFEQ fed by isShaders is skipped under either package name, and the next IFEQ
            // back is tried instead.
            if (matchesCall(load, "Config", "isShaders", "()Z")
                    || matchesCall(load, "net/minecraft/src/Config", "isShaders", "()Z")) {
                continue;
            }
            // The first other IFEQ decides: its operand must be ILOAD 7, and anything else gives
            // false.
            return load instanceof VarInsnNode
                    && load.getOpcode() == Opcodes.ILOAD
                    && ((VarInsnNode) load).var == 7;
        }
        return false;
    }

    /** Matches a read of either the current or the previous angle field on Entity. */
    private static Anchor cameraAngle(Mappings.Member current, Mappings.Member previous) {
        // Either the current or the previous angle field on Entity counts, both typed float.
        final Anchor currentRead = field(Mappings.GameClass.ENTITY, current, "F");
        final Anchor previousRead = field(Mappings.GameClass.ENTITY, previous, "F");
        return (mappings, instruction) -> currentRead.matches(mappings, instruction)
                || previousRead.matches(mappings, instruction);
    }

    /** Matches a read of the angle field on either EntityPlayer or Entity. */
    private static Anchor cameraPlayerAngle(Mappings.Member rotation) {
        // The same float field is accepted whether the read names EntityPlayer or Entity as owner.
        final Anchor playerRead = field(Mappings.GameClass.ENTITY_PLAYER, rotation, "F");
        final Anchor entityRead = field(Mappings.GameClass.ENTITY, rotation, "F");
        return (mappings, instruction) -> playerRead.matches(mappings, instruction)
                || entityRead.matches(mappings, instruction);
    }

    /** Builds the (EntityPlayer, boolean) void descriptor from the selected bytecode mapping. */
    private static String updateRenderInfoDescriptor(Mappings mappings) {
        return "(L" + Mappings.GameClass.ENTITY_PLAYER.internalName(mappings) + ";Z)V";
    }

    /** Builds {@code renderEntities(Entity,ICamera,float)V} from the selected bytecode mapping. */
    private static String renderEntitiesDescriptor(Mappings mappings) {
        return "(L" + Mappings.GameClass.ENTITY.internalName(mappings) + ";L"
                + Mappings.GameClass.CAMERA_FRUSTUM.internalName(mappings) + ";F)V";
    }

    /** Builds {@code cacheRenderInfo(World,FontRenderer,Entity,Entity,GameSettings,float)V}. */
    private static String cacheRenderInfoDescriptor(Mappings mappings) {
        // The entity type appears twice because the signature takes two Entity parameters in a
        // row.
        final String entity = "L" + Mappings.GameClass.ENTITY.internalName(mappings) + ";";
        return "(L" + Mappings.GameClass.WORLD.internalName(mappings) + ";L"
                + Mappings.GameClass.FONT_RENDERER.internalName(mappings) + ";"
                + entity + entity + "L"
                + Mappings.GameClass.SETTINGS.internalName(mappings) + ";F)V";
    }

    /** Builds {@code getViewVector(Entity,double)Vector3f} from the selected bytecode mapping. */
    private static String viewVectorDescriptor(Mappings mappings) {
        // The return type is the literal LWJGL vector class, not a mapped name.
        return "(L" + Mappings.GameClass.ENTITY.internalName(mappings)
                + ";D)Lorg/lwjgl/util/vector/Vector3f;";
    }

    /** Builds {@code setupTerrain(Entity,double,ICamera,int,boolean)V}. */
    private static String setupTerrainDescriptor(Mappings mappings) {
        return "(L" + Mappings.GameClass.ENTITY.internalName(mappings) + ";DL"
                + Mappings.GameClass.CAMERA_FRUSTUM.internalName(mappings)
                + ";IZ)V";
    }

    /** Builds the (EntityItem, double, double, double, float, BakedModel) int descriptor. */
    private static String droppedItemTransformDescriptor(Mappings mappings) {
        // For example "(LI;DDDFLM;)I": an item entity, three doubles, a float and a baked model,
        // returning int.
        return "(L" + Mappings.GameClass.ITEM_ENTITY.internalName(mappings)
                + ";DDDFL" + Mappings.GameClass.BAKED_MODEL.internalName(mappings)
                + ";)I";
    }

    /** Recognises an FMUL preceded by a fixed operand chain that starts with a currentPlayerFov read. */
    private static boolean worldFovProduct(Mappings mappings, AbstractInsnNode instruction) {
        if (instruction.getOpcode() != Opcodes.FMUL) {
            return false;
        }

        // Nearest first; read forward, the expected bytecode is the field read, ALOAD, GETFIELD,
        // FSUB, FLOAD, FMUL, FADD and then this FMUL.
        final int[] preceding = {
                Opcodes.FADD,
                Opcodes.FMUL,
                Opcodes.FLOAD,
                Opcodes.FSUB,
                Opcodes.GETFIELD,
                Opcodes.ALOAD,
                Opcodes.GETFIELD
        };

        // instruction is reused, so after the loop it sits on the seventh instruction back, which
        // must be the currentPlayerFov read.
        for (final int opcode : preceding) {
            do {
                instruction = instruction.getPrevious();
            } while (instruction != null && instruction.getOpcode() < 0);

            if (instruction == null || instruction.getOpcode() != opcode) {
                return false;
            }
        }

        return field(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.CURRENT_PLAYER_FOV, "F")
                .matches(mappings, instruction);
    }

    /** Returns whether Bridge declares a static method with the hook's bridge name and descriptor. */
    private static boolean hasBridgeMethod(Hook hook) {
        // Checks the name and full descriptor, so an overload with a different signature does not
        // count, and instance methods are ignored.
        return Arrays.stream(Bridge.class.getDeclaredMethods())
                .anyMatch(method -> Modifier.isStatic(method.getModifiers())
                        && method.getName().equals(hook.bridge)
                        && Type.getMethodDescriptor(method).equals(hook.bridgeDescriptor));
    }

    /** Tests whether an instruction is the one a patch looks for. */
    @FunctionalInterface
    private interface Anchor {
        /**
         * Mappings is passed on each call rather than captured, so anchors can be built before a
         * mapping is chosen.
         */
        boolean matches(Mappings mappings, AbstractInsnNode instruction);
    }
}
