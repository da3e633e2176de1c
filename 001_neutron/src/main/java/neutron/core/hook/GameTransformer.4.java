/*
 * Rewrites game class bytecode with the ASM tree API so that chosen calls and method entries also
 * call static methods on Bridge. Each patch method first finds its anchor instructions, using
 * names resolved through the mappings field, and only then inserts code; most return false without
 * changes when an anchor is missing or ambiguous. The injected code usually moves an intercepted
 * call's operands into fresh locals taken from maxLocals, passes them to a bridge method, and
 * reloads them (or a replacement) for the original call. Where a bridge returns a Runnable, a
 * catch-any handler makes sure the matching end method runs on both the normal and the exceptional
 * path.
 */
package neutron.core.hook;

import java.lang.instrument.ClassFileTransformer;
import java.util.Arrays;

import neutron.bridge.Bridge;
import neutron.core.mapping.Mappings;
import neutron.shaded.asm.ClassReader;
import neutron.shaded.asm.ClassWriter;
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
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TryCatchBlockNode;
import neutron.shaded.asm.tree.TypeInsnNode;
import neutron.shaded.asm.tree.VarInsnNode;

public final class GameTransformer implements ClassFileTransformer {
    /**
     * Internal name of Bridge, the owner of every INVOKESTATIC this class emits.
     */
    private static final String BRIDGE = Type.getInternalName(Bridge.class);
    private final Mappings mappings;

    /**
     * Kinds of place a hook attaches to; in this code only VISUAL_COLOR_RETURN changes what
     * callback emits.
     */
    private enum Site {
        ENTRY,
        ENTRY_CANCEL,
        RETURN,
        LAST_RETURN,
        BEFORE_INSTRUCTION,
        AFTER_INSTRUCTION,
        ENTRY_REPLACE_FIRST_STRING,
        ENTRY_CANCEL_ZERO,
        MENU_STYLE,
        BADGE_DISPLAY,
        VISUAL_COLOR_RETURN
    }

	/**
	 * Wraps the first anchor call so the bridge sees and may move the tooltip position, and
	 * endInventoryTooltip runs after the call whether it returns or throws.
	 */
	private boolean patchInventoryTooltip(ClassNode clazz, MethodNode method, Hook hook) {
		for (AbstractInsnNode instruction : method.instructions.toArray()) {
			if (!hook.anchor.matches(mappings, instruction)) continue;
			// Assumes the anchor only matches method calls; a four-argument descriptor has a
			// trailing font reference that must be stashed and restored too.
			boolean includeFont = Type.getArgumentTypes(((MethodInsnNode)instruction).desc).length == 4;
			// New locals are taken past maxLocals so they cannot clash with existing slots;
			// context holds the Runnable the bridge returns.
			int context = method.maxLocals++;
			int index = method.maxLocals++;
			int localX = method.maxLocals++;
			int localY = method.maxLocals++;
			int fontIndex = -1;
			if (includeFont) fontIndex = method.maxLocals++;
			LabelNode protectedStart = new LabelNode();
			LabelNode protectedEnd = new LabelNode();
			LabelNode cleanupStart = new LabelNode();
			InsnList setup = new InsnList();
			// Operands are popped in reverse of push order (font if present, then y, then x),
			// leaving whatever the call takes below them on the stack.
			if (includeFont) setup.add(new VarInsnNode(Opcodes.ASTORE, fontIndex));
			setup.add(new VarInsnNode(Opcodes.ISTORE, localY));
			setup.add(new VarInsnNode(Opcodes.ISTORE, localX));
			// The tooltip position is passed to the bridge in an int[2] so it can be moved
			setup.add(new InsnNode(Opcodes.ICONST_2));
			setup.add(new IntInsnNode(Opcodes.NEWARRAY, Opcodes.T_INT));
			setup.add(new VarInsnNode(Opcodes.ASTORE, index));
			for (int element = 0; element < 2; element++) {
				setup.add(new VarInsnNode(Opcodes.ALOAD, index));
				setup.add(new InsnNode(Opcodes.ICONST_0 + element));
				setup.add(new VarInsnNode(Opcodes.ILOAD, element == 0 ? localX : localY));
				setup.add(new InsnNode(Opcodes.IASTORE));
			}
			// The bridge gets local 0 and the array, plus any hook locals callback adds, and may
			// write new coordinates into the array.
			setup.add(new VarInsnNode(Opcodes.ALOAD, 0));
			setup.add(new VarInsnNode(Opcodes.ALOAD, index));
			setup.add(callback(hook));
			setup.add(new VarInsnNode(Opcodes.ASTORE, context));
			// Reads back x then y, possibly changed, restoring the call's operand order.
			for (int element = 0; element < 2; element++) {
				setup.add(new VarInsnNode(Opcodes.ALOAD, index));
				setup.add(new InsnNode(Opcodes.ICONST_0 + element));
				setup.add(new InsnNode(Opcodes.IALOAD));
			}
			if (includeFont) setup.add(new VarInsnNode(Opcodes.ALOAD, fontIndex));
			// The protected range begins only after context is stored, so the handler always has a
			// Runnable to load.
			setup.add(protectedStart);
			method.instructions.insertBefore(instruction, setup);
			InsnList ending = new InsnList();
			ending.add(protectedEnd);
			ending.add(inventoryTooltipCleanup(context));
			method.instructions.insert(instruction, ending);
			// The handler goes at the very end, after the method's last instruction, which always
			// transfers control, so normal flow never falls into it.
			method.instructions.add(cleanupStart);
			// Version 50+ classes need a stack map frame at the handler; it declares only context
			// as Runnable, other slots TOP, and a Throwable on the stack, which is all the handler
			// uses.
			if (clazz.version >= 50) {
				Object[] locals = new Object[context + 1];
				Arrays.fill(locals, Opcodes.TOP);
				locals[context] = "java/lang/Runnable";
				method.instructions.add(new FrameNode(Opcodes.F_FULL, locals.length, locals, 1, new Object[] { "java/lang/Throwable" }));
			}
			method.instructions.add(inventoryTooltipCleanup(context));
			method.instructions.add(new InsnNode(Opcodes.ATHROW));
			// A null type catches everything, like finally; index 0 puts this narrow range ahead
			// of existing entries covering the same call.
			method.tryCatchBlocks.add(0, new TryCatchBlockNode(protectedStart, protectedEnd, cleanupStart, null));
			return true;
		}
		return false;
	}

	/**
	 * Builds a fresh list on each call because an ASM node can belong to only one InsnList and
	 * this cleanup is emitted twice.
	 */
	private static InsnList inventoryTooltipCleanup(int context) {
		InsnList code = new InsnList();
		code.add(new VarInsnNode(Opcodes.ALOAD, context));
		code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "endInventoryTooltip", "(Ljava/lang/Runnable;)V", false));
		return code;
	}

	/**
	 * True only for an INVOKEVIRTUAL of the mapped three-argument draw on the screen or creative
	 * class, or of the four-argument form with a font renderer on the screen class.
	 */
	private static boolean itemTooltipCall(Mappings mappings, AbstractInsnNode instruction) {
		if (instruction.getOpcode() != Opcodes.INVOKEVIRTUAL) return false;
		String screen = Mappings.GameClass.SCREEN.internalName(mappings);
		String creative = Mappings.GameClass.GUI_CONTAINER_CREATIVE.internalName(mappings);
		return matchesCall(instruction, screen, Mappings.Member.DRAW_HOVERING_TEXT.in(mappings), "(Ljava/util/List;II)V") ||
			matchesCall(instruction, creative, Mappings.Member.DRAW_HOVERING_TEXT.in(mappings), "(Ljava/util/List;II)V") ||
			matchesCall(instruction, screen, "drawHoveringText", "(Ljava/util/List;IIL" + Mappings.GameClass.FONT_RENDERER.internalName(mappings) + ";)V");
	}

	/**
	 * Lets the bridge decide whether the original draw runs: a nonzero result jumps to an appended
	 * tail that drops the operands and returns, while zero falls through to the untouched call.
	 */
	private static boolean patchItemTooltip(ClassNode clazz, MethodNode method, MethodInsnNode call, Hook hook) {
		AbstractInsnNode normalReturn = tooltipNextOpcode(call);
		if (normalReturn != null && normalReturn.getOpcode() == Opcodes.GOTO) normalReturn = tooltipNextOpcode(((JumpInsnNode)normalReturn).label);
		// Only applies when the call is followed, directly or through one GOTO, by a void return,
		// because the appended tail ends in RETURN in place of whatever the method would do next.
		if (normalReturn == null || normalReturn.getOpcode() != Opcodes.RETURN) return false;
		Type[] arguments = Type.getArgumentTypes(call.desc);
		// Layout: receiver at callbackIndex, arguments from callbackIndex + 1; each argument here
		// takes one slot.
		int callbackIndex = method.maxLocals;
		InsnList arguments_ = new InsnList();
		// Stores run from the last argument, which is on top; getOpcode picks ISTORE or ASTORE per
		// argument type.
		for (int index = arguments.length - 1; index >= 0; index--) arguments_.add(new VarInsnNode(arguments[index].getOpcode(Opcodes.ISTORE), callbackIndex + 1 + index));
		arguments_.add(new VarInsnNode(Opcodes.ASTORE, callbackIndex));
		// One copy of the call arguments for the bridge, one for the original draw
		for (int duplicate = 0; duplicate < 2; duplicate++) {
			arguments_.add(new VarInsnNode(Opcodes.ALOAD, callbackIndex));
			for (int index = 0; index < arguments.length; index++) arguments_.add(new VarInsnNode(arguments[index].getOpcode(Opcodes.ILOAD), callbackIndex + 1 + index));
		}
		boolean includeFont = arguments.length == 4;
		// Three-argument forms pass null where the bridge descriptor expects a font.
		if (!includeFont) arguments_.add(new InsnNode(Opcodes.ACONST_NULL));
		// The creative hook passes null; other hooks pass local 1.
		arguments_.add(hook == Hook.CREATIVE_ITEM_TOOLTIP ? new InsnNode(Opcodes.ACONST_NULL) : new VarInsnNode(Opcodes.ALOAD, 1));
		arguments_.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, hook.bridge, hook.bridgeDescriptor, false));
		LabelNode drawOriginal = new LabelNode();
		arguments_.add(new JumpInsnNode(Opcodes.IFNE, drawOriginal));
		method.instructions.insertBefore(call, arguments_);
		// maxLocals grows by the receiver plus one slot per argument only after the code using
		// them is inserted.
		method.maxLocals += 1 + arguments.length;
		method.instructions.add(drawOriginal);
		// The tail's frame has no locals since it only uses the stack, which holds the one
		// remaining copy of receiver and arguments.
		if (clazz.version >= 50) {
			Object[] frame = includeFont
				? new Object[] { call.owner, "java/util/List", Opcodes.INTEGER, Opcodes.INTEGER, arguments[3].getInternalName() }
				: new Object[] { call.owner, "java/util/List", Opcodes.INTEGER, Opcodes.INTEGER };
			method.instructions.add(new FrameNode(Opcodes.F_FULL, 0, null, frame.length, frame));
		}
		// One POP per argument plus the receiver; all are single-slot values.
		for (int index = 0; index < arguments.length + 1; index++) method.instructions.add(new InsnNode(Opcodes.POP));
		method.instructions.add(new InsnNode(Opcodes.RETURN));
		return true;
	}

	/**
	 * Skips labels, line numbers and frames (negative opcodes); returns null at the end of the
	 * list.
	 */
	private static AbstractInsnNode tooltipNextOpcode(AbstractInsnNode instruction) {
		do {
			instruction = instruction.getNext();
		} while (instruction != null && instruction.getOpcode() < 0);
		return instruction;
	}

	/**
	 * COMPUTE_FRAMES needs common superclasses; overriding getClassLoader makes ASM load game
	 * classes through the given loader.
	 */
	private static ClassWriter guiScaleClassWriter(ClassReader reader, ClassLoader loader) {
		return new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES) {
			@Override
			protected ClassLoader getClassLoader() {
				return loader;
			}
		};
	}

	private static String resolutionConstructor(Mappings mappings) {
		return "(L" + Mappings.GameClass.MINECRAFT.internalName(mappings) + ";)V";
	}

	/**
	 * True for a call to the resolution class constructor taking the Minecraft instance.
	 */
	private static boolean resolutionConstruction(Mappings mappings, AbstractInsnNode instruction) {
		return matchesCall(instruction, Mappings.GameClass.RESOLUTION.internalName(mappings), "<init>", resolutionConstructor(mappings));
	}

	/**
	 * Scans the whole method before changing it and patches only if exactly one HUD render call
	 * and exactly one screen draw (direct or via ForgeHooksClient) exist.
	 */
	private boolean patchGuiScaleDraw(MethodNode method, Hook hook) {
		AbstractInsnNode worldDraw = null;
		AbstractInsnNode menuDraw = null;
		String screen = Mappings.GameClass.SCREEN.internalName(mappings);
		for (AbstractInsnNode instruction : method.instructions) {
			if (matchesCall(instruction, Mappings.GameClass.HUD.internalName(mappings), Mappings.Member.RENDER_HUD.in(mappings), "(F)V")) {
				if (worldDraw != null) return false;
				worldDraw = instruction;
			}
			if (matchesCall(instruction, screen, Mappings.Member.DRAW_SCREEN.in(mappings), "(IIF)V") ||
				matchesCall(instruction, "net/minecraftforge/client/ForgeHooksClient", "drawScreen", "(L" + screen + ";IIF)V")) {
				if (menuDraw != null) return false;
				menuDraw = instruction;
			}
		}
		if (worldDraw == null || menuDraw == null) return false;
		// Both wraps share one slot because each stores it just before its own call and consumes
		// it right after.
		int restore = method.maxLocals++;
		wrapGuiScaleDraw(method, hook, worldDraw, restore, false);
		wrapGuiScaleDraw(method, hook, menuDraw, restore, true);
		return true;
	}

	/**
	 * Surrounds one draw call with a bridge call (flag 0 for world, 1 for menu) and a
	 * finally-style endGuiScaleDraw on both exit paths.
	 */
	private static void wrapGuiScaleDraw(MethodNode method, Hook hook, AbstractInsnNode drawCall, int restore, boolean menu) {
		LabelNode start = new LabelNode();
		LabelNode end = new LabelNode();
		LabelNode handler = new LabelNode();
		LabelNode after = new LabelNode();
		InsnList before = new InsnList();
		before.add(new VarInsnNode(Opcodes.ALOAD, 0));
		before.add(new InsnNode(menu ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
		before.add(callback(hook));
		before.add(new VarInsnNode(Opcodes.ASTORE, restore));
		// The range starts after restore is stored, so the handler can always load it, and covers
		// captureScreen as well as the draw.
		before.add(start);
		if (menu) {
			// Four fresh slots hold the screen draw operands, popped top first: float, int, int,
			// then the object.
			int copies = method.maxLocals;
			method.maxLocals += 4;
			before.add(new VarInsnNode(Opcodes.FSTORE, copies + 3));
			before.add(new VarInsnNode(Opcodes.ISTORE, copies + 2));
			before.add(new VarInsnNode(Opcodes.ISTORE, copies + 1));
			before.add(new VarInsnNode(Opcodes.ASTORE, copies));
			loadScreenArgs(before, copies);
			before.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "captureScreen", "(Ljava/lang/Object;IIF)V", false));
			// First load feeds captureScreen; this second load restores the operands for the real
			// draw.
			loadScreenArgs(before, copies);
		}
		method.instructions.insertBefore(drawCall, before);
		InsnList after_ = new InsnList();
		after_.add(end);
		after_.add(guiScaleDrawCleanup(restore));
		// The normal path jumps over the handler code, which is placed inline right after the
		// call.
		after_.add(new JumpInsnNode(Opcodes.GOTO, after));
		after_.add(handler);
		after_.add(guiScaleDrawCleanup(restore));
		after_.add(new InsnNode(Opcodes.ATHROW));
		after_.add(after);
		method.instructions.insert(drawCall, after_);
		method.tryCatchBlocks.add(0, new TryCatchBlockNode(start, end, handler, null));
	}

	/**
	 * Pushes object, int, int, float from four consecutive slots, the order captureScreen and the
	 * draw expect.
	 */
	private static void loadScreenArgs(InsnList instructions, int baseLocal) {
		instructions.add(new VarInsnNode(Opcodes.ALOAD, baseLocal));
		instructions.add(new VarInsnNode(Opcodes.ILOAD, baseLocal + 1));
		instructions.add(new VarInsnNode(Opcodes.ILOAD, baseLocal + 2));
		instructions.add(new VarInsnNode(Opcodes.FLOAD, baseLocal + 3));
	}

	/**
	 * A fresh list each time, since it is emitted on both exit paths.
	 */
	private static InsnList guiScaleDrawCleanup(int restore) {
		InsnList instructions = new InsnList();
		instructions.add(new VarInsnNode(Opcodes.ALOAD, restore));
		instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, "endGuiScaleDraw", "(Ljava/lang/Runnable;)V", false));
		return instructions;
	}

	/**
	 * Requires exactly one anchor; the bridge call is inserted right after it and its result is
	 * cast to the resolution class so later code sees that type.
	 */
	private boolean patchGuiScaleMouse(MethodNode method, Hook hook) {
		AbstractInsnNode resolution = null;
		for (AbstractInsnNode instruction : method.instructions) {
			if (!hook.anchor.matches(mappings, instruction)) continue;
			if (resolution != null) return false;
			resolution = instruction;
		}
		if (resolution == null) return false;
		InsnList instructions = callback(hook);
		instructions.add(new TypeInsnNode(Opcodes.CHECKCAST, Mappings.GameClass.RESOLUTION.internalName(mappings)));
		method.instructions.insert(resolution, instructions);
		return true;
	}

	/**
	 * Runs the bridge first thing in the method and overwrites locals 2 and 3 with the two
	 * dimensions it returns.
	 */
	private static void patchGuiScaleLayout(MethodNode method, Hook hook) {
		InsnList instructions = callback(hook);
		// The bridge returns both dimensions packed in a long: low half into local 3, high half into local 2
		instructions.add(new InsnNode(Opcodes.DUP2));
		instructions.add(new InsnNode(Opcodes.L2I));
		instructions.add(new VarInsnNode(Opcodes.ISTORE, 3));
		instructions.add(new IntInsnNode(Opcodes.BIPUSH, 32));
		instructions.add(new InsnNode(Opcodes.LUSHR));
		instructions.add(new InsnNode(Opcodes.L2I));
		instructions.add(new VarInsnNode(Opcodes.ISTORE, 2));
		// With no anchor, insert puts the code at the very start, before any original instruction
		// reads locals 2 and 3.
		method.instructions.insert(instructions);
	}

	/**
	 * Hooks the title and subtitle draw calls inside the block guarded by the titles timer, giving
	 * the bridge each text before it is drawn.
	 */
	private boolean patchTitles(ClassNode clazz, Hook hook) {
		// Forge's HUD subclass uses its own method name and an (IIF)V descriptor.
		boolean forge = clazz.name.equals("net/minecraftforge/client/GuiIngameForge");
		String renderTitles = (forge ? Mappings.Member.FORGE_RENDER_TITLE : hook.method).in(mappings);
		String descriptor = forge ? "(IIF)V" : hook.descriptor.apply(mappings);
		// Only the first method with the right name and descriptor is examined; the result comes
		// from it alone.
		for (MethodNode method : clazz.methods) {
			if (!method.name.equals(renderTitles) || !method.desc.equals(descriptor)) continue;
			LabelNode end = null;
			MethodInsnNode title = null;
			MethodInsnNode subtitle = null;
			Mappings.Member text = null;
			for (AbstractInsnNode instruction : method.instructions) {
				// Scanning stops at the timer check's jump target, the end of the guarded block.
				if (instruction == end) break;
				// Any jump clears text, so a field read pairs only with an anchor in the same
				// straight-line run.
				if (instruction instanceof JumpInsnNode) {
					text = null;
					if (end == null && instruction.getOpcode() == Opcodes.IFLE && isTitleField(clazz, instruction.getPrevious(), Mappings.Member.TITLES_TIMER, "I")) {
						end = ((JumpInsnNode)instruction).label;
					}
					continue;
				}
				// Until the timer guard is found, nothing else is considered.
				if (end == null) continue;
				if (isTitleField(clazz, instruction, Mappings.Member.DISPLAYED_TITLE, "Ljava/lang/String;")) {
					text = Mappings.Member.DISPLAYED_TITLE;
					continue;
				}
				if (isTitleField(clazz, instruction, Mappings.Member.DISPLAYED_SUBTITLE, "Ljava/lang/String;")) {
					text = Mappings.Member.DISPLAYED_SUBTITLE;
					continue;
				}
				// An anchor after a title read becomes the title call, after a subtitle read the
				// subtitle call; an unpaired or repeated anchor aborts before any change.
				if (!hook.anchor.matches(mappings, instruction)) continue;
				if (text == Mappings.Member.DISPLAYED_TITLE && title == null) {
					title = (MethodInsnNode)instruction;
				} else if (text == Mappings.Member.DISPLAYED_SUBTITLE && subtitle == null) {
					subtitle = (MethodInsnNode)instruction;
				} else {
					return false;
				}
				text = null;
			}
			if (title == null || subtitle == null) return false;
			// Both callbacks use the same five slots, since each stores them just before reading
			// them back.
			method.instructions.insertBefore(title, titleCallback(hook, method.maxLocals, false));
			method.instructions.insertBefore(subtitle, titleCallback(hook, method.maxLocals, true));
			method.maxLocals += 5;
			return true;
		}
		return false;
	}

	/**
	 * Matches only GETFIELD with the exact name and descriptor, accepting either the patched class
	 * or the HUD class as owner.
	 */
	private boolean isTitleField(ClassNode clazz, AbstractInsnNode instruction, Mappings.Member field, String descriptor) {
		if (!(instruction instanceof FieldInsnNode) || instruction.getOpcode() != Opcodes.GETFIELD) return false;
		FieldInsnNode fieldInstruction = (FieldInsnNode)instruction;
		return (fieldInstruction.owner.equals(clazz.name) || fieldInstruction.owner.equals(Mappings.GameClass.HUD.internalName(mappings))) &&
			fieldInstruction.name.equals(field.in(mappings)) && fieldInstruction.desc.equals(descriptor);
	}

	/**
	 * Expects the draw operands on top of the stack: text, two floats, two ints, with another
	 * value below text.
	 */
	private static InsnList titleCallback(Hook hook, int localIndex, boolean subtitle) {
		int text = localIndex;
		int x = localIndex + 1;
		int y = localIndex + 2;
		int alpha = localIndex + 3;
		int fadeOut = localIndex + 4;
		InsnList instructions = new InsnList();
		instructions.add(new VarInsnNode(Opcodes.ISTORE, fadeOut));
		instructions.add(new VarInsnNode(Opcodes.ISTORE, alpha));
		instructions.add(new VarInsnNode(Opcodes.FSTORE, y));
		instructions.add(new VarInsnNode(Opcodes.FSTORE, x));
		instructions.add(new VarInsnNode(Opcodes.ASTORE, text));
		// Duplicates the value that was below the text so the bridge gets a copy and the original
		// stays for the draw.
		instructions.add(new InsnNode(Opcodes.DUP));
		instructions.add(new VarInsnNode(Opcodes.ALOAD, text));
		instructions.add(new VarInsnNode(Opcodes.FLOAD, x));
		instructions.add(new VarInsnNode(Opcodes.FLOAD, y));
		instructions.add(new VarInsnNode(Opcodes.ILOAD, alpha));
		instructions.add(new VarInsnNode(Opcodes.ILOAD, fadeOut));
		instructions.add(new InsnNode(subtitle ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
		instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, hook.bridge, hook.bridgeDescriptor, false));
		// The bridge result is left where the text was; the floats and ints are reloaded so the
		// original draw receives it in place of the text.
		instructions.add(new VarInsnNode(Opcodes.FLOAD, x));
		instructions.add(new VarInsnNode(Opcodes.FLOAD, y));
		instructions.add(new VarInsnNode(Opcodes.ILOAD, alpha));
		instructions.add(new VarInsnNode(Opcodes.ILOAD, fadeOut));
		return instructions;
	}

	/**
	 * Builds the stack for a bridge call: optional stack preparation per hook, the hook's locals,
	 * an optional flag, then INVOKESTATIC.
	 */
	private static InsnList callback(Hook hook) {
		InsnList instructions = new InsnList();
		// Explosion hooks push null first, filling a leading bridge parameter.
		if (hook == Hook.KNOCKBACK_EXPLOSION_BEFORE || hook == Hook.KNOCKBACK_EXPLOSION_AFTER) instructions.add(new InsnNode(Opcodes.ACONST_NULL));
		// These hooks pass a copy of the top stack value to the bridge while the original stays
		// for the code that follows.
		if (hook == Hook.PROXY_CONNECT) instructions.add(new InsnNode(Opcodes.DUP));
		if (hook == Hook.PARTICLE_COPIES) instructions.add(new InsnNode(Opcodes.DUP));
		// DUP2 copies the top two single-slot values, or one long or double.
		if (hook == Hook.CHAT_KEY_SCROLL || hook == Hook.CHAT_MOUSE_SCROLL) instructions.add(new InsnNode(Opcodes.DUP2));
		if (hook == Hook.AUTO_TEXT_ACTIONS_CHAT) instructions.add(new InsnNode(Opcodes.DUP));
		if (hook == Hook.KEYBOARD || hook == Hook.MOUSE_EVENT) instructions.add(new InsnNode(Opcodes.DUP));
		// Locals are stored as (load opcode, index) pairs
		for (int index = 0; index < hook.locals.length; index += 2) instructions.add(new VarInsnNode(hook.locals[index], hook.locals[index + 1]));
		// Color-return hooks get a trailing int: 0 for VISUAL_SKY, 1 for the others.
		if (hook.site == Site.VISUAL_COLOR_RETURN) instructions.add(new InsnNode(hook == Hook.VISUAL_SKY ? Opcodes.ICONST_0 : Opcodes.ICONST_1));
		instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, BRIDGE, hook.bridge, hook.bridgeDescriptor, false));
		return instructions;
	}

	/**
	 * Turns a game class into its reference descriptor form, "L" + internal name + ";".
	 */
	private static String descriptor(Mappings.GameClass type, Mappings mappings) {
		return "L" + type.internalName(mappings) + ";";
	}

	/**
	 * Matches the call to the mapped packet-thread check by owner, name and a full descriptor
	 * built from three game types.
	 */
	private static boolean checkChatPacketThread(Mappings mappings, AbstractInsnNode instruction) {
		return matchesCall(instruction, Mappings.GameClass.PACKET_THREAD_UTIL.internalName(mappings), Mappings.Member.CHECK_PACKET_THREAD.in(mappings),
			"(" + descriptor(Mappings.GameClass.PACKET, mappings) + descriptor(Mappings.GameClass.INET_HANDLER, mappings) + descriptor(Mappings.GameClass.THREAD_LISTENER, mappings) + ")V");
	}

	/**
	 * Probes by reflection whether Bridge has a public hideHypixelChat(Object, Object); getMethod
	 * only sees public methods.
	 */
	private static boolean hasHypixelChatBridge() {
		try {
			Bridge.class.getMethod("hideHypixelChat", Object.class, Object.class);
			return true;
		} catch (NoSuchMethodException missing) {
			return false;
		}
	}
}
