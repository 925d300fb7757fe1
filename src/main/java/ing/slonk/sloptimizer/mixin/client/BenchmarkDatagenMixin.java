/*
 * Captures benchmark input by injecting at the head of TextureUtil.solidify. Each image is saved
 * to solidify_texture_<n> in the working directory, which loadCutoutTextures later reads, and its
 * width x height is appended as a line to the file "res". Both injectors run before
 * solidification, so the saved pixels are unsolidified.
 */
package ing.slonk.sloptimizer.mixin.client;

import com.mojang.blaze3d.platform.TextureUtil;

import ing.slonk.sloptimizer.Sloptimizer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(value = EnvType.CLIENT)
@Mixin(TextureUtil.class)
public class BenchmarkDatagenMixin {
    /**
     * Opened once at class initialization and never closed; an open failure aborts class loading.
     */
    private static FileWriter resolutionList;

    static {
        try {
            resolutionList = new FileWriter("res");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Inject(
            at = @At("HEAD"),
            method = "solidify"
    )
    private static void collectTextures(class_1011 nativeImage, CallbackInfo ci) {
        try {
            // Pre-increment numbers the first file 1.
            nativeImage.method_4325(new File(String.format("solidify_texture_%d", ++textureCount)));
        } catch (IOException e) {
            Sloptimizer.LOGGER.error("failed to save unsolidified texture", e);
        }
    }

    @Inject(
            at = @At("HEAD"),
            method = "solidify"
    )
    private static void resolutions(class_1011 nativeImage, CallbackInfo ci) {
        try {
            resolutionList.write(String.format("%dx%d\n", nativeImage.method_4307(), nativeImage.method_4323()));
            // Flushing after every line keeps the file current even though the writer is never
            // closed.
            resolutionList.flush();
        } catch (IOException e) {
            Sloptimizer.LOGGER.error("failed to record resolution", e);
        }
    }

    private static int textureCount = 0;
}
