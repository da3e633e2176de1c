/*
 * Records the names that game classes and members carry under three naming schemes, NOTCH, SRG and
 * MCP, so reflective code can find them whichever scheme the running game uses. detect picks the
 * scheme once from the loaded main game class: first by its class name, then by whether a
 * no-argument void tick method exists under that scheme's name. GameClass holds one NOTCH name and
 * one name shared by SRG and MCP, and loads the class through a given loader. Member holds three
 * bare names with no owner or signature. gameClassMcp takes an MCP-style class name and returns
 * the class as it is named under the receiving scheme.
 */
package neutron.core.mapping;

/**
 * The declaration order of these constants is the order detect tries them, so NOTCH is tested
 * first and SRG before MCP. SRG and MCP share every class name, so only the tick method name
 * separates them. A new constant needs a new case in Member.in, which otherwise stops compiling.
 * GameClass.internalName, by contrast, would silently give a new constant the SRG/MCP class name.
 */
public enum Mappings {
    /**
     * The only scheme with its own class names: GameClass.internalName returns the first
     * constructor argument for it, and Member.in returns the first of three.
     */
    NOTCH,
    /**
     * Class names under SRG are the same strings as under MCP, so GameClass cannot tell the two
     * apart; Member.in returns the second constructor argument here.
     */
    SRG,
    /**
     * gameClassMcp always compares input names against this scheme's class names, whichever
     * constant the method is called on.
     */
    MCP;

    /**
     * Each constant pairs a NOTCH internal name with one internal name used for both SRG and MCP.
     * Internal names separate packages with '/' and put '$' before a nested class. resolve turns
     * only '/' into '.', which leaves the binary name Class.forName expects, such as
     * net.minecraft.world.WorldSettings$GameType. Several constants repeat the same pair of names
     * under another constant name. They load the same class, so which one a caller picks makes no
     * difference to the result.
     */
    public enum GameClass {
        /**
         * gameClassMcp scans these entries in declaration order and returns at the first match.
         * When two entries share a simple name or a "$" suffix, the earlier one wins, so moving an
         * entry can change what a short name finds.
         */
        CHUNK_CACHE("adv", "net/minecraft/world/ChunkCache"),
        BLOCK_MODEL_RENDERER("bgf", "net/minecraft/client/renderer/BlockModelRenderer"),
        /**
         * Both names are the same string, so resolve asks the loader for this class by one name
         * under every scheme. If the loader does not have it, resolve throws
         * ClassNotFoundException, as for any other entry.
         */
        FORGE_BLOCK_MODEL_RENDERER("net/minecraftforge/client/model/pipeline/ForgeBlockModelRenderer", "net/minecraftforge/client/model/pipeline/ForgeBlockModelRenderer"),
        TEXTURE_MAP("bmh", "net/minecraft/client/renderer/texture/TextureMap"),
        WORLD_PROVIDER_HELL("ann", "net/minecraft/world/WorldProviderHell"),
        WORLD_PROVIDER_END("anp", "net/minecraft/world/WorldProviderEnd"),

        /**
         * gameClassMcp never looks at constant names such as CONNECTING_SCREEN. It matches the MCP
         * name, so this entry is found with "GuiConnecting" or
         * net.minecraft.client.multiplayer.GuiConnecting, not with "ConnectingScreen".
         */
        CONNECTING_SCREEN("awz", "net/minecraft/client/multiplayer/GuiConnecting"),
        MULTIPLAYER("azh", "net/minecraft/client/gui/GuiMultiplayer"),
        TERRAIN_SCREEN("axs", "net/minecraft/client/gui/GuiDownloadTerrain"),
        LOADING_RENDERER("avi", "net/minecraft/client/LoadingScreenRenderer"),
        MAIN_MENU("aya", "net/minecraft/client/gui/GuiMainMenu"),
        OTHER_PLAYER("bex", "net/minecraft/client/entity/EntityOtherPlayerMP"),
        ENTITY_TRACKER_ENTRY("lh", "net/minecraft/entity/EntityTrackerEntry"),
        CHUNK_PROVIDER_CLIENT("bcz", "net/minecraft/client/multiplayer/ChunkProviderClient"),
        WORLD_TYPE("adr", "net/minecraft/world/WorldType"),
        WORLD_SETTINGS("adp", "net/minecraft/world/WorldSettings"),
        /**
         * A nested class can be found by its own name alone. For "GameType", the simple name
         * "WorldSettings$GameType" ends with "$GameType", so gameClassMcp matches here; called on
         * NOTCH, it then loads this entry's NOTCH name.
         */
        WORLD_SETTINGS_GAME_TYPE("adp$a", "net/minecraft/world/WorldSettings$GameType"),
        ENUM_DIFFICULTY("oj", "net/minecraft/world/EnumDifficulty"),
        STAT_FILE_WRITER("nb", "net/minecraft/stats/StatFileWriter"),
        ISCORE_OBJECTIVE_CRITERIA("auu", "net/minecraft/scoreboard/IScoreObjectiveCriteria"),
        ISCORE_OBJECTIVE_CRITERIA_ENUM_RENDER_TYPE("auu$a", "net/minecraft/scoreboard/IScoreObjectiveCriteria$EnumRenderType"),
        /**
         * Three entries have a nested class called Action: this one, the S3C one below and the S44
         * world border one. This entry is declared first, so gameClassMcp("Action") always returns
         * it. The others need a longer name such as "S3CPacketUpdateScore$Action", which equals
         * their simple name exactly.
         */
        S38_PACKET_PLAYER_LIST_ITEM_ACTION("gz$a", "net/minecraft/network/play/server/S38PacketPlayerListItem$Action"),
        S3C_PACKET_UPDATE_SCORE_ACTION("hs$a", "net/minecraft/network/play/server/S3CPacketUpdateScore$Action"),
        /**
         * Nothing derives a NOTCH name from the MCP one; each entry spells out its own pair. A new
         * entry needs both strings written in full, and nested suffixes cannot be assumed to
         * follow any order across related entries.
         */
        S14_PACKET_ENTITY_S15_PACKET_ENTITY_REL_MOVE("gv$a", "net/minecraft/network/play/server/S14PacketEntity$S15PacketEntityRelMove"),
        S14_PACKET_ENTITY_S16_PACKET_ENTITY_LOOK("gv$c", "net/minecraft/network/play/server/S14PacketEntity$S16PacketEntityLook"),
        S14_PACKET_ENTITY_S17_PACKET_ENTITY_LOOK_MOVE("gv$b", "net/minecraft/network/play/server/S14PacketEntity$S17PacketEntityLookMove"),
        /**
         * Packet classes here have unique simple names, so gameClassMcp finds each one by its
         * class name alone, for example "S00PacketKeepAlive".
         */
        S00_PACKET_KEEP_ALIVE("gn", "net/minecraft/network/play/server/S00PacketKeepAlive"),
        S01_PACKET_JOIN_GAME("gt", "net/minecraft/network/play/server/S01PacketJoinGame"),
        S03_PACKET_TIME_UPDATE("hu", "net/minecraft/network/play/server/S03PacketTimeUpdate"),
        S04_PACKET_ENTITY_EQUIPMENT("hn", "net/minecraft/network/play/server/S04PacketEntityEquipment"),
        S05_PACKET_SPAWN_POSITION("ht", "net/minecraft/network/play/server/S05PacketSpawnPosition"),
        S06_PACKET_UPDATE_HEALTH("hp", "net/minecraft/network/play/server/S06PacketUpdateHealth"),
        S07_PACKET_RESPAWN("he", "net/minecraft/network/play/server/S07PacketRespawn"),
        S08_PACKET_PLAYER_POS_LOOK("fi", "net/minecraft/network/play/server/S08PacketPlayerPosLook"),
        S08_PACKET_PLAYER_POS_LOOK_ENUM_FLAGS("fi$a", "net/minecraft/network/play/server/S08PacketPlayerPosLook$EnumFlags"),
        S09_PACKET_HELD_ITEM_CHANGE("hi", "net/minecraft/network/play/server/S09PacketHeldItemChange"),
        S0A_PACKET_USE_BED("ha", "net/minecraft/network/play/server/S0APacketUseBed"),
        S0B_PACKET_ANIMATION("fq", "net/minecraft/network/play/server/S0BPacketAnimation"),
        S0C_PACKET_SPAWN_PLAYER("fp", "net/minecraft/network/play/server/S0CPacketSpawnPlayer"),
        S0D_PACKET_COLLECT_ITEM("hy", "net/minecraft/network/play/server/S0DPacketCollectItem"),
        S0E_PACKET_SPAWN_OBJECT("fk", "net/minecraft/network/play/server/S0EPacketSpawnObject"),
        S0F_PACKET_SPAWN_MOB("fn", "net/minecraft/network/play/server/S0FPacketSpawnMob"),
        S10_PACKET_SPAWN_PAINTING("fo", "net/minecraft/network/play/server/S10PacketSpawnPainting"),
        S11_PACKET_SPAWN_EXPERIENCE_ORB("fl", "net/minecraft/network/play/server/S11PacketSpawnExperienceOrb"),
        S13_PACKET_DESTROY_ENTITIES("hb", "net/minecraft/network/play/server/S13PacketDestroyEntities"),
        /**
         * The outer packet class comes after its nested ones, which does no harm. For
         * "S14PacketEntity", the nested entries' simple names neither equal it nor end with
         * "$S14PacketEntity", so only this entry matches.
         */
        S14_PACKET_ENTITY("gv", "net/minecraft/network/play/server/S14PacketEntity"),
        S18_PACKET_ENTITY_TELEPORT("hz", "net/minecraft/network/play/server/S18PacketEntityTeleport"),
        S19_PACKET_ENTITY_HEAD_LOOK("hf", "net/minecraft/network/play/server/S19PacketEntityHeadLook"),
        S19_PACKET_ENTITY_STATUS("gi", "net/minecraft/network/play/server/S19PacketEntityStatus"),
        S1B_PACKET_ENTITY_ATTACH("hl", "net/minecraft/network/play/server/S1BPacketEntityAttach"),
        S1C_PACKET_ENTITY_METADATA("hk", "net/minecraft/network/play/server/S1CPacketEntityMetadata"),
        S1D_PACKET_ENTITY_EFFECT("ib", "net/minecraft/network/play/server/S1DPacketEntityEffect"),
        S1E_PACKET_REMOVE_ENTITY_EFFECT("hc", "net/minecraft/network/play/server/S1EPacketRemoveEntityEffect"),
        S1F_PACKET_SET_EXPERIENCE("ho", "net/minecraft/network/play/server/S1FPacketSetExperience"),
        S20_PACKET_ENTITY_PROPERTIES("ia", "net/minecraft/network/play/server/S20PacketEntityProperties"),
        S20_PACKET_ENTITY_PROPERTIES_SNAPSHOT("ia$a", "net/minecraft/network/play/server/S20PacketEntityProperties$Snapshot"),
        S21_PACKET_CHUNK_DATA("go", "net/minecraft/network/play/server/S21PacketChunkData"),
        S21_PACKET_CHUNK_DATA_EXTRACTED("go$a", "net/minecraft/network/play/server/S21PacketChunkData$Extracted"),
        S22_PACKET_MULTI_BLOCK_CHANGE("fz", "net/minecraft/network/play/server/S22PacketMultiBlockChange"),
        S22_PACKET_MULTI_BLOCK_CHANGE_BLOCK_UPDATE_DATA("fz$a", "net/minecraft/network/play/server/S22PacketMultiBlockChange$BlockUpdateData"),
        S23_PACKET_BLOCK_CHANGE("fv", "net/minecraft/network/play/server/S23PacketBlockChange"),
        S24_PACKET_BLOCK_ACTION("fu", "net/minecraft/network/play/server/S24PacketBlockAction"),
        S25_PACKET_BLOCK_BREAK_ANIM("fs", "net/minecraft/network/play/server/S25PacketBlockBreakAnim"),
        S26_PACKET_MAP_CHUNK_BULK("gp", "net/minecraft/network/play/server/S26PacketMapChunkBulk"),
        S28_PACKET_EFFECT("gq", "net/minecraft/network/play/server/S28PacketEffect"),
        S29_PACKET_SOUND_EFFECT("gs", "net/minecraft/network/play/server/S29PacketSoundEffect"),
        S2A_PACKET_PARTICLES("gr", "net/minecraft/network/play/server/S2APacketParticles"),
        S2B_PACKET_CHANGE_GAME_STATE("gm", "net/minecraft/network/play/server/S2BPacketChangeGameState"),
        S2C_PACKET_SPAWN_GLOBAL_ENTITY("fm", "net/minecraft/network/play/server/S2CPacketSpawnGlobalEntity"),
        S2D_PACKET_OPEN_WINDOW("gc", "net/minecraft/network/play/server/S2DPacketOpenWindow"),
        S2E_PACKET_CLOSE_WINDOW("gb", "net/minecraft/network/play/server/S2EPacketCloseWindow"),
        S2F_PACKET_SET_SLOT("gf", "net/minecraft/network/play/server/S2FPacketSetSlot"),
        S30_PACKET_WINDOW_ITEMS("gd", "net/minecraft/network/play/server/S30PacketWindowItems"),
        S31_PACKET_WINDOW_PROPERTY("ge", "net/minecraft/network/play/server/S31PacketWindowProperty"),
        S32_PACKET_CONFIRM_TRANSACTION("ga", "net/minecraft/network/play/server/S32PacketConfirmTransaction"),
        S33_PACKET_UPDATE_SIGN("hw", "net/minecraft/network/play/server/S33PacketUpdateSign"),
        S34_PACKET_MAPS("gu", "net/minecraft/network/play/server/S34PacketMaps"),
        S35_PACKET_UPDATE_TILE_ENTITY("ft", "net/minecraft/network/play/server/S35PacketUpdateTileEntity"),
        S36_PACKET_SIGN_EDITOR_OPEN("gw", "net/minecraft/network/play/server/S36PacketSignEditorOpen"),
        S37_PACKET_STATISTICS("fr", "net/minecraft/network/play/server/S37PacketStatistics"),
        S38_PACKET_PLAYER_LIST_ITEM("gz", "net/minecraft/network/play/server/S38PacketPlayerListItem"),
        S38_PACKET_PLAYER_LIST_ITEM_ADD_PLAYER_DATA("gz$b", "net/minecraft/network/play/server/S38PacketPlayerListItem$AddPlayerData"),
        S39_PACKET_PLAYER_ABILITIES("gx", "net/minecraft/network/play/server/S39PacketPlayerAbilities"),
        S3A_PACKET_TAB_COMPLETE("fx", "net/minecraft/network/play/server/S3APacketTabComplete"),
        S3B_PACKET_SCOREBOARD_OBJECTIVE("hq", "net/minecraft/network/play/server/S3BPacketScoreboardObjective"),
        S3C_PACKET_UPDATE_SCORE("hs", "net/minecraft/network/play/server/S3CPacketUpdateScore"),
        S3D_PACKET_DISPLAY_SCOREBOARD("hj", "net/minecraft/network/play/server/S3DPacketDisplayScoreboard"),
        S3E_PACKET_TEAMS("hr", "net/minecraft/network/play/server/S3EPacketTeams"),
        S40_PACKET_DISCONNECT("gh", "net/minecraft/network/play/server/S40PacketDisconnect"),
        S41_PACKET_SERVER_DIFFICULTY("fw", "net/minecraft/network/play/server/S41PacketServerDifficulty"),
        S42_PACKET_COMBAT_EVENT("gy", "net/minecraft/network/play/server/S42PacketCombatEvent"),
        S42_PACKET_COMBAT_EVENT_EVENT("gy$a", "net/minecraft/network/play/server/S42PacketCombatEvent$Event"),
        S43_PACKET_CAMERA("hh", "net/minecraft/network/play/server/S43PacketCamera"),
        S44_PACKET_WORLD_BORDER("hg", "net/minecraft/network/play/server/S44PacketWorldBorder"),
        S44_PACKET_WORLD_BORDER_ACTION("hg$a", "net/minecraft/network/play/server/S44PacketWorldBorder$Action"),
        S45_PACKET_TITLE("hv", "net/minecraft/network/play/server/S45PacketTitle"),
        S45_PACKET_TITLE_TYPE("hv$a", "net/minecraft/network/play/server/S45PacketTitle$Type"),
        S46_PACKET_SET_COMPRESSION_LEVEL("gl", "net/minecraft/network/play/server/S46PacketSetCompressionLevel"),
        S47_PACKET_PLAYER_LIST_HEADER_FOOTER("hx", "net/minecraft/network/play/server/S47PacketPlayerListHeaderFooter"),
        S48_PACKET_RESOURCE_PACK_SEND("hd", "net/minecraft/network/play/server/S48PacketResourcePackSend"),
        S49_PACKET_UPDATE_ENTITY_NBT("gj", "net/minecraft/network/play/server/S49PacketUpdateEntityNBT"),

        /**
         * Particle-related classes; each entry resolves on its own, so a class the loader lacks
         * affects only callers that resolve that entry.
         */
        EFFECT_RENDERER("bec", "net/minecraft/client/particle/EffectRenderer"),
        ENTITY_FX("beb", "net/minecraft/client/particle/EntityFX"),
        CRIT_FX("bdm", "net/minecraft/client/particle/EntityCrit2FX"),
        EXPLOSION_FX("bdp", "net/minecraft/client/particle/EntityExplodeFX"),
        LARGE_EXPLOSION_FX("bdu", "net/minecraft/client/particle/EntityLargeExplodeFX"),
        HUGE_EXPLOSION_FX("bdv", "net/minecraft/client/particle/EntityHugeExplodeFX"),
        SMOKE_FX("beh", "net/minecraft/client/particle/EntitySmokeFX"),
        DIGGING_FX("beo", "net/minecraft/client/particle/EntityDiggingFX"),

        /**
         * The nested entry comes before its outer class. "WatchableObject" finds it through the
         * "$" suffix test, and "DataWatcher" finds the entry below through the simple-name test.
         */
        WATCHABLE("pz$a", "net/minecraft/entity/DataWatcher$WatchableObject"),
        DATA_WATCHER("pz", "net/minecraft/entity/DataWatcher"),

        /**
         * detect compares the loaded main class's name against this entry under each scheme, so
         * both strings must match exactly how the running game names the class. Under NOTCH the
         * name has no package part, so the binary name it is compared with has no dots.
         */
        MINECRAFT("ave", "net/minecraft/client/Minecraft"),
        HUD("avo", "net/minecraft/client/gui/GuiIngame"),
        BOSS_STATUS("bfc", "net/minecraft/entity/boss/BossStatus"),
        PROFILER("nt", "net/minecraft/profiler/Profiler"),
        MOUSE_HELPER("avf", "net/minecraft/util/MouseHelper"),
        CONTROLS("ayj", "net/minecraft/client/gui/GuiControls"),
        GUI_LIST("awi", "net/minecraft/client/gui/GuiSlot"),
        GUI_TEXT_FIELD("avw", "net/minecraft/client/gui/GuiTextField"),
        GUI_SLIDER("avx", "net/minecraft/client/gui/GuiSlider"),
        GUI_OPTION_SLIDER("awj", "net/minecraft/client/gui/GuiOptionSlider"),
        GUI_SOUND_SLIDER("axz$a", "net/minecraft/client/gui/GuiScreenOptionsSounds$Button"),
        TESSELLATOR("bfx", "net/minecraft/client/renderer/Tessellator"),
        DEFAULT_VERTEX_FORMATS("bms", "net/minecraft/client/renderer/vertex/DefaultVertexFormats"),
        VERTEX_FORMAT("bmu", "net/minecraft/client/renderer/vertex/VertexFormat"),
        BUTTON("avs", "net/minecraft/client/gui/GuiButton"),
        SCREEN("axu", "net/minecraft/client/gui/GuiScreen"),
        GUI_CONTAINER("ayl", "net/minecraft/client/gui/inventory/GuiContainer"),
        INVENTORY_EFFECT_RENDERER("ayw", "net/minecraft/client/renderer/InventoryEffectRenderer"),
        GUI_CONTAINER_CREATIVE("ayu", "net/minecraft/client/gui/inventory/GuiContainerCreative"),
        SLOT("yg", "net/minecraft/inventory/Slot"),
        PLAYER_TAB_OVERLAY("awh", "net/minecraft/client/gui/GuiPlayerTabOverlay"),
        GUI_BASE("avp", "net/minecraft/client/gui/Gui"),
        RESOLUTION("avr", "net/minecraft/client/gui/ScaledResolution"),
        DEBUG_OVERLAY("avv", "net/minecraft/client/gui/GuiOverlayDebug"),
        /**
         * Same name under every scheme, like the other entries whose two strings are equal;
         * resolve loads it unchanged whatever the receiver.
         */
        FORGE_HUD("net/minecraftforge/client/GuiIngameForge", "net/minecraftforge/client/GuiIngameForge"),
        SETTINGS("avh", "net/minecraft/client/settings/GameSettings"),
        /**
         * GameClass.PLAYER and Member.PLAYER are different constants in different enums that
         * happen to share a name. Code outside these enums must qualify either one with its enum
         * type.
         */
        PLAYER("bew", "net/minecraft/client/entity/EntityPlayerSP"),
        /**
         * KEY_BINDING further down holds the same two names. gameClassMcp("KeyBinding") stops at
         * this earlier entry, and either entry loads the same class.
         */
        KEYBINDING("avb", "net/minecraft/client/settings/KeyBinding"),

        ENTITY("pk", "net/minecraft/entity/Entity"),
        /**
         * LIVING_ENTITY below repeats these two names; both entries load the same class.
         */
        ENTITY_LIVING_BASE("pr", "net/minecraft/entity/EntityLivingBase"),
        ENTITY_PLAYER("wn", "net/minecraft/entity/player/EntityPlayer"),
        ENTITY_HORSE("tp", "net/minecraft/entity/passive/EntityHorse"),
        /**
         * Class.forName loads interfaces the same way as classes, so resolve returns a Class for
         * these marker types that callers can use in type checks such as isInstance.
         */
        HOSTILE_MOB("vq", "net/minecraft/entity/monster/IMob"),
        ANIMAL_MARKER("pi", "net/minecraft/entity/passive/IAnimals"),
        NPC_MARKER("wh", "net/minecraft/entity/INpc"),
        CAPABILITIES("wl", "net/minecraft/entity/player/PlayerCapabilities"),
        PLAYER_INVENTORY("wm", "net/minecraft/entity/player/InventoryPlayer"),
        /**
         * ITEM_STACK below repeats this pair; "ItemStack" stops at this entry.
         */
        ITEMSTACK("zx", "net/minecraft/item/ItemStack"),
        POTION_EFFECT("pf", "net/minecraft/potion/PotionEffect"),

        MAP_COLOR("arn", "net/minecraft/block/material/MapColor"),
        CHUNK("amy", "net/minecraft/world/chunk/Chunk"),
        EMPTY_CHUNK("amx", "net/minecraft/world/chunk/EmptyChunk"),
        LIGHT_TYPE("ads", "net/minecraft/world/EnumSkyBlock"),
        BLOCKS("afi", "net/minecraft/init/Blocks"),
        /**
         * Found by "MutableBlockPos" through the "$" suffix test, or by
         * "BlockPos$MutableBlockPos". "BlockPos" alone skips it, because the suffix test needs a
         * "$" right before the name, and goes on to match BLOCKPOS.
         */
        MUTABLE_BLOCK_POS("cj$a", "net/minecraft/util/BlockPos$MutableBlockPos"),
        SPAWNER_ANIMALS("adt", "net/minecraft/world/SpawnerAnimals"),
        SPAWN_PLACEMENT_TYPE("ps$a", "net/minecraft/entity/EntityLiving$SpawnPlacementType"),

        WORLD("adm", "net/minecraft/world/World"),
        /**
         * BLOCK_POS below repeats this pair; gameClassMcp("BlockPos") returns this entry since it
         * comes first.
         */
        BLOCKPOS("cj", "net/minecraft/util/BlockPos"),
        BIOME("ady", "net/minecraft/world/biome/BiomeGenBase"),

        NET_HANDLER("bcy", "net/minecraft/client/network/NetHandlerPlayClient"),
        ENTITY_VELOCITY_PACKET("hm", "net/minecraft/network/play/server/S12PacketEntityVelocity"),
        EXPLOSION_PACKET("gk", "net/minecraft/network/play/server/S27PacketExplosion"),
        /**
         * "Packet" matches only this entry. Packet classes whose names merely contain "Packet" do
         * not match, because the test is equality or a "$"-prefixed suffix, not a substring.
         */
        PACKET("ff", "net/minecraft/network/Packet"),
        PACKET_BUFFER("em", "net/minecraft/network/PacketBuffer"),
        PACKET_THREAD_UTIL("fh", "net/minecraft/network/PacketThreadUtil"),
        /**
         * INET_HANDLER below repeats this pair; both load the same class.
         */
        NET_HANDLER_INTERFACE("ep", "net/minecraft/network/INetHandler"),
        THREAD_LISTENER("od", "net/minecraft/util/IThreadListener"),
        SERVER_CUSTOM_PAYLOAD("gg", "net/minecraft/network/play/server/S3FPacketCustomPayload"),
        CLIENT_CUSTOM_PAYLOAD("im", "net/minecraft/network/play/client/C17PacketCustomPayload"),

        PLAYER_INFO("bdc", "net/minecraft/client/network/NetworkPlayerInfo"),
        SERVER_DATA("bde", "net/minecraft/client/multiplayer/ServerData"),
        FOOD_STATS("xg", "net/minecraft/util/FoodStats"),
        ITEM_FOOD("zs", "net/minecraft/item/ItemFood"),
        PLAYER_CONTROLLER("bda", "net/minecraft/client/multiplayer/PlayerControllerMP"),
        ENTITY_RENDERER("bfk", "net/minecraft/client/renderer/EntityRenderer"),
        ITEM_RENDERER("bfn", "net/minecraft/client/renderer/ItemRenderer"),
        RENDER_GLOBAL("bfr", "net/minecraft/client/renderer/RenderGlobal"),

        ARMOR_LAYER("bkn", "net/minecraft/client/renderer/entity/layers/LayerArmorBase"),
        ITEM_ARMOR("yj", "net/minecraft/item/ItemArmor"),
        ABSTRACT_CLIENT_PLAYER("bet", "net/minecraft/client/entity/AbstractClientPlayer"),

        /**
         * Same names as ENTITY_LIVING_BASE. gameClassMcp returns the earlier entry for
         * "EntityLivingBase", though both load one class.
         */
        LIVING_ENTITY("pr", "net/minecraft/entity/EntityLivingBase"),
        MOB("ps", "net/minecraft/entity/EntityLiving"),
        ITEM_ENTITY("uz", "net/minecraft/entity/item/EntityItem"),
        TNT_PRIMED("vj", "net/minecraft/entity/item/EntityTNTPrimed"),
        AABB("aug", "net/minecraft/util/AxisAlignedBB"),
        VECTOR("aui", "net/minecraft/util/Vec3"),
        /**
         * Same names as KEYBINDING; reachable only by constant, since name lookups stop at the
         * earlier entry.
         */
        KEY_BINDING("avb", "net/minecraft/client/settings/KeyBinding"),
        ITEM_STACK("zx", "net/minecraft/item/ItemStack"),
        FISHING_ROD("zq", "net/minecraft/item/ItemFishingRod"),
        USE_ACTION("aba", "net/minecraft/item/EnumAction"),
        HIT_RESULT("auh", "net/minecraft/util/MovingObjectPosition"),
        HIT_TYPE("auh$a", "net/minecraft/util/MovingObjectPosition$MovingObjectType"),
        BLOCK_POS("cj", "net/minecraft/util/BlockPos"),
        BLOCK_STATE("alz", "net/minecraft/block/state/IBlockState"),
        BLOCK_ACCESS("adq", "net/minecraft/world/IBlockAccess"),
        BLOCK("afh", "net/minecraft/block/Block"),
        MATERIAL("arm", "net/minecraft/block/material/Material"),
        WORLD_BORDER("ams", "net/minecraft/world/border/WorldBorder"),
        ITEM("zw", "net/minecraft/item/Item"),
        ITEM_BLOCK("yo", "net/minecraft/item/ItemBlock"),
        ITEM_POTION("aai", "net/minecraft/item/ItemPotion"),
        POTION_HELPER("abe", "net/minecraft/potion/PotionHelper"),
        NBT_COMPOUND("dn", "net/minecraft/nbt/NBTTagCompound"),
        /**
         * RENDERER_LIVING_ENTITY below repeats this pair; name lookups stop here.
         */
        LIVING_RENDERER("bjl", "net/minecraft/client/renderer/entity/RendererLivingEntity"),
        WORLD_PROVIDER_SURFACE("ano", "net/minecraft/world/WorldProviderSurface"),
        WORLD_CLIENT("bdb", "net/minecraft/client/multiplayer/WorldClient"),
        WORLD_CHUNK_MANAGER("aec", "net/minecraft/world/biome/WorldChunkManager"),
        WORLD_RENDERER("bfd", "net/minecraft/client/renderer/WorldRenderer"),
        RENDER_MANAGER("biu", "net/minecraft/client/renderer/entity/RenderManager"),
        CAMERA_FRUSTUM("bia", "net/minecraft/client/renderer/culling/ICamera"),
        FONT_RENDERER("avn", "net/minecraft/client/gui/FontRenderer"),
        ACTIVE_RENDER_INFO("auz", "net/minecraft/client/renderer/ActiveRenderInfo"),
        SESSION("avm", "net/minecraft/util/Session"),
        DEFAULT_PLAYER_SKIN("bmz", "net/minecraft/client/resources/DefaultPlayerSkin"),
        RENDER_ENTITY_ITEM("bjf", "net/minecraft/client/renderer/entity/RenderEntityItem"),
        BAKED_MODEL("boq", "net/minecraft/client/resources/model/IBakedModel"),
        ITEM_CAMERA_TRANSFORMS("bgr", "net/minecraft/client/renderer/block/model/ItemCameraTransforms"),
        ITEM_CAMERA_TRANSFORM_TYPE("bgr$b", "net/minecraft/client/renderer/block/model/ItemCameraTransforms$TransformType"),
        ITEM_TRANSFORM("bgq", "net/minecraft/client/renderer/block/model/ItemTransformVec3f"),
        BAKED_QUAD("bgg", "net/minecraft/client/renderer/block/model/BakedQuad"),
        FACING("cq", "net/minecraft/util/EnumFacing"),
        TEXTURE_ATLAS_SPRITE("bmi", "net/minecraft/client/renderer/texture/TextureAtlasSprite"),
        ATTRIBUTE("qb", "net/minecraft/entity/ai/attributes/IAttribute"),
        ATTRIBUTE_INSTANCE("qc", "net/minecraft/entity/ai/attributes/IAttributeInstance"),
        ATTRIBUTE_MODIFIER("qd", "net/minecraft/entity/ai/attributes/AttributeModifier"),
        SHARED_ATTRIBUTES("vy", "net/minecraft/entity/SharedMonsterAttributes"),
        BOW_ITEM("yt", "net/minecraft/item/ItemBow"),
        GL_STATE_MANAGER("bfl", "net/minecraft/client/renderer/GlStateManager"),
        POTION("pe", "net/minecraft/potion/Potion"),
        WORLD_PROVIDER("anm", "net/minecraft/world/WorldProvider"),

        /**
         * The NOTCH name has no package part. resolve passes it to Class.forName as it stands, so
         * under NOTCH the loader is asked for that bare name.
         */
        CHAT_FORMATTING("a", "net/minecraft/util/EnumChatFormatting"),
        SCOREBOARD("auo", "net/minecraft/scoreboard/Scoreboard"),
        SCORE_OBJECTIVE("auk", "net/minecraft/scoreboard/ScoreObjective"),
        SCORE("aum", "net/minecraft/scoreboard/Score"),
        SCORE_PLAYER_TEAM("aul", "net/minecraft/scoreboard/ScorePlayerTeam"),
        TEAM("auq", "net/minecraft/scoreboard/Team"),
        /**
         * SERVER_CHAT_PACKET below repeats this pair; "S02PacketChat" stops at this entry.
         */
        CHAT_PACKET("fy", "net/minecraft/network/play/server/S02PacketChat"),
        INET_HANDLER("ep", "net/minecraft/network/INetHandler"),

        RENDER("biv", "net/minecraft/client/renderer/entity/Render"),
        RENDERER_LIVING_ENTITY("bjl", "net/minecraft/client/renderer/entity/RendererLivingEntity"),
        LAYER_CAPE("bkp", "net/minecraft/client/renderer/entity/layers/LayerCape"),
        RENDER_PLAYER("bln", "net/minecraft/client/renderer/entity/RenderPlayer"),
        CHAT_COMPONENT("eu", "net/minecraft/util/IChatComponent"),
        RESOURCE_LOCATION("jy", "net/minecraft/util/ResourceLocation"),

        SOUND_HANDLER("bpz", "net/minecraft/client/audio/SoundHandler"),
        SOUND("bpj", "net/minecraft/client/audio/ISound"),
        SOUND_ATTENUATION("bpj$a", "net/minecraft/client/audio/ISound$AttenuationType"),
        POSITIONED_SOUND_RECORD("bpf", "net/minecraft/client/audio/PositionedSoundRecord"),
        SOUND_MANAGER("bpx", "net/minecraft/client/audio/SoundManager"),
        SOUND_SYSTEM_STARTER("bpx$a", "net/minecraft/client/audio/SoundManager$SoundSystemStarterThread"),
        SOUND_POOL_ENTRY("bpw", "net/minecraft/client/audio/SoundPoolEntry"),
        SOUND_CATEGORY("bpg", "net/minecraft/client/audio/SoundCategory"),
        GUI_NEW_CHAT("avt", "net/minecraft/client/gui/GuiNewChat"),
        GUI_CHAT("awv", "net/minecraft/client/gui/GuiChat"),
        CHAT_LINE("ava", "net/minecraft/client/gui/ChatLine"),
        CHAT_TEXT("fa", "net/minecraft/util/ChatComponentText"),
        CHAT_SPLITTER("avu", "net/minecraft/client/gui/GuiUtilRenderComponents"),
        SERVER_CHAT_PACKET("fy", "net/minecraft/network/play/server/S02PacketChat"),
        GUI_INVENTORY("azc", "net/minecraft/client/gui/inventory/GuiInventory"),
        GUI_INGAME_MENU("axp", "net/minecraft/client/gui/GuiIngameMenu"),
        RESOURCE_PACK_REPOSITORY("bnm", "net/minecraft/client/resources/ResourcePackRepository"),
        /**
         * PACK_REPOSITORY_ENTRY below repeats this pair. "Entry" matches this entry first through
         * the "$" suffix test.
         */
        RESOURCE_PACK_ENTRY("bnm$a", "net/minecraft/client/resources/ResourcePackRepository$Entry"),
        PACK_SCREEN("azo", "net/minecraft/client/gui/GuiScreenResourcePacks"),
        PACK_LIST("azu", "net/minecraft/client/gui/GuiResourcePackList"),
        PACK_FOUND("azr", "net/minecraft/client/resources/ResourcePackListEntryFound"),
        PACK_REPOSITORY_ENTRY("bnm$a", "net/minecraft/client/resources/ResourcePackRepository$Entry"),
        SCREENSHOT_HELPER("avj", "net/minecraft/util/ScreenShotHelper"),
        FRAMEBUFFER("bfw", "net/minecraft/client/shader/Framebuffer"),
        CHAT_TRANSLATION("fb", "net/minecraft/util/ChatComponentTranslation"),
        INTEGRATED_SERVER("bpo", "net/minecraft/server/integrated/IntegratedServer"),
        /**
         * Same name under every scheme, so resolve asks for it by the full name whichever constant
         * receives the call.
         */
        MINECRAFT_SERVER("net/minecraft/server/MinecraftServer", "net/minecraft/server/MinecraftServer"),
        ENTITY_TYPES("pm", "net/minecraft/entity/EntityList"),
        GUI_LIGHTING("avc", "net/minecraft/client/renderer/RenderHelper"),
        RENDER_ITEM("bjh", "net/minecraft/client/renderer/entity/RenderItem"),
        MODEL_BIPED("bbj", "net/minecraft/client/model/ModelBiped"),
        MODEL_PLAYER("bbr", "net/minecraft/client/model/ModelPlayer"),
        MODEL_RENDERER("bct", "net/minecraft/client/model/ModelRenderer"),
        TEXTURE_MANAGER("bmj", "net/minecraft/client/renderer/texture/TextureManager"),
        ABSTRACT_TEXTURE("bly", "net/minecraft/client/renderer/texture/AbstractTexture"),
        DYNAMIC_TEXTURE("blz", "net/minecraft/client/renderer/texture/DynamicTexture"),
        DOWNLOAD_TEXTURE("bma", "net/minecraft/client/renderer/ThreadDownloadImageData"),
        RESOURCE_MANAGER("bni", "net/minecraft/client/resources/IResourceManager"),
        RESOURCE("bnh", "net/minecraft/client/resources/IResource"),
        MODEL_BASE("bbo", "net/minecraft/client/model/ModelBase"),

        MESSAGE_DESERIALIZER("en", "net/minecraft/util/MessageDeserializer"),
        CONNECTION_STATE("el", "net/minecraft/network/EnumConnectionState"),
        PACKET_DIRECTION("fg", "net/minecraft/network/EnumPacketDirection"),
        /**
         * This class lies outside the game's own packages and has the same name under every
         * scheme. gameClassMcp still finds it by its full dotted name or by "BlockedServers".
         */
        BLOCKED_SERVERS("com/mojang/patchy/BlockedServers", "com/mojang/patchy/BlockedServers"),
        /**
         * The "$" suffix test looks only at what follows the "$", so gameClassMcp("5") matches
         * this entry too. "NetworkManager$5" matches it through the simple-name test.
         */
        REMOTE_INITIALIZER("ek$5", "net/minecraft/network/NetworkManager$5"),
        /**
         * The last entry; the ';' ends the constant list before the fields.
         */
        NETWORK_MANAGER("ek", "net/minecraft/network/NetworkManager");

        /**
         * Returned only when internalName is asked for NOTCH.
         */
        private final String notch;
        /**
         * Returned for SRG, MCP and any other argument that is not NOTCH, including null.
         */
        private final String named;

        /**
         * Arguments are positional, NOTCH name first. Swapping them raises no error here; it shows
         * only when a class fails to load or the wrong one loads.
         */
        GameClass(String notch, String named) {
            this.notch = notch;
            this.named = named;
        }

        /**
         * Compares by identity and has no case per scheme, so SRG and MCP both fall through to
         * named. For example, MINECRAFT gives "net/minecraft/client/Minecraft" for SRG or MCP and
         * its NOTCH string for NOTCH. A null argument also returns named instead of throwing.
         */
        public String internalName(Mappings mappings) {
            return mappings == NOTCH ? notch : named;
        }

        /**
         * Loads the entry's class under the given scheme by replacing '/' with '.' and keeping
         * '$', so nested classes get their binary name. Passing false to Class.forName means this
         * call does not run static initializers. A null loader means the bootstrap loader. A class
         * the loader cannot find surfaces as ClassNotFoundException, which callers such as
         * gameClassMcp pass on.
         */
        public Class<?> resolve(Mappings mappings, ClassLoader loader) throws ClassNotFoundException {
            return Class.forName(internalName(mappings).replace('/', '.'), false, loader);
        }
    }

    /**
     * Each constant holds a member's name under NOTCH, SRG and MCP, and in() is the only accessor.
     * The enum records no owning class, no parameter types and no field-or-method kind. Many NOTCH
     * names, such as "a" and "b", repeat across unrelated entries, so a caller also needs the
     * class being searched and, for methods, the parameter types.
     */
    public enum Member {
        COMBINED_LIGHT("b", "func_175626_b", "getCombinedLight"),
        MODEL_AO("a", "func_178265_a", "renderModelAmbientOcclusion"),
        MODEL_STANDARD("b", "func_178258_b", "renderModelStandard"),
        /**
         * All three names are equal here, so in() returns "render" under every scheme.
         * INIT_CHANNEL, PACKET_DECODE and the other single-string entries behave the same way.
         */
        MODEL_FORGE("render", "render", "render"),
        LOAD_ATLAS("b", "func_110571_b", "loadTextureAtlas"),
        UPDATE_ANIMATIONS("d", "func_94248_c", "updateAnimations"),
        SPRITE_ANIMATION("j", "func_94219_l", "updateAnimation"),
        SAVE_OPTIONS("b", "func_74303_b", "saveOptions"),
        /**
         * One string under every scheme; nothing here checks whether the running game declares it.
         */
        SAVE_OPTIFINE_OPTIONS("saveOfOptions", "saveOfOptions", "saveOfOptions"),
        PROVIDER_FOG_COLOR("b", "func_76562_b", "getFogColor"),
        MENU_DRAW_BUTTON("a", "func_146112_a", "drawButton"),
        MENU_DRAG("b", "func_146119_b", "mouseDragged"),
        MENU_TEXTURE_RECT("b", "func_73729_b", "drawTexturedModalRect"),
        MENU_CENTER_LABEL("a", "func_73732_a", "drawCenteredString"),
        MENU_GRADIENT("a", "func_73733_a", "drawGradientRect"),
        MENU_DIRT("c", "func_146278_c", "drawBackground"),
        MENU_DRAW_LIST("a", "func_148128_a", "drawScreen"),
        MENU_FORGE_LIST_BACKGROUND("drawContainerBackground", "drawContainerBackground", "drawContainerBackground"),
        MENU_LIST_OVERLAY("c", "func_148136_c", "overlayBackground"),
        BLOCKED_HOST("isBlockedServerHostName", "isBlockedServerHostName", "isBlockedServerHostName"),
        REMOTE_CONNECT("a", "func_181124_a", "createNetworkManagerAndConnect"),
        INIT_CHANNEL("initChannel", "initChannel", "initChannel"),
        /**
         * Field and method entries sit side by side, and nothing in the enum marks which is which.
         * The caller decides whether the name is looked up as a field or as a method.
         */
        EDIT_FONT("h", "field_146211_a", "fontRendererInstance"),
        EDIT_X("a", "field_146209_f", "xPosition"),
        EDIT_Y("f", "field_146210_g", "yPosition"),
        EDIT_HEIGHT("j", "field_146219_i", "height"),
        EDIT_VALUE("k", "field_146216_j", "text"),
        EDIT_MAX("l", "field_146217_k", "maxStringLength"),
        EDIT_BORDER("n", "field_146215_m", "enableBackgroundDrawing"),
        EDIT_SCROLL("r", "field_146225_q", "lineScrollOffset"),
        /**
         * EDIT_SCROLL and EDIT_VISIBLE on the next line share the NOTCH name "r" while their SRG
         * and MCP names differ. Under NOTCH the string alone does not separate them; whether it is
         * looked up as a field or a method does.
         */
        EDIT_CURSOR("s", "field_146224_r", "cursorPosition"),
        EDIT_VISIBLE("r", "func_146176_q", "getVisible"),
        EDIT_INNER_WIDTH("p", "func_146200_o", "getWidth"),
        MENU_TEXT_BOX("g", "func_146194_f", "drawTextBox"),
        MENU_LIST_FORMAT("i", "field_181709_i", "POSITION_TEX_COLOR"),
        MENU_DIRT_TEXTURE("b", "field_110325_k", "optionsBackground"),
        MENU_BEGIN("a", "func_181668_a", "begin"),
        MENU_FLUSH("b", "func_78381_a", "draw"),
        MENU_HOVER("n", "field_146123_n", "hovered"),
        MENU_FOCUS("p", "field_146213_o", "isFocused"),
        MENU_LEFT("g", "field_148152_e", "left"),
        MENU_RIGHT("f", "field_148151_d", "right"),
        MENU_TOP("d", "field_148153_b", "top"),
        MENU_BOTTOM("e", "field_148154_c", "bottom"),
        VIEW_BUTTON_X("h", "field_146128_h", "xPosition"),
        VIEW_BUTTON_Y("i", "field_146129_i", "yPosition"),
        VIEW_BUTTON_WIDTH("f", "field_146120_f", "width"),
        VIEW_BUTTON_HEIGHT("g", "field_146121_g", "height"),
        VIEW_EFFECT_RENDERER("j", "field_71452_i", "effectRenderer"),
        VIEW_SET_WORLD_AND_LOAD_RENDERERS("a", "func_72732_a", "setWorldAndLoadRenderers"),
        VIEW_CLEAR_EFFECTS("a", "func_78870_a", "clearEffects"),
        VIEW_WORLD_TICK("c", "func_72835_b", "tick"),
        VIEW_UPDATE_ENTITIES("i", "func_72939_s", "updateEntities"),
        VIEW_SET_ENTITY_ID("d", "func_145769_d", "setEntityId"),
        VIEW_ADD_ENTITY("a", "func_73027_a", "addEntityToWorld"),
        VIEW_REMOVE_ENTITY("e", "func_73028_b", "removeEntityFromWorld"),
        VIEW_HEAD_YAW("aK", "field_70759_as", "rotationYawHead"),
        VIEW_PREV_HEAD_YAW("aL", "field_70758_at", "prevRotationYawHead"),
        VIEW_BODY_YAW("aI", "field_70761_aq", "renderYawOffset"),
        VIEW_PREV_BODY_YAW("aJ", "field_70760_ar", "prevRenderYawOffset"),
        VIEW_SWINGING("ar", "field_82175_bq", "isSwingInProgress"),
        VIEW_SWING_TICKS("as", "field_110158_av", "swingProgressInt"),
        VIEW_SET_RENDER_ENTITY("a", "func_175607_a", "setRenderViewEntity"),
        VIEW_SWING_ITEM("bw", "func_71038_i", "swingItem"),
        VIEW_GET_PLAYER_INFO_MAP("d", "func_175106_d", "getPlayerInfoMap"),
        VIEW_MC_SESSION("ae", "field_71449_j", "session"),
        VIEW_CLIENT_PAYLOAD_BUFFER("b", "func_180760_b", "getBufferData"),
        /**
         * SRG and MCP give the same string "SURVIVAL" and only NOTCH differs. SOUTH, EAT, DRINK,
         * BOW, PLAY, CLIENTBOUND and similar entries follow the same pattern.
         */
        VIEW_SURVIVAL("b", "SURVIVAL", "SURVIVAL"),
        VIEW_GAME_MODE_ID("a", "func_77148_a", "getID"),
        VIEW_PLAYER_CONTROLLER("c", "field_71442_b", "playerController"),
        VIEW_FRAMEBUFFER_MC("aF", "field_147124_at", "framebufferMc"),
        VIEW_ENTITY_RENDERER("o", "field_71460_t", "entityRenderer"),
        VIEW_LOAD_WORLD("a", "func_71403_a", "loadWorld"),
        /**
         * VIEW_RUN_GAME_LOOP, VIEW_MY_NETWORK_MANAGER and IS_SNEAKING all carry the NOTCH name
         * "av". Under NOTCH, a name is meaningful only together with the class and the kind of
         * member it is looked up as.
         */
        VIEW_RUN_GAME_LOOP("av", "func_71411_J", "runGameLoop"),
        VIEW_RENDER_VIEW_ENTITY("ad", "field_175622_Z", "renderViewEntity"),
        VIEW_MY_NETWORK_MANAGER("av", "field_71453_ak", "myNetworkManager"),
        VIEW_DIFFICULTY("az", "field_74318_M", "difficulty"),
        VIEW_GET_PROFILE("e", "func_148256_e", "getProfile"),
        VIEW_PLAYER_INFO_MAP("i", "field_147310_i", "playerInfoMap"),
        VIEW_CLIENT_WORLD_CONTROLLER("g", "field_147300_g", "clientWorldController"),
        VIEW_SET_NET_HANDLER("a", "func_150719_a", "setNetHandler"),
        VIEW_CLOSE_CHANNEL("a", "func_150718_a", "closeChannel"),
        VIEW_SET_CONNECTION_STATE("a", "func_150723_a", "setConnectionState"),
        VIEW_DIRECTION_MAPS("j", "field_179247_h", "directionMaps"),
        VIEW_READ_PACKET_DATA("a", "func_148837_a", "readPacketData"),
        VIEW_READ_VAR_INT_FROM_BUFFER("e", "func_150792_a", "readVarIntFromBuffer"),
        VIEW_WRITE_ITEM_STACK_TO_BUFFER("a", "func_150788_a", "writeItemStackToBuffer"),
        VIEW_READ_ITEM_STACK_FROM_BUFFER("i", "func_150791_c", "readItemStackFromBuffer"),
        VIEW_BIND_FRAMEBUFFER("a", "func_147610_a", "bindFramebuffer"),
        VIEW_DELETE_FRAMEBUFFER("a", "func_147608_a", "deleteFramebuffer"),
        VIEW_FRAMEBUFFER_WIDTH("c", "field_147621_c", "framebufferWidth"),
        VIEW_FRAMEBUFFER_HEIGHT("d", "field_147618_d", "framebufferHeight"),
        VIEW_GET_SEED("J", "func_72905_C", "getSeed"),
        VIEW_LOADED_ENTITY_LIST("f", "field_72996_f", "loadedEntityList"),
        VIEW_GET_DIFFICULTY("aa", "func_175659_aa", "getDifficulty"),
        VIEW_CLIENT_CHUNK_PROVIDER("b", "field_73033_b", "clientChunkProvider"),
        VIEW_CHUNK_LISTING("d", "field_73237_c", "chunkListing"),
        VIEW_X_POSITION("a", "field_76635_g", "xPosition"),
        VIEW_Z_POSITION("b", "field_76647_h", "zPosition"),
        VIEW_NO_CLIP("T", "field_70145_X", "noClip"),
        VIEW_SET_INVISIBLE("e", "func_82142_c", "setInvisible"),
        VIEW_SET_SNEAKING("c", "func_70095_a", "setSneaking"),
        VIEW_SET_POSITION_AND_ROTATION("a", "func_70080_a", "setPositionAndRotation"),
        VIEW_GET_GAME_PROFILE("cd", "func_146103_bH", "getGameProfile"),
        VIEW_CURRENT_ITEM("c", "field_70461_c", "currentItem"),
        VIEW_GET_CURRENT_GAME_TYPE("l", "func_178889_l", "getCurrentGameType"),
        VIEW_SET_CURRENT_ITEM_OR_ARMOR("c", "func_70062_b", "setCurrentItemOrArmor"),
        VIEW_GET_SCORE_OBJECTIVES("c", "func_96514_c", "getScoreObjectives"),
        VIEW_GET_SCORES("e", "func_96528_e", "getScores"),
        VIEW_GET_TEAMS("g", "func_96525_g", "getTeams"),
        VIEW_DEFAULT("b", "field_77137_b", "DEFAULT"),
        RENDER_ITEM_GLINT("a", "func_180451_a", "renderEffect"),
        RENDER_ARMOR_GLINT("a", "func_177183_a", "renderGlint"),
        SYSTEM_TIME("J", "func_71386_F", "getSystemTime"),
        GL_COLOR("c", "func_179131_c", "color"),
        /**
         * The MCP string equals the SRG one, so in(SRG) and in(MCP) return the same name;
         * FOUND_PACK_ENTRY and PACK_FORMAT do likewise.
         */
        DROPPED_ITEM_TRANSFORM("a", "func_177077_a", "func_177077_a"),
        ITEM_AGE("o", "func_174872_o", "getAge"),
        HOVER_START("a", "field_70290_d", "hoverStart"),
        ON_GROUND("C", "field_70122_E", "onGround"),
        IS_GUI_3D("c", "func_177556_c", "isGui3d"),
        GET_ITEM_CAMERA_TRANSFORMS("f", "func_177552_f", "getItemCameraTransforms"),
        GROUND_TRANSFORM("o", "field_181699_o", "ground"),
        ITEM_TRANSFORM_TRANSLATION("c", "field_178365_c", "translation"),
        ITEM_TRANSFORM_SCALE("d", "field_178363_d", "scale"),
        GET_ENTITY_ITEM("l", "func_92059_d", "getEntityItem"),
        ITEM_STACK_COLOR("a", "func_82790_a", "getColorFromItemStack"),
        GENERAL_QUADS("a", "func_177550_a", "getGeneralQuads"),
        FACE_QUADS("a", "func_177551_a", "getFaceQuads"),
        PARTICLE_TEXTURE("e", "func_177554_e", "getParticleTexture"),
        QUAD_VERTEX_DATA("a", "func_178209_a", "getVertexData"),
        QUAD_TINT_INDEX("c", "func_178211_c", "getTintIndex"),
        QUAD_FACE("d", "func_178210_d", "getFace"),
        SOUTH("d", "SOUTH", "SOUTH"),
        SPRITE_MIN_U("e", "func_94209_e", "getMinU"),
        SPRITE_MAX_U("f", "func_94212_f", "getMaxU"),
        SPRITE_MIN_V("g", "func_94206_g", "getMinV"),
        SPRITE_MAX_V("h", "func_94210_h", "getMaxV"),
        RIGHT_CLICK_DELAY("ap", "field_71467_ac", "rightClickDelayTimer"),
        GET_MINECRAFT("A", "func_71410_x", "getMinecraft"),
        SHUTDOWN_CLIENT("g", "func_71405_e", "shutdownMinecraftApplet"),
        /**
         * detect calls getDeclaredMethod with this entry's name and no parameters, and requires a
         * void return. Each of the three names must therefore name such a method declared directly
         * in the main game class under its scheme. If SRG and MCP gave the same string here,
         * detect would stop at SRG and never report MCP.
         */
        RUN_TICK("s", "func_71407_l", "runTick"),
        SHOW_SCREEN("a", "func_147108_a", "displayGuiScreen"),
        GET_FPS("ai", "func_175610_ah", "getDebugFPS"),
        SCHEDULE("a", "func_152344_a", "addScheduledTask"),
        CURRENT_SCREEN("m", "field_71462_r", "currentScreen"),
        /**
         * Member.WORLD shares its constant name with a GameClass constant, as do PLAYER, SETTINGS,
         * HIT_TYPE, RENDER_GLOBAL and WORLD_PROVIDER. Inside Member the bare name means the Member
         * constant.
         */
        WORLD("f", "field_71441_e", "theWorld"),
        PLAYER("h", "field_71439_g", "thePlayer"),
        SETTINGS("t", "field_71474_y", "gameSettings"),
        INGAME_GUI("q", "field_71456_v", "ingameGUI"),
        DISPLAY_WIDTH("d", "field_71443_c", "displayWidth"),
        DISPLAY_HEIGHT("e", "field_71440_d", "displayHeight"),
        RENDER_HUD("a", "func_175180_a", "renderGameOverlay"),
        RECORD_PLAYING("o", "field_73838_g", "recordPlaying"),
        FORGE_RENDER_RECORD_OVERLAY("renderRecordOverlay", "renderRecordOverlay", "renderRecordOverlay"),
        RENDER_BOSS_HEALTH("j", "func_73828_d", "renderBossHealth"),
        BOSS_HEALTH_SCALE("a", "field_82828_a", "healthScale"),
        BOSS_STATUS_TIME("b", "field_82826_b", "statusBarTime"),
        BOSS_NAME("c", "field_82827_c", "bossName"),
        TITLES_TIMER("w", "field_175195_w", "titlesTimer"),
        DISPLAYED_TITLE("x", "field_175201_x", "displayedTitle"),
        DISPLAYED_SUBTITLE("y", "field_175200_y", "displayedSubTitle"),
        FORGE_RENDER_TITLE("renderTitle", "renderTitle", "renderTitle"),
        SCALED_WIDTH("a", "func_78326_a", "getScaledWidth"),
        SCALED_HEIGHT("b", "func_78328_b", "getScaledHeight"),
        SCALE_FACTOR("e", "func_78325_e", "getScaleFactor"),
        PLAYER_NAME("e_", "func_70005_c_", "getName"),
        GAMMA("aJ", "field_74333_Y", "gammaSetting"),
        GET_FOOD_STATS("cl", "func_71024_bL", "getFoodStats"),
        GET_SATURATION_LEVEL("e", "func_75115_e", "getSaturationLevel"),
        GET_HELD_ITEM("bA", "func_70694_bm", "getHeldItem"),
        FOOD_HEAL_AMOUNT("h", "func_150905_g", "getHealAmount"),
        FOOD_SATURATION_MODIFIER("i", "func_150906_h", "getSaturationModifier"),
        ATTACK_ENTITY("a", "func_78764_a", "attackEntity"),
        ATTACK_WITH_ITEM("f", "func_71059_n", "attackTargetEntityWithCurrentItem"),
        SEND_USE_ITEM("a", "func_78769_a", "sendUseItem"),
        USE_ITEM_RIGHT_CLICK("a", "func_77957_a", "useItemRightClick"),
        SHOW_CROSSHAIR("b", "func_175183_b", "showCrosshair"),
        RENDER_WORLD_PASS("a", "func_175068_a", "renderWorldPass"),
        RENDER_HAND_FLAG("C", "field_175074_C", "renderHand"),
        UPDATE_CAMERA("a", "func_181560_a", "updateCameraAndRender"),
        UPDATE_RENDERER("e", "func_78464_a", "updateRenderer"),
        GET_FOV("a", "func_78481_a", "getFOVModifier"),
        HURT_CAMERA("d", "func_78482_e", "hurtCameraEffect"),
        ORIENT_CAMERA("f", "func_78467_g", "orientCamera"),
        RENDER_ENTITY_LAYERS("a", "func_177093_a", "renderLayers"),
        DO_RENDER_LAYER("a", "func_177141_a", "doRenderLayer"),
        DISABLE_RESCALE_NORMAL("C", "func_179101_C", "disableRescaleNormal"),
        POP_MATRIX("F", "func_179121_F", "popMatrix"),
        RENDER_FIRST_PERSON("a", "func_78440_a", "renderItemInFirstPerson"),
        RENDER_HELD_ITEM("a", "func_178099_a", "renderItem"),
        RENDER_HELD_MAP("a", "func_178097_a", "renderItemMap"),
        RENDER_FIRE_OVERLAY("f", "func_78442_d", "renderFireInFirstPerson"),
        RENDER_WATER_OVERLAY("e", "func_78448_c", "renderWaterOverlayTexture"),
        RENDER_IN_BLOCK_OVERLAY("a", "func_178108_a", "renderBlockInHand"),
        RENDER_PUMPKIN_OVERLAY("e", "func_180476_e", "renderPumpkinOverlay"),
        RENDER_PORTAL_OVERLAY("b", "func_180474_b", "renderPortal"),
        TRANSFORM_FIRST_PERSON("b", "func_178096_b", "transformFirstPersonItem"),
        BOW_TRANSFORM("a", "func_178098_a", "doBowTransformations"),
        DRINK_TRANSFORM("a", "func_178104_a", "performDrinking"),
        COMBINE_TEXTURES("b", "func_177142_b", "shouldCombineTextures"),
        DRAW_SELECTION("a", "func_72731_b", "drawSelectionBox"),
        SET_BRIGHTNESS("a", "func_177092_a", "setBrightness"),
        END_START_SECTION("c", "func_76318_c", "endStartSection"),
        VIEW_ENTITY("ac", "func_175606_aa", "getRenderViewEntity"),
        THIRD_PERSON("aB", "field_74320_O", "thirdPersonView"),
        MOUSE_SENSITIVITY("a", "field_74341_c", "mouseSensitivity"),
        GAME_FOCUS("w", "field_71415_G", "inGameHasFocus"),
        ATTACK_BIND("ai", "field_74312_F", "keyBindAttack"),
        SETTINGS_KEY_BINDINGS("ax", "field_74324_K", "keyBindings"),
        ALL_KEY_BINDINGS("a", "field_74516_a", "keybindArray"),
        KEY_CATEGORIES("c", "field_151473_c", "keybindSet"),
        KEY_DESCRIPTION("d", "field_74515_c", "keyDescription"),
        KEY_CATEGORY("f", "field_151471_f", "keyCategory"),
        KEY_CODE("g", "field_74512_d", "keyCode"),
        RESET_KEY_HASH("b", "func_74508_b", "resetKeyBindingArrayAndHash"),
        CONSUME_KEY_PRESS("f", "func_151468_f", "isPressed"),
        KEY_IS_DOWN("d", "func_151470_d", "isKeyDown"),
        EYE_HEIGHT("aS", "func_70047_e", "getEyeHeight"),
        IS_SLEEPING("bJ", "func_70608_bn", "isPlayerSleeping"),
        IS_SNEAKING("av", "func_70093_af", "isSneaking"),
        MOTION_X("v", "field_70159_w", "motionX"),
        MOTION_Z("x", "field_70179_y", "motionZ"),
        MOTION_Y("w", "field_70181_x", "motionY"),
        SET_VELOCITY("i", "func_70016_h", "setVelocity"),
        HANDLE_STATUS_UPDATE("a", "func_70103_a", "handleStatusUpdate"),
        HANDLE_ENTITY_VELOCITY("a", "func_147244_a", "handleEntityVelocity"),
        HANDLE_EXPLOSION("a", "func_147283_a", "handleExplosion"),
        FIRST_PERSON_RENDERER("ah", "func_175597_ag", "getItemRenderer"),
        ITEM_HAS_SUBTYPES("k", "func_77614_k", "getHasSubtypes"),
        RENDERED_STACK("d", "field_78453_b", "itemToRender"),
        ITEM_USE_COUNT("bR", "func_71052_bv", "getItemInUseCount"),
        ITEM_IN_USE("bQ", "func_71011_bu", "getItemInUse"),
        GET_ITEM("b", "func_77973_b", "getItem"),
        ITEM_USE_ACTION("m", "func_77975_n", "getItemUseAction"),
        MAX_USE_DURATION("l", "func_77988_m", "getMaxItemUseDuration"),
        SWING_PROGRESS("l", "func_70678_g", "getSwingProgress"),
        USE_EAT("b", "EAT", "EAT"),
        USE_DRINK("c", "DRINK", "DRINK"),
        USE_BLOCK("d", "BLOCK", "BLOCK"),
        USE_BOW("e", "BOW", "BOW"),
        LOADED_ENTITIES("E", "func_72910_y", "getLoadedEntityList"),
        IS_INVISIBLE_TO("f", "func_98034_c", "isInvisibleToPlayer"),
        ENTITY_TEAM("bO", "func_96124_cp", "getTeam"),
        IS_INVISIBLE("ax", "func_82150_aj", "isInvisible"),
        RAY_TRACE_BLOCKS("a", "func_72933_a", "rayTraceBlocks"),
        IN_RENDER_RANGE("h", "func_145770_h", "isInRangeToRender3d"),
        TNT_FUSE("a", "field_70516_a", "fuse"),
        ENTITY_DEAD("I", "field_70128_L", "isDead"),
        ENTITY_HEIGHT("K", "field_70131_O", "height"),
        CAMERA_POSITION_OFFSET("a", "func_178804_a", "getPosition"),
        RAY_TRACE_BLOCKS_FULL("a", "func_147447_a", "rayTraceBlocks"),
        ENTITY_BOUNDS("aR", "func_174813_aQ", "getEntityBoundingBox"),
        ENTITY_ID("F", "func_145782_y", "getEntityId"),
        ENTITY_BY_ID("a", "func_73045_a", "getEntityByID"),
        ENTITY_DISTANCE("g", "func_70032_d", "getDistanceToEntity"),
        CAN_SEE_ENTITY("t", "func_70685_l", "canEntityBeSeen"),
        CURRENT_ARMOR("q", "func_82169_q", "getCurrentArmor"),
        ITEM_STACK_DISPLAY_NAME("a", "func_77653_i", "getItemStackDisplayName"),
        GET_RENDER_MANAGER("af", "func_175598_ae", "getRenderManager"),
        ENTITY_RENDER_OBJECT("a", "func_78713_a", "getEntityRenderObject"),
        RENDER_LAYERS("h", "field_177097_h", "layerRenderers"),
        GET_LOOK("d", "func_70676_i", "getLook"),
        POS_X("s", "field_70165_t", "posX"),
        POS_Y("t", "field_70163_u", "posY"),
        POS_Z("u", "field_70161_v", "posZ"),
        LAST_X("P", "field_70142_S", "lastTickPosX"),
        LAST_Y("Q", "field_70137_T", "lastTickPosY"),
        LAST_Z("R", "field_70136_U", "lastTickPosZ"),
        MIN_X("a", "field_72340_a", "minX"),
        MIN_Y("b", "field_72338_b", "minY"),
        MIN_Z("c", "field_72339_c", "minZ"),
        MAX_X("d", "field_72336_d", "maxX"),
        MAX_Y("e", "field_72337_e", "maxY"),
        MAX_Z("f", "field_72334_f", "maxZ"),
        VECTOR_X("a", "field_72450_a", "xCoord"),
        VECTOR_Y("b", "field_72448_b", "yCoord"),
        VECTOR_Z("c", "field_72449_c", "zCoord"),
        HIT_TYPE("a", "field_72313_a", "typeOfHit"),
        /**
         * BLOCK_HIT, USE_BLOCK and BLOCK_LIGHT_TYPE all give "BLOCK" under SRG and MCP, but their
         * NOTCH names are not all the same: USE_BLOCK has "d", the other two "b". Which entry to
         * use follows from the class being searched, not from a matching string.
         */
        BLOCK_HIT("b", "BLOCK", "BLOCK"),
        HIT_BLOCK_POS("a", "func_178782_a", "getBlockPos"),
        HIT_SIDE("b", "field_178784_b", "sideHit"),
        HIT_VECTOR("c", "field_72307_f", "hitVec"),
        FACING_OFFSET_X("g", "func_82601_c", "getFrontOffsetX"),
        FACING_OFFSET_Y("h", "func_96559_d", "getFrontOffsetY"),
        FACING_OFFSET_Z("i", "func_82599_e", "getFrontOffsetZ"),
        PICK_BLOCK("az", "func_147112_ai", "middleClickMouse"),
        CHUNK_HEIGHT("b", "func_76611_b", "getHeightValue"),
        CHUNK_STATE("g", "func_177435_g", "getBlockState"),
        BLOCK_MAP_COLOR("g", "func_180659_g", "getMapColor"),
        MAP_COLOR_RGB("L", "field_76291_p", "colorValue"),
        MAP_COLOR_AIR("b", "field_151660_b", "airColor"),
        /**
         * GET_WORLD_TIME further down repeats all three names, so the two entries are
         * interchangeable.
         */
        WORLD_TIME("L", "func_72820_D", "getWorldTime"),
        BIOME_COLOR("ai", "field_76790_z", "color"),
        MARK_BLOCKS_FOR_UPDATE("b", "func_72725_b", "markBlocksForUpdate"),
        CHUNK_AT("a", "func_72964_e", "getChunkFromChunkCoords"),
        CHUNK_TOP_SECTION("g", "func_76625_h", "getTopFilledSegment"),
        CHUNK_BLOCK("a", "func_177438_a", "getBlock"),
        CHUNK_LIGHT("a", "func_177413_a", "getLightFor"),
        AIR_BLOCK("a", "field_150350_a", "air"),
        BLOCK_LIGHT_TYPE("b", "BLOCK", "BLOCK"),
        SKY_LIGHT_TYPE("a", "SKY", "SKY"),
        MUTABLE_POS_SET("c", "func_181079_c", "set"),
        GROUND_SPAWN_TYPE("a", "ON_GROUND", "ON_GROUND"),
        CAN_SPAWN_AT("a", "func_180267_a", "canCreatureTypeSpawnAtLocation"),
        SKY_LIGHT_SUBTRACTED("ab", "func_175657_ab", "getSkylightSubtracted"),
        PROVIDER_HAS_NO_SKY("o", "func_177495_o", "getHasNoSky"),
        BLOCK_STATE_AT("p", "func_180495_p", "getBlockState"),
        STATE_BLOCK("c", "func_177230_c", "getBlock"),
        GET_WORLD_BORDER("af", "func_175723_af", "getWorldBorder"),
        BORDER_CONTAINS("a", "func_177746_a", "contains"),
        BLOCK_MATERIAL("t", "func_149688_o", "getMaterial"),
        AIR_MATERIAL("a", "field_151579_a", "air"),
        SET_BLOCK_BOUNDS("a", "func_180654_a", "setBlockBoundsBasedOnState"),
        BLOCK_MIN_X("B", "field_149759_B", "minX"),
        BLOCK_MIN_Y("C", "field_149760_C", "minY"),
        BLOCK_MIN_Z("D", "field_149754_D", "minZ"),
        BLOCK_MAX_X("E", "field_149755_E", "maxX"),
        BLOCK_MAX_Y("F", "field_149756_F", "maxY"),
        BLOCK_MAX_Z("G", "field_149757_G", "maxZ"),
        SELECTED_BOUNDS("b", "func_180646_a", "getSelectedBoundingBox"),
        GET_PACK_REPOSITORY("R", "func_110438_M", "getResourcePackRepository"),
        GET_SELECTED_PACKS("c", "func_110613_c", "getRepositoryEntries"),
        GET_SERVER_PACK("e", "func_148530_e", "getResourcePackInstance"),
        PACK_ENTRY_NAME("d", "func_110515_d", "getResourcePackName"),
        PACK_ENTRY_DESCRIPTION("e", "func_110519_e", "getTexturePackDescription"),
        PACK_ENTRY_ICON("e", "field_110522_e", "texturePackIcon"),
        MOUSE_OVER("s", "field_71476_x", "objectMouseOver"),
        ENTITY_HIT("c", "ENTITY", "ENTITY"),
        HIT_ENTITY("d", "field_72308_g", "entityHit"),
        BLOCK_LOCALIZED_NAME("f", "func_149732_F", "getLocalizedName"),
        BLOCK_REGISTRY("c", "field_149771_c", "blockRegistry"),
        BLOCK_POS_X("n", "func_177958_n", "getX"),
        BLOCK_POS_Y("o", "func_177956_o", "getY"),
        BLOCK_POS_Z("p", "func_177952_p", "getZ"),
        IS_BLOCK_LOADED("e", "func_175667_e", "isBlockLoaded"),
        BLOCK_LIGHT("k", "func_175699_k", "getLight"),
        MATERIAL_TOOL_NOT_REQUIRED("l", "func_76229_l", "isToolNotRequired"),
        HELD_ITEM_CAN_HARVEST("b", "func_146025_b", "canHeldItemHarvest"),
        BLOCK_HARDNESS("g", "func_176195_g", "getBlockHardness"),
        RELATIVE_BLOCK_HARDNESS("a", "func_180647_a", "getPlayerRelativeBlockHardness"),
        CAPABILITIES_CREATIVE("d", "field_75098_d", "isCreativeMode"),
        IS_SPECTATOR("v", "func_175149_v", "isSpectator"),
        ENTITY_MAX_HEALTH("bu", "func_110138_aP", "getMaxHealth"),
        HORSE_JUMP_STRENGTH("cF", "func_110215_cj", "getHorseJumpStrength"),
        DRAW_WORLD_BACKGROUND("b_", "func_146270_b", "drawWorldBackground"),
        UPDATE_ACTIVE_POTION_EFFECTS("a", "func_175378_g", "updateActivePotionEffects"),
        RENDER_ITEM_TOOLTIP("a", "func_146285_a", "renderToolTip"),
        DRAW_HOVERING_TEXT("a", "func_146283_a", "drawHoveringText"),
        CONTAINER_LEFT("i", "field_147003_i", "guiLeft"),
        CONTAINER_WIDTH("f", "field_146999_f", "xSize"),
        DRAW_INVENTORY_EFFECTS("u", "field_147045_u", "hasActivePotionEffects"),
        MOUSE_XY_CHANGE("c", "func_74374_c", "mouseXYChange"),
        GRAB_CURSOR("a", "func_74372_a", "grabMouseCursor"),
        DELTA_X("a", "field_74377_a", "deltaX"),
        DELTA_Y("b", "field_74375_b", "deltaY"),
        INIT_GUI("b", "func_73866_w_", "initGui"),
        TITLE_PANORAMA("c", "func_73971_c", "renderSkybox"),
        TITLE_BUTTON_ID("k", "field_146127_k", "id"),
        LOADING_PROGRESS("a", "func_73718_a", "setLoadingProgress"),
        UPDATE_DISPLAY("h", "func_175601_h", "updateDisplay"),
        BUTTON_ACTION("a", "func_146284_a", "actionPerformed"),
        BUTTON_LIST("n", "field_146292_n", "buttonList"),
        BUTTON_LABEL("j", "field_146126_j", "displayString"),
        BUTTON_ENABLED("l", "field_146124_l", "enabled"),
        SCREEN_WIDTH("l", "field_146294_l", "width"),
        SCREEN_HEIGHT("m", "field_146295_m", "height"),
        GUI_SCALE("aL", "field_74335_Z", "guiScale"),
        SET_WORLD_AND_RESOLUTION("a", "func_146280_a", "setWorldAndResolution"),
        SCREEN_RESIZE("b", "func_175273_b", "onResize"),
        SETUP_OVERLAY_RENDERING("j", "func_78478_c", "setupOverlayRendering"),
        DRAW_SCREEN("a", "func_73863_a", "drawScreen"),
        MOUSE_CLICKED("a", "func_73864_a", "mouseClicked"),
        MOUSE_RELEASED("b", "func_146286_b", "mouseReleased"),
        KEY_TYPED("a", "func_73869_a", "keyTyped"),
        HANDLE_MOUSE_INPUT("k", "func_146274_d", "handleMouseInput"),
        GUI_CLOSED("m", "func_146281_b", "onGuiClosed"),
        PAUSES_GAME("d", "func_73868_f", "doesGuiPauseGame"),
        HANDLE_SCREEN_INPUT("p", "func_146269_k", "handleInput"),
        SCREEN_FONT("q", "field_146289_q", "fontRendererObj"),
        SLOT_AT_POSITION("c", "func_146975_c", "getSlotAtPosition"),
        SLOT_STACK("d", "func_75211_c", "getStack"),
        /**
         * INVENTORY_CURSOR_STACK further down repeats all three names.
         */
        CURSOR_STACK("p", "func_70445_o", "getItemStack"),
        KEY_BIND_SPRINT("ae", "field_151444_V", "keyBindSprint"),
        KEY_BIND_SNEAK("ad", "field_74311_E", "keyBindSneak"),
        KEY_PRESSED("h", "field_74513_e", "pressed"),
        ROTATION_YAW("y", "field_70177_z", "rotationYaw"),
        CAPABILITIES_FIELD("bA", "field_71075_bZ", "capabilities"),
        CAPABILITIES_FLYING("b", "field_75100_b", "isFlying"),
        CAPABILITIES_FLY_SPEED("f", "field_75096_f", "flySpeed"),
        PLAYER_INVENTORY_FIELD("bi", "field_71071_by", "inventory"),
        ARMOR_INVENTORY("b", "field_70460_b", "armorInventory"),
        GET_UNIQUE_ID("aK", "func_110124_au", "getUniqueID"),
        GET_POSITION("c", "func_180425_c", "getPosition"),
        ITEM_DAMAGE("f", "field_77991_e", "itemDamage"),
        ITEM_MAX_DAMAGE("j", "func_77958_k", "getMaxDamage"),
        ITEM_DISPLAY_NAME("q", "func_82833_r", "getDisplayName"),
        ACTIVE_POTIONS("bl", "func_70651_bq", "getActivePotionEffects"),
        POTION_ID("a", "func_76456_a", "getPotionID"),
        POTION_DURATION("b", "func_76459_b", "getDuration"),
        POTION_AMPLIFIER("c", "func_76458_c", "getAmplifier"),
        GET_BIOME("b", "func_180494_b", "getBiomeGenForCoords"),
        BIOME_NAME("ah", "field_76791_y", "biomeName"),
        GET_NET_HANDLER("u", "func_147114_u", "getNetHandler"),
        GET_PLAYER_INFO("a", "func_175102_a", "getPlayerInfo"),
        GET_RESPONSE_TIME("c", "func_178853_c", "getResponseTime"),
        GET_CURRENT_SERVER_DATA("D", "func_147104_D", "getCurrentServerData"),
        IS_SINGLEPLAYER("F", "func_71356_B", "isSingleplayer"),
        SERVER_IP("b", "field_78845_b", "serverIP"),
        MAIN_INVENTORY("a", "field_70462_a", "mainInventory"),
        STACK_SIZE("b", "field_77994_a", "stackSize"),
        ITEM_REGISTRY("e", "field_150901_e", "itemRegistry"),
        ITEM_ID("b", "func_150891_b", "getIdFromItem"),
        GUI_ITEM_RENDERER("ag", "func_175599_af", "getRenderItem"),
        GUI_ITEM_DRAW("b", "func_180450_b", "renderItemAndEffectIntoGUI"),
        GUI_ITEM_LIGHTING("c", "func_74520_c", "enableGUIStandardItemLighting"),
        BLOCK_ITEM_FORM("a", "func_150898_a", "getItemFromBlock"),
        BLOCK_PICK_ITEM("c", "func_180665_b", "getItem"),
        BLOCK_PICK_DAMAGE("j", "func_176222_j", "getDamageValue"),
        ENTITY_TYPE_ID("a", "func_75619_a", "getEntityID"),
        ENTITY_EGGS("a", "field_75627_a", "entityEggs"),
        ITEM_BY_NAME("d", "func_111206_d", "getByNameOrId"),
        ITEM_BY_ID("b", "func_150899_d", "getItemById"),
        REGISTRY_NAME("c", "func_177774_c", "getNameForObject"),
        STACK_METADATA("i", "func_77960_j", "getMetadata"),
        STACK_TAG("o", "func_77978_p", "getTagCompound"),
        NBT_HAS_TYPED_KEY("b", "func_150297_b", "hasKey"),
        IS_SPLASH_POTION("f", "func_77831_g", "isSplash"),
        STACK_POTION_EFFECTS("h", "func_77832_l", "getEffects"),
        METADATA_POTION_EFFECTS("b", "func_77917_b", "getPotionEffects"),
        /**
         * Same three names as CURSOR_STACK.
         */
        INVENTORY_CURSOR_STACK("p", "func_70445_o", "getItemStack"),
        WORLD_SCOREBOARD("Z", "func_96441_U", "getScoreboard"),
        DISPLAY_SLOT_OBJECTIVE("a", "func_96539_a", "getObjectiveInDisplaySlot"),
        ITEM_HAS_EFFECT("f", "func_77636_d", "hasEffect"),
        HURT_TIME("au", "field_70737_aN", "hurtTime"),
        /**
         * Same three names as WORLD_TIME.
         */
        GET_WORLD_TIME("L", "func_72820_D", "getWorldTime"),
        /**
         * WORLD_PROVIDER below repeats all three names. That entry also shares its constant name
         * with GameClass.WORLD_PROVIDER.
         */
        WORLD_PROVIDER_FIELD("t", "field_73011_w", "provider"),
        GET_CELESTIAL_ANGLE("c", "func_72826_c", "getCelestialAngle"),
        CALCULATE_CELESTIAL_ANGLE("a", "func_76563_a", "calculateCelestialAngle"),
        GET_HORIZON("X", "func_72919_O", "getHorizon"),
        GET_RAIN_STRENGTH("j", "func_72867_j", "getRainStrength"),
        GET_THUNDER_STRENGTH("h", "func_72819_i", "getThunderStrength"),
        RENDER_PRECIPITATION("c", "func_78474_d", "renderRainSnow"),
        UPDATE_FOG_COLOR("i", "func_78466_h", "updateFogColor"),
        RENDER_SKY("a", "func_174976_a", "renderSky"),
        GET_SKY_COLOR("a", "func_72833_a", "getSkyColor"),
        GET_CLOUD_COLOUR("e", "func_72824_f", "getCloudColour"),
        GET_SUN_BRIGHTNESS("b", "func_72971_b", "getSunBrightness"),
        BIOME_CAN_RAIN("e", "func_76738_d", "canRain"),
        GET_TEMPERATURE_AT_HEIGHT("a", "func_76939_a", "getTemperatureAtHeight"),
        VERTEX_COLOR("a", "func_181666_a", "color"),
        SET_ANGLES("c", "func_70082_c", "setAngles"),
        ROTATION_PITCH("z", "field_70125_A", "rotationPitch"),
        PREV_ROTATION_YAW("A", "field_70126_B", "prevRotationYaw"),
        PREV_ROTATION_PITCH("B", "field_70127_C", "prevRotationPitch"),
        DEBUG_CAMERA("aH", "field_74325_U", "debugCamEnable"),
        RENDER_HAND("b", "func_78476_b", "renderHand"),
        RENDER_ENTITIES("a", "func_180446_a", "renderEntities"),
        CACHE_ACTIVE_RENDER_INFO("a", "func_180597_a", "cacheActiveRenderInfo"),
        GET_VIEW_VECTOR("a", "func_174962_a", "getViewVector"),
        SETUP_TERRAIN("a", "func_174970_a", "setupTerrain"),
        RENDER_GLOBAL("g", "field_71438_f", "renderGlobal"),
        INVALIDATE_TERRAIN("m", "func_174979_m", "setDisplayListEntitiesDirty"),
        UPDATE_RENDER_INFO("a", "func_74583_a", "updateRenderInfo"),
        PLAYER_FOV("o", "func_175156_o", "getFovModifier"),
        UPDATE_PLAYER_FOV("l", "func_78477_e", "updateFovModifierHand"),
        CURRENT_PLAYER_FOV("x", "field_78507_R", "fovModifierHand"),
        FOV_SETTING("aI", "field_74334_X", "fovSetting"),
        WALK_SPEED("b", "func_75094_b", "getWalkSpeed"),
        MOVEMENT_SPEED_ATTRIBUTE("d", "field_111263_d", "movementSpeed"),
        ENTITY_ATTRIBUTE("a", "func_110148_a", "getEntityAttribute"),
        ATTRIBUTE_BASE_VALUE("b", "func_111125_b", "getBaseValue"),
        ATTRIBUTE_VALUE("e", "func_111126_e", "getAttributeValue"),
        GET_MODIFIER("a", "func_111127_a", "getModifier"),
        MODIFIER_OPERATION("c", "func_111169_c", "getOperation"),
        MODIFIER_AMOUNT("d", "func_111164_d", "getAmount"),
        ITEM_USE_DURATION("bT", "func_71057_bx", "getItemInUseDuration"),
        SETUP_FOG("a", "func_78468_a", "setupFog"),
        CLOUD_FOG("B", "field_78500_U", "cloudFog"),
        VIEWPOINT_BLOCK("a", "func_180786_a", "getBlockAtEntityViewpoint"),
        /**
         * Same three names as WORLD_PROVIDER_FIELD.
         */
        WORLD_PROVIDER("t", "field_73011_w", "provider"),
        SHOW_DIMENSION_FOG("b", "func_76568_b", "doesXZShowFog"),
        IS_POTION_ACTIVE("a", "func_70644_a", "isPotionActive"),
        BLINDNESS_POTION("q", "field_76440_q", "blindness"),
        WATER_MATERIAL("h", "field_151586_h", "water"),
        LAVA_MATERIAL("i", "field_151587_i", "lava"),
        SET_FOG_MODE("d", "func_179093_d", "setFog"),
        SET_FOG_DENSITY("a", "func_179095_a", "setFogDensity"),
        SET_FOG_START("b", "func_179102_b", "setFogStart"),
        SET_FOG_END("c", "func_179153_c", "setFogEnd"),
        CLEAR_COLOR("a", "func_179082_a", "clearColor"),
        ADD_EFFECT("a", "func_78873_a", "addEffect"),
        SPAWN_EFFECT_PARTICLE("a", "func_178927_a", "spawnEffectParticle"),
        RENDER_PARTICLES("a", "func_78874_a", "renderParticles"),
        RENDER_LIT_PARTICLES("b", "func_78872_b", "renderLitParticles"),
        RENDER_PARTICLE("a", "func_180434_a", "renderParticle"),
        FX_LAYERS("c", "field_78876_b", "fxLayers"),
        FX_LAYER("a", "func_70537_b", "getFXLayer"),
        FX_ALPHA("j", "func_174838_j", "getAlpha"),
        PARTICLE_SCALE("h", "field_70544_f", "particleScale"),
        PARTICLE_RED("ar", "field_70552_h", "particleRed"),
        PARTICLE_GREEN("as", "field_70553_i", "particleGreen"),
        PARTICLE_BLUE("at", "field_70551_j", "particleBlue"),
        ON_CRITICAL_HIT("b", "func_71009_b", "onCriticalHit"),
        ON_ENCHANTMENT_CRITICAL("c", "func_71047_c", "onEnchantmentCritical"),
        UPDATE_POTION_EFFECTS("bi", "func_70679_bo", "updatePotionEffects"),
        ASSIGN_WATCHED("a", "func_75687_a", "updateWatchedObjectsFromList"),
        WATCHED_ID("a", "func_75672_a", "getDataValueId"),
        WATCHED_VALUE("b", "func_75669_b", "getObject"),
        ENTITY_TRACKER("H", "func_70096_w", "getDataWatcher"),
        ABSORPTION("bN", "func_110139_bj", "getAbsorptionAmount"),
        SCORE_RENDER_TYPE("e", "func_178766_e", "getRenderType"),
        OBJECTIVE_ID("b", "func_96679_b", "getName"),
        HAS_SCORE("b", "func_178819_b", "entityHasObjective"),
        GET_SCORE("c", "func_96529_a", "getValueFromObjective"),
        WATCHABLE_INT("c", "func_75679_c", "getWatchableObjectInt"),
        TEAM_CHAT_FORMAT("l", "func_178775_l", "getChatFormat"),
        /**
         * CHAT_FORMAT_COLOR_INDEX further down repeats all three names.
         */
        CHAT_COLOR_INDEX("b", "func_175746_b", "getColorIndex"),
        RENDER_SCOREBOARD("a", "func_180475_a", "renderScoreboard"),
        OBJECTIVE_SCOREBOARD("a", "func_96682_a", "getScoreboard"),
        OBJECTIVE_DISPLAY_NAME("d", "func_96678_d", "getDisplayName"),
        SORTED_SCORES("i", "func_96534_i", "getSortedScores"),
        SCORE_PLAYER_NAME("e", "func_96653_e", "getPlayerName"),
        SCORE_POINTS("c", "func_96652_c", "getScorePoints"),
        PLAYERS_TEAM("h", "func_96509_i", "getPlayersTeam"),
        FORMAT_PLAYER_NAME("a", "func_96667_a", "formatPlayerName"),
        /**
         * HANDLE_CHAT further down repeats all three names.
         */
        HANDLE_CHAT_PACKET("a", "func_147251_a", "handleChat"),
        CHECK_PACKET_THREAD("a", "func_180031_a", "checkThreadAndEnqueue"),
        CHAT_PACKET_COMPONENT("a", "func_148915_c", "getChatComponent"),
        CHAT_PACKET_TYPE("c", "func_179841_c", "getType"),
        SEND_CHAT_MESSAGE("e", "func_71165_d", "sendChatMessage"),
        CHAT_FORMAT_COLOR_INDEX("b", "func_175746_b", "getColorIndex"),
        RENDER_NAME("b", "func_177067_a", "renderName"),
        DEPTH_MASK("a", "func_179132_a", "depthMask"),
        ENABLE_DEPTH("j", "func_179126_j", "enableDepth"),
        WORLD_PLAYER_BY_UUID("b", "func_152378_a", "getPlayerEntityByUUID"),
        PLAYER_INFO_GAME_TYPE("b", "func_178848_b", "getGameType"),
        SPECTATOR_GAME_TYPE("e", "SPECTATOR", "SPECTATOR"),
        CAN_RENDER_NAME("a", "func_177070_b", "canRenderName"),
        RENDER_LIVING_LABEL("a", "func_147906_a", "renderLivingLabel"),
        RENDER_OFFSET_LIVING_LABEL("a", "func_177069_a", "renderOffsetLivingLabel"),
        DISABLE_LIGHTING("f", "func_179140_f", "disableLighting"),
        DRAW_STRING("a", "func_78276_b", "drawString"),
        /**
         * Shares the MCP name "drawString" with DRAW_STRING but not its SRG name. Under MCP the
         * two strings are identical and only parameter types can separate them; under SRG the
         * strings already differ.
         */
        DRAW_STRING_WITH_SHADOW_FLAG("a", "func_175065_a", "drawString"),
        GET_SESSION("L", "func_110432_I", "getSession"),
        GET_SESSION_SERVICE("aa", "func_152347_ac", "getSessionService"),
        SESSION_PROFILE("e", "func_148256_e", "getProfile"),
        SESSION_TYPE("f", "func_152428_f", "getSessionType"),
        SESSION_TOKEN("d", "func_148254_d", "getToken"),
        SESSION_USERNAME("c", "func_111285_a", "getUsername"),
        FONT_RENDER_STRING("b", "func_180455_b", "renderString"),
        PLAYER_INFO_PROFILE("a", "func_178845_a", "getGameProfile"),
        PLAYER_INFO_SKIN("g", "func_178837_g", "getLocationSkin"),
        PLAYER_INFO_SKIN_TYPE("f", "func_178851_f", "getSkinType"),
        DEFAULT_SKIN("a", "func_177334_a", "getDefaultSkin"),
        DEFAULT_SKIN_TYPE("b", "func_177332_b", "getSkinType"),
        TAB_PLAYER_NAME("a", "func_175243_a", "getPlayerName"),
        RENDER_PLAYER_LIST("a", "func_175249_a", "renderPlayerlist"),
        DRAW_TAB_PING("a", "func_175245_a", "drawPing"),
        TAB_HEADER("i", "field_175256_i", "header"),
        TAB_FOOTER("h", "field_175255_h", "footer"),
        /**
         * DRAW_RECT further down repeats all three names.
         */
        DRAW_GUI_RECT("a", "func_73734_a", "drawRect"),
        MINECRAFT_FONT("k", "field_71466_p", "fontRendererObj"),
        STRING_WIDTH("a", "func_78256_a", "getStringWidth"),
        EMOTE_ANGLES("a", "func_78087_a", "setRotationAngles"),
        EMOTE_HEAD("e", "field_78116_c", "bipedHead"),
        EMOTE_RIGHT_ARM("h", "field_178723_h", "bipedRightArm"),
        EMOTE_LEFT_ARM("i", "field_178724_i", "bipedLeftArm"),
        EMOTE_RIGHT_LEG("j", "field_178721_j", "bipedRightLeg"),
        EMOTE_LEFT_LEG("k", "field_178722_k", "bipedLeftLeg"),
        EMOTE_FORWARD("Y", "field_74351_w", "keyBindForward"),
        EMOTE_LEFT("Z", "field_74370_x", "keyBindLeft"),
        EMOTE_BACK("aa", "field_74368_y", "keyBindBack"),
        EMOTE_RIGHT("ab", "field_74366_z", "keyBindRight"),
        EMOTE_JUMP("ac", "field_74314_A", "keyBindJump"),
        MODEL_RENDER("a", "func_78088_a", "render"),
        MODEL_PART_RENDER("a", "func_78785_a", "render"),
        MODEL_RIGHT_ARM("a", "func_178725_a", "renderRightArm"),
        MODEL_LEFT_ARM("b", "func_178726_b", "renderLeftArm"),
        MODEL_HAT("f", "field_178720_f", "bipedHeadwear"),
        MODEL_JACKET("v", "field_178730_v", "bipedBodyWear"),
        MODEL_LEFT_SLEEVE("a", "field_178734_a", "bipedLeftArmwear"),
        MODEL_RIGHT_SLEEVE("b", "field_178732_b", "bipedRightArmwear"),
        MODEL_LEFT_PANTS("c", "field_178733_c", "bipedLeftLegwear"),
        MODEL_RIGHT_PANTS("d", "field_178731_d", "bipedRightLegwear"),
        MODEL_SLIM_ARMS("y", "field_178735_y", "smallArms"),
        MODEL_PART_HIDDEN("k", "field_78807_k", "isHidden"),
        MODEL_PART_VISIBLE("j", "field_78806_j", "showModel"),
        MODEL_PART_CHILDREN("m", "field_78805_m", "childModels"),
        MODEL_OFFSET_X("o", "field_82906_o", "offsetX"),
        MODEL_OFFSET_Y("p", "field_82908_p", "offsetY"),
        MODEL_OFFSET_Z("q", "field_82907_q", "offsetZ"),
        MODEL_PIVOT_X("c", "field_78800_c", "rotationPointX"),
        MODEL_PIVOT_Y("d", "field_78797_d", "rotationPointY"),
        MODEL_PIVOT_Z("e", "field_78798_e", "rotationPointZ"),
        MODEL_ROTATION_X("f", "field_78795_f", "rotateAngleX"),
        MODEL_ROTATION_Y("g", "field_78796_g", "rotateAngleY"),
        MODEL_ROTATION_Z("h", "field_78808_h", "rotateAngleZ"),
        DISTANCE_SQUARED_TO_ENTITY("h", "func_70068_e", "getDistanceSqToEntity"),
        SKIN_LOCATION("i", "func_110306_p", "getLocationSkin"),
        BIND_GAME_TEXTURE("a", "func_110577_a", "bindTexture"),
        GET_TEXTURE_MANAGER("P", "func_110434_K", "getTextureManager"),
        GET_TEXTURE("b", "func_110581_b", "getTexture"),
        GL_TEXTURE_ID("a", "field_110553_a", "glTextureId"),
        DOWNLOAD_TEXTURE_IMAGE("l", "field_110560_d", "bufferedImage"),
        DOWNLOAD_TEXTURE_UPLOADED("n", "field_110559_g", "textureUploaded"),
        RESOURCE_RELOAD("a", "func_110549_a", "onResourceManagerReload"),
        GET_RESOURCE_MANAGER("Q", "func_110442_L", "getResourceManager"),
        GET_RESOURCE("a", "func_110536_a", "getResource"),
        RESOURCE_STREAM("b", "func_110527_b", "getInputStream"),
        PLAYER_SKIN_TYPE("l", "func_175154_l", "getSkinType"),
        DYNAMIC_PIXELS("e", "func_110565_c", "getTextureData"),
        DYNAMIC_WIDTH("g", "field_94233_j", "width"),
        DYNAMIC_HEIGHT("h", "field_94234_k", "height"),
        BIND_GL_TEXTURE("i", "func_179144_i", "bindTexture"),
        DISPLAY_NAME("f_", "func_145748_c_", "getDisplayName"),
        FORMATTED_TEXT("d", "func_150254_d", "getFormattedText"),
        HIDE_GUI("aA", "field_74319_N", "hideGUI"),
        RIDDEN_BY("l", "field_70153_n", "riddenByEntity"),
        RIDING("m", "field_70154_o", "ridingEntity"),
        DO_RENDER("a", "func_76986_a", "doRender"),
        PRE_RENDER_CALLBACK("a", "func_77041_b", "preRenderCallback"),
        ENTITY_WORLD("o", "field_70170_p", "worldObj"),
        DEATH_TIME("ax", "field_70725_aQ", "deathTime"),
        GET_SOUND_HANDLER("W", "func_147118_V", "getSoundHandler"),
        PLAY_SOUND("a", "func_147682_a", "playSound"),
        STOP_SOUND("b", "func_147683_b", "stopSound"),
        IS_SOUND_PLAYING("c", "func_147692_c", "isSoundPlaying"),
        NO_SOUND_ATTENUATION("a", "NONE", "NONE"),
        MANAGER_PLAY_SOUND("c", "func_148611_c", "playSound"),
        SOUND_LOCATION("a", "func_147650_b", "getSoundLocation"),
        SOUND_VOLUME("e", "func_147653_e", "getVolume"),
        SOUND_X("g", "func_147649_g", "getXPosF"),
        SOUND_Y("h", "func_147654_h", "getYPosF"),
        SOUND_Z("i", "func_147651_i", "getZPosF"),
        SOUND_ATTENUATION_TYPE("j", "func_147656_j", "getAttenuationType"),
        ON_CLIENT_THREAD("aJ", "func_152345_ab", "isCallingFromMinecraftThread"),
        NORMALIZED_SOUND_VOLUME("a", "func_148594_a", "getNormalizedVolume"),
        UPDATE_ALL_SOUNDS("d", "func_148605_d", "updateAllSounds"),
        SET_SOUND_CATEGORY_VOLUME("a", "func_148601_a", "setSoundCategoryVolume"),
        GET_SOUND_CATEGORY_VOLUME("a", "func_148595_a", "getSoundCategoryVolume"),
        SOUND_SYSTEM("e", "field_148620_e", "sndSystem"),
        SOUND_CHANNELS("i", "field_148630_i", "invPlayingSounds"),
        PLAYING_SOUND_ENTRIES("j", "field_148627_j", "playingSoundPoolEntries"),
        DRAW_CHAT("a", "func_146230_a", "drawChat"),
        CHAT_PRINT("a", "func_146234_a", "printChatMessageWithOptionalDeletion"),
        CHAT_SET_LINE("a", "func_146237_a", "setChatLine"),
        CHAT_CLEAR("a", "func_146231_a", "clearChatMessages"),
        CHAT_DELETE("c", "func_146242_c", "deleteChatLine"),
        CHAT_HIT("a", "func_146236_a", "getChatComponent"),
        CHAT_SCROLL("b", "func_146229_b", "scroll"),
        CHAT_RESET("d", "func_146240_d", "resetScroll"),
        CHAT_SCALE("h", "func_146244_h", "getChatScale"),
        CHAT_WIDTH("f", "func_146228_f", "getChatWidth"),
        CHAT_LINE_COUNT("i", "func_146232_i", "getLineCount"),
        HUD_CHAT("d", "func_146158_b", "getChatGUI"),
        CHAT_MESSAGES("h", "field_146252_h", "chatLines"),
        CHAT_DRAWN_LINES("i", "field_146253_i", "drawnChatLines"),
        CHAT_SCROLL_POSITION("j", "field_146250_j", "scrollPos"),
        CHAT_SCROLLED("k", "field_146251_k", "isScrolled"),
        CHAT_LINE_CONTENT("a", "func_151461_a", "getChatComponent"),
        CHAT_LINE_TICK("b", "func_74540_b", "getUpdatedCounter"),
        CHAT_LINE_ID("c", "func_74539_c", "getChatLineID"),
        CHAT_APPEND("a", "func_150257_a", "appendSibling"),
        CHAT_COPY("f", "func_150259_f", "createCopy"),
        CHAT_PLAIN_TEXT("c", "func_150260_c", "getUnformattedText"),
        CHAT_WRAP("a", "func_178908_a", "splitText"),
        CHAT_COLOURS("n", "field_74344_o", "chatColours"),
        HANDLE_CHAT("a", "func_147251_a", "handleChat"),
        PRINT_CHAT_MESSAGE("a", "func_146227_a", "printChatMessage"),
        DRAW_RECT("a", "func_73734_a", "drawRect"),
        DRAW_STRING_WITH_SHADOW("a", "func_175063_a", "drawStringWithShadow"),
        TRANSLATE_FLOAT("b", "func_179109_b", "translate"),
        RENDER_DEBUG_LEFT("a", "func_180798_a", "renderDebugInfoLeft"),
        RENDER_DEBUG_RIGHT("b", "func_175239_b", "renderDebugInfoRight"),
        GET_DEBUG_LEFT("b", "call", "call"),
        GET_DEBUG_RIGHT("c", "func_175238_c", "getDebugInfoRight"),
        FORGE_RENDER_HUD_TEXT("renderHUDText", "renderHUDText", "renderHUDText"),
        AVAILABLE_PACK_LIST("i", "field_146970_i", "availableResourcePacksList"),
        PACK_LIST_ENTRIES("f", "func_148201_l", "getList"),
        FOUND_PACK_ENTRY("j", "func_148318_i", "func_148318_i"),
        PACK_NAME("d", "func_110515_d", "getResourcePackName"),
        PACK_FORMAT("f", "func_183027_f", "func_183027_f"),
        PACK_FILE("b", "field_110523_b", "resourcePackFile"),
        SAVE_SCREENSHOT("a", "func_148260_a", "saveScreenshot"),
        SAVE_NAMED_SCREENSHOT("a", "func_148259_a", "saveScreenshot"),
        DISPATCH_KEYPRESSES("Z", "func_152348_aa", "dispatchKeypresses"),
        CHAT_TRANSLATION_KEY("i", "func_150268_i", "getKey"),
        DATA_DIRECTORY("v", "field_71412_D", "mcDataDir"),
        PROVIDER_DIMENSION("q", "func_177502_q", "getDimensionId"),
        GET_INTEGRATED_SERVER("G", "func_71401_C", "getIntegratedServer"),
        SERVER_THREAD("aa", "field_175590_aa", "serverThread"),
        WORLD_FOLDER("U", "func_71270_I", "getFolderName"),
        ENTITY_HEALTH("bn", "func_110143_aJ", "getHealth"),
        WORLD_PLAYERS("j", "field_73010_i", "playerEntities"),
        PLAYER_TEAM("bO", "func_96124_cp", "getTeam"),
        GET_NETWORK_MANAGER("a", "func_147298_b", "getNetworkManager"),
        PACKET_DECODE("decode", "decode", "decode"),
        /**
         * NOTCH differs, but SRG and MCP share "channelRead0", so in() returns the same string for
         * both.
         */
        CHANNEL_READ_PACKET("a", "channelRead0", "channelRead0"),
        NETWORK_CHANNEL("k", "field_150746_k", "channel"),
        NETWORK_LOCAL("c", "func_150731_c", "isLocalChannel"),
        PLAY_STATE("b", "PLAY", "PLAY"),
        CLIENTBOUND_DIRECTION("b", "CLIENTBOUND", "CLIENTBOUND"),
        GET_PACKET_ID("a", "func_179246_a", "getPacketId"),
        WRITE_PACKET_DATA("b", "func_148840_b", "writePacketData"),
        WRITE_VARINT("b", "func_150787_b", "writeVarIntToBuffer"),
        PAYLOAD_CHANNEL("a", "func_149169_c", "getChannelName"),
        PAYLOAD_DATA("b", "func_180735_b", "getBufferData"),
        HANDLE_CUSTOM_PAYLOAD("a", "func_147240_a", "handleCustomPayload"),
        ADD_TO_SEND_QUEUE("a", "func_147297_a", "addToSendQueue"),
        IS_CHANNEL_OPEN("g", "func_150724_d", "isChannelOpen"),
        REMOTE_ADDRESS("b", "func_74430_c", "getRemoteAddress"),
        PROCESS_PACKET("a", "func_148833_a", "processPacket"),
        /**
         * The last entry; the ';' ends the constant list before the fields.
         */
        WRITE_PACKET_STRING("a", "func_180714_a", "writeString");

        /**
         * Returned by in(NOTCH).
         */
        private final String notch;
        /**
         * Returned by in(SRG); for some entries it is the same string as mcp or notch.
         */
        private final String srg;
        /**
         * Returned by in(MCP).
         */
        private final String mcp;

        /**
         * Arguments are positional in the order NOTCH, SRG, MCP. An entry written in another order
         * returns the wrong names with no error until a lookup fails or finds another member.
         */
        Member(String notch, String srg, String mcp) {
            this.notch = notch;
            this.srg = srg;
            this.mcp = mcp;
        }

        /**
         * Returns this member's name under the given scheme; for example, RUN_TICK.in(MCP) gives
         * "runTick" and RUN_TICK.in(SRG) gives "func_71407_l".
         */
        public String in(Mappings mappings) {
            // A switch expression over an enum must cover every constant, so adding a Mappings
            // constant without a case here stops compilation. A null argument throws
            // NullPointerException, unlike GameClass.internalName, which returns its SRG/MCP name
            // for null.
            return switch (mappings) {
                case NOTCH -> notch;
                case SRG -> srg;
                case MCP -> mcp;
            };
        }
    }

    /**
     * Finds a GameClass entry by an MCP-style name and loads that class under the receiving
     * scheme. For example, NOTCH.gameClassMcp("Minecraft", loader) matches the MINECRAFT entry and
     * loads its NOTCH name. The name may be a full dotted name, a simple name, or the part after a
     * "$". Nested classes in a full name must use '$':
     * "net.minecraft.world.WorldSettings.GameType" matches nothing and throws.
     */
    public Class<?> gameClassMcp(String name, ClassLoader loader) throws ClassNotFoundException {
        // Dots become slashes so that a full name can be compared with the internal names; any '$'
        // stays as written.
        String internal = name.replace('.', '/');
        // Declaration order decides ties, since the first matching entry returns at once.
        for (GameClass entry : GameClass.values()) {
            // Always the MCP name, whichever scheme receives the call, so callers spell names the
            // MCP way even when loading under NOTCH.
            String full = entry.internalName(MCP);
            // The part after the last '/', which keeps nested parts: for GUI_SOUND_SLIDER it is
            // "GuiScreenOptionsSounds$Button".
            String simple = full.substring(full.lastIndexOf('/') + 1);
            // Three tests, first hit wins. "net.minecraft.client.Minecraft" passes the first once
            // slashed; "Minecraft" passes the second; "Button" passes the third on
            // GUI_SOUND_SLIDER because "GuiScreenOptionsSounds$Button" ends with "$Button". The
            // second test uses the raw name, so "WorldSettings$GameType" also matches exactly.
            if (full.equals(internal) || simple.equals(name) || simple.endsWith("$" + name)) {
                // Loads under this scheme, not under MCP. If that load throws
                // ClassNotFoundException, the exception leaves at once and later entries are not
                // tried.
                return entry.resolve(this, loader);
            }
        }
        // Reached only when no entry's MCP name matched. A NOTCH name passed in is never compared
        // with NOTCH names, so it ends here unless it happens to match an MCP name.
        throw new ClassNotFoundException(name);
    }

    /**
     * Picks the scheme matching the given main game class and throws if none fits. Each candidate
     * must pass two checks: the class name equals MINECRAFT under that scheme, and the class
     * itself declares a no-argument void method named RUN_TICK under that scheme. For a class
     * named net.minecraft.client.Minecraft that declares runTick(), NOTCH fails on the name and
     * SRG fails on the method lookup, so MCP is returned.
     */
    public static Mappings detect(Class<?> minecraft) {
        // Tried in declaration order. This matters because SRG and MCP share the class name and
        // only the method check splits them.
        for (Mappings mappings : values()) {
            // getName gives the dotted binary name, so the internal name is dotted too before
            // comparing. Schemes whose class name differs are skipped without reflection.
            if (!minecraft.getName().equals(GameClass.MINECRAFT.internalName(mappings).replace('/', '.')))
                continue;
            // getDeclaredMethod searches only methods declared in this class itself, not inherited
            // ones, and throws NoSuchMethodException when the name is absent. The catch turns that
            // into "try the next scheme". A method of that name with another return type is also
            // rejected.
            try {
                if (minecraft.getDeclaredMethod(Member.RUN_TICK.in(mappings)).getReturnType() == void.class)
                    return mappings;
            } catch (NoSuchMethodException ignored) {
            }
        }
        // Reached when no scheme passed both checks; the message carries the class's toString so
        // the rejected class can be seen.
        throw new IllegalArgumentException("Unsupported Minecraft 1.8.9 mappings in " + minecraft);
    }
}
