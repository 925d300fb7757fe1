/*
 * Replaces texture solidification with a native routine loaded at class initialization. The static
 * block copies the platform library bundled as a resource into natives/<arch>/ under the game
 * directory, loads it, and binds qsolidify_solidify to a downcall handle. Callers check loaded()
 * before calling solidify(), because the handle stays null if any linking step fails.
 */
package ing.slonk.sloptimizer;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(value = EnvType.CLIENT)
public class QSolidify {
    static private final Logger LOGGER = LoggerFactory.getLogger(QSolidify.class);
    private static MethodHandle method;

    // extracts the bundled native library into the game directory and links qsolidify_solidify
    static {
        final var arch = System.getProperty("os.arch");
        final var os = System.getProperty("os.name");
        // The native library name follows the platform's naming, so on Linux "qsolidify" becomes
        // libqsolidify.so; combined with os.arch this selects both the resource and the extraction
        // path.
        final var libName = System.mapLibraryName("qsolidify");
        final var libPath = Path.of("natives", arch, libName);
        final var gameLibPath = FabricLoader.getInstance().getGameDir().resolve(libPath);
        try {
            Files.createDirectories(gameLibPath.getParent());
            // The leading slash makes the lookup absolute from the classpath root, so the resource
            // path mirrors the on-disk relative path.
            try (final var lib = SloptimizerClient.class.getResourceAsStream("/" + libPath)) {
                if (lib == null) {
                    throw new RuntimeException(String.format("no qsolidify library for OS %s %s", os, arch));
                }
                // REPLACE_EXISTING overwrites a library left by an earlier launch, so a changed
                // bundled copy always wins.
                Files.copy(lib, gameLibPath, StandardCopyOption.REPLACE_EXISTING);
            }
            LOGGER.info("qsolidify library extracted to {}", gameLibPath);

            final var linker = Linker.nativeLinker();
            // The library must be loaded first, because loaderLookup only finds symbols in
            // libraries loaded by this class's loader.
            Runtime.getRuntime().load(gameLibPath.toAbsolutePath().toString());
            LOGGER.info("qsolidify library loaded");
            final var addr = SymbolLookup.loaderLookup().findOrThrow("qsolidify_solidify");
            // The native signature is void(int, int, pointer).
            final var description =
                    FunctionDescriptor.ofVoid(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.ADDRESS);

            method = linker.downcallHandle(addr, description);
        } catch (Exception e) {
            // Failure is logged, not rethrown, leaving method null so loaded() reports false and
            // callers can fall back.
            LOGGER.error("failed to link library", e);
        }
    }

    public static boolean loaded() {
        return method != null;
    }

    /**
     * Precondition: loaded() is true; otherwise invokeExact on the null handle throws, and that is
     * rethrown wrapped in a RuntimeException.
     */
    public static void solidify(class_1011 image) {
        try {
            // invokeExact needs the static argument types to match the descriptor exactly (int,
            // int, MemorySegment), so the raw long address is wrapped with
            // MemorySegment.ofAddress.
            method.invokeExact(image.method_4307(), image.method_4323(),
                    MemorySegment.ofAddress(image.method_67769()));
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
