// Plain stand-in for the host (Brigadier), written from this mod's calls; not the real class.
package com.mojang.brigadier.context;

/** The source and the line of one command run. */
public class CommandContext<S> {
    private final S source;
    private final String input;

    public CommandContext(S source, String input) {
        this.source = source;
        this.input = input;
    }

    public S getSource() { return source; }

    public String getInput() { return input; }
}
