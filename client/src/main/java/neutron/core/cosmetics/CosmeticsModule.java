/*
 * The wardrobe: which item each slot wears, the cape style, the tint, the custom cape file and
 * where the catalog comes from. The settings persist with the module; the equipped ids are kept
 * in one setting per slot ("none" for an empty slot). Every change of the outfit is shared with
 * the badges module (shareWith) so other players see it. CosmeticsRuntime draws what this module
 * describes, and the wardrobe page (WardrobeView) edits it.
 */
package neutron.core.cosmetics;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.StringSetting;

public final class CosmeticsModule extends Module {
    private final ModeSetting capeStyle = register(new ModeSetting("Cape Style", new String[]{"Rigid", "Wavy"}, "Rigid"));
    private final ColorSetting color = register(new ColorSetting("Color", 0xFFFFFFFF));
    private final BoolSetting preferNeutron = register(new BoolSetting("Prefer Neutron Cape", true));
    private final StringSetting customFile = register(new StringSetting("Custom Cape File", "", 255));
    /** Base URL of the cosmetics service; empty uses the neutron.cosmetics.url system property. */
    private final StringSetting catalogUrl = register(new StringSetting("Catalog URL", "", 512));
    private final Map<Slot, StringSetting> equipped = new EnumMap<>(Slot.class);

    private File dataDirectory;
    private CosmeticsRuntime runtime;
    private PreviewSkin.Source previewSkins = () -> null;
    private Consumer<Map<String, String>> share;

    public CosmeticsModule(GameAccess game) {
        super(game, "Cosmetics", "Capes, pets, hats and more on your player", Category.RENDER);
        for (Slot slot : Slot.values()) {
            StringSetting setting = register(new StringSetting("Equipped " + slot.key, "none", 64));
            setting.onChange(this::shareOutfit);
            equipped.put(slot, setting);
        }
        capeStyle.onChange(this::shareOutfit);
        color.onChange(this::shareOutfit);
        catalogUrl.onChange(() -> CosmeticAssets.endpoint(catalogUrl.get()));
    }

    /** The game directory; the custom cape folder lies under it. */
    public void setDataDirectory(File directory) { this.dataDirectory = directory; }
    public File dataDirectory() { return dataDirectory; }
    public void bindRuntime(CosmeticsRuntime runtime) { this.runtime = runtime; }
    public CosmeticsRuntime runtime() { return runtime; }

    /** Where the wardrobe preview takes the player's skin from; null resets to none. */
    public void previewSkins(PreviewSkin.Source source) { this.previewSkins = source == null ? () -> null : source; }
    public PreviewSkin previewSkin() { return previewSkins.get(); }

    /** Sends the outfit now and after every change; null stops sharing. */
    public void shareWith(Consumer<Map<String, String>> share) {
        this.share = share;
        shareOutfit();
    }

    private void shareOutfit() {
        Consumer<Map<String, String>> target = share;
        if (target != null) target.accept(outfit());
    }

    /** Slot keys to equipped ids, plus cape style and tint (see OutfitAppearance). */
    public Map<String, String> outfit() {
        Map<String, String> outfit = new LinkedHashMap<>();
        for (Slot slot : Slot.values()) outfit.put(slot.key, item(slot));
        outfit.put(OutfitAppearance.STYLE, wavy() ? "wavy" : "rigid");
        outfit.put(OutfitAppearance.COLOR, OutfitAppearance.format(color.get()));
        return Collections.unmodifiableMap(outfit);
    }

    /** The id equipped in a slot, "none" when empty. */
    public String item(Slot slot) {
        String id = equipped.get(slot).get();
        return id == null || id.isEmpty() ? "none" : id;
    }

    /** Equips an id ("none" empties the slot). */
    public void equip(Slot slot, String id) {
        equipped.get(slot).set(id == null || id.isEmpty() ? "none" : id);
    }

    /** Applies cape style and tint to a frame before drawing. */
    public void configure(Frame frame) {
        OutfitAppearance.apply(frame, wavy(), color.get());
    }

    private boolean wavy() { return "Wavy".equals(capeStyle.get()); }

    /** Draw the wardrobe cape even over a cape the game already shows. */
    public boolean preferNeutron() { return preferNeutron.isOn(); }

    /** The file name of the "custom" cape in the cape folder, or empty when none is chosen. */
    public String customFile() {
        return customFile.get();
    }

    @Override
    public void onTick() {
        CosmeticAssets.endpoint(catalogUrl.get());
        CosmeticAssets.refreshCatalog();
    }
}
