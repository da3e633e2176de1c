/*
 * The game's own signed-in session as a badge account: name, profile id and token come from the
 * client's Session, and a badge challenge is joined through the client's session service, the
 * same join a server login makes. The account object changes whenever the session does and is
 * then registered with BadgeSessions, so workers built for the old session stop publishing.
 */
package neutron.core.module.mods.badges;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.UUID;

import neutron.bridge.BadgeSessions;
import neutron.core.game.GameAccessImpl;
import neutron.core.mapping.Mappings;

/** Badge accounts backed by the game's session. */
public final class LegacyBadgeAccounts {
    /** Wait after the session server was unreachable or refused for the moment. */
    static final long UNAVAILABLE_RETRY_MS = 30_000L;

    private final Object minecraft;
    private final Method session, sessionService, profile, token, username, profileId;
    private SessionAccount account;

    /**
     * A join the session server could not take now; the worker waits delayMillis before the next
     * sign-in.
     */
    public static final class RetryJoin extends IOException {
        public final long delayMillis;

        public RetryJoin(String message, long delayMillis, Throwable cause) {
            super(message, cause);
            this.delayMillis = delayMillis;
        }
    }

    public LegacyBadgeAccounts(GameAccessImpl game) throws ReflectiveOperationException {
        Mappings mappings = game.visualMappings();
        minecraft = game.visualMinecraft();
        ClassLoader loader = minecraft.getClass().getClassLoader();
        Class<?> mc = Mappings.GameClass.MINECRAFT.resolve(mappings, loader);
        Class<?> sessionType = Mappings.GameClass.SESSION.resolve(mappings, loader);
        session = mc.getMethod(Mappings.Member.GET_SESSION.in(mappings));
        sessionService = mc.getMethod(Mappings.Member.GET_SESSION_SERVICE.in(mappings));
        profile = sessionType.getMethod(Mappings.Member.SESSION_PROFILE.in(mappings));
        token = sessionType.getMethod(Mappings.Member.SESSION_TOKEN.in(mappings));
        username = sessionType.getMethod(Mappings.Member.SESSION_USERNAME.in(mappings));
        profileId = profile.getReturnType().getMethod("getId");
    }

    /**
     * The account of the session the game holds now, or null without a session or profile id. The
     * same object is returned while name, id and token stay the same; a new one becomes
     * BadgeSessions' current account.
     */
    public synchronized BadgeSessions.Account account() {
        try {
            Object current = session.invoke(minecraft);
            if (current == null) return null;
            Object gameProfile = profile.invoke(current);
            UUID id = gameProfile == null ? null : (UUID) profileId.invoke(gameProfile);
            String name = (String) username.invoke(current);
            String secret = (String) token.invoke(current);
            if (id == null || name == null) return null;
            if (account == null || !account.same(id, name, secret)) {
                account = new SessionAccount(id, name, secret, gameProfile);
                BadgeSessions.setCurrent(account);
            }
            return account;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return null;
        }
    }

    /** One session: its identity and the join through the game's session service. */
    private final class SessionAccount implements BadgeSessions.Account {
        private final UUID id;
        private final String name, secret;
        private final Object gameProfile;

        SessionAccount(UUID id, String name, String secret, Object gameProfile) {
            this.id = id;
            this.name = name;
            this.secret = secret;
            this.gameProfile = gameProfile;
        }

        boolean same(UUID id, String name, String secret) {
            return this.id.equals(id) && this.name.equals(name) && Objects.equals(this.secret, secret);
        }

        @Override public UUID uuid() { return id; }

        @Override public String name() { return name; }

        @Override
        public void joinBadgeChallenge(String serverId) throws IOException {
            Object service;
            Method join;
            try {
                service = sessionService.invoke(minecraft);
                join = service.getClass().getMethod("joinServer", gameProfile.getClass(), String.class, String.class);
            } catch (ReflectiveOperationException | RuntimeException unavailable) {
                throw new RetryJoin("No session service", UNAVAILABLE_RETRY_MS, unavailable);
            }
            try {
                join.invoke(service, gameProfile, secret, serverId);
            } catch (InvocationTargetException refused) {
                Throwable cause = refused.getCause();
                // An unreachable session server is worth another try later; any other refusal
                // (a bad token, a banned account) is a plain failure.
                if (cause != null && cause.getClass().getSimpleName().contains("Unavailable"))
                    throw new RetryJoin("Session server unavailable", UNAVAILABLE_RETRY_MS, cause);
                throw new IOException("Badge join refused: " + (cause == null ? refused : cause.getMessage()), cause);
            } catch (ReflectiveOperationException | RuntimeException broken) {
                throw new IOException("Badge join failed", broken);
            }
        }
    }
}
