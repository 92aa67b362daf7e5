/*
 * Checked exception whose message comes from an MfeErrorCode, one code per initialization failure.
 */
package com.selverel.libs.livefacetracking.facetracker.mfe;

public class MfeTrackerException extends Exception {

    public enum MfeErrorCode {
        INITIALIZATION_ERROR("Failed to initialize "),
        INITIALIZATION_ERROR_RESOURCE_COPY_FAILED("Failed to initialize, resource copy failed ");

        public final String message;
        MfeErrorCode(String message) {
            this.message = message;
        }
    }

    /**
     * Only the message is kept, not the code itself.
     */
    public MfeTrackerException(MfeErrorCode errorCode) {
        super(errorCode.message);
    }

}
