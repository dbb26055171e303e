// Plain stand-in for the host (Brigadier), written from this mod's calls; not the real class.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

/** A tree of literal words; a command line is dispatched by walking it word by word. */
public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    /** Adds a literal tree; a second tree under the same first word is merged into the first. */
    public synchronized void register(LiteralArgumentBuilder<S> tree) {
        LiteralArgumentBuilder<S> known = roots.putIfAbsent(tree.getLiteral(), tree);
        if (known != null) known.merge(tree);
    }

    /** Runs the command the line names; a line naming none throws CommandSyntaxException. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split("\\s+");
        LiteralArgumentBuilder<S> node;
        synchronized (this) {
            node = roots.get(words[0]);
            for (int i = 1; node != null && i < words.length; i++) node = node.getArguments().get(words[i]);
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, input));
    }
}
