/*
 * Builds the session's ModuleManager by registering the built-in modules in a fixed order, which
 * becomes the order of the visible list, the menu and event dispatch. Core modules register
 * unconditionally. Modules that need a game feature go through supports, which records a rejection
 * reason per module name when the feature is missing, and those modules are then never
 * constructed. Many mods register through their own static helpers, which receive the manager and
 * game directly.
 */
package neutron.core.module;

import neutron.core.game.GameAccess;
import neutron.core.module.demo.FpsModule;
import neutron.core.module.demo.FullbrightModule;
import neutron.core.module.demo.HudModule;
import neutron.core.module.demo.KeystrokesModule;
import neutron.core.module.hud.ArmorStatusModule;
import neutron.core.module.hud.ClockModule;
import neutron.core.module.hud.CompassModule;
import neutron.core.module.hud.CoordinatesModule;
import neutron.core.module.hud.CpsModule;
import neutron.core.module.hud.MemoryModule;
import neutron.core.module.hud.PingModule;
import neutron.core.module.hud.PotionEffectsModule;
import neutron.core.module.hud.ServerAddressModule;
import neutron.core.module.hud.ToggleSprintModule;
import neutron.core.module.mods.autotexthotkey.AutoTextHotkeyModule;
import neutron.core.module.mods.daycounter.DayCounterModule;
import neutron.core.module.mods.fastuse.FastUseModule;
import neutron.core.module.mods.font.FontModule;
import neutron.core.module.mods.horsestats.HorseStatsModule;
import neutron.core.module.mods.hypixelbedwars.HypixelBedwarsModule;
import neutron.core.module.mods.itemcounter.ItemCounterModule;
import neutron.core.module.mods.itemtracker.ItemTrackerModule;
import neutron.core.module.mods.locatorbar.LocatorBarModule;
import neutron.core.module.mods.momentum.MomentumModule;
import neutron.core.module.mods.packdisplay.PackDisplayModule;
import neutron.core.module.mods.playtime.PlaytimeModule;
import neutron.core.module.mods.potioncounter.PotionCounterModule;
import neutron.core.module.mods.quickplay.QuickplayModule;
import neutron.core.module.mods.radio.RadioModule;
import neutron.core.module.mods.saturation.SaturationModule;
import neutron.core.module.mods.senden.SendenModule;
import neutron.core.module.mods.stopwatch.StopwatchModule;
import neutron.core.module.mods.viewangles.ViewAnglesModule;
import neutron.core.module.mods.waila.WailaModule;
import neutron.core.ui.theme.Theme;

public final class ModuleRegistry {
    private ModuleRegistry() {}

    /**
     * A null game is accepted; every feature check then passes, so all gated modules register.
     */
    public static ModuleManager create(GameAccess game, Theme theme) {
        ModuleManager modules = new ModuleManager(game);
        // The HUD and keystrokes modules are built first because the FPS module takes both as
        // constructor arguments; the HUD also receives the manager itself.
        HudModule hud = new HudModule(game, modules, theme);
        KeystrokesModule keystrokes = new KeystrokesModule(game);

        // The HUD registers first, so it is the first visible module to receive ticks and frames
        // unless the package set hides it.
        modules.register(hud);
        modules.register(keystrokes);
        modules.register(new FpsModule(game, hud, keystrokes));
        modules.register(new FullbrightModule(game));
        modules.register(new FontModule(game));
        registerHudModules(modules, game);
        SaturationModule.registerIfAvailable(modules, game);
        AutoTextHotkeyModule.register(modules, game);
        FastUseModule.register(modules, game);
        return modules;
    }

    private static void registerHudModules(ModuleManager modules, GameAccess game) {
        // Toggle Sprint is the only module gated on KEYBINDS; without that feature it is rejected
        // and never constructed.
        if (supports(modules, game, GameAccess.Feature.KEYBINDS, "Toggle Sprint")) {
            modules.register(new ToggleSprintModule(game));
        }
        modules.register(new CpsModule(game));
        modules.register(new ClockModule(game));
        modules.register(new MemoryModule(game));

        // Both PlayerState consumers are gated on the same feature.
        if (supports(modules, game, GameAccess.Feature.PLAYER_STATE, "Coordinates", "Compass")) {
            modules.register(new CoordinatesModule(game));
            modules.register(new CompassModule(game));
        }
        if (supports(modules, game, GameAccess.Feature.ARMOR, "Armor Status")) {
            modules.register(new ArmorStatusModule(game));
        }
        if (supports(modules, game, GameAccess.Feature.POTIONS, "Potion Effects")) {
            modules.register(new PotionEffectsModule(game));
        }
        if (supports(modules, game, GameAccess.Feature.PING, "Ping")) {
            modules.register(new PingModule(game));
        }
        if (supports(modules, game, GameAccess.Feature.SERVER_ADDRESS, "Server Address")) {
            modules.register(new ServerAddressModule(game));
        }

        ItemCounterModule.register(modules, game);
        ItemTrackerModule.register(modules, game);
        modules.register(new SendenModule(game));
        modules.register(new RadioModule(game));
        modules.register(new StopwatchModule(game));
        // The playtime accessor is read only when a game exists; with a null game the module
        // receives null.
        modules.register(new PlaytimeModule(game, game == null ? null : game.playtimeAccess()));
        PotionCounterModule.register(modules, game);
        DayCounterModule.register(modules, game);
        PackDisplayModule.register(modules, game);
        WailaModule.register(modules, game);
        LocatorBarModule.register(modules, game);
        HorseStatsModule.register(modules, game);
        HypixelBedwarsModule.register(modules, game);
        MomentumModule.register(modules, game);
        QuickplayModule.register(modules, game);
        ViewAnglesModule.register(modules, game);
    }

    private static boolean supports(ModuleManager modules, GameAccess game,
            GameAccess.Feature feature, String... names) {
        // With PING unsupported, supports(..., PING, "Ping") records "Missing game feature PING"
        // for Ping and returns false; a null game always returns true.
        if (game == null || game.supports(feature)) return true;
        for (String name : names) {
            modules.reject(name, "Missing game feature " + feature);
        }
        return false;
    }

}
