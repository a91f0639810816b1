// Stand-in Velocity proxy: the event manager (@Subscribe handlers by PostOrder, EventTasks awaited).
package standin.velocity;

import com.velocitypowered.api.event.Continuation;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class Events implements EventManager {

    private record Handler(Object listener, Method method, Subscribe subscribe) {
    }

    private final StandInVelocity proxy;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    final ExecutorService async = Executors.newCachedThreadPool(StandInVelocity.daemon("event"));

    Events(StandInVelocity proxy) {
        this.proxy = proxy;
    }

    @Override
    public void register(Object plugin, Object listener) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe == null || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, subscribe));
        }
        // A stable sort: within one PostOrder, handlers keep the order they were registered in.
        handlers.sort(Comparator.comparing(h -> h.subscribe().order()));
    }

    /**
     * Calls every handler of the event in turn. A handler that returns an EventTask holds the
     * event until that task has run.
     */
    <E> E fire(E event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                Object result = handler.method().invoke(handler.listener(), event);
                if (result instanceof EventTask task) await(task);
            } catch (InvocationTargetException e) {
                proxy.log("ERROR Couldn't pass " + event.getClass().getSimpleName() + " to "
                        + handler.listener().getClass().getName(), e.getCause());
            } catch (Exception e) {
                proxy.log("ERROR Couldn't pass " + event.getClass().getSimpleName(), e);
            }
        }
        return event;
    }

    private void await(EventTask task) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Continuation continuation = new Continuation() {
            @Override
            public void resume() {
                done.complete(null);
            }

            @Override
            public void resumeWithException(Throwable exception) {
                done.completeExceptionally(exception);
            }
        };
        if (task.requiresAsync()) {
            async.execute(() -> task.execute(continuation));
        } else {
            task.execute(continuation);
        }
        done.get();
    }
}
