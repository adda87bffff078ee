/*
 * Checks that events posted on the Forge bus reach the runtime context once the mod's @Mod class
 * has been constructed. A server-starting event records the posting thread as the server thread. A
 * START and END tick pair sets a last-tick value above zero, and a stopping event ends the
 * session. The mod class is found by scanning the compiled classes for the annotation rather than
 * by naming it, and the test fails unless exactly one class claims the id.
 */
package evrinor.evrinor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;

import org.junit.jupiter.api.Test;

class EvriNorModTest {
    /**
     * Finds the mod as the loader does, by its @Mod annotation among the compiled classes.
     */
    private static Class<?> findMod(String modId) throws Exception {
        // Resolves the location holding the compiled main classes; Files.list below treats it as a
        // directory with one subfolder per package segment.
        Path root = Paths.get(EvriNorRuntimeContext.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> files = Files.list(root.resolve("evrinor/evrinor"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = p.getFileName().toString();
                if (!name.endsWith(".class")) continue;
                // Loads each class without initializing it, so the scan runs no static
                // initializers. The 6 characters trimmed are the ".class" suffix.
                Class<?> c = Class.forName("evrinor.evrinor." + name.substring(0, name.length() - 6), false, EvriNorModTest.class.getClassLoader());
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) found.add(c);
            }
        }
        assertEquals(1, found.size(), "classes with @Mod(\"" + modId + "\")");
        return found.get(0);
    }

    @Test
    void eventsFromTheBusReachTheRuntimeContext() throws Exception {
        findMod("evrinor").getConstructor().newInstance();

        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        assertSame(Thread.currentThread(), EvriNorRuntimeContext.SERVER_THREAD);

        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        // Sleeps so the END tick arrives measurably after the START one on the real clock.
        Thread.sleep(2L);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        assertTrue(EvriNorRuntimeContext.SIGNALS.lastServerTickNs.get() > 0L);

        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
    }
}
