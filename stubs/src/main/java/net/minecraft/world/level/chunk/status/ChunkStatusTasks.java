// Stand-in for the host (the Minecraft server): present, as on a Mojang-named 1.21.4 server; the stand-in generates no chunks through it.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatusTasks {
    private ChunkStatusTasks() {}
}
