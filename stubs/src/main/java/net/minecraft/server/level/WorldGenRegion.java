// Stand-in for the host (the Minecraft server): present, as on a Mojang-named 1.21.4 server; the stand-in generates no chunks through it.
package net.minecraft.server.level;

public final class WorldGenRegion {
    private WorldGenRegion() {}
}
