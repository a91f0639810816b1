// Stand-in for the Velocity API: fired when a connection asks to log in, before the player exists.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.InboundConnection;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public final class PreLoginEvent implements ResultedEvent<PreLoginEvent.PreLoginComponentResult> {

    private final InboundConnection connection;
    private PreLoginComponentResult result = PreLoginComponentResult.allowed();

    public PreLoginEvent(InboundConnection connection) {
        this.connection = connection;
    }

    public InboundConnection getConnection() {
        return connection;
    }

    @Override
    public PreLoginComponentResult getResult() {
        return result;
    }

    @Override
    public void setResult(PreLoginComponentResult result) {
        this.result = result;
    }

    /**
     * Velocity's result also offers forced online and offline mode.
     */
    public static final class PreLoginComponentResult implements ResultedEvent.Result {
        private final Component reason;

        private PreLoginComponentResult(Component reason) {
            this.reason = reason;
        }

        public static PreLoginComponentResult allowed() {
            return new PreLoginComponentResult(null);
        }

        /**
         * A null reason gives an allowed result here, while Velocity's denied rejects a null
         * reason.
         */
        public static PreLoginComponentResult denied(Component reason) {
            return new PreLoginComponentResult(reason);
        }

        @Override
        public boolean isAllowed() {
            return reason == null;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }
    }
}
