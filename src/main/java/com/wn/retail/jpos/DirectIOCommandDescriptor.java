package com.wn.retail.jpos;

/**
 * Describes one public directIO call of a device service: the command, what it does and the
 * data and object it takes.
 */
public final class DirectIOCommandDescriptor {
    private final int command;
    private final String description;
    private final int[] data;
    private final Object object;

    public DirectIOCommandDescriptor(final int command, final String description, final int[] data, final Object object) {
        this.command = command;
        this.description = description;
        this.data = data;
        this.object = object;
    }

    public int getCommand() {
        return command;
    }

    public String getDescription() {
        return description;
    }

    public int[] getData() {
        return data;
    }

    public Object getObject() {
        return object;
    }
}
