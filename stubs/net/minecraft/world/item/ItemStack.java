// Stand-in for Minecraft 1.20.1.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public final class ItemStack {

    private final Item item;
    private final int count;
    private Component hoverName;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    /**
     * Unlike Minecraft, gives no 0 for an empty stack.
     */
    public int getCount() {
        return count;
    }

    public boolean hasCustomHoverName() {
        return hoverName != null;
    }

    public ItemStack setHoverName(Component name) {
        hoverName = name;
        return this;
    }
}
