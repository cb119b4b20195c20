// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg), which the registry does not serve.
package com.arthenica.mobileffmpeg;

/**
 * Return codes handed to ExecuteCallback.
 */
public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    /** ffmpeg's exit code when it is interrupted. */
    public static final int RETURN_CODE_CANCEL = 255;
    /** ffmpeg's exit code for a failed command. */
    static final int RETURN_CODE_FAILURE = 1;
}
