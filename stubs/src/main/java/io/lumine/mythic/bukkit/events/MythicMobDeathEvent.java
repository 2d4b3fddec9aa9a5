// Stand-in for MythicMobs' API: not the real API, only the members the plug-in uses; see README "The stand-in host".
package io.lumine.mythic.bukkit.events;

import io.lumine.mythic.api.mobs.MythicMob;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

/** A mob of a configured type died. */
public class MythicMobDeathEvent extends Event {
    private final Entity entity;
    private final MythicMob type;
    private final LivingEntity killer;

    public MythicMobDeathEvent(Entity entity, MythicMob type, LivingEntity killer) {
        this.entity = entity;
        this.type = type;
        this.killer = killer;
    }

    public Entity getEntity() { return entity; }
    public MythicMob getMobType() { return type; }
    /** Who killed it; null when nobody did. */
    public LivingEntity getKiller() { return killer; }
}
