/*
 * Checks that VersionHelper takes Implementation-Version from the jar holding its own class. It
 * builds a versionless jar listed first and a jar with version 4.5.6 that contains a copy of
 * VersionHelper's class file. It then loads VersionHelper through a fresh class loader over both
 * jars.
 */
package de.daltalix.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionHelperTest {

    /** A class path whose first manifest, like a JavaFX module's, carries no version. */
    @Test
    void readsTheVersionOfTheStartersOwnJar(@TempDir Path dir) throws Exception {
        Path otherJar = jar(dir.resolve("other.jar"), null);
        Path starterJar = jar(dir.resolve("starter.jar"), "4.5.6");
        try (URLClassLoader loader = new URLClassLoader(
                new URL[] {otherJar.toUri().toURL(), starterJar.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
            Class<?> helper = loader.loadClass(VersionHelper.class.getName());
            // Called by reflection, because the loaded class is not the VersionHelper this test is
            // compiled against.
            assertEquals("4.5.6", helper.getMethod("getVersion").invoke(null));
        }
    }

    /**
     * With a null version, writes a jar holding only a manifest. With a version, it also copies in
     * the class file taken from the test's own class path.
     */
    private static Path jar(Path path, String version) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (version != null) {
            manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        }
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(path), manifest)) {
            if (version != null) {
                String entry = VersionHelper.class.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(entry));
                try (InputStream in = VersionHelper.class.getResourceAsStream("/" + entry)) {
                    in.transferTo(out);
                }
            }
        }
        return path;
    }
}
