// Stand-in for Mojang's Brigadier: literal words only.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {

    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** A word that is unknown, or whose requirement fails, is an error. */
    public int execute(String input, S source) throws CommandSyntaxException {
        LiteralArgumentBuilder<S> node = root;
        // Splits on spaces and matches literal words only; Brigadier also parses typed arguments
        // and follows redirects.
        for (String word : input.trim().split(" +")) {
            node = node == null ? null : node.getArguments().get(word);
            if (node != null && !node.getRequirement().test(source)) {
                node = null;
            }
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
