// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package standin.net;

/** The block state string at world coordinates; "minecraft:air" where empty. */
@FunctionalInterface
public interface StateAt {
    String at(int x, int y, int z);
}
