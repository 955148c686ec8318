/*
 * Loads settings from low_tps_mod.toml in the given config directory into a flat map, first
 * writing a commented default file when none exists. load builds the instance and reads the file
 * once. reloadIfChanged is then polled and re-reads the whole file whenever its modification time
 * differs from the one recorded at the last successful read, after which TargetItems is
 * invalidated. Each ValreVanConfig getter looks its key up in the current map on every call, so a
 * reload takes effect on the next call. A value that is missing, of the wrong type or outside the
 * getter's range yields the built-in default.
 */
package com.valrevan.fabric;

import com.valrevan.core.ValreVanConfig;
import com.valrevan.core.TargetItems;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Configuration for the Fabric build.
 *
 * <p>A plain TOML file in {@code config/} that is created with documented
 * defaults on first start and re-read while the server runs.</p>
 */
public final class FabricConfig implements ValreVanConfig {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final Path file;
    /**
     * Keys take the "section.key" form built by parse. The whole map is swapped on each successful
     * read, so a key removed from the file reverts to its default.
     */
    private Map<String, Object> values = new HashMap<>();
    /**
     * Stays -1 until a successful read records the file's timestamp; if the first read fails, the
     * next reloadIfChanged sees a difference and tries again.
     */
    private long lastModified = -1;

    /**
     * Private, so instances come only from load, which also performs the first read.
     */
    private FabricConfig(Path file) {
        this.file = file;
    }

    public static FabricConfig load(Path configDir) {
        FabricConfig config = new FabricConfig(configDir.resolve("low_tps_mod.toml"));
        try {
            // Only a missing file is written; an existing one, even if empty or malformed, is left
            // as it is.
            if (Files.notExists(config.file)) {
                Files.createDirectories(config.file.getParent());
                Files.writeString(config.file, DEFAULT_FILE, StandardCharsets.UTF_8);
                LOGGER.info("[Low TPS Guard] Wrote default config to {}", config.file);
            }
        } catch (IOException e) {
            // After a failed write, read finds no file, values stays empty and every getter
            // returns its default.
            LOGGER.warn("[Low TPS Guard] Could not write {}, falling back to defaults: {}", config.file, e.toString());
        }
        config.read();
        return config;
    }

    /** Re-reads the file when it changed on disk. Called periodically while running. */
    public void reloadIfChanged() {
        try {
            // A deleted file keeps the values already loaded rather than resetting them.
            if (Files.notExists(file)) {
                return;
            }
            long modified = Files.getLastModifiedTime(file).toMillis();
            // Any difference counts, so a file whose timestamp moves backwards is reloaded too.
            if (modified != lastModified) {
                read();
                // Invalidation follows read, so it happens once the new targetItems list is in
                // place.
                TargetItems.invalidate();
                LOGGER.info("[Low TPS Guard] Reloaded {}", file);
            }
        } catch (IOException e) {
            // keep the current values
        }
    }

    private void read() {
        try {
            if (Files.exists(file)) {
                // readAllLines throws before the assignment, so an IOException leaves the previous
                // map and timestamp untouched.
                values = parse(Files.readAllLines(file, StandardCharsets.UTF_8));
                lastModified = Files.getLastModifiedTime(file).toMillis();
            }
        } catch (IOException e) {
            LOGGER.warn("[Low TPS Guard] Could not read {}, keeping previous values: {}", file, e.toString());
        }
    }

    /** Flat TOML reader: understands {@code [section]}, {@code key = value}, {@code #} comments and simple lists. */
    private static Map<String, Object> parse(List<String> lines) {
        Map<String, Object> out = new HashMap<>();
        // Keys before any header get no prefix: "enabled = true" at the top is stored as
        // "enabled", which no getter reads.
        String section = "";
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A value line such as targetItems = [...] starts with its key, so it is not taken for
            // a section header.
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                continue;
            }
            // The first '=' splits the line, so later '=' signs stay in the value: warning = "a=b"
            // stores a=b after unquoting.
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            // A line such as "enabled =" is dropped, leaving the getter's default in force.
            if (key.isEmpty() || value.isEmpty()) {
                continue;
            }
            // Example: "tpsThreshold = 15.0" under [general] is stored as "general.tpsThreshold"
            // with Double 15.0. A later duplicate key overwrites the earlier one.
            out.put(section.isEmpty() ? key : section + "." + key, parseValue(value));
        }
        return out;
    }

    private static Object parseValue(String value) {
        // Lists are split on every comma regardless of quotes, so an item containing a comma
        // becomes two items. A missing closing bracket is tolerated, and empty items are skipped,
        // so [] gives an empty list.
        if (value.startsWith("[")) {
            List<String> list = new ArrayList<>();
            String body = value.substring(1, value.endsWith("]") ? value.length() - 1 : value.length());
            for (String part : body.split(",")) {
                String item = unquote(part.trim());
                if (!item.isEmpty()) {
                    list.add(item);
                }
            }
            return list;
        }
        // Only lowercase true and false become booleans; "True" fails number parsing and is stored
        // as the string True, which bool ignores.
        if (value.equals("true") || value.equals("false")) {
            return Boolean.valueOf(value);
        }
        if (value.startsWith("\"") || value.startsWith("'")) {
            return unquote(value);
        }
        // "10" becomes Long 10, while "0.35" or "1e3" becomes a Double because of the dot or
        // exponent.
        try {
            // The (Object) cast stops the conditional from unboxing both branches to double, which
            // would turn every Long into a Double.
            return value.contains(".") || value.contains("e") || value.contains("E")
                    ? (Object) Double.valueOf(value) : Long.valueOf(value);
        } catch (NumberFormatException e) {
            // Bare words, and numbers followed by extra text such as "5 # note", end up as
            // strings, which the numeric getters ignore.
            return unquote(value);
        }
    }

    private static String unquote(String s) {
        // Quotes are stripped only when both ends match. After that, \" and \\ are unescaped,
        // while other escapes such as \n stay literal.
        if (s.length() >= 2 && ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'")))) {
            return s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return s;
    }

    private boolean bool(String key, boolean def) {
        // A value of any other type, such as the string "yes", yields the default.
        return values.get(key) instanceof Boolean b ? b : def;
    }

    private int integer(String key, int def, int min, int max) {
        // Both Long and Double are accepted; a Double is truncated by longValue, so 10.9 reads as
        // 10.
        if (values.get(key) instanceof Number n) {
            long v = n.longValue();
            // Out-of-range values fall back to the default rather than being clamped:
            // checkIntervalSeconds = 0 returns 1 and cooldownSeconds = 5000 returns 60. The range
            // test runs on the long before the cast, so 5000000000 is rejected instead of
            // wrapping.
            return v < min || v > max ? def : (int) v;
        }
        return def;
    }

    private double decimal(String key, double def, double min, double max) {
        if (values.get(key) instanceof Number n) {
            double v = n.doubleValue();
            // Whole numbers count as well: tpsThreshold = 25 reads as 25.0, which is above 20.0,
            // so 15.0 is returned.
            return v < min || v > max ? def : v;
        }
        return def;
    }

    private String text(String key, String def) {
        // A number or list stored under a message key yields the default text instead.
        return values.get(key) instanceof String s ? s : def;
    }

    // ---------------------------------------------------------------------
    // ValreVanConfig
    // ---------------------------------------------------------------------

    @Override
    public boolean enabled() {
        return bool("general.enabled", true);
    }

    @Override
    public double tpsThreshold() {
        return decimal("general.tpsThreshold", 15.0, 1.0, 20.0);
    }

    @Override
    public int sustainedValreVanSeconds() {
        return integer("general.sustainedValreVanSeconds", 10, 1, 600);
    }

    @Override
    public int checkIntervalSeconds() {
        return integer("general.checkIntervalSeconds", 1, 1, 60);
    }

    @Override
    public int warningDelaySeconds() {
        return integer("general.warningDelaySeconds", 5, 0, 300);
    }

    @Override
    public int cooldownSeconds() {
        return integer("general.cooldownSeconds", 60, 0, 3600);
    }

    @Override
    public int failedAnalysisCooldownSeconds() {
        return integer("general.failedAnalysisCooldownSeconds", 60, 5, 3600);
    }

    @Override
    public int startupGraceSeconds() {
        return integer("general.startupGraceSeconds", 60, 0, 3600);
    }

    @Override
    public boolean cancelIfRecovered() {
        return bool("general.cancelIfRecovered", true);
    }

    @Override
    public int minBlockItems() {
        return integer("detection.minBlockItems", 500, 1, 1_000_000);
    }

    @Override
    public double minEntityShare() {
        return decimal("detection.minEntityShare", 0.35, 0.0, 1.0);
    }

    @Override
    public boolean countStackSize() {
        return bool("detection.countStackSize", false);
    }

    @Override
    public boolean includeFallingBlocks() {
        return bool("detection.includeFallingBlocks", true);
    }

    @Override
    public boolean ignoreNamedItems() {
        return bool("detection.ignoreNamedItems", true);
    }

    @Override
    public int maxRemovalsPerTick() {
        return integer("detection.maxRemovalsPerTick", 500, 0, 100_000);
    }

    @Override
    public List<? extends String> targetItems() {
        // The unchecked cast holds because parseValue builds lists of Strings only. An empty list
        // is returned as it is, not replaced by DEFAULT_TARGET_ITEMS.
        return values.get("detection.targetItems") instanceof List<?> list
                ? (List<? extends String>) list : DEFAULT_TARGET_ITEMS;
    }

    @Override
    public boolean announceInChat() {
        return bool("messages.announceInChat", true);
    }

    @Override
    public boolean logToConsole() {
        return bool("messages.logToConsole", true);
    }

    @Override
    public String msgWarning() {
        return text("messages.warning",
                "&e[Low TPS Guard] &fTPS dropped to &c{tps}&f (threshold {threshold}) "
                        + "because of &c{count}&f dropped blocks. Clearing them in &e{delay}&f seconds.");
    }

    @Override
    public String msgCleared() {
        return text("messages.cleared", "&e[Low TPS Guard] &fRemoved &a{count}&f dropped blocks. ({details})");
    }

    @Override
    public String msgAborted() {
        return text("messages.aborted", "&e[Low TPS Guard] &fTPS recovered to &a{tps}&f, cleanup cancelled.");
    }

    /**
     * Written verbatim by load; parse's trim removes the tab indentation. Its scalar and message
     * values and its Range notes match the getters' defaults and bounds, so a freshly written file
     * reads the same as having no file.
     */
    private static final String DEFAULT_FILE = """
            #Low TPS Guard - automatic cleanup of dropped low value blocks
            [general]
            	#Master switch. Set to false to disable all automatic cleanups.
            	enabled = true
            	#Cleanup logic only runs while the measured TPS is below this value.
            	#Range: 1.0 ~ 20.0
            	tpsThreshold = 15.0
            	#How long (seconds) the TPS must stay below the threshold before anything happens.
            	#Prevents reacting to single tick spikes (chunk generation, world save, ...).
            	#Range: 1 ~ 600
            	sustainedValreVanSeconds = 10
            	#How often (seconds) the TPS is evaluated.
            	#Range: 1 ~ 60
            	checkIntervalSeconds = 1
            	#Delay (seconds) between the chat warning and the actual cleanup.
            	#Range: 0 ~ 300
            	warningDelaySeconds = 5
            	#Minimum time (seconds) between two cleanups.
            	#Range: 0 ~ 3600
            	cooldownSeconds = 60
            	#If the TPS is low but dropped blocks are NOT the cause, wait this long (seconds)
            	#before analysing again. Keeps chat and console free of spam.
            	#Range: 5 ~ 3600
            	failedAnalysisCooldownSeconds = 60
            	#Ignore low TPS for this many seconds after the server has started.
            	#Range: 0 ~ 3600
            	startupGraceSeconds = 60
            	#Cancel the scheduled cleanup if the TPS climbs back above the threshold during the countdown.
            	cancelIfRecovered = true
            
            #Rules that decide whether the lag really is caused by dropped blocks
            [detection]
            	#Minimum amount of matching dropped blocks that must exist before a cleanup is started.
            	#Fewer than this means the lag has a different cause and nothing happens.
            	#Range: 1 ~ 1000000
            	minBlockItems = 500
            	#Matching dropped blocks must also make up at least this share (0.0 - 1.0) of all loaded
            	#entities. 0.35 means at least 35% of every entity on the server is a dropped block.
            	#Set to 0.0 to rely on 'minBlockItems' alone.
            	#Range: 0.0 ~ 1.0
            	minEntityShare = 0.35
            	#true  = count items inside stacks (a stack of 64 cobblestone counts as 64),
            	#false = count entities (a stack of 64 cobblestone counts as 1).
            	#Entities are what actually costs TPS, so false is the more honest measurement.
            	countStackSize = false
            	#Also count and remove falling block entities (sand/gravel dupers, TNT cannons).
            	includeFallingBlocks = true
            	#Never remove items that were renamed in an anvil.
            	ignoreNamedItems = true
            	#Removing an entity costs Minecraft a linear search inside its 16x16x16 section,
            	#so deleting one huge pile in a single tick is itself a lag spike (32k items stacked
            	#in one section = ~100ms freeze). The cleanup is therefore spread over several ticks.
            	#500/tick keeps every tick under ~3ms and clears 32k items in about 3 seconds.
            	#Set to 0 to remove everything in one tick anyway.
            	#Range: 0 ~ 100000
            	maxRemovalsPerTick = 500
            	#Items considered low value. Only these are ever removed.
            	targetItems = ["minecraft:stone", "minecraft:cobblestone", "minecraft:netherrack", "minecraft:deepslate", "minecraft:cobbled_deepslate", "minecraft:dirt"]
            
            #Chat messages. Use & for colour codes and the placeholders listed per message.
            [messages]
            	#Broadcast the warning / result to every player.
            	announceInChat = true
            	#Also write what happened to the server log.
            	logToConsole = true
            	#Placeholders: {tps} {threshold} {count} {delay}
            	warning = "&e[Low TPS Guard] &fTPS dropped to &c{tps}&f (threshold {threshold}) because of &c{count}&f dropped blocks. Clearing them in &e{delay}&f seconds."
            	#Placeholders: {count} {tps} {details}
            	cleared = "&e[Low TPS Guard] &fRemoved &a{count}&f dropped blocks. ({details})"
            	#Sent when the TPS recovered during the countdown. Placeholders: {tps}
            	aborted = "&e[Low TPS Guard] &fTPS recovered to &a{tps}&f, cleanup cancelled."
            """;
}
