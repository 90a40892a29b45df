/*
 * Enumerates three outcomes: accepted, accepted after a keyframe reset, rejected as full.
 */
package app.clipboard;

public enum AcceptResult {
    ACCEPTED,

    ACCEPTED_AFTER_KEYFRAME_RESET,

    REJECTED_FULL,
}
