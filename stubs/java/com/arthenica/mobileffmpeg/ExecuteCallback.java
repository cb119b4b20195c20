// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg), which the registry does not serve.
package com.arthenica.mobileffmpeg;

/**
 * Told when an asynchronous command has finished, with its return code (see Config).
 */
public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
