/* Stand-in for Brigadier's CommandSyntaxException: a readable message, and the input from just before where it arose. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return super.getMessage();
        int from = Math.max(0, cursor - 10);
        return super.getMessage() + "\n" + (from > 0 ? "..." : "") + input.substring(from) + "<--[HERE]";
    }
}
