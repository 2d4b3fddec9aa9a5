// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * A stack of items: a material, an amount and an optional meta. {@link #serializeAsBytes()} writes
 * the stand-in's own byte form (type, amount, display name, lore, head owner); Java serialization
 * (as the Bukkit object streams use) writes the same bytes.
 */
public class ItemStack implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private static final int MAGIC = 0x53, VERSION = 1;
    private static final int NAME = 1, LORE = 2, OWNER_NAME = 4, OWNER_ID = 8;

    private transient Material type;
    private transient int amount;
    private transient ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(ItemStack stack) {
        this(stack.type, stack.amount);
        if (stack.meta != null) meta = stack.meta.clone();
    }

    public Material getType() { return type; }
    /**
     * Unlike Bukkit, this stub keeps the same meta object for any non-air type instead of
     * converting it for the new material. With no meta set it also accepts a null type without the
     * null check the real class makes.
     */
    public void setType(Material type) { this.type = type; if (meta != null && type.isAir()) meta = null; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    /** A copy of the meta (a new empty one when none is set); null for air. */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : Bukkit.getItemFactory().getItemMeta(type);
    }

    public boolean hasItemMeta() { return meta != null; }

    /**
     * Unlike Bukkit, this stub returns false for an air stack even when the meta is null, where
     * the real class clears the meta and returns true. For any other type it takes any meta
     * without checking that the meta fits the material.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) return false;
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same type and meta; the amounts may differ. */
    public boolean isSimilar(ItemStack o) {
        if (o == null) return false;
        if (o == this) return true;
        return type == o.type && Objects.equals(getItemMeta(), o.getItemMeta());
    }

    @Override public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            if (meta != null) c.meta = meta.clone();
            return c;
        } catch (CloneNotSupportedException e) { throw new Error(e); }
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemStack && ((ItemStack) o).amount == amount && isSimilar((ItemStack) o);
    }

    @Override public int hashCode() { return Objects.hash(type, amount, getItemMeta()); }

    @Override public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }

    /** The stack as bytes; IllegalArgumentException for an empty stack. */
    public byte[] serializeAsBytes() {
        if (isEmpty()) throw new IllegalArgumentException("Cannot serialize an empty ItemStack");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bos)) {
            out.writeByte(MAGIC);
            out.writeByte(VERSION);
            str(out, type.getKey().toString());
            out.writeInt(amount);
            ItemMeta m = meta;
            int flags = 0;
            String ownerName = null;
            UUID ownerId = null;
            if (m != null) {
                if (m.hasDisplayName()) flags |= NAME;
                if (m.hasLore()) flags |= LORE;
                if (m instanceof SkullMeta && ((SkullMeta) m).hasOwner()) {
                    OfflinePlayer op = ((SkullMeta) m).getOwningPlayer();
                    ownerName = op != null ? op.getName() : ((SkullMeta) m).getOwner();
                    ownerId = op != null ? op.getUniqueId() : null;
                    if (ownerName != null) flags |= OWNER_NAME;
                    if (ownerId != null) flags |= OWNER_ID;
                }
            }
            out.writeByte(flags);
            if ((flags & NAME) != 0) str(out, m.getDisplayName());
            if ((flags & LORE) != 0) {
                List<String> lore = m.getLore();
                out.writeInt(lore.size());
                for (String line : lore) str(out, line);
            }
            if ((flags & OWNER_NAME) != 0) str(out, ownerName);
            if ((flags & OWNER_ID) != 0) { out.writeLong(ownerId.getMostSignificantBits()); out.writeLong(ownerId.getLeastSignificantBits()); }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }

    /** The stack written by {@link #serializeAsBytes()}; IllegalArgumentException for other bytes. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readUnsignedByte() != MAGIC || in.readUnsignedByte() != VERSION)
                throw new IllegalArgumentException("Not an item stack in the stand-in's form");
            String key = str(in);
            Material type = Material.matchMaterial(key);
            if (type == null) throw new IllegalArgumentException("Unknown item type " + key);
            ItemStack st = new ItemStack(type, in.readInt());
            int flags = in.readUnsignedByte();
            if (flags != 0) {
                ItemMeta m = st.getItemMeta();
                if ((flags & NAME) != 0) m.setDisplayName(str(in));
                if ((flags & LORE) != 0) {
                    int n = in.readInt();
                    if (n < 0 || n > 65536) throw new IllegalArgumentException("Bad lore length " + n);
                    List<String> lore = new ArrayList<>();
                    for (int i = 0; i < n; i++) lore.add(str(in));
                    m.setLore(lore);
                }
                String ownerName = (flags & OWNER_NAME) != 0 ? str(in) : null;
                UUID ownerId = (flags & OWNER_ID) != 0 ? new UUID(in.readLong(), in.readLong()) : null;
                if (m instanceof SkullMeta) {
                    if (ownerId != null) ((SkullMeta) m).setOwningPlayer(Bukkit.getOfflinePlayer(ownerId));
                    else if (ownerName != null) ((SkullMeta) m).setOwner(ownerName);
                }
                st.setItemMeta(m);
            }
            if (in.read() != -1) throw new IllegalArgumentException("Trailing bytes after the item stack");
            return st;
        } catch (IOException e) {
            throw new IllegalArgumentException("Truncated item stack bytes", e);
        }
    }

    private static void str(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String str(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > (1 << 24)) throw new IllegalArgumentException("Bad string length " + n);
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * The real ItemStack is not java.io.Serializable; Bukkit's object streams store the map from
     * its ConfigurationSerializable serialize() instead. This stub writes its own byte form, so an
     * empty stack throws IllegalArgumentException when written here.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        byte[] b = serializeAsBytes();
        out.writeInt(b.length);
        out.write(b);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        ItemStack st = deserializeBytes(b);
        type = st.type; amount = st.amount; meta = st.meta;
    }
}
