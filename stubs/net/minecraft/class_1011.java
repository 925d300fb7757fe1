// Stand-in for Minecraft's native-memory image: R, G, B, A bytes a pixel, row by row; PNG through javax.imageio.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private static final ValueLayout.OfInt RGBA = ValueLayout.JAVA_INT_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);
    private final Arena arena = Arena.ofShared();
    private final int width, height;
    private final MemorySegment pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        pixels = arena.allocate(4L * width * height);
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public long method_67769() {
        return pixels.address();
    }

    public void method_4317(class_1011 other) {
        pixels.copyFrom(other.pixels);
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        final var read = ImageIO.read(in);
        if (read == null) {
            throw new IOException("not an image");
        }
        final var image = new class_1011(read.getWidth(), read.getHeight(), false);
        for (var i = 0; i < image.width * image.height; ++i) {
            final var argb = read.getRGB(i % image.width, i / image.width);
            image.pixels.setAtIndex(RGBA, i, argb << 8 | argb >>> 24);
        }
        return image;
    }

    public void method_4325(File file) throws IOException {
        final var out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (var i = 0; i < width * height; ++i) {
            final var rgba = pixels.getAtIndex(RGBA, i);
            out.setRGB(i % width, i / width, rgba >>> 8 | rgba << 24);
        }
        ImageIO.write(out, "png", file);
    }

    @Override
    public void close() {
        arena.close();
    }
}
