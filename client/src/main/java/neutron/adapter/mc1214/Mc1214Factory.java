/*
 * Creates the adapter for release 1.21.4. It rejects any other release, picks a name resolver,
 * builds the game wrapper and checks client readiness, then finishes building the session on the
 * client thread. On Fabric or Quilt it opens its own resolver and ignores the supplied one; other
 * loaders use the supplied resolver. In both cases the resolver's namespace must match the host's.
 */
package neutron.adapter.mc1214;

import java.lang.reflect.Constructor;

import neutron.adapter.common.binding.ClientReadiness;
import neutron.adapter.common.input.ModernInput;
import neutron.adapter.common.loader.fabric.FabricNames;
import neutron.adapter.mc1214.game.Mc1214Game;
import neutron.adapter.mc1214.game.Mc1214Session;
import neutron.adapter.mc1214.game.ReleaseBackends;
import neutron.spi.AdapterFactory;
import neutron.spi.Host;
import neutron.spi.NameResolver;
import neutron.spi.VersionAdapter;

public final class Mc1214Factory implements AdapterFactory {
  @Override
  public int spiVersion() {
    return 1;
  }

  @Override
  public VersionAdapter open(Host host, NameResolver supplied) throws Exception {
    if (!"1.21.4".equals(host.releaseId())) {
      throw new IllegalArgumentException("Unexpected release " + host.releaseId());
    }
    NameResolver resolver =
        switch (host.loader()) {
          case "fabric", "quilt" ->
              FabricNames.open(
                  host.releaseId(), host.clientClass(), Mc1214Factory.class.getClassLoader());
          default -> supplied;
        };
    NameResolver names = resolver;
    if (!host.namespace().equals(names.namespace())) {
      throw new IllegalArgumentException(
          "Unexpected 1.21.4 adapter identity " + host.releaseId() + "/" + names.namespace());
    }
    var game = new Mc1214Game(host, names);
    // Readiness is checked before any work is scheduled on the client thread, so a
    // GameNotReadyException is thrown from open itself.
    ClientReadiness.check(host, names, game.minecraft());
    return Mc1214Session.onClient(
        game.clientThread(),
        () -> {
          var input = new ModernInput(host, names);
          // The backends class is looked up by name through this class's loader, without
          // initializing it at lookup time. It must be a ReleaseBackends subclass with a public
          // constructor taking exactly these four types; otherwise the reflective lookup throws
          // inside the scheduled work.
          Constructor<? extends ReleaseBackends> constructor =
              Class.forName(
                      "neutron.adapter.mc1214.hooks.Mc1214Backends",
                      false,
                      Mc1214Factory.class.getClassLoader())
                  .asSubclass(ReleaseBackends.class)
                  .getConstructor(Host.class, NameResolver.class, Mc1214Game.class, ModernInput.class);
          return new Mc1214Session(
              host, names, game, input, constructor.newInstance(host, names, game, input));
        });
  }
}
