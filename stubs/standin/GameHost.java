// Stands in for the game; not part of the mod.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * Loads the mod as the loader would, then plays a latest.log one record per tick at 20 ticks a
 * second, logging each record through log4j with its logger, level and thread name.
 */
public final class GameHost {
    private static final String MOD_CLASS = "evrinor.evrinor.EvriNorMod";
    private static final long TICK_NS = 50_000_000L;
    /**
     * [time] [thread/LEVEL] [logger/marker]: message; the marker may be empty.
     */
    private static final Pattern HEAD = Pattern.compile("^\\[[^\\]]+\\] \\[([^\\]]+)/([A-Za-z]+)\\] \\[([^\\]/]*)/[^\\]]*\\]: (.*)$");

    private GameHost() {
    }

    public static void main(String[] args) throws Exception {
        boolean client = args.length == 2 && args[0].equals("--client");
        List<String[]> records;
        try {
            if (args.length != (client ? 2 : 1)) throw new IOException("wrong arguments");
            records = readRecords(Files.readAllLines(Paths.get(args[args.length - 1])));
        } catch (IOException e) {
            System.err.println("usage: GameHost [--client] path/to/latest.log (" + e.getMessage() + ")");
            System.exit(2);
            return;
        }

        Class<?> modClass = Class.forName(MOD_CLASS);
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null || !mod.value().equals("evrinor")) {
            throw new IllegalStateException(MOD_CLASS + " lacks @Mod(\"evrinor\")");
        }
        // The mod is built only through its public no-argument constructor, and no mod-bus
        // lifecycle events such as common setup are posted, unlike Forge's loader.
        modClass.getConstructor().newInstance();

        Thread game = new Thread(() -> play(records, client), client ? "Render thread" : "Server thread");
        game.start();
        game.join();
    }

    /**
     * Each record is {thread, level, logger, message}; a line without the head continues the
     * previous message.
     */
    private static List<String[]> readRecords(List<String> lines) {
        List<String[]> records = new ArrayList<>();
        for (String line : lines) {
            Matcher m = HEAD.matcher(line);
            if (m.matches()) {
                records.add(new String[]{m.group(1), m.group(2), m.group(3), m.group(4)});
            } else if (!records.isEmpty()) {
                String[] last = records.get(records.size() - 1);
                last[3] = last[3] + "\n" + line;
            }
        }
        return records;
    }

    private static void play(List<String[]> records, boolean client) {
        if (!client) MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        for (String[] r : records) {
            long start = System.nanoTime();
            MinecraftForge.EVENT_BUS.post(tick(client, TickEvent.Phase.START));
            log(r);
            MinecraftForge.EVENT_BUS.post(tick(client, TickEvent.Phase.END));
            long rest = TICK_NS - (System.nanoTime() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest / 1_000_000L, (int) (rest % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        if (!client) MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
    }

    private static TickEvent tick(boolean client, TickEvent.Phase phase) {
        return client ? new TickEvent.ClientTickEvent(phase) : new TickEvent.ServerTickEvent(phase);
    }

    private static void log(String[] r) {
        Thread self = Thread.currentThread();
        String own = self.getName();
        // Every record is logged from this one thread, renamed for the call, whereas in the game,
        // records come from many real threads, some running at the same time as ticks.
        self.setName(r[0]);
        try {
            LogManager.getLogger(r[2]).log(Level.toLevel(r[1], Level.INFO), r[3]);
        } finally {
            self.setName(own);
        }
    }
}
