/*
 * Builds the version adapter for releases 26.1, 26.1.1 and 26.1.2. It first checks the host's
 * release and mapping namespace, then picks a name resolver and checks it again, then constructs
 * the game access object and runs the readiness check. The session itself is built inside a
 * callable handed to Mc261Session.onClient together with the game's client scheduler. The release
 * backends are loaded reflectively by class name and closed again if the session constructor
 * fails.
 */
package neutron.adapter.mc261;

import java.util.Set;

import neutron.adapter.common.binding.ClientReadiness;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.loader.fabric.FabricNames;
import neutron.adapter.mc261.game.Mc261Game;
import neutron.adapter.mc261.game.Mc261Session;
import neutron.adapter.mc261.game.ReleaseBackends;
import neutron.spi.AdapterFactory;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.VersionAdapter;

public final class Mc261Factory implements AdapterFactory {
    private static final Set<String> RELEASES = Set.of("26.1", "26.1.1", "26.1.2");

    public int spiVersion() {
        return 1;
    }

    public VersionAdapter open(Host host, NameResolver supplied)
            throws Exception {
        // Forge and NeoForge hosts must report "mojmap"; every other loader string, Fabric, Quilt
        // and unknown ones included, must report "named".
        String expectedNamespace = switch (host.loader()) {
            case "forge", "neoforge" -> "mojmap";
            default -> "named";
        };
        if (!RELEASES.contains(host.releaseId()) || !expectedNamespace
                .equals(host.namespace()))
            throw new IllegalArgumentException("Unexpected 26.1 adapter identity "
                    + host.releaseId() + "/" + host.namespace());
        // Fabric and Quilt ignore the supplied resolver and open their own. The check below is
        // needed because the chosen resolver's namespace can still differ from the host's.
        NameResolver names = switch (host.loader()) {
            case "fabric", "quilt" -> FabricNames.open(host.releaseId(),
                    host.clientClass(), Mc261Factory.class.getClassLoader());
            default -> supplied;
        };
        if (!host.namespace().equals(names.namespace()))
            throw new IllegalArgumentException("Unexpected 26.1 adapter identity "
                    + host.releaseId() + "/" + names.namespace());

        Mc261Game game = new Mc261Game(host, names);
        // Runs after the Mc261Game constructor has bound its core members, so a failure in either
        // aborts open before the client callable is submitted.
        ClientReadiness.check(host, names, game.minecraft());
        return Mc261Session.onClient(game.clientThread(), () -> {
            ModernInput input = new ModernInput(host, names);
            // The backends class is loaded without initialization from this factory's class
            // loader. asSubclass rejects it if it is not a ReleaseBackends.
            var constructor = Class.forName("neutron.adapter.mc261.hooks.Mc261Backends",
                    false, Mc261Factory.class.getClassLoader())
                    .asSubclass(ReleaseBackends.class)
                    .getConstructor(Host.class, NameResolver.class,
                            Mc261Game.class, ModernInput.class);
            ReleaseBackends release = constructor
                    .newInstance(host, names, game, input);
            // If the session constructor throws, the already built backends are closed. A failure
            // during close is attached as suppressed, so the original failure is the one that
            // propagates.
            try {
                return new Mc261Session(host, names, game, input, release);
            } catch (Exception | Error failure) {
                try { release.close(); }
                catch (Exception | Error cleanup) {
                    failure.addSuppressed(cleanup);
                }
                throw failure;
            }
        });
    }
}
