/*
 * Holds the mod id and the shared logger used by the client classes; common-side initialization
 * does nothing.
 */
package ing.slonk.sloptimizer;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sloptimizer implements ModInitializer {
	public static final String MOD_ID = "sloptimizer";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {}
}
