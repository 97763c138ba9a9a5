// Stand-in for FFmpegKit's com.arthenica.ffmpegkit.ReturnCode (ffmpeg-kit Android library).
package com.arthenica.ffmpegkit;

/**
 * Exit value of a session: 0 is success, 255 is a cancelled run, anything else a failure.
 */
public class ReturnCode {
    static final int SUCCESS = 0;
    static final int CANCEL = 255;

    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public boolean isValueSuccess() {
        return value == SUCCESS;
    }

    public boolean isValueCancel() {
        return value == CANCEL;
    }
}
