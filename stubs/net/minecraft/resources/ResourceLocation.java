// Stand-in for Minecraft 1.20.1.
package net.minecraft.resources;

public final class ResourceLocation {

    private final String id;

    private ResourceLocation(String id) {
        this.id = id;
    }

    public static ResourceLocation tryParse(String id) {
        // Unlike Minecraft, which reads ':stone' as minecraft:stone, this gives null.
        String full = id.contains(":") ? id : "minecraft:" + id;
        return full.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? new ResourceLocation(full) : null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && location.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
