package neutron.core.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import neutron.bridge.Bridge;
import neutron.shaded.asm.Type;
import neutron.shaded.asm.tree.MethodInsnNode;

import org.junit.jupiter.api.Test;

/**
 * GameTransformer patches a hook only when Bridge declares a public static method with the exact
 * name and descriptor the hook names; a mismatch silently drops the hook at run time.
 */
class BridgeHooksTest {
    /** The calls GameTransformer emits directly, outside the Hook table. */
    private static final String[] DIRECT = {
            "endInventoryTooltip(Ljava/lang/Runnable;)V",
            "captureScreen(Ljava/lang/Object;IIF)V",
            "endGuiScaleDraw(Ljava/lang/Runnable;)V",
            "f3ForgeText(Ljava/lang/Object;Ljava/lang/String;IIILjava/util/Set;)Ljava/lang/String;",
            "f3ForgeBackground(ILjava/util/Set;Ljava/lang/String;)I",
    };

    @Test
    void everyNamedBridgeMethodIsDeclaredWithItsDescriptorAndHandled() {
        Set<String> bridge = new TreeSet<>();
        for (Method method : Bridge.class.getDeclaredMethods())
            if (Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers()))
                bridge.add(method.getName() + Type.getMethodDescriptor(method));
        List<String> named = new ArrayList<>(Arrays.asList(DIRECT));
        for (GameTransformer.Hook hook : GameTransformer.Hook.values()) {
            MethodInsnNode call = hook.bridgeCall();
            named.add(call.name + call.desc);
        }
        List<String> missing = new ArrayList<>();
        for (String method : named) if (!bridge.contains(method)) missing.add(method);
        assertEquals(List.of(), missing);

        // Every forwarding method (all but setHandler) has its Handler method.
        Set<String> handler = new TreeSet<>();
        for (Method method : Bridge.Handler.class.getDeclaredMethods())
            if (method.isDefault()) handler.add(method.getName() + Type.getMethodDescriptor(method));
        bridge.remove("setHandler(Lneutron/bridge/Bridge$Handler;)V");
        assertEquals(bridge, handler);
    }
}
