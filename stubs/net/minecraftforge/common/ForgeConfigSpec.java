// Stand-in for Forge 47: each value is its default.
package net.minecraftforge.common;

import java.util.List;
import java.util.function.Predicate;

public class ForgeConfigSpec {

    public static class Builder {

        public Builder comment(String... comment) {
            return this;
        }

        public Builder push(String path) {
            return this;
        }

        public Builder pop() {
            return this;
        }

        private static <T, V extends ConfigValue<T>> V value(V value, T defaultValue) {
            value.defaultValue = defaultValue;
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return value(new ConfigValue<>(), defaultValue);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return value(new BooleanValue(), defaultValue);
        }

        /**
         * min and max are ignored here; Forge corrects values out of range.
         */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return value(new IntValue(), defaultValue);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return value(new DoubleValue(), defaultValue);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return value(new ConfigValue<>(), defaultValue);
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec();
        }
    }

    public static class ConfigValue<T> {

        T defaultValue;

        /**
         * Always the default here; Forge returns the value loaded from the config file.
         */
        public T get() {
            return defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
    }

    public static class IntValue extends ConfigValue<Integer> {
    }

    public static class DoubleValue extends ConfigValue<Double> {
    }
}
