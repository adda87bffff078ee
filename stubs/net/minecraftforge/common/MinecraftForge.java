// Stands in for Forge's API; not part of the mod.
package net.minecraftforge.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {
    }

    public static final class EventBus {
        private record Listener(Object target, Method method) {
        }

        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        /**
         * Takes the object's public @SubscribeEvent methods with one parameter.
         */
        public void register(Object target) {
            for (Method m : target.getClass().getMethods()) {
                // Methods with another parameter count are skipped silently here, whereas Forge's
                // bus throws when an annotated handler does not take exactly one parameter.
                if (m.isAnnotationPresent(SubscribeEvent.class) && m.getParameterCount() == 1) {
                    listeners.add(new Listener(target, m));
                }
            }
        }

        /**
         * Calls each registered method whose parameter type accepts the event.
         */
        public void post(Object event) {
            for (Listener l : listeners) {
                if (l.method().getParameterTypes()[0].isInstance(event)) {
                    try {
                        l.method().invoke(l.target(), event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause());
                    }
                }
            }
        }
    }
}
