// Stand-in for the Floodgate API (org.geysermc.floodgate.api.FloodgateApi): tells Bedrock players apart.
package org.geysermc.floodgate.api;

import java.util.UUID;

public interface FloodgateApi {

    /** The running Floodgate's API; null while none runs. */
    static FloodgateApi getInstance() {
        return InstanceHolder.getApi();
    }

    /** True for a player who joined through Geyser from Bedrock Edition. */
    boolean isFloodgatePlayer(UUID uuid);
}
