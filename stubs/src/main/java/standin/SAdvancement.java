// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import io.papermc.paper.advancement.AdvancementDisplay;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;

/** An advancement with a display that is announced in chat. */
final class SAdvancement implements Advancement, AdvancementDisplay {
    private final NamespacedKey key;
    private final String title;

    SAdvancement(NamespacedKey key, String title) { this.key = key; this.title = title; }

    @Override public NamespacedKey getKey() { return key; }
    @Override public AdvancementDisplay getDisplay() { return this; }
    @Override public Component title() { return Component.text(title); }
    @Override public Component description() { return Component.empty(); }
    @Override public boolean doesShowToast() { return true; }
    @Override public boolean doesAnnounceToChat() { return true; }
    @Override public boolean isHidden() { return false; }
}
