// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/**
 * Block and item kinds: a small set of common ones (the stand-in knows no others). Each is a block,
 * an item, or both; air and the liquids are blocks only.
 */
public enum Material {
    AIR("a"),
    CAVE_AIR("a"),
    VOID_AIR("a"),
    STONE("b"),
    GRANITE("b"),
    DIORITE("b"),
    ANDESITE("b"),
    DEEPSLATE("b"),
    TUFF("b"),
    CALCITE("b"),
    COBBLESTONE("b"),
    MOSSY_COBBLESTONE("b"),
    SMOOTH_STONE("b"),
    STONE_BRICKS("b"),
    BRICKS("b"),
    BEDROCK("b"),
    OBSIDIAN("b"),
    GRASS_BLOCK("b"),
    DIRT("b"),
    COARSE_DIRT("b"),
    PODZOL("b"),
    MYCELIUM("b"),
    FARMLAND("b"),
    CLAY("b"),
    SAND("b"),
    RED_SAND("b"),
    GRAVEL("b"),
    SANDSTONE("b"),
    SNOW("b"),
    SNOW_BLOCK("b"),
    ICE("b"),
    PACKED_ICE("b"),
    WATER("l"),
    LAVA("l"),
    COAL_ORE("b"),
    IRON_ORE("b"),
    COPPER_ORE("b"),
    GOLD_ORE("b"),
    REDSTONE_ORE("b"),
    LAPIS_ORE("b"),
    EMERALD_ORE("b"),
    DIAMOND_ORE("b"),
    DEEPSLATE_COAL_ORE("b"),
    DEEPSLATE_IRON_ORE("b"),
    DEEPSLATE_COPPER_ORE("b"),
    DEEPSLATE_GOLD_ORE("b"),
    DEEPSLATE_REDSTONE_ORE("b"),
    DEEPSLATE_LAPIS_ORE("b"),
    DEEPSLATE_EMERALD_ORE("b"),
    DEEPSLATE_DIAMOND_ORE("b"),
    NETHER_QUARTZ_ORE("b"),
    NETHER_GOLD_ORE("b"),
    COAL_BLOCK("b"),
    IRON_BLOCK("b"),
    GOLD_BLOCK("b"),
    DIAMOND_BLOCK("b"),
    EMERALD_BLOCK("b"),
    REDSTONE_BLOCK("b"),
    LAPIS_BLOCK("b"),
    OAK_LOG("b"),
    SPRUCE_LOG("b"),
    BIRCH_LOG("b"),
    JUNGLE_LOG("b"),
    ACACIA_LOG("b"),
    DARK_OAK_LOG("b"),
    OAK_PLANKS("b"),
    SPRUCE_PLANKS("b"),
    BIRCH_PLANKS("b"),
    OAK_LEAVES("b"),
    SPRUCE_LEAVES("b"),
    BIRCH_LEAVES("b"),
    OAK_SAPLING("b"),
    SHORT_GRASS("b"),
    TALL_GRASS("b"),
    FERN("b"),
    DANDELION("b"),
    POPPY("b"),
    DEAD_BUSH("b"),
    CACTUS("b"),
    SUGAR_CANE("b"),
    WHEAT("b"),
    GLASS("b"),
    GRAY_STAINED_GLASS_PANE("b"),
    WHITE_WOOL("b"),
    RED_WOOL("b"),
    BLUE_WOOL("b"),
    GREEN_WOOL("b"),
    BLACK_WOOL("b"),
    TNT("b"),
    BOOKSHELF("b"),
    CRAFTING_TABLE("b"),
    FURNACE("b"),
    CHEST("b"),
    ENDER_CHEST("b"),
    BARREL("b"),
    HOPPER("b"),
    SPAWNER("b"),
    BEACON("b"),
    ENCHANTING_TABLE("b"),
    ANVIL("b"),
    TORCH("b"),
    LADDER("b"),
    OAK_FENCE("b"),
    OAK_SLAB("b"),
    OAK_STAIRS("b"),
    OAK_DOOR("b"),
    OAK_SIGN("b16"),
    GLOWSTONE("b"),
    NETHERRACK("b"),
    SOUL_SAND("b"),
    NETHER_BRICKS("b"),
    END_STONE("b"),
    END_PORTAL_FRAME("b"),
    PLAYER_HEAD("b"),
    BARRIER("b"),
    COMMAND_BLOCK("b"),
    STICK("i"),
    COAL("i"),
    CHARCOAL("i"),
    IRON_INGOT("i"),
    GOLD_INGOT("i"),
    COPPER_INGOT("i"),
    DIAMOND("i"),
    EMERALD("i"),
    NETHERITE_INGOT("i"),
    REDSTONE("i"),
    LAPIS_LAZULI("i"),
    QUARTZ("i"),
    FLINT("i"),
    STRING("i"),
    FEATHER("i"),
    LEATHER("i"),
    BONE("i"),
    GUNPOWDER("i"),
    ROTTEN_FLESH("i"),
    SLIME_BALL("i"),
    PAPER("i"),
    BOOK("i"),
    WRITABLE_BOOK("i1"),
    ENCHANTED_BOOK("i1"),
    NAME_TAG("i"),
    COMPASS("i"),
    CLOCK("i"),
    MAP("i"),
    APPLE("i"),
    GOLDEN_APPLE("i"),
    BREAD("i"),
    COOKED_BEEF("i"),
    CARROT("i"),
    POTATO("i"),
    WHEAT_SEEDS("i"),
    EGG("i16"),
    SNOWBALL("i16"),
    ENDER_PEARL("i16"),
    EXPERIENCE_BOTTLE("i"),
    ARROW("i"),
    BOW("i1"),
    SHIELD("i1"),
    WOODEN_SWORD("i1"),
    STONE_SWORD("i1"),
    IRON_SWORD("i1"),
    DIAMOND_SWORD("i1"),
    NETHERITE_SWORD("i1"),
    WOODEN_PICKAXE("i1"),
    STONE_PICKAXE("i1"),
    IRON_PICKAXE("i1"),
    DIAMOND_PICKAXE("i1"),
    NETHERITE_PICKAXE("i1"),
    IRON_AXE("i1"),
    DIAMOND_AXE("i1"),
    IRON_SHOVEL("i1"),
    DIAMOND_SHOVEL("i1"),
    IRON_HOE("i1"),
    FISHING_ROD("i1"),
    FLINT_AND_STEEL("i1"),
    SHEARS("i1"),
    BUCKET("i16"),
    WATER_BUCKET("i1"),
    LAVA_BUCKET("i1"),
    IRON_HELMET("i1"),
    IRON_CHESTPLATE("i1"),
    IRON_LEGGINGS("i1"),
    IRON_BOOTS("i1"),
    DIAMOND_HELMET("i1"),
    DIAMOND_CHESTPLATE("i1"),
    DIAMOND_LEGGINGS("i1"),
    DIAMOND_BOOTS("i1"),
    ELYTRA("i1"),
    TOTEM_OF_UNDYING("i1"),
    NETHER_STAR("i"),
    FIREWORK_ROCKET("i"),
    SADDLE("i1"),
    MINECART("i1"),
    OAK_BOAT("i1"),
    ZOMBIE_SPAWN_EGG("i");

    private final boolean block, item, air;
    private final int maxStack;
    private final NamespacedKey key;

    /** flags: "a" air, "l" a block with no item form, "b" block and item, "i" item only; a number = the stack size. */
    Material(String flags) {
        char k = flags.charAt(0);
        air = k == 'a';
        block = k != 'i';
        item = k == 'b' || k == 'i';
        maxStack = flags.length() > 1 ? Integer.parseInt(flags.substring(1)) : 64;
        key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isBlock() { return block; }
    public boolean isItem() { return item; }
    public boolean isAir() { return air; }
    public int getMaxStackSize() { return item ? maxStack : 0; }
    public NamespacedKey getKey() { return key; }

    /** The block data of this block with its default properties. */
    public BlockData createBlockData() { return Bukkit.createBlockData(this); }

    /** The material of exactly this enum name, or null. */
    public static Material getMaterial(String name) {
        try { return name == null ? null : valueOf(name); } catch (IllegalArgumentException e) { return null; }
    }

    /** The material named "STONE", "stone" or "minecraft:stone" (any case, spaces as underscores), or null. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, where Bukkit's matchMaterial throws
        // IllegalArgumentException.
        if (name == null) return null;
        String n = name.trim();
        // The prefix is matched in any case here, and only single spaces become underscores after
        // trimming. Bukkit strips only a lowercase "minecraft:", turns each run of whitespace into
        // one underscore and drops other non-word characters. So "Stone!" matches STONE there but
        // gives null here, while " stone " or "MINECRAFT:STONE" match here but not there.
        if (n.regionMatches(true, 0, "minecraft:", 0, 10)) n = n.substring(10);
        n = n.replace(' ', '_').toUpperCase(Locale.ROOT);
        return getMaterial(n);
    }
}
