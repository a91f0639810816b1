// Stand-in for the Velocity API: a request to move a player to another server.
package com.velocitypowered.api.proxy;

public interface ConnectionRequestBuilder {

    void fireAndForget();
}
