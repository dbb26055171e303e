// Plain stand-in for the host (Brigadier), written from this mod's calls; not the real class.
package com.mojang.brigadier.exceptions;

/** A command line that names no command. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
