/*
 * Times solidification on the client at startup by loading every solidify_texture_* file from the
 * working directory and repeatedly solidifying fresh copies of them. The native path runs only if
 * QSolidify linked; the TextureUtil path always runs. benchmark() drives warmup, timing samples
 * and min/max/average logging for both.
 */
package ing.slonk.sloptimizer;

import com.mojang.blaze3d.platform.TextureUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Callable;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

@Environment(EnvType.CLIENT)
public class SloptimizerClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		if (QSolidify.loaded()) {
			Sloptimizer.LOGGER.info("qsolidify loaded!");
			benchmarkQsolidify();
		}
		benchmarkSolidify();
	}

	/**
	 * Each call of fn returns one sample in nanoseconds; results are logged in milliseconds.
	 */
	private void benchmark(int nRuns, int nWarmup, int n, Callable<Long> fn) throws Exception {
		var avg = 0.0;
		var min = Long.MAX_VALUE;
		var max = Long.MIN_VALUE;
		// Iterations with negative i are warmup: they run fn but their samples are discarded.
		for (var i = -nWarmup; i < nRuns; ++i) {
			final var d = fn.call();
			if (i < 0) {
				continue;
			}
			// Dividing each sample by nRuns as it is added makes the finished sum the mean
			// directly.
			avg += (double)d / nRuns;
			min = Math.min(min, d);
			max = Math.max(max, d);

			// With nRuns 40 and n 8, progress lines appear at i = 8, 16, 24 and 32; i = 0 is
			// excluded, and the partial sum is rescaled by nRuns/(i+1) to give the running mean.
			if (i > 0 && i % n == 0) {
				// i + 1 samples have been accumulated so far
				Sloptimizer.LOGGER.info("min: {}ms, max: {}ms, avg: {}ms",
						min / 1e6, max / 1e6, (avg / (i + 1) * nRuns) / 1e6);
			}
		}
		Sloptimizer.LOGGER.info("final min: {}ms, max: {}ms, avg: {}ms",
				min / 1e6, max / 1e6, avg / 1e6);
	}

	private ArrayList<class_1011> loadCutoutTextures() {
		final var images = new ArrayList<class_1011>();
		final var root = new File(".");
		// listFiles returns null if the directory cannot be read, which requireNonNull turns into
		// an exception.
		for (final var file : Objects.requireNonNull(root.listFiles())) {
			if (!file.getName().startsWith("solidify_texture_")) {
				continue;
			}
			try (final var in = new FileInputStream(file)) {
				// Files that fail to read are skipped, so the list may be shorter than the number
				// of matching files.
				images.add(class_1011.method_4309(in));
			} catch (IOException ignored) {
			}
		}
		return images;
	}

	private void benchmarkSolidify() {
		final var images = loadCutoutTextures();

		try {
			// 40 timed runs after 5 warmups, with progress every 8 runs.
			benchmark(40, 5, 8, () -> {
				final var imagesLocal = images.stream()
						.map(image -> {
							// Each run works on fresh copies, so every run solidifies the same
							// unsolidified pixels; copying happens before the clock starts and is
							// not timed.
							final var copy = new class_1011(image.method_4307(), image.method_4323(), false);
							copy.method_4317(image);
							return copy;
						})
						.toList();
				final var then = Instant.now();
				for (final var image : imagesLocal) {
					TextureUtil.solidify(image);
				}
				final var elapsed = Duration.between(then, Instant.now()).toNanos();

				// Copies are closed after timing so that releasing them is excluded from the
				// sample.
				for (final var image : imagesLocal) {
					image.close();
				}

				return elapsed;
			});
		} catch (Exception e) {
			Sloptimizer.LOGGER.error("uh oh!", e);
		}
		// The originals are closed even if benchmarking failed, since the exception is caught
		// above.
		images.forEach(class_1011::close);
	}

	private void benchmarkQsolidify() {
		final var images = loadCutoutTextures();

		try {
			benchmark(40, 5, 8, () -> {
				final var imagesLocal = images.stream()
						.map(image -> {
							final var copy = new class_1011(image.method_4307(), image.method_4323(), false);
							copy.method_4317(image);
							return copy;
						})
						.toList();
				final var then = Instant.now();
				for (final var image : imagesLocal) {
					QSolidify.solidify(image);
				}
				final var elapsed = Duration.between(then, Instant.now()).toNanos();

				for (final var image : imagesLocal) {
					image.close();
				}

				return elapsed;
			});
		} catch (Exception e) {
			Sloptimizer.LOGGER.error("uh oh!", e);
		}
		images.forEach(class_1011::close);
	}
}
