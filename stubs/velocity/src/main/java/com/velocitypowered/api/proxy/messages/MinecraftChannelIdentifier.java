// Stand-in for the Velocity API: a namespaced "namespace:name" plugin message channel.
package com.velocitypowered.api.proxy.messages;

public final class MinecraftChannelIdentifier implements ChannelIdentifier {

    private final String namespace;
    private final String name;

    private MinecraftChannelIdentifier(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public static MinecraftChannelIdentifier from(String identifier) {
        int colon = identifier.indexOf(':');
        // Only the colon's place is checked; Velocity also checks the characters of both parts.
        if (colon < 1 || colon == identifier.length() - 1) {
            throw new IllegalArgumentException("Identifier must be namespace:name: " + identifier);
        }
        return new MinecraftChannelIdentifier(identifier.substring(0, colon), identifier.substring(colon + 1));
    }

    @Override
    public String getId() {
        return namespace + ":" + name;
    }
}
