// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

/**
 * The plain terrain a world answers where no block was set: layers that depend on y only (the end
 * has an island round the origin and the obsidian platform at 100, 48, 0).
 */
enum Terrain {
    /** Bedrock at -64, stone to 59, dirt 60-62, grass at 63. */
    NORMAL(-64, 384, 64),
    /** Bedrock at -64, dirt -63 and -62, grass at -61. */
    FLAT(-64, 384, -60),
    /** From 0 to 255: bedrock at 0 and 127, netherrack 1-63, air between. */
    NETHER(0, 256, 64),
    /** From 0 to 255: end stone 40-59 within 80 blocks of the origin; the obsidian platform. */
    END(0, 256, 49),
    /** Air everywhere. */
    VOID(-64, 384, 64);

    final int minY, height, spawnY;

    Terrain(int minY, int height, int spawnY) { this.minY = minY; this.height = height; this.spawnY = spawnY; }

    String at(int x, int y, int z) {
        if (y < minY || y >= minY + height) return "minecraft:void_air";
        switch (this) {
            case NORMAL:
                if (y == -64) return "minecraft:bedrock";
                if (y <= 59) return "minecraft:stone";
                if (y <= 62) return "minecraft:dirt";
                if (y == 63) return "minecraft:grass_block[snowy=false]";
                return "minecraft:air";
            case FLAT:
                if (y == -64) return "minecraft:bedrock";
                if (y <= -62) return "minecraft:dirt";
                if (y == -61) return "minecraft:grass_block[snowy=false]";
                return "minecraft:air";
            case NETHER:
                if (y == 0 || y == 127) return "minecraft:bedrock";
                if (y <= 63) return "minecraft:netherrack";
                return "minecraft:air";
            case END:
                if (y == 48 && x >= 98 && x <= 102 && z >= -2 && z <= 2) return "minecraft:obsidian";
                if (y >= 40 && y <= 59 && (long) x * x + (long) z * z <= 80L * 80L) return "minecraft:end_stone";
                return "minecraft:air";
            default:
                return "minecraft:air";
        }
    }

    double spawnX() { return this == END ? 100.5 : 0.5; }
}
