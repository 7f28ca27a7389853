package dalverio;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

class DalverioTest {
    @TempDir
    Path dir;

    /** Starts the program as its users do, in a child JVM in the temporary folder, and returns what it prints. */
    private String run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "dalverio.dalverio"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    @Test
    void printsUsage() throws Exception {
        String out = run("-help");
        assertTrue(out.contains("Usage: java -jar dalverio.jar sample.pack [-v]"), out);
        assertEquals(out, run());
    }

    @Test
    void reportsMissingPackFile() throws Exception {
        assertTrue(run("missing.pack").contains("The file name \"missing.pack\" was not found."));
    }
}
