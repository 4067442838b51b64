package unnamed;

/**
 * What StylusState.classifyEvent finds wrong with the stylus touch for a pressure sample, in its
 * priority order; EVENT_NOT_BAD when nothing is.
 */
public enum TransitionType {
    EVENT_NOT_BAD,
    JUMP_EVENT,
    ANDROID_SIZE_ZERO_EVENT,
    LAG_THRESHOLD_REACHED_EVENT,
    BEGIN_HOVER_EVENT
}
