/*
 * Gives the client's render features reflective access to game classes, methods and fields, looked
 * up by name through Mappings. Each inner class resolves its handles once in its constructor,
 * which throws ReflectiveOperationException if any lookup fails, and then reads or calls them
 * through GameAccessImpl.get and invoke. The calls go either to the shared minecraft instance or
 * to objects the caller passes in. The inner classes are non-static, so they all share the
 * enclosing minecraftClass, mappings and minecraft. HealthIndicator holds its own Nametag for
 * player, settings and text access, and draws with immediate-mode GL, restoring the texture
 * binding and GL attributes it changes.
 */
package neutron.core.game;

import static org.lwjgl.opengl.GL11.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import neutron.core.mapping.Mappings;
import neutron.core.module.mods.tiertagger.TierTaggerModule;
import neutron.core.render.health.HealthDisplay;
import neutron.spi.Canvas;
import neutron.spi.port.HealthIndicatorAccess;
import neutron.spi.port.TargetHudAccess;
import neutron.spi.state.ReportedHealth;

public final class RenderAccess {
	private final Class<?> minecraftClass;
	private final Mappings mappings;

	/**
	 * Game client instance that the inner classes read for the world, player, settings, font
	 * renderer and screen state.
	 */
	private final Object minecraft;

	/**
	 * Immutable three-component vector; minus and negate always return new instances.
	 */
	public static final class Vec {
		public final double x, y, z;

		Vec(double x, double y, double z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		Vec minus(Vec o) {
			return new Vec(x - o.x, y - o.y, z - o.z);
		}

		Vec negate() {
			return new Vec(-x, -y, -z);
		}
	}

	/** Action bar text drawn with a caller-provided font renderer. */
	public final class ActionBar {
		private final Method drawString;

		public ActionBar() throws ReflectiveOperationException {
			drawString = method(type(Mappings.GameClass.FONT_RENDERER),
					Mappings.Member.DRAW_STRING_WITH_SHADOW_FLAG, String.class,
					float.class, float.class, int.class, boolean.class);
		}

		/**
		 * Uses the float-coordinate draw overload with an explicit shadow flag, passing the
		 * caller's font renderer as the receiver.
		 */
		public void drawText(Object fontRenderer, String text, float x,
				float y, int color, boolean shadow) {
			GameAccessImpl.invoke(drawString, fontRenderer, text, x, y, color, shadow);
		}
	}

	/** Title and subtitle text drawn with a caller-provided font renderer. */
	public final class Titles {
		private final Method drawString;

		public Titles() throws ReflectiveOperationException {
			drawString = method(type(Mappings.GameClass.FONT_RENDERER),
					Mappings.Member.DRAW_STRING_WITH_SHADOW_FLAG, String.class,
					float.class, float.class, int.class, boolean.class);
		}

		public void drawText(Object fontRenderer, String text, float x,
				float y, int color, boolean shadow) {
			GameAccessImpl.invoke(drawString, fontRenderer, text, x, y, color, shadow);
		}
	}

	/** Sets the enchantment glint color through the game's GL state manager. */
	public final class Glint {
		private final Method color;

		public Glint() throws ReflectiveOperationException {
			color = method(type(Mappings.GameClass.GL_STATE_MANAGER),
					Mappings.Member.GL_COLOR, float.class, float.class,
					float.class, float.class);
		}

		/**
		 * Invoked with a null receiver, so the resolved state-manager method has to be static.
		 */
		public void color(float red, float green, float blue, float alpha) {
			GameAccessImpl.invoke(color, null, red, green, blue, alpha);
		}
	}

	/** Player checks and identity for Tier Tagger nametags. */
	public final class TierTaggerName {
		private final Class<?> playerClass;
		private final Method id;

		public TierTaggerName() throws ReflectiveOperationException {
			playerClass = type(Mappings.GameClass.ENTITY_PLAYER);
			id = method(playerClass, Mappings.Member.GET_UNIQUE_ID);
		}

		/**
		 * Plain instanceof test against the resolved player class; a null entity gives false.
		 */
		public boolean isPlayer(Object entity) {
			return playerClass.isInstance(entity);
		}

		public UUID id(Object player) {
			return (UUID) GameAccessImpl.invoke(id, player);
		}
	}

	/** Player identity for Tier Tagger's tab list entries. */
	public final class TierTaggerTab {
		private final Method profile, id;

		public TierTaggerTab() throws ReflectiveOperationException {
			profile = method(type(Mappings.GameClass.PLAYER_INFO),
					Mappings.Member.PLAYER_INFO_PROFILE);
			// The id getter is looked up with getMethod on whatever type the profile accessor
			// returns, so it must be public on that type.
			id = profile.getReturnType().getMethod("getId");
		}

		public UUID id(Object playerInfo) {
			// A null profile yields a null id rather than an invoke on null.
			Object game = GameAccessImpl.invoke(profile, playerInfo);
			return game == null ? null : (UUID) GameAccessImpl.invoke(id, game);
		}
	}

	/** Health, score and texture access for health indicators and the target HUD. */
	public final class HealthIndicator
			implements TargetHudAccess, HealthDisplay.Painter {
		/**
		 * Created before the constructor body runs, so a lookup failure in Nametag also aborts
		 * HealthIndicator construction.
		 */
		public final Nametag names = new Nametag();
		private final Class<?> livingClass, mobClass, playerClass, entityClass,
				objectiveClass, scoreboardClass;
		private final Method getHealth, getMaxHealth, getAbsorption,
				getName, watchedKey, watchedValue, dataWatcher, scoreboard,
				displaySlot, renderType, scoreObjectiveName, scoreObjectiveTitle,
				scoreboardHasScore, getOrCreateScore, scoreValue,
				textWidth, livingLabel, teamOf,
				distanceTo, isSpectator, isInvisible, getSkinLocation,
				getTextureManager, bind;
		private final Field world, fontRenderer, worldPlayers;
		/**
		 * Holds health values recorded by metadata and read back by synced for entities other than
		 * the local player.
		 */
		private final ReportedHealth reported = new ReportedHealth();
		private final Method bindId;
		private final Object icons;

		/** Project a nearest-player sample into the renderer-facing Target Hud input. */
		public TargetHudAccess.Target sample(Object player, String name,
				Object skin) {
			// If the synced health is not finite (for example NaN), the objective score stands in
			// and absorption is reported as 0; score itself may still be NaN.
			float health = synced(player);
			boolean known = Float.isFinite(health);
			return new TargetHudAccess.Target(player, skin, name,
					known ? health : score(player), maximum(player),
					known ? absorption(player) : 0.0F);
		}

		/** Scan the loaded players and return the nearest match. */
		public TargetHudAccess.Target nearest(double range, boolean teammates) {
			Object level = GameAccessImpl.get(world, minecraft);
			Object local = GameAccessImpl.get(names.player, minecraft);
			// No world or no local player means no target.
			if (level == null || local == null) return null;
			Object localTeam = GameAccessImpl.invoke(teamOf, local);
			TargetHudAccess.Nearest nearest =
					new TargetHudAccess.Nearest(range, teammates);
			// The world's player field is cast to a List; each entry that is not an instance of
			// the skin getter's declaring class is skipped, so the later skin call always has a
			// valid receiver.
			for (Object candidate : (List<?>) GameAccessImpl.get(worldPlayers, level)) {
				if (!getSkinLocation.getDeclaringClass().isInstance(candidate))
					continue;
				// Team match is by identity, and a local player with no team never counts any
				// candidate as a teammate; the distance comes from the squared-distance method.
				nearest.consider(candidate,
						(String) GameAccessImpl.invoke(getName, candidate),
						(Double) GameAccessImpl.invoke(distanceTo, local, candidate),
						local == candidate,
						localTeam != null
								&& localTeam == GameAccessImpl.invoke(teamOf, candidate),
						(Boolean) GameAccessImpl.invoke(isSpectator, candidate),
						(Boolean) GameAccessImpl.invoke(isInvisible, candidate));
			}
			// Only the chosen actor has its skin resolved, which happens once after the scan.
			return nearest.actor == null ? null
					: sample(nearest.actor, nearest.name,
							GameAccessImpl.invoke(getSkinLocation, nearest.actor));
		}

		/** Draw the skin's face and its hat layer. */
		public void face(Canvas canvas, Object skin, float x, float y,
				float size) {
			// With a 64-pixel atlas, the face at (8,8) covers texture coordinates 0.125 to 0.25,
			// and the hat at (40,8) covers 0.625 to 0.75. The hat is drawn second so it sits on
			// top.
			blit(skin, 64.0F, 8, 8, 8, x, y, size);
			blit(skin, 64.0F, 40, 8, 8, x, y, size);
		}

		public void heart(Canvas canvas, HealthIndicatorAccess.Heart heart,
				float x, float y) {
			// Icons sheet is treated as 256 pixels wide with 9-pixel cells in row 0; for example
			// u=16 maps to 16/256=0.0625 through 25/256. The canvas argument is not used.
			blit(icons, 256.0F, heart.u, 0, 9, x, y, 9.0F);
		}

		public void heart(HealthIndicatorAccess.Heart step, float x, float y) {
			// Convenience overload that passes a null canvas, which the drawing path never reads.
			heart(null, step, x, y);
		}

		private void blit(Object texture, float atlas, int u, int v, int region,
				float x, float y, float size) {
			// Remembers the raw GL texture bound before the draw, so the game texture bound below
			// does not leak into later drawing.
			int previous = glGetInteger(GL_TEXTURE_BINDING_2D);
			// Saves the enable flags and the current color, which the glEnable and glColor4f calls
			// below change.
			glPushAttrib(GL_ENABLE_BIT | GL_CURRENT_BIT);
			try {
				// Binding goes through the game's texture manager, so texture is expected to be a
				// resource location such as icons or a skin.
				GameAccessImpl.invoke(bind,
						GameAccessImpl.invoke(getTextureManager, minecraft), texture);
				glEnable(GL_TEXTURE_2D);
				glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
				// Quad vertices go counter-clockwise from the top-left; texture coordinates are
				// pixel offsets divided by the atlas size.
				glBegin(GL_QUADS);
				glTexCoord2f(u / atlas, v / atlas);
				glVertex2f(x, y);
				glTexCoord2f(u / atlas, (v + region) / atlas);
				glVertex2f(x, y + size);
				glTexCoord2f((u + region) / atlas, (v + region) / atlas);
				glVertex2f(x + size, y + size);
				glTexCoord2f((u + region) / atlas, v / atlas);
				glVertex2f(x + size, y);
				glEnd();
			} finally {
				// Runs in finally, so the earlier binding and attributes come back even if the
				// bind or the draw throws.
				GameAccessImpl.invoke(bindId, null, previous);
				glPopAttrib();
			}
		}

		public void rect(float x, float y, float width, float height,
				int argb) {
			glPushAttrib(GL_ENABLE_BIT | GL_CURRENT_BIT);
			try {
				glDisable(GL_TEXTURE_2D);
				glDisable(GL_CULL_FACE);
				// Channels are unpacked from ARGB, and each byte cast keeps the low 8 bits; for
				// example 0x80FF0000 gives red 255, green 0, blue 0, alpha 128 (the unsigned shift
				// keeps alpha non-negative).
				glColor4ub((byte) (argb >> 16), (byte) (argb >> 8),
						(byte) argb, (byte) (argb >>> 24));
				glRectf(x, y, x + width, y + height);
			} finally {
				glPopAttrib();
			}
		}

		public float width(String text) {
			// The integer width from the font renderer is widened to float.
			return (Integer) GameAccessImpl.invoke(textWidth,
					GameAccessImpl.get(fontRenderer, minecraft), text);
		}

		/** Draws unshadowed text at rounded coordinates. */
		public void text(String value, float x, float y, int argb) {
			// Coordinates are rounded (10.6 becomes 11) before the int overload casts them back to
			// float.
			names.drawText(GameAccessImpl.get(fontRenderer, minecraft), value,
					Math.round(x), Math.round(y), argb, false);
		}

		public HealthIndicator() throws ReflectiveOperationException {
			livingClass = type(Mappings.GameClass.LIVING_ENTITY);
			mobClass = type(Mappings.GameClass.MOB);
			playerClass = type(Mappings.GameClass.ENTITY_PLAYER);
			entityClass = type(Mappings.GameClass.ENTITY);
			dataWatcher = method(entityClass, Mappings.Member.ENTITY_TRACKER);
			Class<?> watcherClass = type(Mappings.GameClass.WATCHABLE);
			watchedKey = method(watcherClass, Mappings.Member.WATCHED_ID);
			watchedValue = method(watcherClass, Mappings.Member.WATCHED_VALUE);
			getHealth = method(livingClass, Mappings.Member.ENTITY_HEALTH);
			getMaxHealth = method(livingClass, Mappings.Member.ENTITY_MAX_HEALTH);
			getAbsorption = method(livingClass, Mappings.Member.ABSORPTION);
			getName = method(entityClass, Mappings.Member.PLAYER_NAME);
			world = field(minecraftClass, Mappings.Member.WORLD);
			Class<?> worldClass = type(Mappings.GameClass.WORLD);
			scoreboard = method(worldClass, Mappings.Member.WORLD_SCOREBOARD);
			objectiveClass = type(Mappings.GameClass.SCORE_OBJECTIVE);
			scoreboardClass = type(Mappings.GameClass.SCOREBOARD);
			displaySlot = method(scoreboardClass,
					Mappings.Member.DISPLAY_SLOT_OBJECTIVE, int.class);
			renderType = method(objectiveClass, Mappings.Member.SCORE_RENDER_TYPE);
			scoreObjectiveName = method(objectiveClass, Mappings.Member.OBJECTIVE_ID);
			scoreObjectiveTitle = method(objectiveClass,
					Mappings.Member.OBJECTIVE_DISPLAY_NAME);
			scoreboardHasScore = method(scoreboardClass,
					Mappings.Member.HAS_SCORE, String.class, objectiveClass);
			getOrCreateScore = method(scoreboardClass,
					Mappings.Member.GET_SCORE, String.class, objectiveClass);
			scoreValue = method(type(Mappings.GameClass.SCORE),
					Mappings.Member.SCORE_POINTS);
			fontRenderer = field(minecraftClass, Mappings.Member.MINECRAFT_FONT);
			textWidth = method(type(Mappings.GameClass.FONT_RENDERER),
					Mappings.Member.STRING_WIDTH, String.class);
			// Looked up with getDeclaredMethod on the render class itself, so inherited methods
			// are not found but non-public ones are; hence setAccessible below.
			livingLabel = type(Mappings.GameClass.RENDER).getDeclaredMethod(
					Mappings.Member.RENDER_LIVING_LABEL.in(mappings), entityClass,
					String.class, double.class, double.class, double.class, int.class);
			worldPlayers = field(worldClass, Mappings.Member.WORLD_PLAYERS);
			teamOf = method(playerClass, Mappings.Member.ENTITY_TEAM);
			distanceTo = method(entityClass,
					Mappings.Member.DISTANCE_SQUARED_TO_ENTITY, entityClass);
			isSpectator = method(playerClass, Mappings.Member.IS_SPECTATOR);
			isInvisible = method(entityClass, Mappings.Member.IS_INVISIBLE);
			getSkinLocation = method(type(Mappings.GameClass.ABSTRACT_CLIENT_PLAYER),
					Mappings.Member.SKIN_LOCATION);
			getTextureManager = method(minecraftClass,
					Mappings.Member.GET_TEXTURE_MANAGER);
			Class<?> resourceClass = type(Mappings.GameClass.RESOURCE_LOCATION);
			bind = method(type(Mappings.GameClass.TEXTURE_MANAGER),
					Mappings.Member.BIND_GAME_TEXTURE, resourceClass);
			bindId = method(type(Mappings.GameClass.GL_STATE_MANAGER),
					Mappings.Member.BIND_GL_TEXTURE, int.class);
			// Builds one resource location for the icons sheet, reused by every heart draw.
			icons = resourceClass.getConstructor(String.class)
					.newInstance("textures/gui/icons.png");
			livingLabel.setAccessible(true);
		}

		public void drawEmptyLabel(Object renderer, Object actor, double x,
				double y, double z) {
			// Passes empty label text, with 64 as the final int argument of the label method.
			GameAccessImpl.invoke(livingLabel, renderer, actor, "", x, y, z, 64);
		}

		public boolean player(Object entity) {
			return playerClass.isInstance(entity);
		}

		public boolean mob(Object entity) {
			return mobClass.isInstance(entity);
		}

		/** Visible when a local player exists, the GUI is shown and the entity is not invisible to that player. */
		public boolean visible(Object entity) {
			Object player = GameAccessImpl.get(names.player, minecraft);
			// A hidden GUI or a missing local player hides the indicator; invisibility is tested
			// against the local player.
			return player != null && !names.guiHidden()
				&& !(Boolean) GameAccessImpl.invoke(names.invisible, entity, player);
		}

		/** Records only watched entry 6, the health value; every other entry is ignored. */
		public void metadata(Object tracker, List<?> entries) {
			if (entries == null) return;
			for (Object entry : entries) {
				// Both the key cast and the value check assume the watched-entry accessors return
				// Integer and, for this key, possibly a Float; a value of any other type is
				// dropped.
				if ((Integer) GameAccessImpl.invoke(watchedKey, entry) == 6) {
					Object next = GameAccessImpl.invoke(watchedValue, entry);
					if (next instanceof Float)
						reported.record(GameAccessImpl.get(world, minecraft), tracker,
								(Float) next);
				}
			}
		}

		/** The local player's health is read directly; other entities go through the reported values. */
		public float synced(Object player) {
			// Identity check against the client's player field, so only the exact local instance
			// bypasses reported values.
			if (names.isOwn(player)) return (Float) GameAccessImpl.invoke(getHealth, player);
			// Passes the current world, the entity's tracker object and its current health to
			// ReportedHealth.read.
			return reported.read(GameAccessImpl.get(world, minecraft),
					GameAccessImpl.invoke(dataWatcher, player),
					(Float) GameAccessImpl.invoke(getHealth, player));
		}

		public float maximum(Object player) {
			return (Float) GameAccessImpl.invoke(getMaxHealth, player);
		}

		public float absorption(Object player) {
			return (Float) GameAccessImpl.invoke(getAbsorption, player);
		}

		/** Read a positive health objective score, or NaN when none is found. */
		public float score(Object player) {
			Object level = GameAccessImpl.get(world, minecraft);
			// Non-player entities and a missing world both yield NaN.
			if (level == null || !player(player)) return Float.NaN;
			Object board = GameAccessImpl.invoke(scoreboard, level);
			String name = (String) GameAccessImpl.invoke(getName, player);
			// Visits display slot 2 and then slot 0; the step of 2 skips slot 1, and the loop ends
			// at -2.
			for (int slot = 2; slot >= 0; slot -= 2) {
				Object objective = GameAccessImpl.invoke(displaySlot, board, slot);
				// Empty slots and objectives without a score for this name are skipped.
				if (objective == null || !(Boolean) GameAccessImpl.invoke(scoreboardHasScore,
						board, name, objective)) continue;
				// Render type is matched by enum constant name, so the enum class itself never has
				// to be resolved.
				boolean renderTypeMatches = "HEARTS".equals(
						((Enum<?>) GameAccessImpl.invoke(renderType, objective)).name());
				if (!HealthIndicatorAccess.healthObjective(renderTypeMatches,
						(String) GameAccessImpl.invoke(scoreObjectiveName, objective),
						(String) GameAccessImpl.invoke(scoreObjectiveTitle, objective)))
					continue;
				int value = (Integer) GameAccessImpl.invoke(scoreValue,
						GameAccessImpl.invoke(getOrCreateScore, board, name, objective));
				// The first positive score wins; zero or negative values fall through to the next
				// slot and finally to NaN.
				if (value > 0) return value;
			}
			return Float.NaN;
		}

		public void draw(HealthIndicatorAccess.Label label, int textY,
				HealthDisplay.Animation animation) {
			glPushMatrix();
			try {
				// Origin moves to two units above textY before scaling, so the offsets below are
				// in scaled units.
				glTranslatef(0.0F, textY - 2, 0.0F);
				glScalef(label.scale, label.scale, 1.0F);
				// Centered horizontally, drawn upward from the translated origin.
				HealthDisplay.draw(label, this,
						-HealthDisplay.width(label, this) / 2.0F,
						-HealthDisplay.height(label), animation);
			} finally {
				// Pops the matrix pushed above, even when drawing throws.
				glPopMatrix();
				// Leave the GL color neutral for whatever is drawn next.
				glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
			}
		}
	}

	/** Player label access. */
	public final class Nametag {
		private final Field player;
		private final Method invisible;
		private final Field settings, thirdPerson, hideGui,
				passenger, vehicle;
		private final Method entityDisplayName, componentText,
				drawString;
		public Nametag() throws ReflectiveOperationException {
			player = field(minecraftClass, Mappings.Member.PLAYER);
			settings = field(minecraftClass, Mappings.Member.SETTINGS);
			thirdPerson = field(type(Mappings.GameClass.SETTINGS),
					Mappings.Member.THIRD_PERSON);
			hideGui = field(type(Mappings.GameClass.SETTINGS),
					Mappings.Member.HIDE_GUI);
			passenger = field(type(Mappings.GameClass.ENTITY),
					Mappings.Member.RIDDEN_BY);
			vehicle = field(type(Mappings.GameClass.ENTITY),
					Mappings.Member.RIDING);
			invisible = method(type(Mappings.GameClass.ENTITY),
					Mappings.Member.IS_INVISIBLE_TO, type(Mappings.GameClass.ENTITY_PLAYER));
			entityDisplayName = method(type(Mappings.GameClass.ENTITY),
					Mappings.Member.DISPLAY_NAME);
			componentText = method(type(Mappings.GameClass.CHAT_COMPONENT),
					Mappings.Member.FORMATTED_TEXT);
			drawString = method(type(Mappings.GameClass.FONT_RENDERER),
					Mappings.Member.DRAW_STRING_WITH_SHADOW_FLAG, String.class,
					float.class, float.class, int.class, boolean.class);
		}

		public boolean isOwn(Object entity) {
			// A null entity is never treated as the local player.
			return entity != null && entity == GameAccessImpl.get(player, minecraft);
		}

		public boolean guiHidden() {
			// Reads the hide-GUI flag from the current settings object on every call.
			return (Boolean) GameAccessImpl.get(hideGui, GameAccessImpl.get(settings, minecraft));
		}

		/** Own label needs a third-person view, a shown GUI, no vehicle and visibility to oneself. */
		public boolean canShowOwn(Object entity) {
			// A third-person value of 0 blocks the own label; riding a vehicle or being invisible
			// to oneself also blocks it.
			return (Integer) GameAccessImpl.get(thirdPerson,
					GameAccessImpl.get(settings, minecraft)) != 0
				&& !guiHidden() && GameAccessImpl.get(vehicle, entity) == null
				&& !(Boolean) GameAccessImpl.invoke(invisible, entity, entity);
		}

		public boolean hasPassenger(Object entity) {
			// A non-null rider field means something is riding the entity.
			return GameAccessImpl.get(passenger, entity) != null;
		}

		/** Match only Minecraft's exact name and the decoration Tier Tagger itself composed. */
		public boolean isDisplayName(Object entity, String text) {
			String game = (String) GameAccessImpl.invoke(componentText,
					GameAccessImpl.invoke(entityDisplayName, entity));
			// Compares against the formatted text of the entity's display name component.
			return text.equals(game) || TierTaggerModule.isDecoratedName(text, game);
		}

		public void drawText(Object fontRenderer, String text, int x, int y,
				int color, boolean shadow) {
			// Int coordinates are widened to float to match the resolved float-based draw method.
			GameAccessImpl.invoke(drawString, fontRenderer, text, (float) x, (float) y,
					color, shadow);
		}
	}

	/**
	 * Expects three fields holding Double values, in x, y, z order, read from the same object.
	 */
	private static Vec vector(Field[] f, Object o) {
		return new Vec((Double) GameAccessImpl.get(f[0], o),
				(Double) GameAccessImpl.get(f[1], o), (Double) GameAccessImpl.get(f[2], o));
	}

	/** World access for Motion Blur. */
	public final class MotionBlur {
		private final Field world;
		public MotionBlur() throws ReflectiveOperationException {
			world = field(minecraftClass, Mappings.Member.WORLD);
		}

		public Object world() {
			// May be null when the client has no world loaded.
			return GameAccessImpl.get(world, minecraft);
		}
	}

	/** The client GUI families Menu Blur distinguishes. */
	public enum MenuScreen { INVENTORY, CHAT, PAUSE, CONTAINER, OTHER }

	/** Current screen access and classification for Menu Blur. */
	public final class MenuBlur {
		private final Field currentScreen;
		private final Class<?> inventory, creativeInventory, chat, pause,
				container;

		public MenuBlur() throws ReflectiveOperationException {
			currentScreen = field(minecraftClass, Mappings.Member.CURRENT_SCREEN);
			inventory = type(Mappings.GameClass.GUI_INVENTORY);
			creativeInventory = type(Mappings.GameClass.GUI_CONTAINER_CREATIVE);
			chat = type(Mappings.GameClass.GUI_CHAT);
			pause = type(Mappings.GameClass.GUI_INGAME_MENU);
			container = type(Mappings.GameClass.GUI_CONTAINER);
		}

		public Object screen() {
			// Returns the open screen object, which is null when no screen is open.
			return GameAccessImpl.get(currentScreen, minecraft);
		}

		public MenuScreen kind(Object screen) {
			// Inventory classes are checked before the container test, so a screen matching both
			// is reported as INVENTORY; a null screen matches nothing and gives OTHER.
			if (inventory.isInstance(screen)
					|| creativeInventory.isInstance(screen))
				return MenuScreen.INVENTORY;
			if (chat.isInstance(screen)) return MenuScreen.CHAT;
			if (pause.isInstance(screen)) return MenuScreen.PAUSE;
			return container.isInstance(screen) ? MenuScreen.CONTAINER
					: MenuScreen.OTHER;
		}
	}
}
