// Stand-in for Minecraft's TextureUtil: its solidify, which the mod's mixins hook, leaves the image as it is.
package com.mojang.blaze3d.platform;

import net.minecraft.class_1011;

public class TextureUtil {
    public static void solidify(class_1011 image) {}
}
