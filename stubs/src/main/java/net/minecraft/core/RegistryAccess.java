// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package net.minecraft.core;

/** A level's registries, as the registry-aware packet buffer is made with them; the stand-in keeps none. */
public interface RegistryAccess {
}
