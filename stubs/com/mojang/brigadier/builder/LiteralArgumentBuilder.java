// Plain stand-in for the host (Brigadier), written from this mod's calls; not the real class.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** One literal word of a command tree, its child words and the command it runs when the line ends here. */
public class LiteralArgumentBuilder<S> {
    private final String literal;
    private final Map<String, LiteralArgumentBuilder<S>> arguments = new LinkedHashMap<>();
    private Command<S> command;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        LiteralArgumentBuilder<S> known = arguments.putIfAbsent(child.literal, child);
        if (known != null) known.merge(child);
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public String getLiteral() { return literal; }

    public Command<S> getCommand() { return command; }

    public Map<String, LiteralArgumentBuilder<S>> getArguments() { return Collections.unmodifiableMap(arguments); }

    /** Takes over the other tree's children, and its command when it has one. */
    public void merge(LiteralArgumentBuilder<S> other) {
        if (other.command != null) command = other.command;
        other.arguments.values().forEach(this::then);
    }
}
