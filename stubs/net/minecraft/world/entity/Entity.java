// Stand-in for Minecraft 1.20.1.
package net.minecraft.world.entity;

public abstract class Entity {

    private boolean removed;

    public void discard() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
