/*
 * Portable zoom policy installed on a CameraZoomAccess port while enabled, answering the port's
 * requests for world field of view, mouse sensitivity and vertical scroll. Settings arrive through
 * configure, held state follows an InputBackend binding, and zoom state resets whenever the
 * binding or the port's input context object changes. The zoom range is fixed at 1.5 to 12 here.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.core.features.zoom.ZoomMath;
import neutron.spi.InputBackend;
import neutron.spi.port.CameraZoomAccess;

final class Zoom extends RenderFeature implements CameraZoomAccess.Policy {
    private final CameraZoomAccess port;
    private final InputBackend input;
    private boolean smooth;
    private boolean scroll;
    private boolean reduceSensitivity;
    private boolean held;
    private boolean sampled;
    private int binding;
    private double amount;
    private double offset;
    private double divisor = 1D;
    private Object context;
    private long lastFrame;
    private long lastTime;

    Zoom(CameraZoomAccess port, InputBackend input) {
        super("Zoom", CameraZoomAccess.class);
        this.port = port;
        this.input = input;
    }

    @Override
    public void configure(Map<String, Object> values) {
        // A missing Hold Key is written back into the map as 46, while a non-numeric value falls
        // back to 46 without being stored.
        Object key = values.computeIfAbsent("Hold Key", ignored -> 46);
        int next = key instanceof Number number ? number.intValue() : 46;
        // Rebinding drops any active zoom so the old key's state does not carry over.
        if (binding != next) reset();
        binding = next;
        amount = number(values, "Zoom", 1.5D, 12D, 0.25D, 4D);
        smooth = flag(values, "Smooth", true);
        scroll = flag(values, "Scroll to Adjust", true);
        reduceSensitivity = flag(values, "Reduce Sensitivity", true);
    }

    @Override
    public String availabilityNote() {
        return port.supportsSensitivityScaling() ? null
                : "Sensitivity scaling is off because the mouse sensitivity hook could not attach.";
    }

    @Override
    public boolean settingVisible(String name) {
        return !"Reduce Sensitivity".equals(name) || port.supportsSensitivityScaling();
    }

    @Override
    public void enable() {
        port.setPolicy(this);
    }

    @Override
    public void disable() {
        port.setPolicy(null);
        reset();
    }

    public void reset() {
        sampled = false;
        held = false;
        offset = 0D;
        divisor = 1D;
        context = null;
    }

    private void updateContext() {
        Object current = port.inputContext();
        // Compared by identity, so any new context object, including a change to or from null,
        // clears zoom and smoothing state.
        if (current != context) reset();
        context = current;
    }

    private void updateHeld() {
        held = context != null && binding != 0 && input.down(binding);
        if (!held) offset = 0D;
    }

    public void tick() {
        updateContext();
        updateHeld();
    }

    @Override
    public double worldDegrees(double base, long frame, long nanoTime) {
        updateContext();
        if (context == null || binding == 0) return base;
        // Only advance the smoothing once per frame.
        if (sampled && lastFrame == frame) return base / divisor;
        updateHeld();
        double target = ZoomMath.target(held, amount, offset, 1.5D, 12D);
        // dt is kept within 0 to 0.1 s, so an earlier nanoTime or a long pause cannot jump the
        // zoom; the first sample after a reset assumes 1/60 s.
        double dt = sampled
                ? Math.max(0D, Math.min(0.1D, (nanoTime - lastTime) * 1.0E-9D))
                : 1D / 60D;
        divisor = ZoomMath.smooth(divisor, target, dt, smooth);
        sampled = true;
        lastFrame = frame;
        lastTime = nanoTime;
        return base / divisor;
    }

    @Override
    public double sensitivity(double vanilla) {
        tick();
        // tick runs first so context and held are current; halving applies only while held with
        // the option on.
        return held && reduceSensitivity ? vanilla * 0.5D : vanilla;
    }

    @Override
    public boolean consumeVertical(double steps) {
        tick();
        if (!held || !scroll || !Double.isFinite(steps) || steps == 0D) return false;
        // For example, amount 4, offset 0 and steps 2 give 5, so the offset becomes 1; true is
        // returned even when clamping leaves zoom unchanged.
        offset = clamp(amount + offset + 0.5D * steps) - amount;
        return true;
    }

    private static double clamp(double value) {
        return Math.max(1.5D, Math.min(12D, value));
    }
}
