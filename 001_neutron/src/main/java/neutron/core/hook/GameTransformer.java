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
import java.util.function.Consumer;
import java.util.function.Function;

import neutron.bridge.Bridge;
import neutron.core.mapping.Mappings;
import neutron.shaded.asm.Opcodes;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.FieldInsnNode;
import neutron.shaded.asm.tree.IntInsnNode;
import neutron.shaded.asm.tree.LdcInsnNode;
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

    /**
     * Full argument order: owner class, member, target descriptor (String or Function of
     * Mappings), Site, matcher (a predicate over mappings and instruction, a return opcode, or
     * null), Bridge method name, Bridge descriptor, load pairs. Load pairs alternate a JVM load
     * opcode and a local slot: 25 ALOAD, 21 ILOAD, 23 FLOAD, 24 DLOAD. In an instance method slot
     * 0 is this, and long or double parameters take two slots.
     */
    public enum Hook {
        /**
         * Target (FI)V: slot 0 this, slot 1 the float, slot 2 the int, so ALOAD 0, FLOAD 1 and
         * ILOAD 2 fill the (Object, F, I) Bridge descriptor.
         */
        HAND_DEBUG_ENTRY(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.RENDER_HAND, "(FI)V", Site.ENTRY, null,
                "handDebugEntry", "(Ljava/lang/Object;FI)V", new int[]{25, 0, 23, 1, 21, 2}),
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
                "handDebugItem", "(Ljava/lang/Object;FI)V", new int[]{25, 0, 23, 1, 21, 2}),
        /**
         * Runs at the RETURN instructions of the method that HAND_DEBUG_ENTRY enters, with the
         * same three arguments.
         */
        HAND_DEBUG_EXIT(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.RENDER_HAND, "(FI)V", Site.RETURN,
                Opcodes.RETURN, "handDebugExit", "(Ljava/lang/Object;FI)V", new int[]{25, 0, 23, 1, 21, 2}),

        VISUAL_LIGHT_WORLD(Mappings.GameClass.WORLD, Mappings.Member.COMBINED_LIGHT,
                mappings -> visualLightDescriptor(mappings),
                Site.RETURN,
                (mappings, instruction) -> instruction.getOpcode() == Opcodes.IRETURN,
                "visualLight", "(ILjava/lang/Object;)I", new int[]{25, 1}),
        /**
         * Same member and Bridge method on CHUNK_CACHE, so light queries on both classes go
         * through one visualLight method.
         */
        VISUAL_LIGHT_CACHE(Mappings.GameClass.CHUNK_CACHE, Mappings.Member.COMBINED_LIGHT,
                mappings -> visualLightDescriptor(mappings),
                Site.RETURN,
                (mappings, instruction) -> instruction.getOpcode() == Opcodes.IRETURN,
                "visualLight", "(ILjava/lang/Object;)I", new int[]{25, 1}),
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
                Site.ENTRY, null, "visualAtlas", "(Ljava/lang/Object;Ljava/lang/Object;)V", new int[]{25, 0, 25, 1}),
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
                "visualAdmit", "(Ljava/lang/Object;)Z", new int[]{25, 1}),

        /**
         * (IIF)V puts the ints in slots 1 and 2 and the float in slot 3, loaded as ILOAD 1, ILOAD
         * 2, FLOAD 3 after ALOAD 0 to fit (Object, I, I, F)Z.
         */
        CENTERED_TITLE(Mappings.GameClass.MAIN_MENU, Mappings.Member.DRAW_SCREEN, "(IIF)V",
                Site.ENTRY_CANCEL,
                null,
                "themeTitle", "(Ljava/lang/Object;IIF)Z", new int[]{25, 0, 21, 1, 21, 2, 23, 3}),
        /**
         * Same shape for the three-int click method: ALOAD 0, then ILOAD 1 to 3.
         */
        CENTERED_CLICK(Mappings.GameClass.MAIN_MENU, Mappings.Member.MOUSE_CLICKED, "(III)V",
                Site.ENTRY_CANCEL,
                null,
                "themeClick", "(Ljava/lang/Object;III)Z", new int[]{25, 0, 21, 1, 21, 2, 21, 3}),
        /**
         * Only this and the two ints are passed; the float in slot 3 is left out to match the
         * (Object, I, I)V Bridge descriptor.
         */
        SPLASH_CONNECT(Mappings.GameClass.CONNECTING_SCREEN, Mappings.Member.DRAW_SCREEN, "(IIF)V",
                Site.LAST_RETURN, Opcodes.RETURN,
                "themeConnecting", "(Ljava/lang/Object;II)V", new int[]{25, 0, 21, 1, 21, 2}),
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
                "themeWorld", "(I)V", new int[]{21, 1}),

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
                "remoteConnecting", "(Ljava/lang/Object;Ljava/net/InetAddress;)V", new int[]{25, 0}),
        /**
         * At the RETURN of initChannel(Channel), so the Bridge sees the channel after the method's
         * own setup; ALOAD 0 and ALOAD 1 pass the initializer and the Channel.
         */
        PROXY_CHANNEL(Mappings.GameClass.REMOTE_INITIALIZER, Mappings.Member.INIT_CHANNEL,
                "(Lio/netty/channel/Channel;)V",
                Site.LAST_RETURN, Opcodes.RETURN,
                "remoteChannel", "(Ljava/lang/Object;Ljava/lang/Object;)V", new int[]{25, 0, 25, 1}),

        /**
         * CALCULATOR and MENU_FIELD hook the same MENU_TEXT_BOX method; CALCULATOR passes the text
         * field through ALOAD 0.
         */
        CALCULATOR(Mappings.GameClass.GUI_TEXT_FIELD, Mappings.Member.MENU_TEXT_BOX, "()V",
                Site.LAST_RETURN,
                Opcodes.RETURN,
                "textFieldPreview",
                "(Ljava/lang/Object;)V", new int[]{25, 0}),
        MENU_FIELD(Mappings.GameClass.GUI_TEXT_FIELD, Mappings.Member.MENU_TEXT_BOX, mappings -> "()V"),

        /**
         * decode(context, ByteBuf, List): slot 1 is the ByteBuf and slot 2 the output List, loaded
         * at entry, before the method reads anything; slot 0 and the context are not passed.
         */
        REPLAY_FRAME(Mappings.GameClass.MESSAGE_DESERIALIZER, Mappings.Member.PACKET_DECODE,
                "(Lio/netty/channel/ChannelHandlerContext;Lio/netty/buffer/ByteBuf;Ljava/util/List;)V",
                Site.ENTRY, null, "replayFrame", "(Ljava/lang/Object;Ljava/lang/Object;)V", new int[]{25, 1, 25, 2}),
        /**
         * Slot 1 holds the ChannelHandlerContext and is skipped; ALOAD 0 and ALOAD 2 pass the
         * manager and the packet. REWIND_INBOUND_PACKET targets the same method with the same
         * loads.
         */
        REPLAY_LOCAL_PACKET(Mappings.GameClass.NETWORK_MANAGER, Mappings.Member.CHANNEL_READ_PACKET,
                mappings -> "(Lio/netty/channel/ChannelHandlerContext;L"
                        + Mappings.GameClass.PACKET.internalName(mappings) + ";)V",
                Site.ENTRY, null, "replayLocalPacket", "(Ljava/lang/Object;Ljava/lang/Object;)V",
                new int[]{25, 0, 25, 2}),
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
                mappings -> "()V", "skipReplayWorldTick", "(Ljava/lang/Object;)Z", new int[]{25, 0}),
        REPLAY_ENTITY_TICK(Mappings.GameClass.WORLD, Mappings.Member.VIEW_UPDATE_ENTITIES,
                mappings -> "()V", "skipReplayWorldTick", "(Ljava/lang/Object;)Z", new int[]{25, 0}),
        /**
         * BUTTON_ACTION's descriptor is built as (L<button>;)V; this entry loads the screen and
         * the button, REPLAY_MENU_ACTION only the button from slot 1.
         */
        MULTIPLAYER_ACTION(Mappings.GameClass.MULTIPLAYER, Mappings.Member.BUTTON_ACTION,
                mappings -> "(L" + Mappings.GameClass.BUTTON.internalName(mappings) + ";)V",
                "multiplayerSettingsClick", "(Ljava/lang/Object;Ljava/lang/Object;)Z", new int[]{25, 0, 25, 1}),
        REPLAY_MENU_ACTION(Mappings.GameClass.MAIN_MENU, Mappings.Member.BUTTON_ACTION,
                mappings -> "(L" + Mappings.GameClass.BUTTON.internalName(mappings) + ";)V",
                "replayMenuClick", "(Ljava/lang/Object;)Z", new int[]{25, 1}),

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
                "renderHud", "(F)V", new int[]{23, 1}),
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
                new int[]{21, 1, 21, 3, 21, 4, 21, 6}),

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
                "nickHiderText", "(Ljava/lang/String;)Ljava/lang/String;", new int[]{25, 1}),
        NICK_HIDER_WIDTH(Mappings.GameClass.FONT_RENDERER, Mappings.Member.STRING_WIDTH,
                "(Ljava/lang/String;)I", Site.ENTRY_REPLACE_FIRST_STRING, null,
                "nickHiderText", "(Ljava/lang/String;)Ljava/lang/String;", new int[]{25, 1}),
        /**
         * The descriptor returns the mapped RESOURCE_LOCATION; at each ARETURN the (Object,
         * Object)Object Bridge gets the returned value and the PLAYER_INFO from ALOAD 0.
         */
        NICK_HIDER_SKIN(Mappings.GameClass.PLAYER_INFO, Mappings.Member.PLAYER_INFO_SKIN,
                mappings -> "()L" + Mappings.GameClass.RESOURCE_LOCATION.internalName(mappings) + ";",
                Site.RETURN, (mappings, instruction) -> instruction.getOpcode() == Opcodes.ARETURN,
                "nickHiderSkin", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", new int[]{25, 0}),
        /**
         * Same pattern for the skin type String, with the ARETURN opcode in place of a predicate.
         */
        NICK_HIDER_SKIN_TYPE(Mappings.GameClass.PLAYER_INFO, Mappings.Member.PLAYER_INFO_SKIN_TYPE,
                "()Ljava/lang/String;", Site.RETURN, Opcodes.ARETURN,
                "nickHiderSkinType", "(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/String;", new int[]{25, 0}),
        /**
         * ALOAD 1 passes the SCORE_OBJECTIVE parameter; the resolution in slot 2 is not passed.
         */
        SCOREBOARD(Mappings.GameClass.HUD, Mappings.Member.RENDER_SCOREBOARD,
                mappings -> "(L" + Mappings.GameClass.SCORE_OBJECTIVE.internalName(mappings)
                        + ";L" + Mappings.GameClass.RESOLUTION.internalName(mappings) + ";)V",
                "replaceScoreboard", "(Ljava/lang/Object;)Z", new int[]{25, 1}),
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
                "rawMouse", "(Ljava/lang/Object;)V", new int[]{25, 0}),
        RAW_MOUSE_GRAB(Mappings.GameClass.MOUSE_HELPER, Mappings.Member.GRAB_CURSOR, "()V",
                Site.RETURN, Opcodes.RETURN,
                "rawMouseGrab", "()V", new int[0]),
        CONTROLS_INIT(Mappings.GameClass.CONTROLS, Mappings.Member.INIT_GUI, "()V",
                Site.RETURN, Opcodes.RETURN,
                "rawControlsInit", "(Ljava/lang/Object;)V", new int[]{25, 0}),
        /**
         * At entry of the controls screen's BUTTON_ACTION, with the button from slot 1.
         */
        CONTROLS_ACTION(Mappings.GameClass.CONTROLS, Mappings.Member.BUTTON_ACTION,
                mappings -> "(L" + Mappings.GameClass.BUTTON.internalName(mappings) + ";)V",
                Site.ENTRY, null, "rawControlsClick", "(Ljava/lang/Object;)V", new int[]{25, 1}),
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
                "renderWorld", "(F)V", new int[]{23, 2}),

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
                "worldEditPayload", "(Ljava/lang/Object;Ljava/lang/Object;)V", new int[]{25, 0, 25, 1}),
        /**
         * (FZ)F: slot 1 the float, slot 2 the boolean, loaded with ILOAD because booleans are ints
         * on the JVM stack; the Bridge gets the returned float first.
         */
        FOV(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.GET_FOV, "(FZ)F", Site.RETURN,
                Opcodes.FRETURN, "fieldOfView", "(FZ)F", new int[]{21, 2}),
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
                mappings -> "(I)V", "hideContainerBackground", "(Ljava/lang/Object;)Z", new int[]{25, 0}),
        /**
         * At the RETURN of UPDATE_ACTIVE_POTION_EFFECTS, with the renderer as the argument.
         */
        INVENTORY_LAYOUT(Mappings.GameClass.INVENTORY_EFFECT_RENDERER,
                Mappings.Member.UPDATE_ACTIVE_POTION_EFFECTS, "()V", Site.RETURN,
                Opcodes.RETURN, "updateInventoryLayout", "(Ljava/lang/Object;)V", new int[]{25, 0}),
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
                        "(Ljava/lang/String;)V"), "soundPlayed", "(Ljava/lang/Object;)V", new int[]{25, 1}),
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
                "meleeAttack", "(Ljava/lang/Object;Ljava/lang/Object;)V", new int[]{25, 1, 25, 2}),

        /**
         * After the PUTFIELD to HURT_TIME that knockbackField finds; ALOAD 0 passes the living
         * entity.
         */
        KNOCKBACK_HURT(Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.HANDLE_STATUS_UPDATE,
                "(B)V", Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> knockbackField(mappings, instruction, Opcodes.PUTFIELD,
                        Mappings.GameClass.ENTITY_LIVING_BASE, Mappings.Member.HURT_TIME, "I"),
                "knockbackHurt", "(Ljava/lang/Object;)V", new int[]{25, 0}),
        /**
         * The BEFORE and AFTER velocity entries share one matcher, so their two Bridge calls
         * enclose the same instruction. The packet is the only parameter, in slot 1, so slot 2 is
         * a local rather than a parameter.
         */
        KNOCKBACK_VELOCITY_BEFORE(Mappings.GameClass.NET_HANDLER, Mappings.Member.HANDLE_ENTITY_VELOCITY,
                mappings -> "(L" + Mappings.GameClass.ENTITY_VELOCITY_PACKET.internalName(mappings) + ";)V",
                Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> knockbackVelocity(mappings, instruction),
                "knockbackMotionBefore", "(Ljava/lang/Object;)V", new int[]{25, 2}),
        KNOCKBACK_VELOCITY_AFTER(Mappings.GameClass.NET_HANDLER, Mappings.Member.HANDLE_ENTITY_VELOCITY,
                mappings -> "(L" + Mappings.GameClass.ENTITY_VELOCITY_PACKET.internalName(mappings) + ";)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> knockbackVelocity(mappings, instruction),
                "knockbackMotionAfter", "(Ljava/lang/Object;)V", new int[]{25, 2}),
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
                "rewindInboundPacket", "(Ljava/lang/Object;Ljava/lang/Object;)V", new int[]{25, 0, 25, 2}),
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
                "cooldownItemUse", "(Ljava/lang/Object;Ljava/lang/Object;)V", new int[]{25, 1, 25, 3}),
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
                new int[]{25, 0, 25, 1, 23, 4}),
        /**
         * ALOAD 1 passes the player parameter to a Z-returning Bridge.
         */
        COSMETIC_CAPE(Mappings.GameClass.LAYER_CAPE, Mappings.Member.DO_RENDER_LAYER,
                mappings -> "(L" + Mappings.GameClass.ABSTRACT_CLIENT_PLAYER.internalName(mappings)
                        + ";FFFFFFF)V", "hideCosmeticCape", "(Ljava/lang/Object;)Z", new int[]{25, 1}),
        /**
         * After the instruction firstPersonPoseEnd picks; FLOAD 1 passes the (F)V parameter.
         */
        COSMETIC_HAND(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.RENDER_FIRST_PERSON, "(F)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> firstPersonPoseEnd(mappings, instruction),
                "cosmeticHand", "(F)V", new int[]{23, 1}),

        /**
         * RENDER_FIRST_PERSON receives five hooks in this group. Here only this and the float
         * parameter come from locals (ALOAD 0, FLOAD 1); the other two floats of the (F, Object,
         * F, F)F descriptor do not.
         */
        ITEM_SWING(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.RENDER_FIRST_PERSON, "(F)V",
                Site.BEFORE_INSTRUCTION,
                GameTransformer::suppressedItemSwing,
                "itemSwing", "(FLjava/lang/Object;FF)F", new int[]{25, 0, 23, 1}),
        /**
         * After the TRANSFORM_FIRST_PERSON (FF)V call, passing the item renderer.
         */
        ROD_POSE(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.RENDER_FIRST_PERSON, "(F)V",
                Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.ITEM_RENDERER.internalName(mappings),
                        Mappings.Member.TRANSFORM_FIRST_PERSON.in(mappings), "(FF)V"),
                "rodPose", "(Ljava/lang/Object;)V", new int[]{25, 0}),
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
                        + ";)V", "oldBowPose", "(Ljava/lang/Object;F)Z", new int[]{25, 0, 23, 1}),
        /**
         * (L<player>;, F)V reverses the order, so the float sits in slot 2 and is loaded with
         * FLOAD 2 rather than FLOAD 1.
         */
        FOOD_POSE(Mappings.GameClass.ITEM_RENDERER, Mappings.Member.DRINK_TRANSFORM,
                mappings -> "(L" + Mappings.GameClass.ABSTRACT_CLIENT_PLAYER.internalName(mappings)
                        + ";F)V", "oldFoodPose", "(Ljava/lang/Object;F)Z", new int[]{25, 0, 23, 2}),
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
                "potionGlint", "(ZLjava/lang/Object;)Z", new int[]{25, 1}),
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
                "(Ljava/lang/Object;Ljava/util/List;)V", new int[]{25, 0, 25, 1}),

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
                new int[]{25, 1, 25, 0, 24, 2, 24, 4, 24, 6}),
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
                "tierTaggerNametag", "(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/String;", new int[]{25, 1}),
        /**
         * At each ARETURN of TAB_PLAYER_NAME; HYPIXEL_STATS_TAB_NAME hooks the same returns with
         * the same argument shape.
         */
        TIER_TAGGER_TAB(Mappings.GameClass.PLAYER_TAB_OVERLAY, Mappings.Member.TAB_PLAYER_NAME,
                mappings -> "(L" + Mappings.GameClass.PLAYER_INFO.internalName(mappings) + ";)Ljava/lang/String;",
                Site.RETURN, (mappings, instruction) -> instruction.getOpcode() == Opcodes.ARETURN,
                "tierTaggerTab", "(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/String;", new int[]{25, 1}),

        /**
         * (player, hit result, int, float)V fills slots 1 to 4, loaded with ALOAD, ALOAD, ILOAD 3
         * and FLOAD 4.
         */
        BLOCK_OVERLAY(Mappings.GameClass.RENDER_GLOBAL, Mappings.Member.DRAW_SELECTION,
                mappings -> "(L" + Mappings.GameClass.ENTITY_PLAYER.internalName(mappings) + ";L"
                        + Mappings.GameClass.HIT_RESULT.internalName(mappings) + ";IF)V",
                "drawBlockOverlay", "(Ljava/lang/Object;Ljava/lang/Object;IF)Z",
                new int[]{25, 1, 25, 2, 21, 3, 23, 4}),
        /**
         * Before the instruction hitColorUpload picks; the Bridge takes a FloatBuffer and returns
         * one. The parameters end at slot 3 (entity 1, float 2, boolean 3), so ILOAD 7 reads a
         * local.
         */
        HIT_COLOR(Mappings.GameClass.LIVING_RENDERER, Mappings.Member.SET_BRIGHTNESS,
                mappings -> "(L" + Mappings.GameClass.ENTITY_LIVING_BASE.internalName(mappings)
                        + ";FZ)Z", Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> hitColorUpload(mappings, instruction),
                "hitColor", "(Ljava/nio/FloatBuffer;Z)Ljava/nio/FloatBuffer;", new int[]{21, 7}),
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
                "applyMobSize", "(Ljava/lang/Object;)V", new int[]{25, 1}),

        /**
         * At the FRETURN of GET_CELESTIAL_ANGLE; the Bridge gets the angle and the world from
         * ALOAD 0.
         */
        CELESTIAL_ANGLE(Mappings.GameClass.WORLD, Mappings.Member.GET_CELESTIAL_ANGLE, "(F)F",
                Site.RETURN, Opcodes.FRETURN, "celestialAngle", "(FLjava/lang/Object;)F", new int[]{25, 0}),
        /**
         * GET_HORIZON returns a double, hence DRETURN and a (D, Object)D Bridge.
         */
        SKY_HORIZON(Mappings.GameClass.WORLD, Mappings.Member.GET_HORIZON, "()D", Site.RETURN,
                Opcodes.DRETURN, "skyHorizon", "(DLjava/lang/Object;)D", new int[]{25, 0}),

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
                mappings -> "(FF)V", "freelookTurn", "(Ljava/lang/Object;FF)Z", new int[]{25, 0, 23, 1, 23, 2}),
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
                "emotePose", "(Ljava/lang/Object;Ljava/lang/Object;)V", new int[]{25, 0, 25, 7}),

        /**
         * skinPartCall selects the body-part call in four methods; the hat and clothing entries
         * pass slot 1, while the arm entries pass nothing, since those ()V methods have no
         * parameters.
         */
        SKIN_HAT(Mappings.GameClass.MODEL_BIPED, Mappings.Member.MODEL_RENDER,
                mappings -> skinModelDescriptor(mappings), Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> skinPartCall(mappings, instruction),
                "drawSkinLayer", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;FI)Z", new int[]{25, 1}),
        SKIN_CLOTHING(Mappings.GameClass.MODEL_PLAYER, Mappings.Member.MODEL_RENDER,
                mappings -> skinModelDescriptor(mappings), Site.BEFORE_INSTRUCTION,
                (mappings, instruction) -> skinPartCall(mappings, instruction),
                "drawSkinLayer", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;FI)Z", new int[]{25, 1}),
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
                new int[]{25, 1, 24, 2, 24, 4, 24, 6, 23, 8, 25, 9}),
        /**
         * Same method at entry, with the ENTRY_CANCEL_ZERO site and a Z-returning Bridge.
         */
        TWO_D_ITEMS(Mappings.GameClass.RENDER_ENTITY_ITEM, Mappings.Member.DROPPED_ITEM_TRANSFORM,
                mappings -> droppedItemTransformDescriptor(mappings), Site.ENTRY_CANCEL_ZERO, null,
                "drawDroppedItemSprite", "(Ljava/lang/Object;DDDFLjava/lang/Object;)Z",
                new int[]{25, 1, 24, 2, 24, 4, 24, 6, 23, 8, 25, 9}),

        /**
         * After the player's PLAYER_FOV ()F call; the float comes first and the renderer from slot
         * 0 second.
         */
        PLAYER_FOV_SAMPLE(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.UPDATE_PLAYER_FOV,
                "()V", Site.AFTER_INSTRUCTION,
                (mappings, instruction) -> matchesCall(instruction,
                        Mappings.GameClass.ABSTRACT_CLIENT_PLAYER.internalName(mappings),
                        Mappings.Member.PLAYER_FOV.in(mappings), "()F"),
                "samplePlayerFov", "(FLjava/lang/Object;)F", new int[]{25, 0}),
        /**
         * After the instruction worldFovProduct picks inside GET_FOV; FLOAD 1 adds the float
         * parameter for the (F, F)F Bridge.
         */
        WORLD_FOV(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.GET_FOV, "(FZ)F", Site.AFTER_INSTRUCTION,
                GameTransformer::worldFovProduct, "worldFov", "(FF)F", new int[]{23, 1}),
        /**
         * (IIIL<player info>;)V: three ints in slots 1 to 3 and the info object in slot 4.
         */
        TAB_PING(Mappings.GameClass.PLAYER_TAB_OVERLAY, Mappings.Member.DRAW_TAB_PING,
                mappings -> "(IIIL" + Mappings.GameClass.PLAYER_INFO.internalName(mappings) + ";)V",
                "drawNumericTabPing", "(IIILjava/lang/Object;)Z", new int[]{21, 1, 21, 2, 21, 3, 25, 4}),
        /**
         * After the spot tabPingWidth selects; ALOAD 5 reads a List local of the player-list
         * method for the (I, List)I Bridge.
         */
        TAB_PING_WIDTH(Mappings.GameClass.PLAYER_TAB_OVERLAY, Mappings.Member.RENDER_PLAYER_LIST,
                mappings -> tabDescriptor(mappings), Site.AFTER_INSTRUCTION,
                GameTransformer::tabPingWidth, "tabPingWidth", "(ILjava/util/List;)I", new int[]{25, 5}),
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
                "(Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/Object;)Z", new int[]{25, 0, 21, 1, 25, 2, 25, 3}),
        HYPIXEL_STATS_TAB_NAME(Mappings.GameClass.PLAYER_TAB_OVERLAY,
                Mappings.Member.TAB_PLAYER_NAME,
                mappings -> "(L" + Mappings.GameClass.PLAYER_INFO.internalName(mappings) + ";)Ljava/lang/String;",
                Site.RETURN, (mappings, instruction) -> instruction.getOpcode() == Opcodes.ARETURN,
                "hypixelStatsTabName", "(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/String;", new int[]{25, 1}),

        /**
         * Second hook on ADD_EFFECT beside VISUAL_PARTICLE, with a Z Bridge and the particle from
         * slot 1.
         */
        PARTICLE_FILTER(Mappings.GameClass.EFFECT_RENDERER, Mappings.Member.ADD_EFFECT,
                mappings -> "(L" + Mappings.GameClass.ENTITY_FX.internalName(mappings) + ";)V",
                "skipParticle", "(Ljava/lang/Object;)Z", new int[]{25, 1}),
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
                new int[]{25, 0, 21, 1, 24, 2, 24, 4, 24, 6, 24, 8, 24, 10, 24, 12, 25, 14}),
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
                "particleCritical", "(ZLjava/lang/Object;)Z", new int[]{25, 0}),
        PARTICLE_ENCHANT_CRITICAL(Mappings.GameClass.ENTITY_PLAYER, Mappings.Member.ATTACK_WITH_ITEM,
                mappings -> particleStrikeDescriptor(mappings), Site.AFTER_INSTRUCTION,
                particleStrikeGuard(Mappings.Member.ON_ENCHANTMENT_CRITICAL, Opcodes.FLOAD, Opcodes.IFLE),
                "particleEnchantCritical", "(FLjava/lang/Object;)F", new int[]{25, 0}),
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
                "particlePotionColor", "(ILjava/lang/Object;)I", new int[]{25, 0}),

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
                "chatOrigin", "(FLjava/lang/Object;)F", new int[]{25, 0}),
        /**
         * BEFORE_INSTRUCTION with a null matcher and an (Object)Object Bridge fed by ALOAD 0, here
         * and in CHAT_HIT_VIEW.
         */
        CHAT_DRAW_VIEW(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.DRAW_CHAT,
                mappings -> "(I)V", Site.BEFORE_INSTRUCTION, null,
                "chatView", "(Ljava/lang/Object;)Ljava/lang/Object;", new int[]{25, 0}),
        /**
         * chatComponent supplies the return type of CHAT_HIT (II).
         */
        CHAT_HIT_VIEW(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_HIT,
                mappings -> "(II)" + chatComponent(mappings), Site.BEFORE_INSTRUCTION, null,
                "chatView", "(Ljava/lang/Object;)Ljava/lang/Object;", new int[]{25, 0}),
        /**
         * At the FRETURN of CHAT_SCALE, with the chat GUI as the second argument.
         */
        CHAT_SCALE(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_SCALE, "()F",
                Site.RETURN, Opcodes.FRETURN,
                "chatScale", "(FLjava/lang/Object;)F", new int[]{25, 0}),
        /**
         * (component, I, I, Z)V puts the boolean in slot 4, hence ILOAD 4.
         */
        CHAT_SET_LINE(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_SET_LINE,
                mappings -> "(" + chatComponent(mappings) + "IIZ)V", Site.RETURN,
                (mappings, instruction) -> instruction.getOpcode() == Opcodes.RETURN,
                "chatLineAdded", "(Ljava/lang/Object;Z)V", new int[]{25, 0, 21, 4}),
        /**
         * (component, I)V puts the int in slot 2; SKYBLOCK_CHAT hooks the same method with slots 1
         * and 2.
         */
        CHAT_PRINT(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_PRINT,
                mappings -> "(" + chatComponent(mappings) + "I)V", Site.RETURN,
                (mappings, instruction) -> instruction.getOpcode() == Opcodes.RETURN,
                "chatPrinted", "(Ljava/lang/Object;I)V", new int[]{25, 0, 21, 2}),
        CHAT_CLEAR(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_CLEAR, "()V",
                Site.RETURN, Opcodes.RETURN,
                "chatCleared", "(Ljava/lang/Object;)V", new int[]{25, 0}),
        /**
         * ILOAD 1 passes the single int parameter.
         */
        CHAT_DELETE(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_DELETE, "(I)V",
                Site.RETURN, Opcodes.RETURN,
                "chatDeleted", "(Ljava/lang/Object;I)V", new int[]{25, 0, 21, 1}),
        CHAT_RESET(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_RESET, "()V",
                Site.RETURN, Opcodes.RETURN,
                "chatReset", "(Ljava/lang/Object;)V", new int[]{25, 0}),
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
                "hideHypixelChat", "(Ljava/lang/Object;Ljava/lang/Object;)Z", new int[]{25, 0, 25, 1}),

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
                "tooltipMouseInput", "(Ljava/lang/Object;)V", new int[]{25, 0}),
        TOOLTIP_CREATIVE_WHEEL(Mappings.GameClass.GUI_CONTAINER_CREATIVE,
                Mappings.Member.HANDLE_MOUSE_INPUT, "()V", Site.AFTER_INSTRUCTION,
                call("org/lwjgl/input/Mouse", "getEventDWheel", "()I"),
                "tooltipCreativeWheel", "(ILjava/lang/Object;)I", new int[]{25, 0}),
        /**
         * Compact form on CHAT_PRINT, passing the component from slot 1 and the int from slot 2.
         */
        SKYBLOCK_CHAT(Mappings.GameClass.GUI_NEW_CHAT, Mappings.Member.CHAT_PRINT,
                mappings -> "(" + chatComponent(mappings) + "I)V", "hideSkyblockChat",
                "(Ljava/lang/Object;I)Z", new int[]{25, 1, 21, 2}),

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
                Site.RETURN, Opcodes.RETURN, "setupFog", "(Ljava/lang/Object;F)V", new int[]{25, 0, 23, 2}),
        /**
         * FLOAD 1 passes the only parameter of the (F)V method.
         */
        FOG_COLOR(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.UPDATE_FOG_COLOR, "(F)V",
                Site.RETURN, Opcodes.RETURN, "updateFogColor", "(Ljava/lang/Object;F)V", new int[]{25, 0, 23, 1}),
        FOG_RESTORE_PASS(Mappings.GameClass.ENTITY_RENDERER, Mappings.Member.RENDER_WORLD_PASS,
                "(IFJ)V", Site.RETURN, Opcodes.RETURN, "restoreFog", "()V", new int[0]),

        /**
         * At the ARETURN of the list method; (List, Object)List takes the list and the pack list
         * from slot 0.
         */
        PACK_AVAILABLE_VIEW(Mappings.GameClass.PACK_LIST, Mappings.Member.PACK_LIST_ENTRIES,
                "()Ljava/util/List;", Site.RETURN, Opcodes.ARETURN,
                "availablePacks", "(Ljava/util/List;Ljava/lang/Object;)Ljava/util/List;", new int[]{25, 0}),
        PACK_SEARCH_DRAW(Mappings.GameClass.PACK_SCREEN, Mappings.Member.DRAW_SCREEN, "(IIF)V",
                Site.RETURN, Opcodes.RETURN, "drawPackSearch", "(Ljava/lang/Object;)V", new int[]{25, 0}),
        PACK_SEARCH_CLICK(Mappings.GameClass.PACK_SCREEN, Mappings.Member.MOUSE_CLICKED,
                mappings -> "(III)V", "clickPackSearch", "(Ljava/lang/Object;III)Z",
                new int[]{25, 0, 21, 1, 21, 2, 21, 3}),
        /**
         * KEY_TYPED (CI)V: the char loads with ILOAD 1 because chars are ints on the JVM stack,
         * the key code with ILOAD 2.
         */
        PACK_SEARCH_KEY(Mappings.GameClass.SCREEN, Mappings.Member.KEY_TYPED, mappings -> "(CI)V",
                "typePackSearch", "(Ljava/lang/Object;CI)Z", new int[]{25, 0, 21, 1, 21, 2}),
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
                "guiScaleLayout", "(Ljava/lang/Object;II)J", new int[]{25, 0, 21, 2, 21, 3}),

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
                new int[]{25, 0, 25, 5, 25, 1}),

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
        /**
         * Builds the target descriptor from a Mappings, so mapped class names enter it only when
         * it is applied.
         */
        private final Function<Mappings, String> descriptor;

    }

}
