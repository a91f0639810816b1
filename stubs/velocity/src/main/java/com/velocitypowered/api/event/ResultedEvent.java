// Stand-in for the Velocity API: an event whose result a handler may change.
package com.velocitypowered.api.event;

public interface ResultedEvent<R extends ResultedEvent.Result> {

    R getResult();

    void setResult(R result);

    interface Result {
        boolean isAllowed();
    }

    final class ComponentResult implements Result {
        private static final ComponentResult ALLOWED = new ComponentResult();

        private ComponentResult() {
        }

        public static ComponentResult allowed() {
            return ALLOWED;
        }

        @Override
        public boolean isAllowed() {
            return true;
        }
    }
}
