/*
 * Redirects TextureUtil.solidify to the native routine whenever QSolidify linked successfully,
 * otherwise leaving the original Java implementation to run.
 */
package ing.slonk.sloptimizer.mixin.client;

import com.mojang.blaze3d.platform.TextureUtil;

import ing.slonk.sloptimizer.QSolidify;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(value = EnvType.CLIENT)
@Mixin(TextureUtil.class)
public class QSolidifyMixin {

    @Inject(
            at = @At("HEAD"),
            method = "solidify",
            cancellable = true
    )
    private static void solidify(class_1011 nativeImage, CallbackInfo ci) {
        if (QSolidify.loaded()) {
            QSolidify.solidify(nativeImage);
            // Cancelling skips the original method body, so the image is not solidified a second
            // time.
            ci.cancel();
        }
    }
}
