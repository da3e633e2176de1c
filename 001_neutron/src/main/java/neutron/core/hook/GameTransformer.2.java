/*
 * Rewrites selected game classes so that chosen methods call into Bridge, and records which hooks
 * really took effect on each class. The constructor resolves each hook's target class once into
 * targets. install registers the transformer and retransforms the Minecraft and HUD classes with
 * only the required hooks active. It then widens the active set one target class at a time.
 * transform patches the active hooks of a class and leaves its outcome in pending or failures,
 * which retransform moves into applied or turns into an exception; restore removes the transformer
 * and retransforms every patched class back to its unpatched bytes.
 */
package neutron.core.hook;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodType;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import neutron.bridge.Bridge;
import neutron.core.mapping.Mappings;
import neutron.shaded.asm.ClassReader;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.AbstractInsnNode;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;

public final class GameTransformer implements ClassFileTransformer {
    /**
     * Internal, slash-separated name of Bridge, compared by callsBridge against the owner of every
     * method call instruction.
     */
    private static final String BRIDGE = Type.getInternalName(Bridge.class);

    /**
     * Decides whether an instruction in a hooked method is the point a site refers to; it gets the
     * mappings along with the instruction under test.
     */
    @FunctionalInterface
    private interface Anchor {
        boolean matches(Mappings mappings, AbstractInsnNode instruction);
    }

    /**
     * Each constant carries its owner class, target member, a descriptor resolved against the
     * mappings, a site, an optional anchor, a bridge method name and descriptor, and extra ints;
     * the shorter constructors all chain into the last one and fill in defaults.
     */
    public enum Hook {
        ;

        private final Mappings.GameClass owner;
        private final Mappings.Member method;
        private final Function<Mappings, String> descriptor;
        private final Site site;
        private final Anchor anchor;
        private final String bridge;
        private final String bridgeDescriptor;
        /**
         * Holds the varargs exactly as passed; the Site constructor puts the ALOAD opcode followed
         * by 0 here, so entries are not always plain slot numbers.
         */
        private final int[] locals;

        /**
         * With renderer features allowed, every hook applies except VISUAL_SAVE_OPTIFINE_OPTIONS;
         * without them, only that OptiFine hook, the save-options, particle and animation hooks,
         * and hooks outside HookSets.VISUAL apply.
         */
        public boolean appliesToVisualProfile(boolean rendererFeaturesAllowed) {
                    if (this == VISUAL_SAVE_OPTIFINE_OPTIONS) {
                        return !rendererFeaturesAllowed;
                    }
            return rendererFeaturesAllowed || this == VISUAL_SAVE_OPTIONS
                    || this == VISUAL_PARTICLE || this == VISUAL_ANIMATION
                    || !HookSets.VISUAL.contains(this);
        }

        /**
         * Default for menu hooks: MENU_STYLE site, no anchor, bridge method styleMenu.
         */
        Hook(Mappings.GameClass owner, Mappings.Member method,
                Function<Mappings, String> descriptor) {
            this(owner, method, descriptor, Site.MENU_STYLE, null, "styleMenu",
                    "(Ljava/lang/Object;IIIIIILjava/lang/String;)Z");
        }

        /**
         * Anchors on any ARETURN and routes the returned object through visualColor.
         */
        Hook(Mappings.GameClass owner, Mappings.Member method,
                Function<Mappings, String> descriptor, Site site) {
            this(owner, method, descriptor, site,
                    (mappings, instruction) ->
                            instruction.getOpcode() == Opcodes.ARETURN,
                    "visualColor",
                    "(Ljava/lang/Object;Ljava/lang/Object;Z)Ljava/lang/Object;",
                    Opcodes.ALOAD, 0);
        }
        /**
         * Wraps a fixed descriptor in a function that ignores the mappings.
         */
        Hook(Mappings.GameClass owner, Mappings.Member method,
                String descriptor, boolean thunder) {
            this(owner, method, mappings -> descriptor, thunder);
        }
        /**
         * Weather hooks run after the rain or thunder strength call and pass the float through
         * thunderStrength or rainStrength, whose (F)F descriptor takes a float and returns one.
         */
        Hook(Mappings.GameClass owner, Mappings.Member method,
                Function<Mappings, String> descriptor, boolean thunder) {
            this(owner, method, descriptor, Site.AFTER_INSTRUCTION,
                    weatherStrengthCall(thunder
                            ? Mappings.Member.GET_THUNDER_STRENGTH
                            : Mappings.Member.GET_RAIN_STRENGTH),
                    thunder ? "thunderStrength" : "rainStrength", "(F)F");
        }
        /**
         * Builds an anchor that matches any instruction carrying the given opcode.
         */
        Hook(Mappings.GameClass owner, Mappings.Member method, String descriptor,
                Site site, int opcode, String bridge, String bridgeDescriptor,
                int... locals) {
            this(owner, method, descriptor, site,
                    (mappings, instruction) ->
                            instruction.getOpcode() == opcode,
                    bridge, bridgeDescriptor, locals);
        }

        Hook(Mappings.GameClass owner, Mappings.Member method, String descriptor,
                Site site, Anchor anchor, String bridge,
                String bridgeDescriptor, int... locals) {
            this(owner, method, mappings -> descriptor, site, anchor, bridge,
                    bridgeDescriptor, locals);
        }

        Hook(Mappings.GameClass owner, Mappings.Member method, String descriptor,
             String bridge, String bridgeDescriptor) {
            this(owner, method, mappings -> descriptor, bridge, bridgeDescriptor);
        }
        /**
         * Hooks built without a site default to ENTRY_CANCEL with no anchor.
         */
        Hook(Mappings.GameClass owner, Mappings.Member method,
                Function<Mappings, String> descriptor, String bridge,
                String bridgeDescriptor, int... locals) {
            this(owner, method, descriptor, Site.ENTRY_CANCEL, null, bridge,
                    bridgeDescriptor, locals);
        }

        Hook(Mappings.GameClass owner, Mappings.Member method,
                Function<Mappings, String> descriptor, Site site,
                Anchor anchor, String bridge, String bridgeDescriptor,
                int... locals) {
            this.owner = owner;
            this.method = method;
            this.descriptor = descriptor;
            this.site = site;
            this.anchor = anchor;
            this.bridge = bridge;
            this.bridgeDescriptor = bridgeDescriptor;
            this.locals = locals;
        }
    }

    /**
     * VISUAL is a range in declaration order, so any constant declared between VISUAL_LIGHT_WORLD
     * and VISUAL_PARTICLE joins it. Every REQUIRED hook must install, or install throws.
     */
    private static final class HookSets {
        static final EnumSet<Hook> VISUAL =
                EnumSet.range(Hook.VISUAL_LIGHT_WORLD, Hook.VISUAL_PARTICLE);
        static final EnumSet<Hook> REQUIRED =
                EnumSet.of(Hook.TICK, Hook.KEYBOARD, Hook.HUD);

    }
    private static final int HIT_COLOR_HURT_LOCAL = 7;
    /**
     * Injection point handed to patch; MENU_STYLE also makes transform use guiScaleClassWriter
     * instead of a plain COMPUTE_MAXS writer.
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
    private final Class<?> minecraft;
    private final Class<?> hud;
    private final Mappings mappings;
    private final Consumer<String> log;
    /**
     * Filled only by the constructor and read afterwards. Insertion order fixes the order in which
     * install tries optional groups.
     */
    private final Map<Class<?>, List<Hook>> targets =
            new LinkedHashMap<>();
    /**
     * Written by transform and drained by retransform once retransformClasses returns; holds the
     * hooks patched into the newest bytes of each class.
     */
    private final Map<Class<?>, EnumSet<Hook>> pending =
            new ConcurrentHashMap<>();
    /**
     * Errors caught inside transform, kept here so retransform can rethrow them.
     */
    private final Map<Class<?>, Throwable> failures =
            new ConcurrentHashMap<>();
    /**
     * Hooks confirmed in the current bytes of each class. A retransform that patched nothing
     * removes the entry.
     */
    private final Map<Class<?>, EnumSet<Hook>> applied =
            new LinkedHashMap<>();
    private final boolean visualFeaturesAllowed;
    /**
     * Hooks transform is allowed to apply. It is always swapped for a new set and never changed in
     * place, and volatile so transform sees the newest one.
     */
    private volatile EnumSet<Hook> active =
            EnumSet.copyOf(HookSets.REQUIRED);
    /**
     * Whether addTransformer ran, so restore removes the transformer only once.
     */
    private boolean installed;

    public boolean visualFeaturesAllowed() {
        return visualFeaturesAllowed;
    }

    /**
     * Visual features default to allowed.
     */
    public GameTransformer(Class<?> minecraft, Class<?> hud, Mappings mappings, Consumer<String> log) {
        this(minecraft, hud, mappings, log, true);
    }

    public GameTransformer(Class<?> minecraft, Class<?> hud, Mappings mappings, Consumer<String> log,
            boolean visualFeaturesAllowed) {
        this.visualFeaturesAllowed = visualFeaturesAllowed;
        this.minecraft = minecraft;
        this.hud = hud;
        this.mappings = mappings;
        this.log = log;
        // A failure while checking or resolving one hook only drops that hook; the rest still get
        // targets.
        for (Hook hook : Hook.values()) {
            if (!hook.appliesToVisualProfile(visualFeaturesAllowed)) {
                continue;
            }
            try {
                // These bridge methods may be missing from older bridge builds, so check them up front.
                if (hook == Hook.QUIT || hook == Hook.CALCULATOR || hook == Hook.BLOCKLIST
                        || hook == Hook.PROXY_CONNECT || hook == Hook.PROXY_CHANNEL) {
                    // Parses the bridge descriptor into parameter classes using Bridge's loader.
                    // getMethod throws NoSuchMethodException when no such method exists, and the
                    // catch below then drops the hook.
                    Class<?>[] parameters = MethodType.fromMethodDescriptorString(hook.bridgeDescriptor,
                            Bridge.class.getClassLoader()).parameterArray();
                    Bridge.class.getMethod(hook.bridge, parameters);
                }
                // Skipped quietly when the HUD class does not extend the Forge HUD.
                if (hook == Hook.F3_FORGE_HUD && !usesForgeDebugHud()) {
                    continue;
                }
                Class<?> target;
                // These hooks patch the HUD class given to the constructor rather than a class
                // resolved from their owner.
                if (hook == Hook.HUD || hook == Hook.TITLES || hook == Hook.ACTION_BAR
                        || hook == Hook.REPLAY_HUD_CANCEL) {
                    target = hud;
                } else if (hook.owner == Mappings.GameClass.MINECRAFT) {
                    target = minecraft;
                } else {
                    // Other owners resolve through the Minecraft class's loader; a missing class
                    // throws ClassNotFoundException.
                    target = hook.owner.resolve(mappings, minecraft.getClassLoader());
                }
                targets.computeIfAbsent(target, ignored -> new ArrayList<>()).add(hook);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                // The Forge terrain renderer is simply absent outside Forge.
                if (hook != Hook.VISUAL_FACES_FORGE || !(error instanceof ClassNotFoundException)) {
                    log.accept("Hook " + hook + " unavailable: " + error);
                }
            }
        }
    }

    public boolean has(Hook hook) {
        // True only once a retransform has confirmed the hook in applied; being listed in targets
        // is not enough.
        return applied.values().stream().anyMatch(hooks -> hooks.contains(hook));
    }

    public boolean hasForgeTerrainRenderer() {
        // Reads targets, so it reports that the Forge terrain class resolved, not that it was
        // patched.
        return targets.values().stream().anyMatch(hooks -> hooks.contains(Hook.VISUAL_FACES_FORGE));
    }

    public boolean usesForgeDebugHud() {
        // Walks the superclass chain and turns dotted names into internal form, so both HUD
        // subclasses and the HUD class itself count.
        for (Class<?> type = hud; type != null; type = type.getSuperclass()) {
            if (type.getName().replace('.', '/').equals(Mappings.GameClass.FORGE_HUD.internalName(mappings))) {
                return true;
            }
        }
        return false;
    }

    public void install(Instrumentation instrumentation) throws UnmodifiableClassException {
        // Resets to the required hooks only, so the first retransform weaves nothing but tick,
        // keyboard and HUD.
        active = EnumSet.copyOf(HookSets.REQUIRED);
        instrumentation.addTransformer(this, true);
        installed = true;
        // Any failure recorded by transform makes this throw before the required check runs.
        retransform(instrumentation, minecraft, hud);
        if (!HookSets.REQUIRED.stream().allMatch(this::has)) {
            throw new IllegalStateException("Minecraft tick, keyboard or HUD hook could not be installed");
        }
        for (Map.Entry<Class<?>, List<Hook>> entry : targets.entrySet()) {
            Class<?> target = entry.getKey();
            // Example: if the Minecraft class lists TICK, KEYBOARD, X and Y, the group tried first
            // is {X, Y}; if it fails, X and then Y are tried alone.
            EnumSet<Hook> optional = EnumSet.copyOf(entry.getValue());
            optional.removeAll(HookSets.REQUIRED);
            // When the whole group fails, fall back to trying each hook on its own.
            if (!optional.isEmpty() && !tryOptional(instrumentation, target, optional) && optional.size() > 1) {
                for (Hook hook : optional) {
                    tryOptional(instrumentation, target, EnumSet.of(hook));
                }
            }
        }
    }

    /**
     * Returns true when the class keeps every hook it had before; active then becomes the previous
     * set plus what really applied, so requested hooks whose patch failed drop out. Otherwise it
     * restores the previous set and returns false.
     */
    private boolean tryOptional(Instrumentation instrumentation, Class<?> target, EnumSet<Hook> optional)
            throws UnmodifiableClassException {
        EnumSet<Hook> previous = active;
        // Snapshot of the hooks already in the class, used to detect a retransform that loses
        // them.
        EnumSet<Hook> installedHooks = applied.getOrDefault(target, EnumSet.noneOf(Hook.class));
        EnumSet<Hook> requested = EnumSet.copyOf(previous);
        requested.addAll(optional);
        active = requested;
        try {
            retransform(instrumentation, target);
            EnumSet<Hook> result = applied.getOrDefault(target, EnumSet.noneOf(Hook.class));
            // A result that gains new hooks but loses an earlier one is still rejected.
            if (result.containsAll(installedHooks)) {
                EnumSet<Hook> accepted = EnumSet.copyOf(result);
                accepted.addAll(previous);
                active = accepted;
                return true;
            }
            log.accept("Optional hooks displaced existing hooks on " + target.getName());
        } catch (SecurityException denied) {
            throw denied;
        } catch (UnmodifiableClassException | RuntimeException | LinkageError error) {
            // Group failures are not logged, because install retries each hook alone and logs
            // those.
            if (optional.size() == 1) {
                log.accept("Hook " + optional.iterator().next() + " unavailable on " + target.getName() + ": " + error);
            }
        }
        // Roll back to the previous hook set and make sure the earlier hooks are still in place.
        active = previous;
        // Example: if transform failed, no pending entry was left, retransform removed the class
        // from applied, and then this check fails whenever hooks were installed before. A second
        // retransform under the previous set must bring them back, or this throws.
        if (!applied.getOrDefault(target, EnumSet.noneOf(Hook.class)).containsAll(installedHooks)) {
            retransform(instrumentation, target);
            if (!applied.getOrDefault(target, EnumSet.noneOf(Hook.class)).containsAll(installedHooks)) {
                throw new IllegalStateException("Could not recover installed hooks on " + target.getName());
            }
        }
        return false;
    }

    /**
     * Clears stale pending and failures first, so only this call's transform runs count. applied
     * is updated before any failure is thrown, so it matches the loaded bytes even when this
     * throws.
     */
    private void retransform(Instrumentation instrumentation, Class<?>... classes) throws UnmodifiableClassException {
        for (Class<?> target : classes) {
            pending.remove(target);
            failures.remove(target);
        }
        instrumentation.retransformClasses(classes);
        for (Class<?> target : classes) {
            EnumSet<Hook> hooks = pending.remove(target);
            if (hooks == null) {
                applied.remove(target);
            } else {
                applied.put(target, hooks);
            }
        }
        for (Class<?> target : classes) {
            Throwable failure = failures.remove(target);
            if (failure != null) {
                throw new IllegalStateException("Transformation failed for " + target.getName() + ": " + failure,
                        failure);
            }
        }
    }

    /**
     * The transformer is removed before retransforming, so the listed classes are rebuilt without
     * patches; calling this twice does nothing more.
     */
    public void restore(Instrumentation instrumentation) throws UnmodifiableClassException {
        if (installed) {
            instrumentation.removeTransformer(this);
            installed = false;
        }
        if (!applied.isEmpty()) {
            instrumentation.retransformClasses(applied.keySet().toArray(new Class[0]));
            applied.clear();
        }
        pending.clear();
        failures.clear();
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> type, ProtectionDomain domain, byte[] bytes) {
        // type is null when a class is first defined, so hooks go in only through retransformation
        // of classes already in targets. Returning null leaves the bytes unchanged.
        List<Hook> hooks = type == null ? null : targets.get(type);
        if (hooks == null) {
            return null;
        }
        try {
            ClassReader reader = new ClassReader(bytes);
            ClassNode owner = new ClassNode();
            // Reads active once, so a concurrent swap cannot mix two sets within one pass.
            EnumSet<Hook> selected = active;
            boolean forgeDebug = selected.contains(Hook.F3_FORGE_HUD) && hooks.contains(Hook.F3_FORGE_HUD);
            // Frames are expanded only when F3_FORGE_HUD is both active and targeted at this
            // class.
            reader.accept(owner, forgeDebug ? ClassReader.EXPAND_FRAMES : 0);
            // Bytes that already call the bridge were patched by a transformer in this pass.
            if (pending.containsKey(type) && callsBridge(owner)) {
                return null;
            }
            EnumSet<Hook> patched = EnumSet.noneOf(Hook.class);
            for (Hook hook : hooks) {
                if (!selected.contains(hook)) {
                    continue;
                }
                // A hook needs both its bridge method and a successful patch. Otherwise it is
                // logged and left out of patched, so it never reaches applied.
                if (hasBridgeMethod(hook) && patch(owner, hook)) {
                    patched.add(hook);
                    continue;
                }
                log.accept("Hook " + hook + " unavailable on " + owner.name);
            }
            // With nothing patched, no pending entry is made and retransform drops the class from
            // applied.
            if (patched.isEmpty()) {
                return null;
            }
            // Keeps the plain COMPUTE_MAXS writer, which reuses the reader's constant pool, unless
            // GUI_SCALE_DRAW, VISUAL_ANIMATION or a MENU_STYLE hook was patched.
            ClassWriter writer = !patched.contains(Hook.GUI_SCALE_DRAW) && !patched.contains(Hook.VISUAL_ANIMATION)
                    && !patched.stream().anyMatch(hook -> hook.site == Site.MENU_STYLE)
                    ? new ClassWriter(reader, ClassWriter.COMPUTE_MAXS)
                    : guiScaleClassWriter(reader, loader);
            owner.accept(writer);
            byte[] result = writer.toByteArray();
            // Recorded only after the bytes are built, so an error in the writer leaves no pending
            // entry.
            pending.put(type, patched);
            return result;
        } catch (RuntimeException | LinkageError error) {
            // The JVM ignores exceptions thrown from a transformer, so the error is kept here for
            // retransform to rethrow.
            failures.put(type, error);
            return null;
        }
    }

    /**
     * Scans every instruction of every method for a call whose owner is Bridge.
     */
    private static boolean callsBridge(ClassNode owner) {
        for (MethodNode method : owner.methods) {
            Iterator iterator = method.instructions.iterator();
            while (iterator.hasNext()) {
                AbstractInsnNode instruction = (AbstractInsnNode) iterator.next();
                if (instruction instanceof MethodInsnNode && BRIDGE.equals(((MethodInsnNode) instruction).owner)) {
                    return true;
                }
            }
        }
        return false;
    }

}
