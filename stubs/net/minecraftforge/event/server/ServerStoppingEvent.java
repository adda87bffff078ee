// Stands in for Forge's API; not part of the mod.
package net.minecraftforge.event.server;

public class ServerStoppingEvent {
}
