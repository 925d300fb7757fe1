package ing.slonk.sloptimizer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each start runs the launcher in a JVM of its own, in a temporary game directory.
class StartTest {
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0x800000FF;
    private static final int[] CUTOUT = {RED, 0, 0, 0, 0, 0, 0, 0, 0, BLUE, 0, 0, 0, 0, 0};
    private static final int[] EMPTY = {0x090909, 0x090909, 0x090909, 0x090909};

    @TempDir
    File dir;

    private String start(String... args) throws Exception {
        final var command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "--enable-native-access=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        final var process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        final var log = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), log);
        assertFalse(log.contains("uh oh!"), log);
        return log;
    }

    private void png(String name, int width, int[] argb) throws Exception {
        final var image = new BufferedImage(width, argb.length / width, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, argb.length / width, argb, 0, width);
        ImageIO.write(image, "png", new File(dir, name));
    }

    private int[] pixels(String name) throws Exception {
        final var image = ImageIO.read(new File(dir, name));
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static long count(String log, String pattern) {
        return log.lines().filter(line -> line.matches(".* - " + pattern + "min: .*ms, max: .*ms, avg: .*ms")).count();
    }

    @Test
    void startSolidifiesThroughTheNativeLibrary() throws Exception {
        png("a.png", 5, CUTOUT);
        png("b.png", 2, EMPTY);
        final var log = start("host.Launcher", "a.png", "b.png");
        assertTrue(log.contains("main entrypoint ing.slonk.sloptimizer.Sloptimizer\n"), log);
        assertTrue(log.contains("client entrypoint ing.slonk.sloptimizer.SloptimizerClient\n"), log);
        assertTrue(log.contains("qsolidify loaded!"), log);
        // Red and blue lie an odd number of steps apart, so no pixel is as near to both.
        final var expected = CUTOUT.clone();
        for (var i = 0; i < expected.length; ++i) {
            final int x = i % 5, y = i / 5;
            if (expected[i] == 0) {
                expected[i] = (x + y < 4 - x + Math.abs(1 - y) ? RED : BLUE) & 0xFFFFFF;
            }
        }
        assertArrayEquals(expected, pixels("solid_a.png"));
        assertArrayEquals(EMPTY, pixels("solid_b.png"));
        // Both benchmarks run over no solidify_texture_ files.
        assertEquals(2, count(log, "final "), log);
    }

    @Test
    void withoutTheLibraryTheGameSolidifyStays() throws Exception {
        png("a.png", 5, CUTOUT);
        final var log = start("-Dos.arch=none", "host.Launcher", "a.png");
        assertTrue(log.contains("failed to link library"), log);
        assertArrayEquals(CUTOUT, pixels("solid_a.png"));
        assertEquals(1, count(log, "final "), log);
    }

    @Test
    void eachStartDumpsItsTexturesForTheNextToBenchmark() throws Exception {
        png("a.png", 5, CUTOUT);
        png("b.png", 2, EMPTY);
        Files.writeString(dir.toPath().resolve("solidify_texture_3"), "no image");
        start("host.Launcher", "a.png", "b.png");
        assertEquals(List.of("5x3", "2x2"), Files.readAllLines(dir.toPath().resolve("res")));
        assertArrayEquals(CUTOUT, pixels("solidify_texture_1"));
        assertArrayEquals(EMPTY, pixels("solidify_texture_2"));

        // The benchmarks skip the third; solidify dumps the other two 5 + 40 times, then the start's own two.
        final var log = start("host.Launcher", "a.png", "b.png");
        assertEquals(8, count(log, ""), log);
        assertEquals(2, count(log, "final "), log);
        final var res = Files.readAllLines(dir.toPath().resolve("res"));
        assertEquals(92, res.size());
        assertEquals(List.of("5x3", "2x2"), res.subList(90, 92));
        assertArrayEquals(CUTOUT, pixels("solidify_texture_91"));
        assertArrayEquals(EMPTY, pixels("solidify_texture_92"));
    }
}
