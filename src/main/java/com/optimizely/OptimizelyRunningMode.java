package com.optimizely;

/**
 * Enum describing the operating mode of {@link com.optimizely.Optimizely}.
 * @see com.optimizely.Optimizely
 */
public enum OptimizelyRunningMode {
    /**
     * Optimizely runs in normal mode.
     */
    NORMAL("Normal"),

    /**
     * Optimizely runs in edit mode.
     */
    EDIT("Edit"),

    /**
     * Optimizely runs in preview mode.
     */
    PREVIEW("Preview");

    private final String label;

    OptimizelyRunningMode(String label) {
        this.label = label;
    }

    /**
     * Returns the display label ("Normal", "Edit", "Preview"), not the constant name, so valueOf
     * cannot parse this output.
     */
    @Override
    public String toString() {
        return label;
    }
}
