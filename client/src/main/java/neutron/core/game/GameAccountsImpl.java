/*
 * The game accounts the menu's Accounts page switches between. The accounts are the ones the
 * launcher keeps for this game install, in launcher_accounts.json in the game directory:
 *
 *   {"accounts": {"<any key>": {"minecraftProfile": {"id": "<profile id, 32 hex digits>", "name": "<player name>"},
 *                               "accessToken": "<the stored credential>"}, ...}}
 *
 * Entries without a profile id or name are left out; a missing file lists nothing. The active
 * account is the one whose profile id the game's current Session carries. A switch signs the
 * account in at the account service (ServerEndpoints.accounts(): POST signin {id, accessToken} ->
 * {id, name, accessToken}), then on the client thread sets Minecraft.session to a Session for the
 * answered name, id and fresh token. A refused or failed sign-in fails the switch with its reason
 * and leaves the session as it was.
 */
package neutron.core.game;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import neutron.core.mapping.Mappings;
import neutron.core.module.config.Json;
import neutron.core.module.config.ServerEndpoints;
import neutron.core.net.HttpTransport;
import neutron.core.portable.accounts.GameAccounts;

/** The launcher's accounts of this install, switched through the game's session. */
public final class GameAccountsImpl implements GameAccounts {
    static final String FILE = "launcher_accounts.json";
    /** The session type the game's Session is built with for a signed-in account. */
    static final String SESSION_TYPE = "mojang";
    private static final int MAX_ANSWER = 64 * 1024;
    /** Sign-ins run here, one at a time, off the client thread. */
    private static final ExecutorService SIGN_IN = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Neutron account sign-in");
        thread.setDaemon(true);
        return thread;
    });

    private final Object minecraft;
    private final Path directory;
    private final Executor clientThread;
    private final HttpTransport http = new HttpTransport(10_000);
    /** Null when the game offers no settable session; unavailable then says why. */
    private final Field session;
    private final Constructor<?> newSession;
    private final Method profile, profileId;
    private final String unavailable;

    /** The file as last read: its time stamp and entries (id -> entry), for listing every frame. */
    private FileTime readAt;
    private Map<String, Stored> stored = Collections.emptyMap();

    /** One account entry of the file. */
    private static final class Stored {
        final GameAccounts.Account account;
        final String credential;

        Stored(GameAccounts.Account account, String credential) {
            this.account = account;
            this.credential = credential;
        }
    }

    /**
     * Accounts for the game object under mappings; directory is the game directory (null lists
     * nothing) and clientThread runs work on the game's client thread.
     */
    public GameAccountsImpl(Object minecraft, Mappings mappings, Path directory, Executor clientThread) {
        this.minecraft = minecraft;
        this.directory = directory;
        this.clientThread = clientThread;
        Field field = null;
        Constructor<?> constructor = null;
        Method getProfile = null, getId = null;
        String reason = null;
        try {
            field = minecraft.getClass().getDeclaredField(Mappings.Member.VIEW_MC_SESSION.in(mappings));
            field.setAccessible(true);
            Class<?> sessionType = field.getType();
            constructor = sessionType.getConstructor(String.class, String.class, String.class, String.class);
            getProfile = sessionType.getMethod(Mappings.Member.SESSION_PROFILE.in(mappings));
            getId = getProfile.getReturnType().getMethod("getId");
        } catch (ReflectiveOperationException | RuntimeException missing) {
            field = null;
            reason = "This game's session cannot be switched (" + missing + ")";
        }
        session = field;
        newSession = constructor;
        profile = getProfile;
        profileId = getId;
        unavailable = reason;
    }

    @Override
    public List<Account> accounts() {
        List<Account> list = new ArrayList<>();
        for (Stored entry : read().values()) list.add(entry.account);
        return list;
    }

    @Override
    public String activeId() {
        if (session == null) return null;
        try {
            Object current = session.get(minecraft);
            Object gameProfile = current == null ? null : profile.invoke(current);
            Object id = gameProfile == null ? null : profileId.invoke(gameProfile);
            return id instanceof UUID ? plain(id.toString()) : null;
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            return null;
        }
    }

    @Override
    public CompletableFuture<Void> switchTo(String id) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        SIGN_IN.execute(() -> {
            try {
                Object signedIn = signIn(id);
                clientThread.execute(() -> {
                    try {
                        session.set(minecraft, signedIn);
                        done.complete(null);
                    } catch (ReflectiveOperationException | RuntimeException refused) {
                        done.completeExceptionally(refused);
                    }
                });
            } catch (Exception | LinkageError failed) {
                done.completeExceptionally(failed);
            }
        });
        return done;
    }

    /** Signs the account in and builds the game's Session for it; throws with the reason otherwise. */
    private Object signIn(String id) throws IOException, ReflectiveOperationException {
        if (session == null) throw new IOException(unavailable);
        Stored entry = read().get(plain(id));
        if (entry == null) throw new IOException("The account is no longer in " + FILE);
        URI service = ServerEndpoints.accounts();
        if (service == null) throw new IOException("No account service is configured");
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("id", entry.account.id);
        request.put("accessToken", entry.credential == null ? "" : entry.credential);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        HttpTransport.Response response = http.send("POST", service.resolve("signin"), headers,
                Json.toJson(request).getBytes(StandardCharsets.UTF_8), MAX_ANSWER);
        Object answer;
        try {
            answer = Json.parse(new String(response.body, StandardCharsets.UTF_8));
        } catch (Json.ParseException malformed) {
            answer = null;
        }
        Map<?, ?> fields = answer instanceof Map ? (Map<?, ?>) answer : Collections.emptyMap();
        if (response.status / 100 != 2) {
            Object error = fields.get("error");
            throw new IOException(error instanceof String ? (String) error : "Sign-in refused (HTTP " + response.status + ")");
        }
        Object name = fields.get("name"), token = fields.get("accessToken"), answeredId = fields.get("id");
        if (!(name instanceof String) || !(token instanceof String) || ((String) token).isEmpty()
                || !(answeredId instanceof String) || !plain((String) answeredId).equals(entry.account.id))
            throw new IOException("The account service gave an unusable answer");
        return newSession.newInstance(name, entry.account.id, token, SESSION_TYPE);
    }

    /** The file's entries by profile id, read again only when the file changed. */
    private synchronized Map<String, Stored> read() {
        if (directory == null) return Collections.emptyMap();
        Path file = directory.resolve(FILE);
        try {
            FileTime modified = Files.getLastModifiedTime(file);
            if (modified.equals(readAt)) return stored;
            Object root = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
            Object all = root instanceof Map ? ((Map<?, ?>) root).get("accounts") : null;
            Map<String, Stored> entries = new LinkedHashMap<>();
            if (all instanceof Map) {
                for (Object value : ((Map<?, ?>) all).values()) {
                    if (!(value instanceof Map)) continue;
                    Object gameProfile = ((Map<?, ?>) value).get("minecraftProfile");
                    Object credential = ((Map<?, ?>) value).get("accessToken");
                    if (!(gameProfile instanceof Map)) continue;
                    Object id = ((Map<?, ?>) gameProfile).get("id"), name = ((Map<?, ?>) gameProfile).get("name");
                    if (!(id instanceof String) || !(name instanceof String) || ((String) id).isEmpty()) continue;
                    String key = plain((String) id);
                    entries.put(key, new Stored(new Account(key, (String) name),
                            credential instanceof String ? (String) credential : null));
                }
            }
            stored = Collections.unmodifiableMap(entries);
            readAt = modified;
            return stored;
        } catch (NoSuchFileException missing) {
            stored = Collections.emptyMap();
            readAt = null;
            return stored;
        } catch (IOException | Json.ParseException unreadable) {
            throw new IllegalStateException(FILE + ": " + unreadable.getMessage(), unreadable);
        }
    }

    /** A profile id as the launcher writes it: 32 lower-case hex digits, no dashes. */
    private static String plain(String id) {
        return id.replace("-", "").toLowerCase(Locale.ROOT);
    }
}
