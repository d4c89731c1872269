package com.valnovia.gracedigitalsdk.ui.setup;

/**
 * SetupTask: Defines a specific setup task (e.g. WIFI or LWA login).
 */
public enum SetupTask {

    // Must be unique!
    Wifi(1001),
    LWA(1002);

    private final int code;

    SetupTask(int code) {
        this.code = code;
    }
    public int code() {
        return code;
    }
    /**
     * Linear scan over the values; an unknown code returns null, so callers must check.
     */
    public static SetupTask fromCode (int code) {
        for(SetupTask task : SetupTask.values()) {
            if(task.code() == code) {
                return task;
            }
        }
        return null;
    }
}
