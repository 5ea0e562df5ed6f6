/*
 * Tests ForeignBytecode, which hashes one method's bytecode from a class file and, through main,
 * prints one hash per requested method of a class stored in a jar. Fixture declares two overloads
 * of f, so the bare name f is ambiguous, and a g that calls f(int). The compiled Fixture bytes are
 * read from the test classpath and also written into a temporary jar for main.
 */
package dev.ralnomex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

class ForeignBytecodeTest {
    static class Fixture {
        int f(int x) { return x + 1; }
        int f(long x) { return (int) x - 1; }
        int g() { return f(2) * 3; }
    }

    private static final String NAME = Fixture.class.getName();

    private static byte[] fixtureBytes() throws Exception {
        // A nested class's binary name contains $, which the resource path keeps; only the dots
        // become slashes.
        try (InputStream in = Fixture.class.getResourceAsStream("/" + NAME.replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    @Test
    void commandPrintsAHashPerMethodAndNullForMissingOrAmbiguousNames(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("other.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry(NAME.replace('.', '/') + ".class"));
            out.write(fixtureBytes());
        }
        PrintStream previous = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The arguments are the jar, the class name, then method names, each optionally
            // followed by a colon and a descriptor.
            ForeignBytecode.main(new String[]{jar.toString(), NAME, "g", "f", "f:(I)I", "missing"});
        } finally {
            System.setOut(previous);
        }
        String[] lines = printed.toString().split("\\R");
        // main prints one 'name hash' line per requested method, with null when the name is
        // ambiguous, as for f, or absent, as for missing.
        assertEquals(4, lines.length);
        assertEquals("g " + ForeignBytecode.hash(fixtureBytes(), "g", null), lines[0]);
        assertEquals("f null", lines[1]);
        assertEquals("f:(I)I " + ForeignBytecode.hash(fixtureBytes(), "f", "(I)I"), lines[2]);
        assertEquals("missing null", lines[3]);
    }

    @Test
    void hashIgnoresDebugInfoAndTellsOverloadsApart() throws Exception {
        byte[] bytes = fixtureBytes();
        ClassWriter stripped = new ClassWriter(0);
        // SKIP_DEBUG drops line numbers and local variable tables, so an equal hash shows these
        // are not part of what is hashed.
        new ClassReader(bytes).accept(stripped, ClassReader.SKIP_DEBUG);
        String g = ForeignBytecode.hash(bytes, "g", null);
        assertNotNull(g);
        // hash returns a 16-character string for a method it finds.
        assertEquals(16, g.length());
        assertEquals(g, ForeignBytecode.hash(stripped.toByteArray(), "g", null));
        assertNotEquals(ForeignBytecode.hash(bytes, "f", "(I)I"), ForeignBytecode.hash(bytes, "f", "(J)I"));
        // No f takes a double, so the descriptor matches nothing and hash returns null.
        assertNull(ForeignBytecode.hash(bytes, "f", "(D)I"));
    }
}
