package neutron.core.net.senden;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

import neutron.core.module.config.Json;

/**
 * A passphrase-protected local copy of one room key, under <dir>/<account>/<room>.json: the key
 * text sealed with AES-GCM under a PBKDF2 key from the passphrase, so it can be restored after the
 * vault was reset or on another install.
 */
public final class SendenKeyBackup {
    private final Path file;
    private final String room;

    public SendenKeyBackup(Path directory, String account, SendenChat.Scope scope, String room) {
        this.room = scope.path(room);
        this.file = directory.resolve(SendenSession.hash(account)).resolve(SendenSession.hash(this.room) + ".json");
    }

    public void save(String key, char[] passphrase) throws IOException {
        if (passphrase.length == 0) throw new IOException("Enter a passphrase");
        byte[] salt = SendenChat.random(16), iv = SendenChat.random(12);
        try {
            byte[] data = SendenChat.crypt(Cipher.ENCRYPT_MODE, SendenChat.derive(passphrase, salt), iv, key.getBytes(StandardCharsets.UTF_8), room);
            Map<String, Object> stored = new LinkedHashMap<>();
            stored.put("version", 1);
            stored.put("salt", Base64.getEncoder().encodeToString(salt));
            stored.put("iv", Base64.getEncoder().encodeToString(iv));
            stored.put("data", Base64.getEncoder().encodeToString(data));
            SendenSession.writePrivate(file, Json.toJson(stored));
        } catch (GeneralSecurityException broken) { throw new IOException("Backup encryption failed", broken); }
    }

    /** The backed-up key text; a wrong passphrase or a missing backup fails. */
    public String load(char[] passphrase) throws IOException {
        if (!Files.exists(file)) throw new IOException("No backup for this chat");
        Map<?, ?> stored = SendenSession.object(SendenSession.parse(Files.readString(file)));
        try {
            byte[] salt = Base64.getDecoder().decode(SendenSession.string(stored, "salt"));
            byte[] plain = SendenChat.crypt(Cipher.DECRYPT_MODE, SendenChat.derive(passphrase, salt),
                    Base64.getDecoder().decode(SendenSession.string(stored, "iv")), Base64.getDecoder().decode(SendenSession.string(stored, "data")), room);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException wrong) { throw new IOException("Wrong passphrase"); }
    }

    public void delete() throws IOException { Files.deleteIfExists(file); }
}
