/*
 * Internet radio: while enabled it plays the stream whose URL is written in the radio URL file
 * (GameAccess.radioUrlFile, neutron/radio-url.txt in the game directory; first line that is not
 * blank or a # comment). The file is read on each enable, so a new station needs only a toggle.
 * Volume applies while playing. Without a file, a URL or a sound device it plays nothing and says
 * why in the log.
 */
package neutron.core.module.mods.radio;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;

public final class RadioModule extends Module {
    private final NumberSetting volume = register(new NumberSetting("Volume", 0, 100, 1, 50));
    private RadioStream stream;

    public RadioModule(GameAccess game) {
        super(game, "Radio", "Plays the internet radio stream named in neutron/radio-url.txt.", Category.MISC);
    }

    @Override
    protected void onEnable() {
        Path file = game == null ? null : game.radioUrlFile();
        try {
            String url = RadioStream.readUrl(file);
            if (url == null) {
                log("no stream URL in " + file);
                return;
            }
            stream = new RadioStream(URI.create(url), RadioStream.speakers(),
                    () -> volume.getDouble() / 100.0, RadioModule::log);
            stream.start();
        } catch (IOException | IllegalArgumentException unreadable) {
            log("cannot read the stream URL from " + file + ": " + unreadable);
        }
    }

    @Override
    protected void onDisable() {
        if (stream != null) stream.stop();
        stream = null;
    }

    private static void log(String message) {
        System.out.println("[Neutron] Radio: " + message);
    }
}
