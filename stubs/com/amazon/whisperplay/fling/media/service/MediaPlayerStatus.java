// Stand-in for Amazon's Fling SDK (not served here): a remote player's media state and condition.
package com.amazon.whisperplay.fling.media.service;

public class MediaPlayerStatus {
    public enum MediaState { NoSource, PreparingMedia, ReadyToPlay, Playing, Paused, Seeking, Finished, Error }

    public enum MediaCondition { Good, WarningContent, WarningBandwidth, ErrorContent, ErrorChannel, ErrorUnknown }

    private final MediaState state;
    private final MediaCondition condition;

    public MediaPlayerStatus(MediaState state, MediaCondition condition) {
        this.state = state;
        this.condition = condition;
    }

    public MediaState getState() { return state; }

    public MediaCondition getCondition() { return condition; }
}
