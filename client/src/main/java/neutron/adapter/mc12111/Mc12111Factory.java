/*
 * Builds the 1.21.11 version adapter. It checks the host's release and then picks a name resolver:
 * its own Fabric mapping for fabric or quilt loaders, otherwise the one supplied. It rejects a
 * namespace mismatch, creates the game access and checks client readiness against its singleton.
 * The remaining setup then runs through the game's client scheduler: input, reflectively loaded
 * backends, and finally the session.
 */
package neutron.adapter.mc12111;

import neutron.adapter.common.binding.ClientReadiness;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.loader.fabric.FabricNames;
import neutron.adapter.mc12111.game.Mc12111Game;
import neutron.adapter.mc12111.game.Mc12111Session;
import neutron.adapter.mc12111.game.ReleaseBackends;
import neutron.spi.AdapterFactory;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.VersionAdapter;

public final class Mc12111Factory implements AdapterFactory {
    public int spiVersion() {
        return 1;
    }

    @Override
    public VersionAdapter open(Host host, NameResolver names) throws Exception {
        // Only the exact release string is accepted, so a host for any other release fails here
        // before any game symbol is resolved.
        if (!"1.21.11".equals(host.releaseId())) {
            throw new IllegalArgumentException("Unexpected release " + host.releaseId());
        }
        // Loader names not listed here keep the caller's resolver unchanged; fabric and quilt get
        // mappings opened through this class's own loader.
        NameResolver resolved = switch (host.loader()) {
            case "fabric", "quilt" -> FabricNames.open(host.releaseId(), host.clientClass(), getClass().getClassLoader());
            default -> names;
        };
        if (!host.namespace().equals(resolved.namespace())) {
            throw new IllegalArgumentException("Unexpected 1.21.11 adapter identity " + host.releaseId() + "/" + resolved.namespace());
        }
        var game = new Mc12111Game(host, resolved);
        ClientReadiness.check(host, resolved, game.minecraft());
        return Mc12111Session.onClient(game.clientThread(), () -> {
            var input = new ModernInput(host, resolved);
            // The backends class is looked up by name without being initialized, must extend
            // ReleaseBackends and must offer exactly this four-argument constructor, or the
            // reflective calls throw.
            var constructor = Class.forName("neutron.adapter.mc12111.hooks.Mc12111Backends", false, Mc12111Factory.class.getClassLoader())
                .asSubclass(ReleaseBackends.class)
                .getConstructor(Host.class, NameResolver.class, Mc12111Game.class, ModernInput.class);
            ReleaseBackends release = constructor.newInstance(host, resolved, game, input);
            // If building the session fails, the backends already created are closed so they are
            // not left open; a failure while closing rides along as a suppressed exception and the
            // original is rethrown.
            try {
                return new Mc12111Session(host, resolved, game, input, release);
            } catch (Exception | Error failure) {
                try {
                    release.close();
                } catch (Exception cleanup) {
                    failure.addSuppressed(cleanup);
                }
                throw failure;
            }
        });
    }
}
