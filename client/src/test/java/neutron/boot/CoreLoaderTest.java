package neutron.boot;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.mapping.Mappings;

class CoreLoaderTest {
    /**
     * The parent (this test's loader) has every core class too, as a game class path holding a
     * stray client copy would: core classes still come from the jar only, and neutron.boot from
     * Boot's own loader.
     */
    @Test
    void coreComesFromTheJarOnlyAndBootFromBoot(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("core.jar");
        String entry = "neutron/core/mapping/Mappings.class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
                InputStream in = Mappings.class.getResourceAsStream("/" + entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        try (CoreLoader loader = new CoreLoader(jar, dir.resolve("absent"), CoreLoaderTest.class.getClassLoader())) {
            assertSame(loader, Class.forName("neutron.core.mapping.Mappings", false, loader).getClassLoader());
            assertThrows(ClassNotFoundException.class,
                    () -> Class.forName("neutron.core.mapping.Mappings$Member", false, loader));
            assertSame(Boot.class, Class.forName("neutron.boot.Boot", false, loader));
            assertSame(Test.class, Class.forName(Test.class.getName(), false, loader));
        }
    }
}
