/*
 * Applies optional first-person pose and swing tweaks, each gated by its own registered toggle.
 * onTick keeps a six-tick swing counter while the player blocks, and itemSwing reads that counter
 * between ticks to animate a block-hit swing. rodPose, bowPose and foodPose multiply GL transforms
 * onto the current matrix, and the boolean ones report whether they applied. armorTint and
 * cameraEyeHeight expose the remaining toggles.
 */
package neutron.core.module.render;

import neutron.core.features.oldanimations.BowMotion;
import neutron.core.game.GameAccessImpl;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;

import org.lwjgl.opengl.GL11;

final class OldAnimationsModule extends Module {
    private static final int SWING_TICKS = 6;
    private final GameAccessImpl client;
    private final RenderAccess.Animations access;
    private final BoolSetting blockHit = (BoolSetting) register(new BoolSetting("Block Hit", true));
    private final BoolSetting bow = (BoolSetting) register(new BoolSetting("Bow", true));
    private final BoolSetting rod = (BoolSetting) register(new BoolSetting("Fishing Rod", true));
    private final BoolSetting food = (BoolSetting) register(new BoolSetting("Eating and Drinking", true));
    private final BoolSetting armor = (BoolSetting) register(new BoolSetting("Armor Damage Tint", true));
    private final BoolSetting sneak = (BoolSetting) register(new BoolSetting("Instant Sneak Height", true));
    /**
     * The player the counter belongs to; a different player object resets it, so a swing is not
     * carried from one player object to another.
     */
    private Object swingPlayer;
    /**
     * 0 means idle; 1 to SWING_TICKS while a swing runs.
     */
    private int swingTick;
    OldAnimationsModule(GameAccessImpl client, RenderAccess.Animations access) { super(client, "Old Animations", "Restore 1.7 first-person poses and damage visuals", Category.RENDER); this.client = client; this.access = access; }
    @Override public void onTick() {
        Object player = access.player();
        // Any failed precondition clears the counter, so a swing never resumes after blocking
        // stops or a screen opens.
        if (!blockHit.isOn() || player == null || client.hasOpenScreen() || !access.blocking(player)) { resetSwing(); return; }
        if (swingPlayer != player) { resetSwing(); swingPlayer = player; }
        // Mid-swing the counter advances once per tick. At 0 or at SWING_TICKS a new swing starts
        // only if attack is held, so holding attack restarts it at 1 after it reaches 6.
        if (swingTick != 0 && swingTick != SWING_TICKS) swingTick++;
        else swingTick = access.attackDown() ? 1 : 0;
    }
    private void resetSwing() { swingTick = 0; swingPlayer = null; }
    @Override protected void onDisable() { resetSwing(); }

    float itemSwing(float vanilla, Object renderer, float partial) {
        // A nonzero vanilla swing is passed through untouched; only a zero swing during item use
        // can be replaced.
        if (vanilla != 0F || (!blockHit.isOn() && !bow.isOn() && !food.isOn())) return vanilla;
        Object player = access.player();
        if (player == null || !access.isRenderingUseItem(renderer, player)) return vanilla;
        if (blockHit.isOn() && access.blocking(player)) {
            float real = access.swing(player, partial);
            if (real > 0F) return real;
            // Falls back to the module's own counter when the game reports no swing: swingTick 3
            // with partial 0.5 gives (2 + 0.5) / 6, about 0.42.
            if (swingPlayer == player && swingTick > 0 && !client.hasOpenScreen()) return (swingTick - 1 + partial) / SWING_TICKS;
        }
        // Bow drawing and eating reuse the game's real swing progress in place of the zero value.
        if ((bow.isOn() && access.drawingBow(player)) || (food.isOn() && access.eating(player))) return access.swing(player, partial);
        return vanilla;
    }

    void rodPose(Object renderer) {
        // The fixed sequence below depends on order, because each GL call multiplies the current
        // matrix.
        if (!rod.isOn() || !access.renderingRod(renderer)) return;
        GL11.glRotatef(180F, 0F, 1F, 0F);
        GL11.glTranslatef(0F, -0.3F, 0F);
        GL11.glScalef(1.5F, 1.5F, 1.5F);
        GL11.glRotatef(50F, 0F, 1F, 0F);
        GL11.glRotatef(-25F, 0F, 0F, 1F);
        GL11.glTranslatef(-0.4375F, 0.4375F, 0F);
        GL11.glRotatef(180F, 0F, 1F, 0F);
        GL11.glScalef(0.58823526F, 0.58823526F, 0.58823526F);
        GL11.glRotatef(-25F, 0F, 0F, 1F);
        GL11.glRotatef(-45F, 0F, 1F, 0F);
        GL11.glTranslatef(0F, -0.25F, -0.125F);
    }

    boolean bowPose(Object renderer, float partial) {
        Object player = access.player();
        if (!bow.isOn() || player == null || !access.isRenderingUseItem(renderer, player)) return false;
        // Ticks elapsed since use began: the maximum minus the remaining ticks, interpolated by
        // partial.
        float used = access.maximumUse(renderer) - access.remainingUse(player, partial);
        float pull = BowMotion.draw(used);
        float bob = BowMotion.bob(used, pull);
        GL11.glRotatef(-18F, 0F, 0F, 1F);
        GL11.glRotatef(-12F, 0F, 1F, 0F);
        GL11.glRotatef(-8F, 1F, 0F, 0F);
        // The pull moves the bow along z by up to 0.1, and bob shifts it vertically.
        GL11.glTranslatef(-0.9F, 0.2F + bob, pull * 0.1F);
        GL11.glRotatef(25F, 0F, 0F, 1F);
        GL11.glRotatef(-50F, 0F, 1F, 0F);
        // Translating up, scaling, then translating back makes 0.5 in y the pivot, so z stretches
        // by up to 20 percent at full pull.
        GL11.glTranslatef(0F, 0.5F, 0F);
        GL11.glScalef(1F, 1F, 1F + pull * 0.2F);
        GL11.glTranslatef(0F, -0.5F, 0F);
        GL11.glRotatef(50F, 0F, 1F, 0F);
        GL11.glRotatef(-25F, 0F, 0F, 1F);
        return true;
    }

    boolean foodPose(Object renderer, float partial) {
        Object player = access.player();
        if (!food.isOn() || player == null || !access.isRenderingUseItem(renderer, player)) return false;
        int max = access.maximumUse(renderer);
        // A non-positive maximum would divide by zero below, so no pose is applied.
        if (max <= 0) return false;
        float remaining = access.remainingUse(player, partial);
        float fraction = Math.max(0F, Math.min(1F, remaining / max));
        // fraction starts at 1, so eased starts at 0. The 27th power keeps eased near 1 once use
        // has started: fraction 0.9 gives 1 - 0.058, about 0.94.
        float eased = 1F - (float) Math.pow(fraction, 27D);
        // The bob runs only below 0.8 of the use left, as the absolute value of a cosine over the
        // remaining ticks, peaking at 0.1.
        float bob = fraction < 0.8F ? Math.abs((float) Math.cos(remaining * Math.PI / 4D) * 0.1F) : 0F;
        GL11.glTranslatef(eased * 0.6F, bob - eased * 0.5F, 0F);
        GL11.glRotatef(eased * 90F, 0F, 1F, 0F);
        GL11.glRotatef(eased * 10F, 1F, 0F, 0F);
        GL11.glRotatef(eased * 30F, 0F, 0F, 1F);
        return true;
    }

    boolean armorTint() { return armor.isOn(); }
    /**
     * With the toggle off, the base eye height is returned unchanged.
     */
    float cameraEyeHeight(float baseEyeHeight) { return sneak.isOn() ? access.snapEyeHeight(baseEyeHeight) : baseEyeHeight; }
}
