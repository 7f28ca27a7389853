/*
 * Checks the tool end to end by launching it as a separate Java process in a temporary folder,
 * then comparing the text it prints and the files it writes. The compressor is also tested
 * directly in this JVM, by evaluating its include in a Rhino shell scope. Each test writes its
 * inputs into the folder first, then runs one command-line mode.
 */
package dalverio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.tools.shell.Global;

class DalverioTest {
    @TempDir
    Path dir;

    /** Starts the program as its users do, in a child JVM in the temporary folder, and returns what it prints. */
    private String run(String... args) throws Exception {
        // Uses the java binary of the running JVM and the test classpath, so the child process
        // finds the same compiled classes and Rhino jar.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "dalverio.dalverio"));
        command.addAll(Arrays.asList(args));
        // Stderr is merged into stdout, so stack traces and printed messages both end up in the
        // returned text.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe. The exit
        // status is not checked.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    @Test
    void printsUsage() throws Exception {
        String out = run("-help");
        // The dalverio.jar wording shows that the compiled branch ran. The second assertion checks
        // that no arguments print exactly the -help output.
        assertTrue(out.contains("Usage: java -jar dalverio.jar sample.pack [-v]"), out);
        assertEquals(out, run());
    }

    @Test
    void reportsMissingPackFile() throws Exception {
        assertTrue(run("missing.pack").contains("The file name \"missing.pack\" was not found."));
    }

    @Test
    void dumpsParseTree() throws Exception {
        Files.writeString(dir.resolve("a.js"), "function f(a) { return a; }");
        String out = run("-dump", "a.js");
        // Checks only that the function, name and return nodes appear in the dump, not the dump's
        // full layout.
        assertTrue(out.contains("FUNCTION") && out.contains("NAME 9 1 f") && out.contains("RETURN"), out);
    }

    @Test
    void compressesToFile() throws Exception {
        Files.writeString(dir.resolve("in.js"), "// add\nfunction add(a, b) {\n    return a + b;\n}\n");
        String out = run("-compress", "in.js", "out.js");
        // The comment and all optional whitespace are gone, and the file has no trailing newline.
        assertEquals("function add(a,b){return a+b;}", Files.readString(dir.resolve("out.js")));
        assertTrue(out.contains("function add(a,b){return a+b;}"), out);
    }

    /** The compressor include, run in this JVM as the program loads it. */
    private static String compress(String source) {
        Context cx = Context.enter();
        try {
            // Global supplies loadClass and print as the shell does. Context.enter and exit must
            // stay paired, hence the finally.
            Global global = new Global(cx);
            global.put("source", global, source);
            // Sets DALVERIO.isCompiled before DALVERIO.load, the same order the program uses.
            return (String) cx.evaluateString(global, "loadClass('dalverio.includes.dalverio');"
                    + " DALVERIO.isCompiled = true; DALVERIO.load('dalverio.includes.scriptcompressor');"
                    + " DALVERIO.scriptCompressor.compress(source)", "test", 1, null);
        } finally {
            Context.exit();
        }
    }

    @Test
    void compressorDropsCommentsAndSpacesButKeepsLiterals() {
        assertEquals("var a=1;var b=a;", compress("var a = 1; // one\n/* two\n */ var b = a;"));
        // String contents stay unchanged, a / after an operand stays division, and a regex keeps a
        // slash inside a class, an escaped slash and its space.
        assertEquals("x='// a  b'+\"/* c */\";y=a/2/b;z=/[/]\\/ +/g.test(s);",
                compress("x = '// a  b' + \"/* c */\";\ny = a / 2 / b;\nz = /[/]\\/ +/g.test(s);"));
        // After return or typeof, a slash starts a regex literal.
        assertEquals("if(a)return/x/;return typeof/y/", compress("if (a) return /x/; return typeof /y/"));
    }

    @Test
    void compressorKeepsSeparatorsThatMatter() {
        // A newline before ++ and the newline after return are kept because dropping them changes
        // how the code parses.
        assertEquals("a\n++b", compress("a\n  ++b"));
        assertEquals("return\nx", compress("return\nx"));
        // A newline before = is dropped, but the spaces in x- -n and + +m stay so they do not fuse
        // into -- and ++.
        assertEquals("a=b;c=x- -n+ +m", compress("a\n= b;\nc = x - -n + +m"));
        String error = assertThrows(JavaScriptException.class, () -> compress("s = 'abc\n';")).getMessage();
        assertTrue(error.contains("Unterminated string literal"), error);
    }

    /**
     * Later calls overwrite the same files, so one test can swap in a new definition.
     */
    private void writePack(String definition) throws Exception {
        Files.createDirectories(dir.resolve("p/lib"));
        Files.writeString(dir.resolve("p/one.js"), "var one = 1; // one");
        Files.writeString(dir.resolve("p/lib/two.js"), "print(one + 1);");
        Files.writeString(dir.resolve("p/sample.pack"), definition);
    }

    @Test
    void packsDefinitionFile() throws Exception {
        writePack("[{\"file\": \"sample.js\", \"sources\": [\"one.js\", \"lib/two.js\"]},"
                + " {\"file\": \"sample-min.js\", \"sources\": [\"one.js\", \"lib/two.js\"], \"compress\": true}]");
        String out = run("p/sample.pack", "-v");
        assertEquals("var one = 1; // one\nprint(one + 1);", Files.readString(dir.resolve("p/sample.js")));
        assertEquals("var one=1;print(one+1);", Files.readString(dir.resolve("p/sample-min.js")));
        String p = "p" + File.separator;
        // Verbose output lists each source read and each file written, with paths relative to the
        // working folder. The trailing empty element stands for the final line separator.
        assertEquals(String.join(System.lineSeparator(), "Reading " + p + "one.js", "Reading " + p + "lib" + File.separator
                + "two.js", "Writing " + p + "sample.js", "Reading " + p + "one.js", "Reading " + p + "lib" + File.separator
                + "two.js", "Writing " + p + "sample-min.js", ""), out);
    }

    @Test
    void reportsPackErrors() throws Exception {
        writePack("[{\"file\": \"out.js\", \"sources\": [\"one.js\", \"three.js\"]}]");
        String out = run("p/sample.pack");
        // A missing source is reported through the same not-found message that packDir uses.
        assertTrue(out.contains("The file name \"p" + File.separator + "three.js\" was not found."), out);
        writePack("[{\"file\": ");
        // A truncated definition file surfaces as a SyntaxError in the printed report.
        assertTrue(run("p/sample.pack").contains("SyntaxError"));
    }
}
