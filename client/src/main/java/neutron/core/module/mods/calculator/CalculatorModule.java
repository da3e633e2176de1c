/*
 * Module that forwards text-field drawing to a calculator render access, but only while the module
 * is enabled; the expression handling itself sits behind that access.
 */
package neutron.core.module.mods.calculator;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;

/** Draws an inline result for {@code !m}/{@code !math}/{@code !meth} text-field expressions. */
public final class CalculatorModule extends Module {

    private final RenderAccess.Calculator access;

    public CalculatorModule(GameAccess game, RenderAccess.Calculator access) {
        super(game, "Text Field Calculator", "Preview arithmetic in text fields with !m, !math or !meth.", Category.MISC);
        this.access = access;
    }

    /**
     * Called per text field; when disabled the field gets no preview and the access is not called.
     */
    public void draw(Object field) {
        if (isEnabled()) {
            access.draw(field);
        }
    }
}
