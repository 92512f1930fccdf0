package com.google.android.exoplayer2.audio;

/**
 * Public access to ExoPlayer's package-private trimming, channel-mapping and resampling processors, which
 * AirTunesProvider's renderer chains (the app's own build of ExoPlayer reached them directly).
 */
public final class AudioProcessors {
    public static AudioProcessor trimming() {
        return new TrimmingAudioProcessor();
    }

    public static AudioProcessor channelMapping() {
        return new ChannelMappingAudioProcessor();
    }

    public static AudioProcessor resampling() {
        return new ResamplingAudioProcessor();
    }

    public static void setChannelMap(AudioProcessor channelMapping, int[] outputChannels) {
        ((ChannelMappingAudioProcessor) channelMapping).setChannelMap(outputChannels);
    }
}
