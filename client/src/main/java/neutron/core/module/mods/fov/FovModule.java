/*
 * FOV: replaces vanilla's dynamic field of view with one the user shapes. Every tick the
 * renderer's FOV update hands sample() vanilla's multiplier; the module then works out its own
 * target from the player's state (flying, sprinting, speed effects, bow draw), each source
 * switchable and the whole deviation scaled by Intensity, and eases toward it the way vanilla
 * does. worldFov() swaps vanilla's interpolated multiplier for the module's in the angle the world
 * camera uses.
 */
package neutron.core.module.mods.fov;

import java.util.UUID;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;

public final class FovModule extends Module {
    /** The game's sprinting speed modifier (operation 2, +30%). */
    static final UUID SPRINT = UUID.fromString("662A6B8D-DA3E-4C1C-8813-96EA6097278D");

    private final RenderAccess.Fov access;
    private final BoolSetting sprinting;
    private final BoolSetting speed;
    private final BoolSetting flying;
    private final BoolSetting bow;
    private final NumberSetting intensity;

    private float previous = 1F;
    private float current = 1F;
    private boolean sampled;

    public FovModule(GameAccess game, RenderAccess.Fov access) {
        super(game, "FOV", "Choose what changes your field of view", Category.RENDER);
        this.access = access;
        this.sprinting = register(new BoolSetting("Sprinting", true));
        this.speed = register(new BoolSetting("Speed Effects", true));
        this.flying = register(new BoolSetting("Flying", true));
        this.bow = register(new BoolSetting("Bow", true));
        this.intensity = register(new NumberSetting("Intensity", 0D, 2D, 0.05D, 1D));
    }

    /**
     * The player's FOV multiplier the way vanilla computes it, with each source optional:
     * flying adds 10%, movement speed counts as (speed / walkSpeed + 1) / 2, a drawn bow narrows
     * by up to 15% over 20 ticks (squared ease). Sprinting is taken out of speed by dividing by
     * (1 + sprintBonus) when it is off; speed effects are taken out by using the attribute's base
     * value (times the sprint bonus if that stays). The deviation from 1 is then scaled by
     * intensity. A zero walk speed or a non-finite result gives 1.
     */
    static float multiplier(boolean isFlying, double speedValue, double baseSpeed, double sprintBonus,
                            float walkSpeed, int bowTicks, boolean useFlying, boolean useSprint,
                            boolean useSpeed, boolean useBow, float intensity) {
        float result = 1F;
        if (isFlying && useFlying) result *= 1.1F;
        double moving = useSpeed ? speedValue : baseSpeed * (1D + sprintBonus);
        if (!useSprint) moving /= 1D + sprintBonus;
        result = (float) (result * ((moving / walkSpeed + 1D) / 2D));
        if (walkSpeed == 0F || Float.isNaN(result) || Float.isInfinite(result)) result = 1F;
        if (useBow && bowTicks > 0) {
            float drawn = bowTicks / 20F;
            drawn = drawn > 1F ? 1F : drawn * drawn;
            result *= 1F - drawn * 0.15F;
        }
        return 1F + (result - 1F) * intensity;
    }

    /** One tick of vanilla's easing: half way toward the target, kept within 0.1..1.5. */
    static float ease(float current, float target) {
        float next = current + (target - current) * 0.5F;
        return Math.max(0.1F, Math.min(1.5F, next));
    }

    /** Called once per tick after vanilla sampled the player's multiplier. */
    public void sample(float vanilla, Object renderer) {
        if (!sampled) {
            // Start from where vanilla's easing is, so enabling mid-game does not jump.
            current = access.currentMultiplier(renderer);
            sampled = true;
        }
        previous = current;
        current = ease(current, target());
    }

    private float target() {
        Object player = access.viewedPlayer();
        if (player == null) return 1F;
        Object capabilities = access.capabilities(player);
        Object attribute = access.movementSpeed(player);
        return multiplier(access.flying(capabilities), access.speedValue(attribute),
                access.baseSpeed(attribute), access.speedModifier(attribute, SPRINT),
                access.walkSpeed(capabilities), access.bowTicks(player), flying.isOn(),
                sprinting.isOn(), speed.isOn(), bow.isOn(), intensity.getFloat());
    }

    /**
     * The world camera's angle: the FOV setting times the module's multiplier interpolated
     * between the last two ticks; vanilla's value until the first sample.
     */
    public float worldFov(float degrees, float partialTicks) {
        if (!sampled) return degrees;
        return access.base() * (previous + (current - previous) * partialTicks);
    }

    @Override
    protected void onDisable() {
        sampled = false;
    }
}
