/*
 * Declares the table of bytecode hooks that a ClassFileTransformer places into game classes, so
 * game methods call out to methods on Bridge. Each Hook pairs a game class and member, resolved by
 * name through Mappings, with the target method descriptor, given either as a literal or as a
 * function that builds it from mapped class names. It also names a Site for the injection, a
 * matcher or return opcode that chooses the instruction, the Bridge method name and descriptor,
 * and local loads that feed its arguments. Many hooks share one target method or one Bridge
 * method, so one game method can receive several injections. Matchers inspect ASM tree nodes such
 * as calls, field accesses, constants and local loads, plus their neighbours, to pin down one
 * spot.
 */
package neutron.core.hook;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import neutron.bridge.Bridge;
import neutron.core.cosmetics.skin.SkinPart;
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
import neutron.shaded.asm.tree.LdcInsnNode;
import neutron.shaded.asm.tree.MethodInsnNode;
import neutron.shaded.asm.tree.MethodNode;
import neutron.shaded.asm.tree.TryCatchBlockNode;
import neutron.shaded.asm.tree.TypeInsnNode;
import neutron.shaded.asm.tree.VarInsnNode;

/**
 * Instances hold the Mappings, two Class references, a log sink and a flag; all are final, so one
 * transformer keeps one configuration for its lifetime.
 */
public final class GameTransformer implements ClassFileTransformer {
    /**
     * Slash-separated internal name of Bridge, for example neutron/bridge/Bridge, computed from
     * the class literal rather than written out; the hook entries name methods of this class.
     */
    private static final String BRIDGE = Type.getInternalName(Bridge.class);

    /**
     * Shared by the three VISUAL_FACES entries: one List and four Object arguments, returning a
     * List, so the AO, standard and Forge renderer hooks all bind to one visualFaces method. Game
     * types appear as Object, so the descriptor needs no mapped names.
     */
    private static final String VISUAL_FACE_DESCRIPTOR = "(Ljava/util/List;Ljava/lang/Object;"
            + "Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/util/List;";

    private final boolean visualFeaturesAllowed;

    /**
     * Resolves every Mappings.GameClass and Mappings.Member in the Hook table to the names the
     * running game uses; the descriptor functions take it as their argument.
     */
    private final Mappings mappings;

    private final Class<?> minecraft;

    private final Class<?> hud;

    private final Consumer<String> log;

    /**
     * Where a hook's Bridge call is placed within the target method; each Hook names exactly one.
     */
    private enum Site {
        /**
         * Every entry using it passes a null matcher; the arguments come only from the load pairs.
         */
        ENTRY,
        /**
         * Every entry using it names a Bridge method that returns Z.
         */
        ENTRY_CANCEL,
        /**
         * Entries choose the return either by opcode (RETURN, IRETURN, FRETURN, DRETURN, ARETURN)
         * or by a predicate over the instruction.
         */
        RETURN,
        /**
         * All users target void methods and pass Opcodes.RETURN.
         */
        LAST_RETURN,
        /**
         * Usually paired with a matcher; CHAT_DRAW_VIEW, CHAT_HIT_VIEW, GUI_SCALE_DRAW and
         * GUI_SCALE_LAYOUT pass null instead.
         */
        BEFORE_INSTRUCTION,
        AFTER_INSTRUCTION,
        /**
         * Used by the two nick-hider entries with ALOAD 1 and a (String)String Bridge method; in
         * both targets slot 1 is the first String parameter.
         */
        ENTRY_REPLACE_FIRST_STRING,
        /**
         * Both users target methods that return an int-category value (Z or I), and both name
         * Bridge methods returning Z.
         */
        ENTRY_CANCEL_ZERO,
        MENU_STYLE,
        /**
         * All four badge entries use it with a null matcher and no loads, so argument handling
         * rests with this site.
         */
        BADGE_DISPLAY,
        /**
         * Used only by the four-argument sky and fog entries, which name no Bridge method or
         * descriptor.
         */
        VISUAL_COLOR_RETURN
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

    /**
     * Full argument order: owner class, member, target descriptor (String or Function of
     * Mappings), Site, matcher (a predicate over mappings and instruction, a return opcode, or
     * null), Bridge method name, Bridge descriptor, load pairs. Load pairs alternate a JVM load
     * opcode (ALOAD, ILOAD, FLOAD, DLOAD) and a local slot. In an instance method slot
     * 0 is this, and long or double parameters take two slots.
     */
    public enum Hook {
        /**
         * Target (FI)V: slot 0 this, slot 1 the float, slot 2 the int, so ALOAD 0, FLOAD 1 and
         * ILOAD 2 fill the (Object, F, I) Bridge descriptor.
         */
        HAND_DEBUG_ENTRY(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.RENDER_HAND, "(FI)V", Site.ENTRY, null,
                "handDebugEntry", "(Ljava/lang/Object;FI)V", new int[]{Opcodes.ALOAD, 0, Opcodes.FLOAD, 1, Opcodes.ILOAD, 2}),
        /**
         * Placed after the GET_FOV (FZ)F call inside the same method; the (F)F Bridge takes the
         * float that call returned and gives back a float.
         */
        HAND_DEBUG_FOV(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.RENDER_HAND, "(FI)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.ENTITY_RENDERER.internalName(mappings), Mappings.Member.GET_FOV
                                .in(mappings), "(FZ)F"),
                "handDebugFov", "(F)F", new int[0]),
        /**
         * Matches either the vanilla first-person item call or ShadersRender.renderItemFP, whose
         * descriptor puts the mapped item renderer type before FZ, so the Bridge call lands before
         * the item draw on either path. Loads mirror HAND_DEBUG_ENTRY.
         */
        HAND_DEBUG_ITEM(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.RENDER_HAND, "(FI)V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.ITEM_RENDERER.internalName(mappings),
                        Mappings.Member.RENDER_FIRST_PERSON.in(mappings), "(F)V")
                        || matchesCall(instruction, "net/optifine/shaders/ShadersRender", "renderItemFP",
                                "(" + GameTransformer.descriptor(Mappings.GameClass.ITEM_RENDERER, mappings)
                                        + "FZ)V"),
                "handDebugItem", "(Ljava/lang/Object;FI)V", new int[]{Opcodes.ALOAD, 0, Opcodes.FLOAD, 1, Opcodes.ILOAD, 2}),
        /**
         * Runs at the RETURN instructions of the method that HAND_DEBUG_ENTRY enters, with the
         * same three arguments.
         */
        HAND_DEBUG_EXIT(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.RENDER_HAND, "(FI)V", Site.RETURN,
                Opcodes.RETURN, "handDebugExit", "(Ljava/lang/Object;FI)V", new int[]{Opcodes.ALOAD, 0, Opcodes.FLOAD, 1, Opcodes.ILOAD, 2}),

        VISUAL_LIGHT_WORLD(Mappings.GameClass.WORLD, Mappings.Member.COMBINED_LIGHT,
                mappings -> visualLightDescriptor(mappings),
                Site.RETURN,
                (mappings, instruction) -> instruction.getOpcode() == Opcodes.IRETURN,
                "visualLight", "(ILjava/lang/Object;)I", new int[]{Opcodes.ALOAD, 1}),
        /**
         * Same member and Bridge method on CHUNK_CACHE, so light queries on both classes go
         * through one visualLight method.
         */
        VISUAL_LIGHT_CACHE(Mappings.GameClass.CHUNK_CACHE, Mappings.Member.COMBINED_LIGHT,
                mappings -> visualLightDescriptor(mappings),
                Site.RETURN,
                (mappings, instruction) -> instruction.getOpcode() == Opcodes.IRETURN,
                "visualLight", "(ILjava/lang/Object;)I", new int[]{Opcodes.ALOAD, 1}),
        /**
         * No load pairs, so none of the five VISUAL_FACE_DESCRIPTOR arguments is read from a local
         * slot.
         */
        VISUAL_FACES_AO(Mappings.GameClass.BLOCK_MODEL_RENDERER, Mappings.Member.MODEL_AO,
                mappings -> visualModelDescriptor(mappings),
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> visualFaceCall(mappings, instruction),
                "visualFaces", VISUAL_FACE_DESCRIPTOR, new int[0]),
        /**
         * Same matcher and Bridge method as the AO entry; only the member differs.
         */
        VISUAL_FACES_STANDARD(Mappings.GameClass.BLOCK_MODEL_RENDERER, Mappings.Member.MODEL_STANDARD,
                mappings -> visualModelDescriptor(mappings),
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> visualFaceCall(mappings, instruction),
                "visualFaces", VISUAL_FACE_DESCRIPTOR, new int[0]),
        /**
         * The Forge renderer class gets its own descriptor builder but feeds the same visualFaces
         * method.
         */
        VISUAL_FACES_FORGE(Mappings.GameClass.FORGE_BLOCK_MODEL_RENDERER, Mappings.Member.MODEL_FORGE,
                mappings -> forgeVisualModelDescriptor(mappings),
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> visualFaceCall(mappings, instruction),
                "visualFaces", VISUAL_FACE_DESCRIPTOR, new int[0]),
        /**
         * At entry of the atlas load, whose descriptor wraps the mapped RESOURCE_MANAGER type;
         * ALOAD 0 and ALOAD 1 pass the atlas and the resource manager.
         */
        VISUAL_ATLAS(Mappings.GameClass.TEXTURE_MAP, Mappings.Member.LOAD_ATLAS,
                mappings -> "(" + GameTransformer.descriptor(Mappings.GameClass.RESOURCE_MANAGER, mappings) + ")V",
                Site.ENTRY, null, "visualAtlas", "(Ljava/lang/Object;Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 0, Opcodes.ALOAD, 1}),
        /**
         * Four-argument form: owner, member, descriptor builder and Site only. WEATHER_SKY_RAIN
         * and WEATHER_SKY_THUNDER hook the same method with the same descriptor builder.
         */
        VISUAL_SKY(Mappings.GameClass.WORLD, Mappings.Member.GET_SKY_COLOR,
                mappings -> skyColorDescriptor(mappings),
                Site.VISUAL_COLOR_RETURN),
        /**
         * The fog entries apply one descriptor builder to three provider classes; transforming one
         * class changes only the method bodies that class declares.
         */
        VISUAL_FOG(Mappings.GameClass.WORLD_PROVIDER, Mappings.Member.PROVIDER_FOG_COLOR,
                mappings -> visualFogDescriptor(mappings),
                Site.VISUAL_COLOR_RETURN),
        VISUAL_FOG_HELL(Mappings.GameClass.WORLD_PROVIDER_HELL, Mappings.Member.PROVIDER_FOG_COLOR,
                mappings -> visualFogDescriptor(mappings),
                Site.VISUAL_COLOR_RETURN),
        VISUAL_FOG_END(Mappings.GameClass.WORLD_PROVIDER_END, Mappings.Member.PROVIDER_FOG_COLOR,
                mappings -> visualFogDescriptor(mappings),
                Site.VISUAL_COLOR_RETURN),
        /**
         * Placed before the sprite's SPRITE_ANIMATION ()V call; the (Object)Z descriptor has no
         * load pairs behind it.
         */
        VISUAL_ANIMATION(Mappings.GameClass.TEXTURE_MAP, Mappings.Member.UPDATE_ANIMATIONS, "()V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.TEXTURE_ATLAS_SPRITE.internalName(mappings),
                        Mappings.Member.SPRITE_ANIMATION.in(mappings), "()V"),
                "visualAnimate", "(Ljava/lang/Object;)Z", new int[0]),
        /**
         * The vanilla save and SAVE_OPTIFINE_OPTIONS methods both call visualBeforeSave on entry,
         * so either save path reaches it first.
         */
        VISUAL_SAVE_OPTIONS(Mappings.GameClass.SETTINGS, Mappings.Member.SAVE_OPTIONS, "()V",
                Site.ENTRY,
                null,
                "visualBeforeSave",
                "()V", new int[0]),
        VISUAL_SAVE_OPTIFINE_OPTIONS(Mappings.GameClass.SETTINGS, Mappings.Member.SAVE_OPTIFINE_OPTIONS, "()V",
                Site.ENTRY,
                null,
                "visualBeforeSave",
                "()V", new int[0]),
        /**
         * The particle is in slot 1. PARTICLE_FILTER hooks the same method but builds the
         * descriptor by hand as L...; rather than through descriptor(), and both strings must be
         * equal for both hooks to find the method.
         */
        VISUAL_PARTICLE(Mappings.GameClass.EFFECT_RENDERER, Mappings.Member.ADD_EFFECT,
                mappings -> "(" + GameTransformer.descriptor(Mappings.GameClass.ENTITY_FX, mappings) + ")V",
                Site.ENTRY_CANCEL,
                null,
                "visualAdmit", "(Ljava/lang/Object;)Z", new int[]{Opcodes.ALOAD, 1}),

        /**
         * (IIF)V puts the ints in slots 1 and 2 and the float in slot 3, loaded as ILOAD 1, ILOAD
         * 2, FLOAD 3 after ALOAD 0 to fit (Object, I, I, F)Z.
         */
        CENTERED_TITLE(Mappings.GameClass.MAIN_MENU, Mappings.Member.DRAW_SCREEN, "(IIF)V",
                Site.ENTRY_CANCEL,
                null,
                "themeTitle", "(Ljava/lang/Object;IIF)Z", new int[]{Opcodes.ALOAD, 0, Opcodes.ILOAD, 1, Opcodes.ILOAD, 2, Opcodes.FLOAD, 3}),
        /**
         * Same shape for the three-int click method: ALOAD 0, then ILOAD 1 to 3.
         */
        CENTERED_CLICK(Mappings.GameClass.MAIN_MENU, Mappings.Member.MOUSE_CLICKED, "(III)V",
                Site.ENTRY_CANCEL,
                null,
                "themeClick", "(Ljava/lang/Object;III)Z", new int[]{Opcodes.ALOAD, 0, Opcodes.ILOAD, 1, Opcodes.ILOAD, 2, Opcodes.ILOAD, 3}),
        /**
         * Only this and the two ints are passed; the float in slot 3 is left out to match the
         * (Object, I, I)V Bridge descriptor.
         */
        SPLASH_CONNECT(Mappings.GameClass.CONNECTING_SCREEN, Mappings.Member.DRAW_SCREEN, "(IIF)V",
                Site.LAST_RETURN, Opcodes.RETURN,
                "themeConnecting", "(Ljava/lang/Object;II)V", new int[]{Opcodes.ALOAD, 0, Opcodes.ILOAD, 1, Opcodes.ILOAD, 2}),
        /**
         * Same DRAW_SCREEN member on another screen class, with a no-argument Bridge call.
         */
        SPLASH_TERRAIN(Mappings.GameClass.TERRAIN_SCREEN, Mappings.Member.DRAW_SCREEN, "(IIF)V",
                Site.LAST_RETURN, Opcodes.RETURN,
                "themeTerrain",
                "()V", new int[0]),
        /**
         * Before the UPDATE_DISPLAY call inside LOADING_PROGRESS; ILOAD 1 passes the method's
         * single int parameter.
         */
        SPLASH_WORLD(Mappings.GameClass.LOADING_RENDERER, Mappings.Member.LOADING_PROGRESS, "(I)V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.MINECRAFT.internalName(mappings),
                        Mappings.Member.UPDATE_DISPLAY.in(mappings), "()V"),
                "themeWorld", "(I)V", new int[]{Opcodes.ILOAD, 1}),

        /**
         * Three-argument form: owner, member and descriptor function. The four button and slider
         * entries share MenuStylePatch::buttonDescriptor, so all four members are looked up with
         * one descriptor builder.
         */
        MENU_BUTTON(Mappings.GameClass.BUTTON, Mappings.Member.MENU_DRAW_BUTTON, MenuStylePatch::buttonDescriptor),
        MENU_OPTION_KNOB(Mappings.GameClass.GUI_OPTION_SLIDER, Mappings.Member.MENU_DRAG,
                MenuStylePatch::buttonDescriptor),
        MENU_KNOB(Mappings.GameClass.GUI_SLIDER, Mappings.Member.MENU_DRAG, MenuStylePatch::buttonDescriptor),
        MENU_SOUND_KNOB(Mappings.GameClass.GUI_SOUND_SLIDER, Mappings.Member.MENU_DRAG, MenuStylePatch::buttonDescriptor),
        /**
         * MENU_WORLD and INVENTORY_BACKGROUND both target SCREEN's DRAW_WORLD_BACKGROUND (I)V, so
         * that one method receives both injections.
         */
        MENU_WORLD(Mappings.GameClass.SCREEN, Mappings.Member.DRAW_WORLD_BACKGROUND, mappings -> "(I)V"),
        MENU_DIRT(Mappings.GameClass.SCREEN, Mappings.Member.MENU_DIRT, mappings -> "(I)V"),
        /**
         * The two GUI_LIST entries use fixed descriptors, (IIF)V for the list draw and (IIII)V for
         * the overlay.
         */
        MENU_LIST(Mappings.GameClass.GUI_LIST, Mappings.Member.MENU_DRAW_LIST, mappings -> "(IIF)V"),
        MENU_STRIP(Mappings.GameClass.GUI_LIST, Mappings.Member.MENU_LIST_OVERLAY, mappings -> "(IIII)V"),

        BLOCKLIST(Mappings.GameClass.BLOCKED_SERVERS, Mappings.Member.BLOCKED_HOST, "(Ljava/lang/String;)Z",
                Site.ENTRY_CANCEL_ZERO,
                null,
                "bypassBlockedServers",
                "()Z", new int[0]),
        /**
         * The descriptor ends with the mapped NETWORK_MANAGER type because the method returns one.
         * The matcher is Netty's Bootstrap.handler call, so the Bridge runs before a channel
         * handler is attached.
         */
        PROXY_CONNECT(Mappings.GameClass.NETWORK_MANAGER, Mappings.Member.REMOTE_CONNECT,
                mappings -> "(Ljava/net/InetAddress;IZ)"
                        + GameTransformer.descriptor(Mappings.GameClass.NETWORK_MANAGER, mappings),
                Site.BEFORE_INSTRUCTION,
                call("io/netty/bootstrap/Bootstrap", "handler",
                        "(Lio/netty/channel/ChannelHandler;)Lio/netty/bootstrap/AbstractBootstrap;"),
                "remoteConnecting", "(Ljava/lang/Object;Ljava/net/InetAddress;)V", new int[]{Opcodes.ALOAD, 0}),
        /**
         * At the RETURN of initChannel(Channel), so the Bridge sees the channel after the method's
         * own setup; ALOAD 0 and ALOAD 1 pass the initializer and the Channel.
         */
        PROXY_CHANNEL(Mappings.GameClass.REMOTE_INITIALIZER, Mappings.Member.INIT_CHANNEL,
                "(Lio/netty/channel/Channel;)V",
                Site.LAST_RETURN, Opcodes.RETURN,
                "remoteChannel", "(Ljava/lang/Object;Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 0, Opcodes.ALOAD, 1}),

        /**
         * CALCULATOR and MENU_FIELD hook the same MENU_TEXT_BOX method; CALCULATOR passes the text
         * field through ALOAD 0.
         */
        CALCULATOR(Mappings.GameClass.GUI_TEXT_FIELD, Mappings.Member.MENU_TEXT_BOX, "()V",
                Site.LAST_RETURN,
                Opcodes.RETURN,
                "textFieldPreview",
                "(Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 0}),
        MENU_FIELD(Mappings.GameClass.GUI_TEXT_FIELD, Mappings.Member.MENU_TEXT_BOX, mappings -> "()V"),

        /**
         * decode(context, ByteBuf, List): slot 1 is the context and slot 2 the ByteBuf, loaded at
         * entry, before the method reads anything; slot 0 and the output List are not passed.
         */
        REPLAY_FRAME(Mappings.GameClass.MESSAGE_DESERIALIZER, Mappings.Member.PACKET_DECODE,
                "(Lio/netty/channel/ChannelHandlerContext;Lio/netty/buffer/ByteBuf;Ljava/util/List;)V",
                Site.ENTRY, null, "replayFrame", "(Ljava/lang/Object;Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 1, Opcodes.ALOAD, 2}),
        /**
         * Slot 1 holds the ChannelHandlerContext and is skipped; ALOAD 0 and ALOAD 2 pass the
         * manager and the packet. REWIND_INBOUND_PACKET targets the same method with the same
         * loads.
         */
        REPLAY_LOCAL_PACKET(Mappings.GameClass.NETWORK_MANAGER, Mappings.Member.CHANNEL_READ_PACKET,
                mappings -> "(Lio/netty/channel/ChannelHandlerContext;L"
                        + Mappings.GameClass.PACKET.internalName(mappings) + ";)V",
                Site.ENTRY, null, "replayLocalPacket", "(Ljava/lang/Object;Ljava/lang/Object;)V",
                new int[]{Opcodes.ALOAD, 0, Opcodes.ALOAD, 2}),
        /**
         * Calls saveBeforeQuit at the start of SHUTDOWN_CLIENT, before any of the method's own
         * steps.
         */
        QUIT(Mappings.GameClass.MINECRAFT, Mappings.Member.SHUTDOWN_CLIENT, "()V", Site.ENTRY,
                null, "saveBeforeQuit", "()V", new int[0]),

        /**
         * TICK, MOUSE_EVENT, KEYBOARD and WHEEL all target RUN_TICK; TICK fires at its RETURN
         * instructions.
         */
        TICK(Mappings.GameClass.MINECRAFT, Mappings.Member.RUN_TICK, "()V",
                Site.RETURN,
                Opcodes.RETURN,
                "tick",
                "()V", new int[0]),
        /**
         * Placed after Mouse.next(); the (Z)V descriptor takes the boolean that call returned.
         */
        MOUSE_EVENT(Mappings.GameClass.MINECRAFT, Mappings.Member.RUN_TICK, "()V",
                Site.AFTER_INSTRUCTION,
                call("org/lwjgl/input/Mouse", "next", "()Z"),
                "mouseEvent", "(Z)V", new int[0]),
        /**
         * Same placement after Keyboard.next(), through a separate Bridge method.
         */
        KEYBOARD(Mappings.GameClass.MINECRAFT, Mappings.Member.RUN_TICK, "()V",
                Site.AFTER_INSTRUCTION,
                call("org/lwjgl/input/Keyboard", "next", "()Z"),
                "keyboardEvent", "(Z)V", new int[0]),

        /**
         * Descriptor-function form with a Bridge name but no Site. Both replay tick entries pass
         * the world through ALOAD 0 to one Z-returning skipReplayWorldTick.
         */
        REPLAY_WORLD_TICK(Mappings.GameClass.WORLD_CLIENT, Mappings.Member.VIEW_WORLD_TICK,
                mappings -> "()V", "skipReplayWorldTick", "(Ljava/lang/Object;)Z", new int[]{Opcodes.ALOAD, 0}),
        REPLAY_ENTITY_TICK(Mappings.GameClass.WORLD, Mappings.Member.VIEW_UPDATE_ENTITIES,
                mappings -> "()V", "skipReplayWorldTick", "(Ljava/lang/Object;)Z", new int[]{Opcodes.ALOAD, 0}),
        /**
         * BUTTON_ACTION's descriptor is built as (L<button>;)V; this entry loads the screen and
         * the button, REPLAY_MENU_ACTION only the button from slot 1.
         */
        MULTIPLAYER_ACTION(Mappings.GameClass.MULTIPLAYER, Mappings.Member.BUTTON_ACTION,
                mappings -> "(L" + Mappings.GameClass.BUTTON.internalName(mappings) + ";)V",
                "multiplayerSettingsClick", "(Ljava/lang/Object;Ljava/lang/Object;)Z", new int[]{Opcodes.ALOAD, 0, Opcodes.ALOAD, 1}),
        REPLAY_MENU_ACTION(Mappings.GameClass.MAIN_MENU, Mappings.Member.BUTTON_ACTION,
                mappings -> "(L" + Mappings.GameClass.BUTTON.internalName(mappings) + ";)V",
                "replayMenuClick", "(Ljava/lang/Object;)Z", new int[]{Opcodes.ALOAD, 1}),

        /**
         * Four entries act on RENDER_HUD (F)V: this one at entry, HUD at the last return, and
         * ACTION_BAR and TITLES before specific font calls.
         */
        REPLAY_HUD_CANCEL(Mappings.GameClass.HUD, Mappings.Member.RENDER_HUD, "(F)V", Site.ENTRY_CANCEL,
                null, "replayViewerHideHud", "()Z", new int[0]),

        /**
         * FLOAD 1 passes RENDER_HUD's float parameter to renderHud.
         */
        HUD(Mappings.GameClass.HUD, Mappings.Member.RENDER_HUD, "(F)V", Site.LAST_RETURN, Opcodes.RETURN,
                "renderHud", "(F)V", new int[]{Opcodes.FLOAD, 1}),
        ACTION_BAR(Mappings.GameClass.HUD, Mappings.Member.RENDER_HUD, "(F)V", Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.FONT_RENDERER.internalName(mappings),
                        Mappings.Member.DRAW_STRING.in(mappings), "(Ljava/lang/String;III)I"),
                "actionBarText", "(Ljava/lang/Object;Ljava/lang/String;III)Ljava/lang/String;", new int[0]),
        /**
         * Five-argument form: target descriptor, Bridge name and a ()Z Bridge descriptor, with no
         * Site, matcher or loads given.
         */
        BOSSBAR(Mappings.GameClass.HUD, Mappings.Member.RENDER_BOSS_HEALTH, "()V", "replaceBossbar", "()Z"),
        /**
         * (IIIIII)V puts its ints in slots 1 to 6; the loads take slots 1, 3, 4 and 6 for the
         * (IIII)V Bridge method.
         */
        MINIMAP_DIRTY(Mappings.GameClass.RENDER_GLOBAL, Mappings.Member.MARK_BLOCKS_FOR_UPDATE,
                "(IIIIII)V", Site.RETURN, Opcodes.RETURN, "minimapDirty", "(IIII)V",
                new int[]{Opcodes.ILOAD, 1, Opcodes.ILOAD, 3, Opcodes.ILOAD, 4, Opcodes.ILOAD, 6}),

        /**
         * The profiler's END_START_SECTION is called with many section names; requiring the node
         * right before the call to be an LDC of "gui" selects one call. getPrevious returns the
         * adjacent node, so any node placed between the constant and the call stops the match.
         */
        BEFORE_HUD(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.UPDATE_CAMERA, "(FJ)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.PROFILER.internalName(mappings),
                        Mappings.Member.END_START_SECTION.in(mappings), "(Ljava/lang/String;)V")
                        && instruction.getPrevious() instanceof LdcInsnNode
                        && "gui".equals(((LdcInsnNode) instruction.getPrevious()).cst), "beforeHud",
                "()V", new int[0]),
        NICK_HIDER_DRAW(Mappings.GameClass.FONT_RENDERER, Mappings.Member.FONT_RENDER_STRING,
                "(Ljava/lang/String;FFIZ)I", Site.ENTRY_REPLACE_FIRST_STRING, null,
                "nickHiderText", "(Ljava/lang/String;)Ljava/lang/String;", new int[]{Opcodes.ALOAD, 1}),
        NICK_HIDER_WIDTH(Mappings.GameClass.FONT_RENDERER, Mappings.Member.STRING_WIDTH,
                "(Ljava/lang/String;)I", Site.ENTRY_REPLACE_FIRST_STRING, null,
                "nickHiderText", "(Ljava/lang/String;)Ljava/lang/String;", new int[]{Opcodes.ALOAD, 1}),
        /**
         * The descriptor returns the mapped RESOURCE_LOCATION; at each ARETURN the (Object,
         * Object)Object Bridge gets the returned value and the PLAYER_INFO from ALOAD 0.
         */
        NICK_HIDER_SKIN(Mappings.GameClass.PLAYER_INFO, Mappings.Member.PLAYER_INFO_SKIN,
                mappings -> "()L" + Mappings.GameClass.RESOURCE_LOCATION.internalName(mappings) + ";",
                Site.RETURN, (mappings, instruction) -> instruction.getOpcode() == Opcodes.ARETURN,
                "nickHiderSkin", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", new int[]{Opcodes.ALOAD, 0}),
        /**
         * Same pattern for the skin type String, with the ARETURN opcode in place of a predicate.
         */
        NICK_HIDER_SKIN_TYPE(Mappings.GameClass.PLAYER_INFO, Mappings.Member.PLAYER_INFO_SKIN_TYPE,
                "()Ljava/lang/String;", Site.RETURN, Opcodes.ARETURN,
                "nickHiderSkinType", "(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/String;", new int[]{Opcodes.ALOAD, 0}),
        /**
         * ALOAD 1 passes the SCORE_OBJECTIVE parameter; the resolution in slot 2 is not passed.
         */
        SCOREBOARD(Mappings.GameClass.HUD, Mappings.Member.RENDER_SCOREBOARD,
                mappings -> "(L" + Mappings.GameClass.SCORE_OBJECTIVE.internalName(mappings)
                        + ";L" + Mappings.GameClass.RESOLUTION.internalName(mappings) + ";)V",
                "replaceScoreboard", "(Ljava/lang/Object;)Z", new int[]{Opcodes.ALOAD, 1}),
        TITLES(Mappings.GameClass.HUD, Mappings.Member.RENDER_HUD, "(F)V", Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.FONT_RENDERER.internalName(mappings),
                        Mappings.Member.DRAW_STRING_WITH_SHADOW_FLAG.in(mappings), "(Ljava/lang/String;FFIZ)I"),
                "titleText", "(Ljava/lang/Object;Ljava/lang/String;FFIZZ)Ljava/lang/String;", new int[0]),

        /**
         * RAW_MOUSE, RAW_MOUSE_GRAB and CONTROLS_INIT all act at void returns; only RAW_MOUSE and
         * CONTROLS_INIT pass this.
         */
        RAW_MOUSE(Mappings.GameClass.MOUSE_HELPER, Mappings.Member.MOUSE_XY_CHANGE, "()V",
                Site.RETURN, Opcodes.RETURN,
                "rawMouse", "(Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 0}),
        RAW_MOUSE_GRAB(Mappings.GameClass.MOUSE_HELPER, Mappings.Member.GRAB_CURSOR, "()V",
                Site.RETURN, Opcodes.RETURN,
                "rawMouseGrab", "()V", new int[0]),
        CONTROLS_INIT(Mappings.GameClass.CONTROLS, Mappings.Member.INIT_GUI, "()V",
                Site.RETURN, Opcodes.RETURN,
                "rawControlsInit", "(Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 0}),
        /**
         * At entry of the controls screen's BUTTON_ACTION, with the button from slot 1.
         */
        CONTROLS_ACTION(Mappings.GameClass.CONTROLS, Mappings.Member.BUTTON_ACTION,
                mappings -> "(L" + Mappings.GameClass.BUTTON.internalName(mappings) + ";)V",
                Site.ENTRY, null, "rawControlsClick", "(Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 1}),
        WHEEL(Mappings.GameClass.MINECRAFT, Mappings.Member.RUN_TICK, "()V",
                Site.AFTER_INSTRUCTION,
                call("org/lwjgl/input/Mouse", "getEventDWheel", "()I"),
                "mouseWheel", "(I)I", new int[0]),

        /**
         * SHOW_CROSSHAIR returns Z, and the JVM returns booleans through IRETURN, so the opcode is
         * IRETURN and the Bridge is (Z)Z.
         */
        CROSSHAIR(Mappings.GameClass.HUD, Mappings.Member.SHOW_CROSSHAIR, "()Z", Site.RETURN,
                Opcodes.IRETURN, "crosshair", "(Z)Z", new int[0]),
        /**
         * Before the read of ENTITY_RENDERER's boolean RENDER_HAND_FLAG in RENDER_WORLD_PASS (I,
         * F, J)V; slot 1 is the int and slot 2 the float, hence FLOAD 2.
         */
        WORLD(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.RENDER_WORLD_PASS, "(IFJ)V",
                Site.BEFORE_INSTRUCTION,
                field(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.RENDER_HAND_FLAG, "Z"),
                "renderWorld", "(F)V", new int[]{Opcodes.FLOAD, 2}),

        /**
         * Five-argument form on the ()V PICK_BLOCK method with a ()Z Bridge.
         */
        MARKER_PICK_BLOCK(Mappings.GameClass.MINECRAFT, Mappings.Member.PICK_BLOCK, "()V",
                "removeMarkerAtTarget", "()Z"),

        /**
         * Descriptor (L<payload packet>;)V. The matcher is the PACKET_THREAD_UTIL call whose
         * (packet, handler, thread listener)V descriptor is built from three mapped names; after
         * it, the handler and packet from slots 0 and 1 reach the Bridge.
         */
        WORLD_EDIT_PAYLOAD(Mappings.GameClass.NET_HANDLER, Mappings.Member.HANDLE_CUSTOM_PAYLOAD,
                mappings -> "(L" + Mappings.GameClass.SERVER_CUSTOM_PAYLOAD.internalName(mappings)
                        + ";)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.PACKET_THREAD_UTIL.internalName(mappings),
                        Mappings.Member.CHECK_PACKET_THREAD.in(mappings),
                        "(L" + Mappings.GameClass.PACKET.internalName(mappings) + ";L"
                                + Mappings.GameClass.NET_HANDLER_INTERFACE.internalName(mappings) + ";L"
                                + Mappings.GameClass.THREAD_LISTENER.internalName(mappings) + ";)V"),
                "worldEditPayload", "(Ljava/lang/Object;Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 0, Opcodes.ALOAD, 1}),
        /**
         * (FZ)F: slot 1 the float, slot 2 the boolean, loaded with ILOAD because booleans are ints
         * on the JVM stack; the Bridge gets the returned float first.
         */
        FOV(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.GET_FOV, "(FZ)F", Site.RETURN,
                Opcodes.FRETURN, "fieldOfView", "(FZ)F", new int[]{Opcodes.ILOAD, 2}),
        /**
         * After the GETFIELD of SETTINGS' float MOUSE_SENSITIVITY in UPDATE_CAMERA;
         * SMOOTH_MOUSE_SENSITIVITY repeats it in UPDATE_RENDERER, both through mouseSensitivity
         * (F)F.
         */
        MOUSE_SENSITIVITY(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.UPDATE_CAMERA,
                "(FJ)V", Site.AFTER_INSTRUCTION,
                field(Mappings.GameClass.SETTINGS, Mappings.Member.MOUSE_SENSITIVITY, "F"),
                "mouseSensitivity", "(F)F", new int[0]),
        SMOOTH_MOUSE_SENSITIVITY(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.UPDATE_RENDERER,
                "()V", Site.AFTER_INSTRUCTION,
                field(Mappings.GameClass.SETTINGS, Mappings.Member.MOUSE_SENSITIVITY, "F"),
                "mouseSensitivity", "(F)F", new int[0]),
        /**
         * Shares DRAW_WORLD_BACKGROUND with MENU_WORLD; passes the screen through ALOAD 0 to a
         * Z-returning Bridge.
         */
        INVENTORY_BACKGROUND(Mappings.GameClass.SCREEN, Mappings.Member.DRAW_WORLD_BACKGROUND,
                mappings -> "(I)V", "hideContainerBackground", "(Ljava/lang/Object;)Z", new int[]{Opcodes.ALOAD, 0}),
        /**
         * At the RETURN of UPDATE_ACTIVE_POTION_EFFECTS, with the renderer as the argument.
         */
        INVENTORY_LAYOUT(Mappings.GameClass.INVENTORY_EFFECT_RENDERER,
                Mappings.Member.UPDATE_ACTIVE_POTION_EFFECTS, "()V", Site.RETURN,
                Opcodes.RETURN, "updateInventoryLayout", "(Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 0}),
        HURT_CAMERA(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.HURT_CAMERA, "(F)V",
                "skipHurtCamera", "()Z"),
        /**
         * After the SOUND_SYSTEM_STARTER play(String)V call, whose name is written literally
         * rather than through Mappings; ALOAD 1 passes the sound parameter.
         */
        SOUND_PLAYED(Mappings.GameClass.SOUND_MANAGER, Mappings.Member.MANAGER_PLAY_SOUND,
                mappings -> "(L" + Mappings.GameClass.SOUND.internalName(mappings) + ";)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.SOUND_SYSTEM_STARTER.internalName(mappings), "play",
                        "(Ljava/lang/String;)V"), "soundPlayed", "(Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 1}),
        /**
         * (player, entity)V: ALOAD 1 and ALOAD 2 pass both parameters, just before the player's
         * ATTACK_WITH_ITEM call.
         */
        MELEE_ATTACK(Mappings.GameClass.PLAYER_CONTROLLER, Mappings.Member.ATTACK_ENTITY,
                mappings -> "(L" + Mappings.GameClass.ENTITY_PLAYER.internalName(mappings) + ";L"
                        + Mappings.GameClass.ENTITY.internalName(mappings) + ";)V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.ENTITY_PLAYER.internalName(mappings),
                        Mappings.Member.ATTACK_WITH_ITEM.in(mappings),
                        "(L" + Mappings.GameClass.ENTITY.internalName(mappings) + ";)V"),
                "meleeAttack", "(Ljava/lang/Object;Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 1, Opcodes.ALOAD, 2}),

        /**
         * After the PUTFIELD to HURT_TIME that knockbackField finds; ALOAD 0 passes the living
         * entity.
         */
        KNOCKBACK_HURT(Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.HANDLE_STATUS_UPDATE,
                "(B)V", Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> knockbackField(mappings, instruction, Opcodes.PUTFIELD,
                        Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.HURT_TIME, "I"),
                "knockbackHurt", "(Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 0}),
        /**
         * The BEFORE and AFTER velocity entries share one matcher, so their two Bridge calls
         * enclose the same instruction. The packet is the only parameter, in slot 1, so slot 2 is
         * a local rather than a parameter.
         */
        KNOCKBACK_VELOCITY_BEFORE(Mappings.GameClass.NET_HANDLER, Mappings.Member.HANDLE_ENTITY_VELOCITY,
                mappings -> "(L" + Mappings.GameClass.ENTITY_VELOCITY_PACKET.internalName(mappings) + ";)V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> knockbackVelocity(mappings, instruction),
                "knockbackMotionBefore", "(Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 2}),
        KNOCKBACK_VELOCITY_AFTER(Mappings.GameClass.NET_HANDLER, Mappings.Member.HANDLE_ENTITY_VELOCITY,
                mappings -> "(L" + Mappings.GameClass.ENTITY_VELOCITY_PACKET.internalName(mappings) + ";)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> knockbackVelocity(mappings, instruction),
                "knockbackMotionAfter", "(Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 2}),
        /**
         * Two different matchers here: before the GETFIELD of MOTION_X and after the PUTFIELD of
         * MOTION_Z, so the pair of calls encloses the code between those field accesses.
         */
        KNOCKBACK_EXPLOSION_BEFORE(Mappings.GameClass.NET_HANDLER, Mappings.Member.HANDLE_EXPLOSION,
                mappings -> "(L" + Mappings.GameClass.EXPLOSION_PACKET.internalName(mappings) + ";)V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> knockbackExplosionField(mappings, instruction,
                        Opcodes.GETFIELD, Mappings.Member.MOTION_X),
                "knockbackMotionBefore", "(Ljava/lang/Object;)V", new int[0]),
        KNOCKBACK_EXPLOSION_AFTER(Mappings.GameClass.NET_HANDLER, Mappings.Member.HANDLE_EXPLOSION,
                mappings -> "(L" + Mappings.GameClass.EXPLOSION_PACKET.internalName(mappings) + ";)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> knockbackExplosionField(mappings, instruction,
                        Opcodes.PUTFIELD, Mappings.Member.MOTION_Z),
                "knockbackMotionAfter", "(Ljava/lang/Object;)V", new int[0]),

        /**
         * Before the packet's PROCESS_PACKET call, with the manager and the packet from slots 0
         * and 2.
         */
        REWIND_INBOUND_PACKET(Mappings.GameClass.NETWORK_MANAGER,
                Mappings.Member.CHANNEL_READ_PACKET,
                mappings -> "(Lio/netty/channel/ChannelHandlerContext;L"
                        + Mappings.GameClass.PACKET.internalName(mappings) + ";)V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.PACKET.internalName(mappings), Mappings.Member.PROCESS_PACKET.in(mappings),
                        "(L" + Mappings.GameClass.NET_HANDLER_INTERFACE.internalName(mappings) + ";)V"),
                "rewindInboundPacket", "(Ljava/lang/Object;Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 0, Opcodes.ALOAD, 2}),
        /**
         * (player, world, stack)Z occupies slots 1 to 3; after the stack's USE_ITEM_RIGHT_CLICK
         * returns, the loads pass the player and the stack.
         */
        COOLDOWN_ITEM_USE(Mappings.GameClass.PLAYER_CONTROLLER,
                Mappings.Member.SEND_USE_ITEM,
                mappings -> "(L" + Mappings.GameClass.ENTITY_PLAYER.internalName(mappings) + ";L"
                        + Mappings.GameClass.WORLD.internalName(mappings) + ";L"
                        + Mappings.GameClass.ITEMSTACK.internalName(mappings) + ";)Z",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.ITEMSTACK.internalName(mappings),
                        Mappings.Member.USE_ITEM_RIGHT_CLICK.in(mappings),
                        "(L" + Mappings.GameClass.WORLD.internalName(mappings) + ";L"
                                + Mappings.GameClass.ENTITY_PLAYER.internalName(mappings) + ";)L"
                                + Mappings.GameClass.ITEMSTACK.internalName(mappings) + ";"),
                "cooldownItemUse", "(Ljava/lang/Object;Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 1, Opcodes.ALOAD, 3}),
        /**
         * After the entity's EYE_HEIGHT ()F call in ORIENT_CAMERA; the (F)F descriptor takes that
         * height.
         */
        SNEAK_HEIGHT(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.ORIENT_CAMERA, "(F)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.ENTITY.internalName(mappings), Mappings.Member.EYE_HEIGHT.in(mappings), "()F"),
                "cameraEyeHeight", "(F)F", new int[0]),

        /**
         * (L<entity>;FFFFFFF)V: slot 1 is the entity and slots 2 to 8 the seven floats, so FLOAD 4
         * picks the third float.
         */
        COSMETIC_LAYERS(Mappings.GameClass.LIVING_RENDERER, Mappings.Member.RENDER_ENTITY_LAYERS,
                mappings -> "(L" + Mappings.GameClass.LIVING_ENTITY.internalName(mappings)
                        + ";FFFFFFF)V", Site.ENTRY, null, "cosmeticLayers", "(Ljava/lang/Object;Ljava/lang/Object;F)V",
                new int[]{Opcodes.ALOAD, 0, Opcodes.ALOAD, 1, Opcodes.FLOAD, 4}),
        /**
         * ALOAD 1 passes the player parameter to a Z-returning Bridge.
         */
        COSMETIC_CAPE(Mappings.GameClass.LAYER_CAPE, Mappings.Member.DO_RENDER_LAYER,
                mappings -> "(L" + Mappings.GameClass.ABSTRACT_CLIENT_PLAYER.internalName(mappings)
                        + ";FFFFFFF)V", "hideCosmeticCape", "(Ljava/lang/Object;)Z", new int[]{Opcodes.ALOAD, 1}),
        /**
         * After the instruction firstPersonPoseEnd picks; FLOAD 1 passes the (F)V parameter.
         */
        COSMETIC_HAND(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.RENDER_FIRST_PERSON, "(F)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> firstPersonPoseEnd(mappings, instruction),
                "cosmeticHand", "(F)V", new int[]{Opcodes.FLOAD, 1}),

        /**
         * RENDER_FIRST_PERSON receives five hooks in this group. Here only this and the float
         * parameter come from locals (ALOAD 0, FLOAD 1); the other two floats of the (F, Object,
         * F, F)F descriptor do not.
         */
        ITEM_SWING(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.RENDER_FIRST_PERSON, "(F)V",
                Site.BEFORE_INSTRUCTION,
                GameTransformer::suppressedItemSwing,
                "itemSwing", "(FLjava/lang/Object;FF)F", new int[]{Opcodes.ALOAD, 0, Opcodes.FLOAD, 1}),
        /**
         * After the TRANSFORM_FIRST_PERSON (FF)V call, passing the item renderer.
         */
        ROD_POSE(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.RENDER_FIRST_PERSON, "(F)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.ITEM_RENDERER.internalName(mappings),
                        Mappings.Member.TRANSFORM_FIRST_PERSON.in(mappings), "(FF)V"),
                "rodPose", "(Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 0}),
        /**
         * HELD_ITEM_OFFSET and HELD_ITEM_POSE act at the separate points heldItemNullCheck and
         * heldItemDraw select, with no arguments.
         */
        HELD_ITEM_OFFSET(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.RENDER_FIRST_PERSON, "(F)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> heldItemNullCheck(mappings, instruction),
                "heldItemOffset", "()V", new int[0]),
        HELD_ITEM_POSE(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.RENDER_FIRST_PERSON, "(F)V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> heldItemDraw(mappings, instruction),
                "heldItemPose", "()V", new int[0]),
        /**
         * Before GL11.glNormal3f in RENDER_HELD_MAP; HELD_MAP_RESTORE calls restoreHeldMapPose at
         * every RETURN of the same method, so the two calls come in pairs.
         */
        HELD_MAP_POSE(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.RENDER_HELD_MAP,
                mappings -> "(L" + Mappings.GameClass.ABSTRACT_CLIENT_PLAYER.internalName(mappings)
                        + ";FFF)V", Site.BEFORE_INSTRUCTION,
                call("org/lwjgl/opengl/GL11", "glNormal3f", "(FFF)V"), "heldMapPose", "()V", new int[0]),
        HELD_MAP_RESTORE(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.RENDER_HELD_MAP,
                mappings -> "(L" + Mappings.GameClass.ABSTRACT_CLIENT_PLAYER.internalName(mappings)
                        + ";FFF)V", Site.RETURN,
                (mappings, instruction) -> instruction.getOpcode() == Opcodes.RETURN,
                "restoreHeldMapPose", "()V", new int[0]),
        /**
         * (F, L<player>;)V: slot 1 is the float and slot 2 the player; the loads pass this and the
         * float.
         */
        BOW_POSE(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.BOW_TRANSFORM,
                mappings -> "(FL" + Mappings.GameClass.ABSTRACT_CLIENT_PLAYER.internalName(mappings)
                        + ";)V", "oldBowPose", "(Ljava/lang/Object;F)Z", new int[]{Opcodes.ALOAD, 0, Opcodes.FLOAD, 1}),
        /**
         * (L<player>;, F)V reverses the order, so the float sits in slot 2 and is loaded with
         * FLOAD 2 rather than FLOAD 1.
         */
        FOOD_POSE(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.DRINK_TRANSFORM,
                mappings -> "(L" + Mappings.GameClass.ABSTRACT_CLIENT_PLAYER.internalName(mappings)
                        + ";F)V", "oldFoodPose", "(Ljava/lang/Object;F)Z", new int[]{Opcodes.ALOAD, 0, Opcodes.FLOAD, 2}),
        /**
         * COMBINE_TEXTURES ()Z returns through IRETURN; the (Z)Z Bridge takes that result.
         */
        ARMOR_TINT(Mappings.GameClass.ARMOR_LAYER, Mappings.Member.COMBINE_TEXTURES, "()Z",
                Site.RETURN, Opcodes.IRETURN, "armorTint", "(Z)Z", new int[0]),
        /**
         * Uses an IRETURN predicate rather than the opcode form; ALOAD 1 passes the stack
         * argument.
         */
        POTION_GLINT(Mappings.GameClass.ITEM_POTION, Mappings.Member.ITEM_HAS_EFFECT,
                mappings -> "(L" + Mappings.GameClass.ITEM_STACK.internalName(mappings) + ";)Z",
                Site.RETURN, (mappings, instruction) -> instruction.getOpcode() == Opcodes.IRETURN,
                "potionGlint", "(ZLjava/lang/Object;)Z", new int[]{Opcodes.ALOAD, 1}),
        /**
         * Both tab badge entries give only a Bridge name and descriptor, with no loads; argument
         * handling rests with BADGE_DISPLAY.
         */
        BADGE_TAB_WIDTH(Mappings.GameClass.PLAYER_TAB_OVERLAY, Mappings.Member.RENDER_PLAYER_LIST,
                mappings -> tabDescriptor(mappings), Site.BADGE_DISPLAY, null,
                "badgeTabWidth", "(Ljava/lang/String;ILjava/lang/Object;)I", new int[0]),
        BADGE_TAB_DRAW(Mappings.GameClass.PLAYER_TAB_OVERLAY, Mappings.Member.RENDER_PLAYER_LIST,
                mappings -> tabDescriptor(mappings), Site.BADGE_DISPLAY, null,
                "badgeTabX", "(IILjava/lang/Object;Ljava/lang/String;)I", new int[0]),
        /**
         * RENDER_LIVING_LABEL and RENDER_NAME both feed drawHeadBadge, through the livingLabel and
         * livingName descriptors.
         */
        BADGE_LABEL(Mappings.GameClass.RENDER, Mappings.Member.RENDER_LIVING_LABEL,
                mappings -> livingLabel(mappings), Site.BADGE_DISPLAY, null,
                "drawHeadBadge", "(IILjava/lang/Object;Ljava/lang/String;)V", new int[0]),
        BADGE_SNEAK_LABEL(Mappings.GameClass.RENDERER_LIVING_ENTITY, Mappings.Member.RENDER_NAME,
                mappings -> livingName(mappings), Site.BADGE_DISPLAY, null,
                "drawHeadBadge", "(IILjava/lang/Object;Ljava/lang/String;)V", new int[0]),

        /**
         * At the start of ASSIGN_WATCHED(List), passing the watcher and its list before the method
         * reads the list.
         */
        HEALTH_METADATA(Mappings.GameClass.DATA_WATCHER, Mappings.Member.ASSIGN_WATCHED,
                "(Ljava/util/List;)V", Site.ENTRY, null, "healthMetadata",
                "(Ljava/lang/Object;Ljava/util/List;)V", new int[]{Opcodes.ALOAD, 0, Opcodes.ALOAD, 1}),

        /**
         * After CAN_RENDER_NAME (L<living>;)Z, the Bridge gets that boolean, then slot 1 (entity),
         * slot 0 (renderer) and three doubles. Slot 1 holds a reference, so the doubles start at
         * slot 2 and take two slots each: 2, 4 and 6.
         */
        NAMETAG_VISIBILITY(Mappings.GameClass.RENDERER_LIVING_ENTITY, Mappings.Member.RENDER_NAME,
                mappings -> livingName(mappings), Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.RENDERER_LIVING_ENTITY.internalName(mappings),
                        Mappings.Member.CAN_RENDER_NAME.in(mappings),
                        "(L" + Mappings.GameClass.ENTITY_LIVING_BASE.internalName(mappings) + ";)Z"),
                "nametagVisible", "(ZLjava/lang/Object;Ljava/lang/Object;DDD)Z",
                new int[]{Opcodes.ALOAD, 1, Opcodes.ALOAD, 0, Opcodes.DLOAD, 2, Opcodes.DLOAD, 4, Opcodes.DLOAD, 6}),
        /**
         * Compact form with a Bridge name and a ()Z descriptor; no Site is given.
         */
        NAMETAG_HIDE_LABEL(Mappings.GameClass.RENDER, Mappings.Member.RENDER_LIVING_LABEL,
                mappings -> livingLabel(mappings), "hideNametag", "()Z", new int[0]),
        /**
         * The same nametagLighting(), nametagAlpha() and nametagText() matchers serve both
         * RENDER_LIVING_LABEL and RENDER_NAME, so both label paths get the same injections.
         */
        NAMETAG_LABEL_SCALE(Mappings.GameClass.RENDER, Mappings.Member.RENDER_LIVING_LABEL,
                mappings -> livingLabel(mappings), Site.BEFORE_INSTRUCTION, nametagLighting(),
                "applyNametagScale", "()V", new int[0]),
        NAMETAG_SNEAK_SCALE(Mappings.GameClass.RENDERER_LIVING_ENTITY, Mappings.Member.RENDER_NAME,
                mappings -> livingName(mappings), Site.BEFORE_INSTRUCTION, nametagLighting(),
                "applyNametagScale", "()V", new int[0]),
        /**
         * Descriptor (L<player>;DDDLjava/lang/String;FD)V: player at 1, doubles at 2–3, 4–5 and
         * 6–7, String at 8, float at 9, double at 10–11. The matcher takes the FLOAD 9 followed by
         * FMUL, the float parameter where it is multiplied. The && order runs the FLOAD test
         * first, so other node types never reach the VarInsnNode cast.
         */
        NAMETAG_SCORE_OFFSET(Mappings.GameClass.RENDER_PLAYER, Mappings.Member.RENDER_OFFSET_LIVING_LABEL,
                mappings -> "(L" + Mappings.GameClass.ABSTRACT_CLIENT_PLAYER.internalName(mappings)
                        + ";DDDLjava/lang/String;FD)V", Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> instruction.getOpcode() == Opcodes.FLOAD
                        && ((VarInsnNode) instruction).var == 9
                        && nextOpcode(instruction) == Opcodes.FMUL,
                "nametagScale", "(F)F", new int[0]),
        /**
         * Same nametagAlpha() matcher on both label paths, through one (F)F method.
         */
        NAMETAG_LABEL_ALPHA(Mappings.GameClass.RENDER, Mappings.Member.RENDER_LIVING_LABEL,
                mappings -> livingLabel(mappings), Site.AFTER_INSTRUCTION, nametagAlpha(),
                "nametagAlpha", "(F)F", new int[0]),
        NAMETAG_SNEAK_ALPHA(Mappings.GameClass.RENDERER_LIVING_ENTITY, Mappings.Member.RENDER_NAME,
                mappings -> livingName(mappings), Site.AFTER_INSTRUCTION, nametagAlpha(),
                "nametagAlpha", "(F)F", new int[0]),
        /**
         * Before the font call nametagText() selects; the Bridge descriptor holds the receiver,
         * the String, three ints and one more Object, and returns a String.
         */
        NAMETAG_LABEL_TEXT(Mappings.GameClass.RENDER, Mappings.Member.RENDER_LIVING_LABEL,
                mappings -> livingLabel(mappings), Site.BEFORE_INSTRUCTION, nametagText(),
                "nametagText", "(Ljava/lang/Object;Ljava/lang/String;IIILjava/lang/Object;)Ljava/lang/String;",
                new int[0]),
        NAMETAG_SNEAK_TEXT(Mappings.GameClass.RENDERER_LIVING_ENTITY, Mappings.Member.RENDER_NAME,
                mappings -> livingName(mappings), Site.BEFORE_INSTRUCTION, nametagText(),
                "nametagText", "(Ljava/lang/Object;Ljava/lang/String;IIILjava/lang/Object;)Ljava/lang/String;",
                new int[0]),
        /**
         * After CHAT_COMPONENT's FORMATTED_TEXT ()String call in RENDER_NAME; the Bridge receives
         * that String and the entity from slot 1.
         */
        TIER_TAGGER_NAMETAG(Mappings.GameClass.RENDERER_LIVING_ENTITY, Mappings.Member.RENDER_NAME,
                mappings -> livingName(mappings), Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.CHAT_COMPONENT.internalName(mappings),
                        Mappings.Member.FORMATTED_TEXT.in(mappings), "()Ljava/lang/String;"),
                "tierTaggerNametag", "(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/String;", new int[]{Opcodes.ALOAD, 1}),
        /**
         * At each ARETURN of TAB_PLAYER_NAME; HYPIXEL_STATS_TAB_NAME hooks the same returns with
         * the same argument shape.
         */
        TIER_TAGGER_TAB(Mappings.GameClass.PLAYER_TAB_OVERLAY, Mappings.Member.TAB_PLAYER_NAME,
                mappings -> "(L" + Mappings.GameClass.PLAYER_INFO.internalName(mappings) + ";)Ljava/lang/String;",
                Site.RETURN, (mappings, instruction) -> instruction.getOpcode() == Opcodes.ARETURN,
                "tierTaggerTab", "(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/String;", new int[]{Opcodes.ALOAD, 1}),

        /**
         * (player, hit result, int, float)V fills slots 1 to 4, loaded with ALOAD, ALOAD, ILOAD 3
         * and FLOAD 4.
         */
        BLOCK_OVERLAY(Mappings.GameClass.RENDER_GLOBAL, Mappings.Member.DRAW_SELECTION,
                mappings -> "(L" + Mappings.GameClass.ENTITY_PLAYER.internalName(mappings) + ";L"
                        + Mappings.GameClass.HIT_RESULT.internalName(mappings) + ";IF)V",
                "drawBlockOverlay", "(Ljava/lang/Object;Ljava/lang/Object;IF)Z",
                new int[]{Opcodes.ALOAD, 1, Opcodes.ALOAD, 2, Opcodes.ILOAD, 3, Opcodes.FLOAD, 4}),
        /**
         * Before the instruction hitColorUpload picks; the Bridge takes a FloatBuffer and returns
         * one. The parameters end at slot 3 (entity 1, float 2, boolean 3), so ILOAD 7 reads a
         * local.
         */
        HIT_COLOR(Mappings.GameClass.LIVING_RENDERER, Mappings.Member.SET_BRIGHTNESS,
                mappings -> "(L" + Mappings.GameClass.ENTITY_LIVING_BASE.internalName(mappings)
                        + ";FZ)Z", Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> hitColorUpload(mappings, instruction),
                "hitColor", "(Ljava/nio/FloatBuffer;Z)Ljava/nio/FloatBuffer;", new int[]{Opcodes.ILOAD, 7}),
        /**
         * Checks INVOKEVIRTUAL in addition to matchesCall, so only virtual calls to
         * PRE_RENDER_CALLBACK match; ALOAD 1 passes the entity.
         */
        MOB_SIZE(Mappings.GameClass.LIVING_RENDERER, Mappings.Member.DO_RENDER,
                mappings -> "(L" + Mappings.GameClass.ENTITY_LIVING_BASE.internalName(mappings)
                        + ";DDDFF)V", Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> instruction.getOpcode() == Opcodes.INVOKEVIRTUAL
                        && matchesCall(instruction,
                        Mappings.GameClass.LIVING_RENDERER.internalName(mappings),
                        Mappings.Member.PRE_RENDER_CALLBACK.in(mappings),
                        "(L" + Mappings.GameClass.ENTITY_LIVING_BASE.internalName(mappings) + ";F)V"),
                "applyMobSize", "(Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 1}),

        /**
         * At the FRETURN of GET_CELESTIAL_ANGLE; the Bridge gets the angle and the world from
         * ALOAD 0.
         */
        CELESTIAL_ANGLE(Mappings.GameClass.WORLD, Mappings.Member.GET_CELESTIAL_ANGLE, "(F)F",
                Site.RETURN, Opcodes.FRETURN, "celestialAngle", "(FLjava/lang/Object;)F", new int[]{Opcodes.ALOAD, 0}),
        /**
         * GET_HORIZON returns a double, hence DRETURN and a (D, Object)D Bridge.
         */
        SKY_HORIZON(Mappings.GameClass.WORLD, Mappings.Member.GET_HORIZON, "()D", Site.RETURN,
                Opcodes.DRETURN, "skyHorizon", "(DLjava/lang/Object;)D", new int[]{Opcodes.ALOAD, 0}),

        /**
         * Boolean form: owner, member, descriptor and a flag; no Site or Bridge name is given.
         */
        WEATHER_PRECIPITATION(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.RENDER_PRECIPITATION, "(F)V", false),
        /**
         * Rain and thunder entries on one method differ only in this flag.
         */
        WEATHER_FOG_RAIN(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.UPDATE_FOG_COLOR, "(F)V", false),
        WEATHER_FOG_THUNDER(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.UPDATE_FOG_COLOR, "(F)V", true),
        WEATHER_SKY_OBJECTS(Mappings.GameClass.RENDER_GLOBAL, Mappings.Member.RENDER_SKY, "(FI)V", false),
        WEATHER_SKY_RAIN(Mappings.GameClass.WORLD, Mappings.Member.GET_SKY_COLOR,
                mappings -> skyColorDescriptor(mappings), false),
        WEATHER_SKY_THUNDER(Mappings.GameClass.WORLD, Mappings.Member.GET_SKY_COLOR,
                mappings -> skyColorDescriptor(mappings), true),
        WEATHER_CLOUD_RAIN(Mappings.GameClass.WORLD, Mappings.Member.GET_CLOUD_COLOUR,
                mappings -> cloudColourDescriptor(mappings), false),
        WEATHER_CLOUD_THUNDER(Mappings.GameClass.WORLD, Mappings.Member.GET_CLOUD_COLOUR,
                mappings -> cloudColourDescriptor(mappings), true),
        WEATHER_LIGHT_RAIN(Mappings.GameClass.WORLD, Mappings.Member.GET_SUN_BRIGHTNESS, "(F)F", false),
        WEATHER_LIGHT_THUNDER(Mappings.GameClass.WORLD, Mappings.Member.GET_SUN_BRIGHTNESS, "(F)F", true),
        /**
         * After the BIOME_CAN_RAIN ()Z call weatherCall selects; the (Z)Z descriptor takes its
         * result.
         */
        WEATHER_BIOME(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.RENDER_PRECIPITATION, "(F)V",
                Site.AFTER_INSTRUCTION,
                weatherCall(Mappings.GameClass.BIOME, Mappings.Member.BIOME_CAN_RAIN, "()Z"),
                "precipitationAllowed", "(Z)Z", new int[0]),
        /**
         * After the temperature lookup weatherCall selects; the (F)F descriptor takes the
         * temperature.
         */
        WEATHER_TEMPERATURE(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.RENDER_PRECIPITATION, "(F)V",
                Site.AFTER_INSTRUCTION,
                weatherCall(Mappings.GameClass.WORLD_CHUNK_MANAGER,
                        Mappings.Member.GET_TEMPERATURE_AT_HEIGHT, "(FI)F"),
                "precipitationTemperature", "(F)F", new int[0]),
        /**
         * Before the instruction matchesWeatherTint selects, with a (FI)F Bridge and no loads.
         */
        WEATHER_TINT(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.RENDER_PRECIPITATION, "(F)V",
                Site.BEFORE_INSTRUCTION,
                GameTransformer::matchesWeatherTint,
                "precipitationTint", "(FI)F", new int[0]),

        /**
         * After Display.isActive() in UPDATE_CAMERA; the (Z)Z descriptor takes that result.
         */
        FREELOOK_FRAME(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.UPDATE_CAMERA,
                "(FJ)V", Site.AFTER_INSTRUCTION,
                call("org/lwjgl/opengl/Display", "isActive", "()Z"),
                "freelookFrame", "(Z)Z", new int[0]),
        /**
         * SET_ANGLES (FF)V: slot 0 is the entity and slots 1 and 2 the two floats, giving ALOAD 0,
         * FLOAD 1, FLOAD 2.
         */
        FREELOOK_TURN(Mappings.GameClass.ENTITY, Mappings.Member.SET_ANGLES,
                mappings -> "(FF)V", "freelookTurn", "(Ljava/lang/Object;FF)Z", new int[]{Opcodes.ALOAD, 0, Opcodes.FLOAD, 1, Opcodes.FLOAD, 2}),
        /**
         * cameraAngle(current, previous) is the matcher for yaw and pitch in ORIENT_CAMERA, the
         * RENDER_MANAGER cache method and GET_VIEW_VECTOR, routed through freelookYaw or
         * freelookPitch.
         */
        FREELOOK_CAMERA_YAW(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.ORIENT_CAMERA,
                "(F)V", Site.AFTER_INSTRUCTION,
                cameraAngle(Mappings.Member.ROTATION_YAW, Mappings.Member.PREV_ROTATION_YAW),
                "freelookYaw", "(F)F", new int[0]),
        FREELOOK_CAMERA_PITCH(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.ORIENT_CAMERA,
                "(F)V", Site.AFTER_INSTRUCTION,
                cameraAngle(Mappings.Member.ROTATION_PITCH, Mappings.Member.PREV_ROTATION_PITCH),
                "freelookPitch", "(F)F", new int[0]),
        FREELOOK_CAMERA_VIEW(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.ORIENT_CAMERA,
                "(F)V", Site.AFTER_INSTRUCTION,
                field(Mappings.GameClass.SETTINGS, Mappings.Member.THIRD_PERSON, "I"),
                "freelookPerspective", "(I)I", new int[0]),
        FREELOOK_HAND_VIEW(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.RENDER_HAND,
                "(FI)V", Site.AFTER_INSTRUCTION,
                field(Mappings.GameClass.SETTINGS, Mappings.Member.THIRD_PERSON, "I"),
                "freelookPerspective", "(I)I", new int[0]),
        FREELOOK_PARTICLE_VIEW(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.RENDER_WORLD_PASS,
                "(IFJ)V", Site.AFTER_INSTRUCTION,
                field(Mappings.GameClass.SETTINGS, Mappings.Member.THIRD_PERSON, "I"),
                "freelookPerspective", "(I)I", new int[0]),
        FREELOOK_ENTITIES_VIEW(Mappings.GameClass.RENDER_GLOBAL, Mappings.Member.RENDER_ENTITIES,
                mappings -> renderEntitiesDescriptor(mappings), Site.AFTER_INSTRUCTION,
                field(Mappings.GameClass.SETTINGS, Mappings.Member.THIRD_PERSON, "I"),
                "freelookPerspective", "(I)I", new int[0]),
        FREELOOK_BILLBOARD_YAW(Mappings.GameClass.RENDER_MANAGER,
                Mappings.Member.CACHE_ACTIVE_RENDER_INFO, mappings -> cacheRenderInfoDescriptor(mappings),
                Site.AFTER_INSTRUCTION,
                cameraAngle(Mappings.Member.ROTATION_YAW, Mappings.Member.PREV_ROTATION_YAW),
                "freelookYaw", "(F)F", new int[0]),
        FREELOOK_BILLBOARD_PITCH(Mappings.GameClass.RENDER_MANAGER,
                Mappings.Member.CACHE_ACTIVE_RENDER_INFO, mappings -> cacheRenderInfoDescriptor(mappings),
                Site.AFTER_INSTRUCTION,
                cameraAngle(Mappings.Member.ROTATION_PITCH, Mappings.Member.PREV_ROTATION_PITCH),
                "freelookPitch", "(F)F", new int[0]),
        FREELOOK_BILLBOARD_VIEW(Mappings.GameClass.RENDER_MANAGER,
                Mappings.Member.CACHE_ACTIVE_RENDER_INFO, mappings -> cacheRenderInfoDescriptor(mappings),
                Site.AFTER_INSTRUCTION,
                field(Mappings.GameClass.SETTINGS, Mappings.Member.THIRD_PERSON, "I"),
                "freelookPerspective", "(I)I", new int[0]),
        FREELOOK_TERRAIN_YAW(Mappings.GameClass.RENDER_GLOBAL, Mappings.Member.GET_VIEW_VECTOR,
                mappings -> viewVectorDescriptor(mappings), Site.AFTER_INSTRUCTION,
                cameraAngle(Mappings.Member.ROTATION_YAW, Mappings.Member.PREV_ROTATION_YAW),
                "freelookYaw", "(F)F", new int[0]),
        FREELOOK_TERRAIN_PITCH(Mappings.GameClass.RENDER_GLOBAL, Mappings.Member.GET_VIEW_VECTOR,
                mappings -> viewVectorDescriptor(mappings), Site.AFTER_INSTRUCTION,
                cameraAngle(Mappings.Member.ROTATION_PITCH, Mappings.Member.PREV_ROTATION_PITCH),
                "freelookPitch", "(F)F", new int[0]),
        FREELOOK_TERRAIN_VIEW(Mappings.GameClass.RENDER_GLOBAL, Mappings.Member.GET_VIEW_VECTOR,
                mappings -> viewVectorDescriptor(mappings), Site.AFTER_INSTRUCTION,
                field(Mappings.GameClass.SETTINGS, Mappings.Member.THIRD_PERSON, "I"),
                "freelookPerspective", "(I)I", new int[0]),
        /**
         * SETUP_TERRAIN uses the plain ENTITY ROTATION_YAW and ROTATION_PITCH field matchers
         * instead of cameraAngle.
         */
        FREELOOK_CHUNK_YAW(Mappings.GameClass.RENDER_GLOBAL, Mappings.Member.SETUP_TERRAIN,
                mappings -> setupTerrainDescriptor(mappings), Site.AFTER_INSTRUCTION,
                field(Mappings.GameClass.ENTITY, Mappings.Member.ROTATION_YAW, "F"),
                "freelookYaw", "(F)F", new int[0]),
        FREELOOK_CHUNK_PITCH(Mappings.GameClass.RENDER_GLOBAL, Mappings.Member.SETUP_TERRAIN,
                mappings -> setupTerrainDescriptor(mappings), Site.AFTER_INSTRUCTION,
                field(Mappings.GameClass.ENTITY, Mappings.Member.ROTATION_PITCH, "F"),
                "freelookPitch", "(F)F", new int[0]),
        /**
         * ACTIVE_RENDER_INFO uses cameraPlayerAngle with only the current-rotation member.
         */
        FREELOOK_PARTICLE_YAW(Mappings.GameClass.ACTIVE_RENDER_INFO,
                Mappings.Member.UPDATE_RENDER_INFO, mappings -> updateRenderInfoDescriptor(mappings),
                Site.AFTER_INSTRUCTION,
                cameraPlayerAngle(Mappings.Member.ROTATION_YAW), "freelookYaw", "(F)F", new int[0]),
        FREELOOK_PARTICLE_PITCH(Mappings.GameClass.ACTIVE_RENDER_INFO,
                Mappings.Member.UPDATE_RENDER_INFO, mappings -> updateRenderInfoDescriptor(mappings),
                Site.AFTER_INSTRUCTION,
                cameraPlayerAngle(Mappings.Member.ROTATION_PITCH), "freelookPitch", "(F)F", new int[0]),

        /**
         * (FFFFFF, L<entity>;)V: the six floats fill slots 1 to 6, so the entity sits in slot 7
         * and ALOAD 7 loads it after the model from ALOAD 0.
         */
        EMOTE_POSE(Mappings.GameClass.MODEL_BIPED, Mappings.Member.EMOTE_ANGLES,
                mappings -> "(FFFFFFL" + Mappings.GameClass.ENTITY.internalName(mappings) + ";)V",
                Site.RETURN, (mappings, instruction) -> instruction.getOpcode() == Opcodes.RETURN,
                "emotePose", "(Ljava/lang/Object;Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 0, Opcodes.ALOAD, 7}),

        /**
         * skinPartCall selects the body-part call in four methods; the hat and clothing entries
         * pass slot 1, while the arm entries pass nothing, since those ()V methods have no
         * parameters.
         */
        SKIN_HAT(Mappings.GameClass.MODEL_BIPED, Mappings.Member.MODEL_RENDER,
                mappings -> skinModelDescriptor(mappings), Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> skinPartCall(mappings, instruction),
                "drawSkinLayer", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;FI)Z", new int[]{Opcodes.ALOAD, 1}),
        SKIN_CLOTHING(Mappings.GameClass.MODEL_PLAYER, Mappings.Member.MODEL_RENDER,
                mappings -> skinModelDescriptor(mappings), Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> skinPartCall(mappings, instruction),
                "drawSkinLayer", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;FI)Z", new int[]{Opcodes.ALOAD, 1}),
        SKIN_RIGHT_SLEEVE(Mappings.GameClass.MODEL_PLAYER, Mappings.Member.MODEL_RIGHT_ARM, "()V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> skinPartCall(mappings, instruction),
                "drawSkinLayer", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;FI)Z", new int[0]),
        SKIN_LEFT_SLEEVE(Mappings.GameClass.MODEL_PLAYER, Mappings.Member.MODEL_LEFT_ARM, "()V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> skinPartCall(mappings, instruction),
                "drawSkinLayer", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;FI)Z", new int[0]),
        /**
         * At each RETURN of the texture manager's RESOURCE_RELOAD, after its own reload work.
         */
        SKIN_RESOURCE_RELOAD(Mappings.GameClass.TEXTURE_MANAGER, Mappings.Member.RESOURCE_RELOAD,
                mappings -> "(L" + Mappings.GameClass.RESOURCE_MANAGER.internalName(mappings) + ";)V",
                Site.RETURN, (mappings, instruction) -> instruction.getOpcode() == Opcodes.RETURN,
                "reloadSkinLayers", "()V", new int[0]),

        /**
         * Matches RETURN and ATHROW, so snaplookFrameEnd also runs when UPDATE_CAMERA leaves by an
         * explicit throw; an exception thrown by a callee still bypasses it.
         */
        SNAPLOOK_FRAME_END(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.UPDATE_CAMERA,
                "(FJ)V", Site.RETURN,
                (mappings, instruction) -> instruction.getOpcode() == Opcodes.RETURN
                        || instruction.getOpcode() == Opcodes.ATHROW,
                "snaplookFrameEnd", "()V", new int[0]),
        /**
         * After the PUTFIELD that stores the current screen on MINECRAFT, checked by owner, mapped
         * name and SCREEN descriptor; the opcode test runs first, so only FieldInsnNode values
         * reach the casts.
         */
        SNAPLOOK_SCREEN(Mappings.GameClass.MINECRAFT, Mappings.Member.SHOW_SCREEN,
                mappings -> "(L" + Mappings.GameClass.SCREEN.internalName(mappings) + ";)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> instruction.getOpcode() == Opcodes.PUTFIELD
                        && ((FieldInsnNode) instruction).owner.equals(
                        Mappings.GameClass.MINECRAFT.internalName(mappings))
                        && ((FieldInsnNode) instruction).name.equals(Mappings.Member.CURRENT_SCREEN.in(mappings))
                        && ((FieldInsnNode) instruction).desc.equals(
                        "L" + Mappings.GameClass.SCREEN.internalName(mappings) + ";"),
                "snaplookScreenChanged", "()V", new int[0]),

        /**
         * ITEM_PHYSICS and TWO_D_ITEMS share DROPPED_ITEM_TRANSFORM and the same loads: ALOAD 1,
         * DLOAD 2, 4 and 6, FLOAD 8, ALOAD 9, that is a reference, three two-slot doubles, a float
         * and another reference. Here the Bridge also takes the int being returned.
         */
        ITEM_PHYSICS(Mappings.GameClass.RENDER_ENTITY_ITEM, Mappings.Member.DROPPED_ITEM_TRANSFORM,
                mappings -> droppedItemTransformDescriptor(mappings), Site.RETURN,
                (mappings, instruction) -> instruction.getOpcode() == Opcodes.IRETURN,
                "droppedItemPose", "(ILjava/lang/Object;DDDFLjava/lang/Object;)I",
                new int[]{Opcodes.ALOAD, 1, Opcodes.DLOAD, 2, Opcodes.DLOAD, 4, Opcodes.DLOAD, 6, Opcodes.FLOAD, 8, Opcodes.ALOAD, 9}),
        /**
         * Same method at entry, with the ENTRY_CANCEL_ZERO site and a Z-returning Bridge.
         */
        TWO_D_ITEMS(Mappings.GameClass.RENDER_ENTITY_ITEM, Mappings.Member.DROPPED_ITEM_TRANSFORM,
                mappings -> droppedItemTransformDescriptor(mappings), Site.ENTRY_CANCEL_ZERO, null,
                "drawDroppedItemSprite", "(Ljava/lang/Object;DDDFLjava/lang/Object;)Z",
                new int[]{Opcodes.ALOAD, 1, Opcodes.DLOAD, 2, Opcodes.DLOAD, 4, Opcodes.DLOAD, 6, Opcodes.FLOAD, 8, Opcodes.ALOAD, 9}),

        /**
         * After the player's PLAYER_FOV ()F call; the float comes first and the renderer from slot
         * 0 second.
         */
        PLAYER_FOV_SAMPLE(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.UPDATE_PLAYER_FOV,
                "()V", Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.ABSTRACT_CLIENT_PLAYER.internalName(mappings),
                        Mappings.Member.PLAYER_FOV.in(mappings), "()F"),
                "samplePlayerFov", "(FLjava/lang/Object;)F", new int[]{Opcodes.ALOAD, 0}),
        /**
         * After the instruction worldFovProduct picks inside GET_FOV; FLOAD 1 adds the float
         * parameter for the (F, F)F Bridge.
         */
        WORLD_FOV(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.GET_FOV, "(FZ)F", Site.AFTER_INSTRUCTION,
                GameTransformer::worldFovProduct, "worldFov", "(FF)F", new int[]{Opcodes.FLOAD, 1}),
        /**
         * (IIIL<player info>;)V: three ints in slots 1 to 3 and the info object in slot 4.
         */
        TAB_PING(Mappings.GameClass.PLAYER_TAB_OVERLAY, Mappings.Member.DRAW_TAB_PING,
                mappings -> "(IIIL" + Mappings.GameClass.PLAYER_INFO.internalName(mappings) + ";)V",
                "drawNumericTabPing", "(IIILjava/lang/Object;)Z", new int[]{Opcodes.ILOAD, 1, Opcodes.ILOAD, 2, Opcodes.ILOAD, 3, Opcodes.ALOAD, 4}),
        /**
         * After the spot tabPingWidth selects; ALOAD 5 reads a List local of the player-list
         * method for the (I, List)I Bridge.
         */
        TAB_PING_WIDTH(Mappings.GameClass.PLAYER_TAB_OVERLAY, Mappings.Member.RENDER_PLAYER_LIST,
                mappings -> tabDescriptor(mappings), Site.AFTER_INSTRUCTION,
                GameTransformer::tabPingWidth, "tabPingWidth", "(ILjava/util/List;)I", new int[]{Opcodes.ALOAD, 5}),
        /**
         * TAB_HEADER and TAB_FOOTER use tabComponent with different members, each through an
         * (Object)Object method.
         */
        TAB_HEADER(Mappings.GameClass.PLAYER_TAB_OVERLAY, Mappings.Member.RENDER_PLAYER_LIST,
                mappings -> tabDescriptor(mappings), Site.AFTER_INSTRUCTION,
                tabComponent(Mappings.Member.TAB_HEADER), "tabHeader",
                "(Ljava/lang/Object;)Ljava/lang/Object;", new int[0]),
        TAB_FOOTER(Mappings.GameClass.PLAYER_TAB_OVERLAY, Mappings.Member.RENDER_PLAYER_LIST,
                mappings -> tabDescriptor(mappings), Site.AFTER_INSTRUCTION,
                tabComponent(Mappings.Member.TAB_FOOTER), "tabFooter",
                "(Ljava/lang/Object;)Ljava/lang/Object;", new int[0]),
        TAB_BACKGROUND(Mappings.GameClass.PLAYER_TAB_OVERLAY, Mappings.Member.RENDER_PLAYER_LIST,
                mappings -> tabDescriptor(mappings), Site.AFTER_INSTRUCTION,
                GameTransformer::tabBackground, "tabBackground", "(I)I", new int[0]),
        TAB_HEADS(Mappings.GameClass.PLAYER_TAB_OVERLAY, Mappings.Member.RENDER_PLAYER_LIST,
                mappings -> tabDescriptor(mappings), Site.BEFORE_INSTRUCTION,
                GameTransformer::tabHeads, "tabHeads", "(Z)Z", new int[0]),
        /**
         * Compact form with no Site; slots 0 to 3 pass this, an int and two references.
         */
        TAB_SCALE(Mappings.GameClass.PLAYER_TAB_OVERLAY, Mappings.Member.RENDER_PLAYER_LIST,
                mappings -> tabDescriptor(mappings), "renderScaledTab",
                "(Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/Object;)Z", new int[]{Opcodes.ALOAD, 0, Opcodes.ILOAD, 1, Opcodes.ALOAD, 2, Opcodes.ALOAD, 3}),
        HYPIXEL_STATS_TAB_NAME(Mappings.GameClass.PLAYER_TAB_OVERLAY,
                Mappings.Member.TAB_PLAYER_NAME,
                mappings -> "(L" + Mappings.GameClass.PLAYER_INFO.internalName(mappings) + ";)Ljava/lang/String;",
                Site.RETURN, (mappings, instruction) -> instruction.getOpcode() == Opcodes.ARETURN,
                "hypixelStatsTabName", "(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/String;", new int[]{Opcodes.ALOAD, 1}),

        /**
         * Second hook on ADD_EFFECT beside VISUAL_PARTICLE, with a Z Bridge and the particle from
         * slot 1.
         */
        PARTICLE_FILTER(Mappings.GameClass.EFFECT_RENDERER, Mappings.Member.ADD_EFFECT,
                mappings -> "(L" + Mappings.GameClass.ENTITY_FX.internalName(mappings) + ";)V",
                "skipParticle", "(Ljava/lang/Object;)Z", new int[]{Opcodes.ALOAD, 1}),
        /**
         * Only an ARETURN whose preceding instruction, as particlePrevious finds it, is an ALOAD
         * counts. Descriptor (IDDDDDD[I): int at 1, doubles at 2, 4, 6, 8, 10 and 12, int array at
         * 14, matching the loads.
         */
        PARTICLE_COPIES(Mappings.GameClass.EFFECT_RENDERER, Mappings.Member.SPAWN_EFFECT_PARTICLE,
                mappings -> "(IDDDDDD[I)L" + Mappings.GameClass.ENTITY_FX.internalName(mappings) + ";",
                Site.RETURN, (mappings, instruction) -> instruction.getOpcode() == Opcodes.ARETURN
                && particleOpcode(particlePrevious(instruction)) == Opcodes.ALOAD,
                "copyParticle", "(Ljava/lang/Object;Ljava/lang/Object;IDDDDDD[I)V",
                new int[]{Opcodes.ALOAD, 0, Opcodes.ILOAD, 1, Opcodes.DLOAD, 2, Opcodes.DLOAD, 4, Opcodes.DLOAD, 6, Opcodes.DLOAD, 8, Opcodes.DLOAD, 10, Opcodes.DLOAD, 12, Opcodes.ALOAD, 14}),
        /**
         * Float reads of PARTICLE_SCALE, with ENTITY_FX here and DIGGING_FX in the next entry as
         * the owner the field matcher expects.
         */
        PARTICLE_SCALE(Mappings.GameClass.ENTITY_FX, Mappings.Member.RENDER_PARTICLE,
                mappings -> particleDrawDescriptor(mappings), Site.AFTER_INSTRUCTION,
                field(Mappings.GameClass.ENTITY_FX, Mappings.Member.PARTICLE_SCALE, "F"),
                "particleScale", "(F)F", new int[0]),
        PARTICLE_DEBRIS_SCALE(Mappings.GameClass.DIGGING_FX, Mappings.Member.RENDER_PARTICLE,
                mappings -> particleDrawDescriptor(mappings), Site.AFTER_INSTRUCTION,
                field(Mappings.GameClass.DIGGING_FX, Mappings.Member.PARTICLE_SCALE, "F"),
                "particleScale", "(F)F", new int[0]),
        /**
         * particleRenderCall selects the call in both the normal and the lit particle pass, both
         * through particleStyle.
         */
        PARTICLE_STYLE(Mappings.GameClass.EFFECT_RENDERER, Mappings.Member.RENDER_PARTICLES,
                mappings -> particlePassDescriptor(mappings), Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> particleRenderCall(mappings, instruction),
                "particleStyle", "(Ljava/lang/Object;Z)V", new int[0]),
        PARTICLE_LIT_STYLE(Mappings.GameClass.EFFECT_RENDERER, Mappings.Member.RENDER_LIT_PARTICLES,
                mappings -> particlePassDescriptor(mappings), Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> particleRenderCall(mappings, instruction),
                "particleStyle", "(Ljava/lang/Object;Z)V", new int[0]),
        /**
         * particleStrikeGuard pairs a member with a load opcode and a branch opcode: ILOAD with
         * IFEQ here and FLOAD with IFLE for the enchant variant. Each Bridge takes that value type
         * and the player and returns the same type.
         */
        PARTICLE_CRITICAL(Mappings.GameClass.ENTITY_PLAYER, Mappings.Member.ATTACK_WITH_ITEM,
                mappings -> particleStrikeDescriptor(mappings), Site.AFTER_INSTRUCTION,
                particleStrikeGuard(Mappings.Member.ON_CRITICAL_HIT, Opcodes.ILOAD, Opcodes.IFEQ),
                "particleCritical", "(ZLjava/lang/Object;)Z", new int[]{Opcodes.ALOAD, 0}),
        PARTICLE_ENCHANT_CRITICAL(Mappings.GameClass.ENTITY_PLAYER, Mappings.Member.ATTACK_WITH_ITEM,
                mappings -> particleStrikeDescriptor(mappings), Site.AFTER_INSTRUCTION,
                particleStrikeGuard(Mappings.Member.ON_ENCHANTMENT_CRITICAL, Opcodes.FLOAD, Opcodes.IFLE),
                "particleEnchantCritical", "(FLjava/lang/Object;)F", new int[]{Opcodes.ALOAD, 0}),
        /**
         * After WATCHABLE_INT (I)I, but only when its argument push is an IntInsnNode with operand
         * 7. Values above 5 have no ICONST form, so javac pushes 7 with BIPUSH, an IntInsnNode.
         */
        PARTICLE_POTION_COLOR(Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.UPDATE_POTION_EFFECTS,
                "()V", Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.DATA_WATCHER.internalName(mappings),
                        Mappings.Member.WATCHABLE_INT.in(mappings), "(I)I")
                        && particlePrevious(instruction) instanceof IntInsnNode
                        && ((IntInsnNode) particlePrevious(instruction)).operand == 7,
                "particlePotionColor", "(ILjava/lang/Object;)I", new int[]{Opcodes.ALOAD, 0}),

        /**
         * CHAT_BACKGROUND, CHAT_SHADOW and CHAT_SLIDE each pick a different instruction in
         * DRAW_CHAT.
         */
        CHAT_BACKGROUND(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.DRAW_CHAT, "(I)V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> chatBackground(mappings, instruction),
                "chatBackground", "(I)I", new int[0]),
        CHAT_SHADOW(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.DRAW_CHAT, "(I)V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.FONT_RENDERER.internalName(mappings),
                        Mappings.Member.DRAW_STRING_WITH_SHADOW.in(mappings), "(Ljava/lang/String;FFI)I"),
                "chatText", "(Ljava/lang/Object;Ljava/lang/String;FFI)Ljava/lang/String;", new int[0]),
        /**
         * After the instruction chatOrigin selects; (F, Object)F with the chat GUI from slot 0.
         */
        CHAT_SLIDE(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.DRAW_CHAT, "(I)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> chatOrigin(mappings, instruction),
                "chatOrigin", "(FLjava/lang/Object;)F", new int[]{Opcodes.ALOAD, 0}),
        /**
         * BEFORE_INSTRUCTION with a null matcher and an (Object)Object Bridge fed by ALOAD 0, here
         * and in CHAT_HIT_VIEW.
         */
        CHAT_DRAW_VIEW(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.DRAW_CHAT,
                mappings -> "(I)V", Site.BEFORE_INSTRUCTION, null,
                "chatView", "(Ljava/lang/Object;)Ljava/lang/Object;", new int[]{Opcodes.ALOAD, 0}),
        /**
         * chatComponent supplies the return type of CHAT_HIT (II).
         */
        CHAT_HIT_VIEW(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_HIT,
                mappings -> "(II)" + chatComponent(mappings), Site.BEFORE_INSTRUCTION, null,
                "chatView", "(Ljava/lang/Object;)Ljava/lang/Object;", new int[]{Opcodes.ALOAD, 0}),
        /**
         * At the FRETURN of CHAT_SCALE, with the chat GUI as the second argument.
         */
        CHAT_SCALE(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_SCALE, "()F",
                Site.RETURN, Opcodes.FRETURN,
                "chatScale", "(FLjava/lang/Object;)F", new int[]{Opcodes.ALOAD, 0}),
        /**
         * (component, I, I, Z)V puts the boolean in slot 4, hence ILOAD 4.
         */
        CHAT_SET_LINE(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_SET_LINE,
                mappings -> "(" + chatComponent(mappings) + "IIZ)V", Site.RETURN,
                (mappings, instruction) -> instruction.getOpcode() == Opcodes.RETURN,
                "chatLineAdded", "(Ljava/lang/Object;Z)V", new int[]{Opcodes.ALOAD, 0, Opcodes.ILOAD, 4}),
        /**
         * (component, I)V puts the int in slot 2; SKYBLOCK_CHAT hooks the same method with slots 1
         * and 2.
         */
        CHAT_PRINT(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_PRINT,
                mappings -> "(" + chatComponent(mappings) + "I)V", Site.RETURN,
                (mappings, instruction) -> instruction.getOpcode() == Opcodes.RETURN,
                "chatPrinted", "(Ljava/lang/Object;I)V", new int[]{Opcodes.ALOAD, 0, Opcodes.ILOAD, 2}),
        CHAT_CLEAR(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_CLEAR, "()V",
                Site.RETURN, Opcodes.RETURN,
                "chatCleared", "(Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 0}),
        /**
         * ILOAD 1 passes the single int parameter.
         */
        CHAT_DELETE(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_DELETE, "(I)V",
                Site.RETURN, Opcodes.RETURN,
                "chatDeleted", "(Ljava/lang/Object;I)V", new int[]{Opcodes.ALOAD, 0, Opcodes.ILOAD, 1}),
        CHAT_RESET(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_RESET, "()V",
                Site.RETURN, Opcodes.RETURN,
                "chatReset", "(Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 0}),
        /**
         * chatScroll serves both KEY_TYPED (CI)V and HANDLE_MOUSE_INPUT ()V; with no loads,
         * neither (Object, I) argument is read from a local slot.
         */
        CHAT_KEY_SCROLL(Mappings.GameClass.GUI_CHAT, Mappings.Member.KEY_TYPED, "(CI)V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> chatScroll(mappings, instruction),
                "chatScrolled", "(Ljava/lang/Object;I)V", new int[0]),
        CHAT_MOUSE_SCROLL(Mappings.GameClass.GUI_CHAT, Mappings.Member.HANDLE_MOUSE_INPUT, "()V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> chatScroll(mappings, instruction),
                "chatScrolled", "(Ljava/lang/Object;I)V", new int[0]),
        /**
         * Before GUI_NEW_CHAT's PRINT_CHAT_MESSAGE call in HANDLE_CHAT, whose (component)V
         * descriptor uses chatComponent.
         */
        AUTO_TEXT_ACTIONS_CHAT(Mappings.GameClass.NET_HANDLER, Mappings.Member.HANDLE_CHAT,
                mappings -> "(L" + Mappings.GameClass.SERVER_CHAT_PACKET.internalName(mappings) + ";)V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.GUI_NEW_CHAT.internalName(mappings),
                        Mappings.Member.PRINT_CHAT_MESSAGE.in(mappings),
                        "(" + chatComponent(mappings) + ")V"),
                "autoTextActionsChat", "(Ljava/lang/Object;)V", new int[0]),

        /**
         * debugBackground picks the spot in both the left and the right debug methods; the right
         * method's descriptor comes from debugRight.
         */
        F3_LEFT_BACKGROUND(Mappings.GameClass.DEBUG_OVERLAY, Mappings.Member.RENDER_DEBUG_LEFT, "()V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> debugBackground(mappings, instruction),
                "f3Background", "(I)I", new int[0]),
        F3_RIGHT_BACKGROUND(Mappings.GameClass.DEBUG_OVERLAY, Mappings.Member.RENDER_DEBUG_RIGHT,
                mappings -> debugRight(mappings), Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> debugBackground(mappings, instruction),
                "f3Background", "(I)I", new int[0]),
        /**
         * debugLines takes the member whose List result passes through a (List)List Bridge method.
         */
        F3_LEFT_LINES(Mappings.GameClass.DEBUG_OVERLAY, Mappings.Member.RENDER_DEBUG_LEFT, "()V",
                Site.AFTER_INSTRUCTION,
                debugLines(Mappings.Member.GET_DEBUG_LEFT),
                "f3LeftLines", "(Ljava/util/List;)Ljava/util/List;", new int[0]),
        F3_RIGHT_LINES(Mappings.GameClass.DEBUG_OVERLAY, Mappings.Member.RENDER_DEBUG_RIGHT,
                mappings -> debugRight(mappings), Site.AFTER_INSTRUCTION,
                debugLines(Mappings.Member.GET_DEBUG_RIGHT),
                "f3RightLines", "(Ljava/util/List;)Ljava/util/List;", new int[0]),
        /**
         * nametagText() is reused as the matcher for debug text, but the Bridge descriptor here
         * has no trailing Object, unlike NAMETAG_LABEL_TEXT.
         */
        F3_LEFT_TEXT(Mappings.GameClass.DEBUG_OVERLAY, Mappings.Member.RENDER_DEBUG_LEFT, "()V",
                Site.BEFORE_INSTRUCTION,
                nametagText(),
                "f3Text", "(Ljava/lang/Object;Ljava/lang/String;III)Ljava/lang/String;", new int[0]),
        F3_RIGHT_TEXT(Mappings.GameClass.DEBUG_OVERLAY, Mappings.Member.RENDER_DEBUG_RIGHT,
                mappings -> debugRight(mappings), Site.BEFORE_INSTRUCTION,
                nametagText(),
                "f3Text", "(Ljava/lang/Object;Ljava/lang/String;III)Ljava/lang/String;", new int[0]),
        /**
         * After the spot forgeDebugLines picks; the Bridge takes a List and a Set and returns a
         * Set.
         */
        F3_FORGE_HUD(Mappings.GameClass.FORGE_HUD, Mappings.Member.FORGE_RENDER_HUD_TEXT, "(II)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> forgeDebugLines(mappings, instruction),
                "f3ForgeRows", "(Ljava/util/List;Ljava/util/Set;)Ljava/util/Set;", new int[0]),

        /**
         * After the spot checkChatPacketThread picks; the handler and the packet go to a
         * Z-returning Bridge.
         */
        HYPIXEL_CHAT(Mappings.GameClass.NET_HANDLER, Mappings.Member.HANDLE_CHAT_PACKET,
                mappings -> "(" + GameTransformer.descriptor(Mappings.GameClass.CHAT_PACKET, mappings) + ")V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> checkChatPacketThread(mappings, instruction),
                "hideHypixelChat", "(Ljava/lang/Object;Ljava/lang/Object;)Z", new int[]{Opcodes.ALOAD, 0, Opcodes.ALOAD, 1}),

        /**
         * The overlay entries use compact forms with ()Z Bridge methods; their descriptors differ
         * only in the RESOLUTION, float or sprite parameters.
         */
        OVERLAY_PUMPKIN(Mappings.GameClass.HUD, Mappings.Member.RENDER_PUMPKIN_OVERLAY,
                mappings -> "(L" + Mappings.GameClass.RESOLUTION.internalName(mappings) + ";)V",
                "hidePumpkinOverlay", "()Z", new int[0]),
        OVERLAY_PORTAL(Mappings.GameClass.HUD, Mappings.Member.RENDER_PORTAL_OVERLAY,
                mappings -> "(FL" + Mappings.GameClass.RESOLUTION.internalName(mappings) + ";)V",
                "hidePortalOverlay", "()Z", new int[0]),
        OVERLAY_WATER(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.RENDER_WATER_OVERLAY,
                "(F)V", "hideWaterOverlay", "()Z"),
        OVERLAY_IN_BLOCK(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.RENDER_IN_BLOCK_OVERLAY,
                mappings -> "(FL" + Mappings.GameClass.TEXTURE_ATLAS_SPRITE.internalName(mappings)
                        + ";)V", "hideInBlockOverlay", "()Z", new int[0]),
        /**
         * fireOverlayY and fireOverlayAlpha pick two float sites in RENDER_FIRE_OVERLAY, each
         * through its own (F)F method.
         */
        OVERLAY_FIRE_HEIGHT(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.RENDER_FIRE_OVERLAY,
                "(F)V", Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> fireOverlayY(mappings, instruction),
                "fireOverlayY", "(F)F", new int[0]),
        OVERLAY_FIRE_OPACITY(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.RENDER_FIRE_OVERLAY,
                "(F)V", Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> fireOverlayAlpha(mappings, instruction),
                "fireOverlayAlpha", "(F)F", new int[0]),

        /**
         * screenshotSave(mappings, true) builds the descriptor for both screenshot entries; this
         * one passes a File through (File)File after the spot screenshotDirectory picks.
         */
        SCREENSHOT_DIRECTORY(Mappings.GameClass.SCREENSHOT_HELPER,
                Mappings.Member.SAVE_NAMED_SCREENSHOT,
                mappings -> screenshotSave(mappings, true), Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> screenshotDirectory(mappings, instruction),
                "screenshotDirectory", "(Ljava/io/File;)Ljava/io/File;", new int[0]),
        /**
         * After ImageIO.write; the leading Z of the (Z, Object)V descriptor matches the boolean
         * write returns.
         */
        SCREENSHOT_WRITTEN(Mappings.GameClass.SCREENSHOT_HELPER,
                Mappings.Member.SAVE_NAMED_SCREENSHOT,
                mappings -> screenshotSave(mappings, true), Site.AFTER_INSTRUCTION,
                call("javax/imageio/ImageIO", "write",
                        "(Ljava/awt/image/RenderedImage;Ljava/lang/String;Ljava/io/File;)Z"),
                "screenshotWritten", "(ZLjava/lang/Object;)V", new int[0]),
        /**
         * Before the instruction screenshotChat picks in DISPATCH_KEYPRESSES, with a Z-returning
         * Bridge.
         */
        SCREENSHOT_TOAST(Mappings.GameClass.MINECRAFT, Mappings.Member.DISPATCH_KEYPRESSES, "()V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> screenshotChat(mappings, instruction),
                "screenshotToast", "(Ljava/lang/Object;)Z", new int[0]),

        /**
         * itemTooltipCall serves SCREEN and GUI_CONTAINER_CREATIVE, both through a Z-returning
         * drawItemTooltip.
         */
        ITEM_TOOLTIP(Mappings.GameClass.SCREEN, Mappings.Member.RENDER_ITEM_TOOLTIP,
                mappings -> "(L" + Mappings.GameClass.ITEM_STACK.internalName(mappings)
                        + ";II)V", Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> itemTooltipCall(mappings, instruction),
                "drawItemTooltip",
                "(Ljava/lang/Object;Ljava/util/List;IILjava/lang/Object;Ljava/lang/Object;)Z", new int[0]),
        CREATIVE_ITEM_TOOLTIP(Mappings.GameClass.GUI_CONTAINER_CREATIVE,
                Mappings.Member.RENDER_ITEM_TOOLTIP,
                mappings -> "(L" + Mappings.GameClass.ITEM_STACK.internalName(mappings)
                        + ";II)V", Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> itemTooltipCall(mappings, instruction),
                "drawItemTooltip",
                "(Ljava/lang/Object;Ljava/util/List;IILjava/lang/Object;Ljava/lang/Object;)Z", new int[0]),
        /**
         * Same member as ITEM_TOOLTIP with a different matcher; the Bridge returns a Runnable.
         */
        INVENTORY_TOOLTIP(Mappings.GameClass.SCREEN, Mappings.Member.RENDER_ITEM_TOOLTIP,
                mappings -> "(L" + Mappings.GameClass.ITEMSTACK.internalName(mappings)
                        + ";II)V", Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> isInventoryTooltipCall(mappings, instruction),
                "beginInventoryTooltip", "(Ljava/lang/Object;[I)Ljava/lang/Runnable;", new int[0]),
        /**
         * Before SCREEN's own HANDLE_MOUSE_INPUT call inside HANDLE_SCREEN_INPUT, passing the
         * screen.
         */
        TOOLTIP_MOUSE_INPUT(Mappings.GameClass.SCREEN, Mappings.Member.HANDLE_SCREEN_INPUT, "()V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.SCREEN.internalName(mappings),
                        Mappings.Member.HANDLE_MOUSE_INPUT.in(mappings), "()V"),
                "tooltipMouseInput", "(Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 0}),
        TOOLTIP_CREATIVE_WHEEL(Mappings.GameClass.GUI_CONTAINER_CREATIVE,
                Mappings.Member.HANDLE_MOUSE_INPUT, "()V", Site.AFTER_INSTRUCTION,
                call("org/lwjgl/input/Mouse", "getEventDWheel", "()I"),
                "tooltipCreativeWheel", "(ILjava/lang/Object;)I", new int[]{Opcodes.ALOAD, 0}),
        /**
         * Compact form on CHAT_PRINT, passing the component from slot 1 and the int from slot 2.
         */
        SKYBLOCK_CHAT(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_PRINT,
                mappings -> "(" + chatComponent(mappings) + "I)V", "hideSkyblockChat",
                "(Ljava/lang/Object;I)Z", new int[]{Opcodes.ALOAD, 1, Opcodes.ILOAD, 2}),

        /**
         * Before the VIEW_ENTITY call in SETUP_FOG; FOG_RESTORE_PASS calls the same restoreFog at
         * RENDER_WORLD_PASS's returns.
         */
        FOG_RESTORE_SETUP(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.SETUP_FOG, "(IF)V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.MINECRAFT.internalName(mappings),
                        Mappings.Member.VIEW_ENTITY.in(mappings), "()L"
                                + Mappings.GameClass.ENTITY.internalName(mappings) + ";"),
                "restoreFog", "()V", new int[0]),
        /**
         * (IF)V puts the int in slot 1 and the float in slot 2, hence FLOAD 2.
         */
        FOG_SETUP(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.SETUP_FOG, "(IF)V",
                Site.RETURN, Opcodes.RETURN, "setupFog", "(Ljava/lang/Object;F)V", new int[]{Opcodes.ALOAD, 0, Opcodes.FLOAD, 2}),
        /**
         * FLOAD 1 passes the only parameter of the (F)V method.
         */
        FOG_COLOR(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.UPDATE_FOG_COLOR, "(F)V",
                Site.RETURN, Opcodes.RETURN, "updateFogColor", "(Ljava/lang/Object;F)V", new int[]{Opcodes.ALOAD, 0, Opcodes.FLOAD, 1}),
        FOG_RESTORE_PASS(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.RENDER_WORLD_PASS,
                "(IFJ)V", Site.RETURN, Opcodes.RETURN, "restoreFog", "()V", new int[0]),

        /**
         * At the ARETURN of the list method; (List, Object)List takes the list and the pack list
         * from slot 0.
         */
        PACK_AVAILABLE_VIEW(Mappings.GameClass.PACK_LIST, Mappings.Member.PACK_LIST_ENTRIES,
                "()Ljava/util/List;", Site.RETURN, Opcodes.ARETURN,
                "availablePacks", "(Ljava/util/List;Ljava/lang/Object;)Ljava/util/List;", new int[]{Opcodes.ALOAD, 0}),
        PACK_SEARCH_DRAW(Mappings.GameClass.PACK_SCREEN, Mappings.Member.DRAW_SCREEN, "(IIF)V",
                Site.RETURN, Opcodes.RETURN, "drawPackSearch", "(Ljava/lang/Object;)V", new int[]{Opcodes.ALOAD, 0}),
        PACK_SEARCH_CLICK(Mappings.GameClass.PACK_SCREEN, Mappings.Member.MOUSE_CLICKED,
                mappings -> "(III)V", "clickPackSearch", "(Ljava/lang/Object;III)Z",
                new int[]{Opcodes.ALOAD, 0, Opcodes.ILOAD, 1, Opcodes.ILOAD, 2, Opcodes.ILOAD, 3}),
        /**
         * KEY_TYPED (CI)V: the char loads with ILOAD 1 because chars are ints on the JVM stack,
         * the key code with ILOAD 2.
         */
        PACK_SEARCH_KEY(Mappings.GameClass.SCREEN, Mappings.Member.KEY_TYPED, mappings -> "(CI)V",
                "typePackSearch", "(Ljava/lang/Object;CI)Z", new int[]{Opcodes.ALOAD, 0, Opcodes.ILOAD, 1, Opcodes.ILOAD, 2}),
        /**
         * BEFORE_INSTRUCTION with a null matcher; the Bridge returns a Runnable.
         */
        GUI_SCALE_DRAW(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.UPDATE_CAMERA, "(FJ)V",
                Site.BEFORE_INSTRUCTION, null,
                "beginGuiScaleDraw", "(Ljava/lang/Object;Z)Ljava/lang/Runnable;", new int[0]),
        /**
         * No member: the RESOLUTION target is found by the resolutionConstructor descriptor. The
         * matcher is the SETTINGS int GUI_SCALE read, passed through (I)I.
         */
        GUI_SCALE_RESOLUTION(Mappings.GameClass.RESOLUTION, null,
                mappings -> resolutionConstructor(mappings), Site.AFTER_INSTRUCTION,
                field(Mappings.GameClass.SETTINGS, Mappings.Member.GUI_SCALE, "I"),
                "guiScale", "(I)I", new int[0]),
        /**
         * resolutionConstruction picks the spot in both UPDATE_CAMERA and CHAT_HIT, each through
         * an (Object)Object Bridge.
         */
        GUI_SCALE_MENU_MOUSE(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.UPDATE_CAMERA, "(FJ)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> resolutionConstruction(mappings, instruction),
                "guiScaleMenuMouse", "(Ljava/lang/Object;)Ljava/lang/Object;", new int[0]),
        GUI_SCALE_CHAT_MOUSE(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_HIT,
                mappings -> "(II)" + chatComponent(mappings), Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> resolutionConstruction(mappings, instruction),
                "guiScaleChatMouse", "(Ljava/lang/Object;)Ljava/lang/Object;", new int[0]),
        /**
         * (L<minecraft>;II)V puts the client in slot 1 and the ints in slots 2 and 3; the loads
         * pass this and the two ints, and the Bridge returns J.
         */
        GUI_SCALE_LAYOUT(Mappings.GameClass.SCREEN, Mappings.Member.SET_WORLD_AND_RESOLUTION,
                mappings -> "(L" + Mappings.GameClass.MINECRAFT.internalName(mappings)
                        + ";II)V", Site.BEFORE_INSTRUCTION, null,
                "guiScaleLayout", "(Ljava/lang/Object;II)J", new int[]{Opcodes.ALOAD, 0, Opcodes.ILOAD, 2, Opcodes.ILOAD, 3}),

        /**
         * normalizedSoundVolume picks the spot in both the play and the update methods, which
         * share soundVolume.
         */
        SOUND_VOLUME(Mappings.GameClass.SOUND_MANAGER, Mappings.Member.MANAGER_PLAY_SOUND,
                mappings -> "(L" + Mappings.GameClass.SOUND.internalName(mappings) + ";)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> normalizedSoundVolume(mappings, instruction),
                "soundVolume",
                "(FLjava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)F", new int[0]),
        SOUND_TICK_VOLUME(Mappings.GameClass.SOUND_MANAGER, Mappings.Member.UPDATE_ALL_SOUNDS,
                mappings -> "()V", Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> normalizedSoundVolume(mappings, instruction),
                "soundVolume",
                "(FLjava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)F", new int[0]),
        /**
         * (L<category>;F)V keeps parameters in slots 1 and 2, so ALOAD 5 is a local; the loads
         * pass this, that local and the category for the three Objects after the float.
         */
        SOUND_CATEGORY_VOLUME(Mappings.GameClass.SOUND_MANAGER,
                Mappings.Member.SET_SOUND_CATEGORY_VOLUME,
                mappings -> "(L" + Mappings.GameClass.SOUND_CATEGORY.internalName(mappings) + ";F)V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.SOUND_SYSTEM_STARTER.internalName(mappings),
                        "setVolume", "(Ljava/lang/String;F)V"),
                "soundVolume",
                "(FLjava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)F",
                new int[]{Opcodes.ALOAD, 0, Opcodes.ALOAD, 5, Opcodes.ALOAD, 1}),

        /**
         * constant(...) matches a load of the given literal value; the (I)I Bridge takes the value
         * once pushed.
         */
        ITEM_GLINT_COLOR(Mappings.GameClass.RENDER_ITEM, Mappings.Member.RENDER_ITEM_GLINT,
                mappings -> itemGlint(mappings), Site.AFTER_INSTRUCTION,
                constant(0xFF8040CC), "itemGlintColor", "(I)I", new int[0]),
        ITEM_GLINT_HIDE(Mappings.GameClass.RENDER_ITEM, Mappings.Member.RENDER_ITEM_GLINT,
                mappings -> itemGlint(mappings), "hideGlint", "()Z", new int[0]),
        /**
         * ITEM_GLINT_SCALE, ARMOR_GLINT_SCALE and ARMOR_GLINT_SPEED match float literals the same
         * way.
         */
        ITEM_GLINT_SCALE(Mappings.GameClass.RENDER_ITEM, Mappings.Member.RENDER_ITEM_GLINT,
                mappings -> itemGlint(mappings), Site.AFTER_INSTRUCTION,
                constant(8F), "glintScale", "(F)F", new int[0]),
        /**
         * After MINECRAFT's SYSTEM_TIME ()J call; the (J)J descriptor takes the long.
         */
        ITEM_GLINT_SPEED(Mappings.GameClass.RENDER_ITEM, Mappings.Member.RENDER_ITEM_GLINT,
                mappings -> itemGlint(mappings), Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.MINECRAFT.internalName(mappings),
                        Mappings.Member.SYSTEM_TIME.in(mappings), "()J"),
                "itemGlintTime", "(J)J", new int[0]),
        /**
         * ARMOR_GLINT_COLOR and ARMOR_GLINT_RESTORE form a pair: one after the spot armorGlintTint
         * picks, the other at every RETURN.
         */
        ARMOR_GLINT_COLOR(Mappings.GameClass.ARMOR_LAYER, Mappings.Member.RENDER_ARMOR_GLINT,
                mappings -> armorGlint(mappings), Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> armorGlintTint(mappings, instruction),
                "applyArmorGlintColor", "()V", new int[0]),
        ARMOR_GLINT_RESTORE(Mappings.GameClass.ARMOR_LAYER, Mappings.Member.RENDER_ARMOR_GLINT,
                mappings -> armorGlint(mappings), Site.RETURN,
                (mappings, instruction) -> instruction.getOpcode() == Opcodes.RETURN,
                "restoreArmorGlintColor", "()V", new int[0]),
        /**
         * ITEM_GLINT_HIDE and ARMOR_GLINT_HIDE share one ()Z hideGlint method.
         */
        ARMOR_GLINT_HIDE(Mappings.GameClass.ARMOR_LAYER, Mappings.Member.RENDER_ARMOR_GLINT,
                mappings -> armorGlint(mappings), "hideGlint", "()Z", new int[0]),
        ARMOR_GLINT_SCALE(Mappings.GameClass.ARMOR_LAYER, Mappings.Member.RENDER_ARMOR_GLINT,
                mappings -> armorGlint(mappings), Site.AFTER_INSTRUCTION,
                constant(0.33333334F), "glintScale", "(F)F", new int[0]),
        ARMOR_GLINT_SPEED(Mappings.GameClass.ARMOR_LAYER, Mappings.Member.RENDER_ARMOR_GLINT,
                mappings -> armorGlint(mappings), Site.AFTER_INSTRUCTION,
                constant(20F), "armorGlintSpeed", "(F)F", new int[0]);

        /**
         * Game class whose bytecode receives the hook; its name is resolved through Mappings.
         */
        private final Mappings.GameClass owner;
        private final Mappings.Member method;
        /**
         * Builds the target descriptor from a Mappings, so mapped class names enter it only when
         * it is applied.
         */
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

        /** A fresh call of this hook's Bridge method, for the patches kept in their own classes. */
        MethodInsnNode bridgeCall() {
            return GameTransformer.bridgeCall(bridge, bridgeDescriptor);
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
}
