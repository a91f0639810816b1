// Stand-in for the Floodgate API (org.geysermc.floodgate.api.InstanceHolder): where Floodgate leaves its API.
package org.geysermc.floodgate.api;

public final class InstanceHolder {

    private static FloodgateApi api;

    private InstanceHolder() {
    }

    public static FloodgateApi getApi() {
        return api;
    }

    public static void set(FloodgateApi floodgateApi) {
        api = floodgateApi;
    }
}
