package com.valreVel.media;

import android.media.AudioFormat;
import android.media.MediaFormat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Replacement for the native part of DTMediaExtractor (the app's native media library can't be had
 * here). The media is read with Java's sound API, which reads the PCM formats WAV, AIFF and AU from
 * a file path or an http(s) address (with the given header lines); their audio is given as one
 * track of 16-bit PCM ("audio/raw") in samples of 100 ms. Other formats fail to open with an
 * IOException.
 */
public final class NativeMediaExtractor {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Source> sources = new ConcurrentHashMap<>();

    private static final class Source {
        String uri;
        String headers;
        AudioInputStream stream;
        javax.sound.sampled.AudioFormat format;
        long frameLength;
        long framePosition;
    }

    public static long create() {
        long handle = nextHandle.getAndIncrement();
        sources.put(handle, new Source());
        return handle;
    }

    public static void dispose(long handle) {
        Source source = sources.remove(handle);
        if (source != null && source.stream != null) {
            try {
                source.stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void setDataSource(long handle, String uri, String headers) throws IOException {
        Source source = sources.get(handle);
        source.uri = uri;
        source.headers = headers;
        open(source);
    }

    /** Opens the media from its start as little-endian 16-bit PCM. */
    private static void open(Source source) throws IOException {
        if (source.stream != null)
            source.stream.close();
        try {
            AudioInputStream in;
            if (source.uri.startsWith("http:") || source.uri.startsWith("https:")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source.uri).openConnection();
                if (source.headers != null) {
                    for (String line : source.headers.split("\r\n")) {
                        int colon = line.indexOf(": ");
                        if (colon > 0)
                            connection.setRequestProperty(line.substring(0, colon), line.substring(colon + 2));
                    }
                }
                InputStream body = new BufferedInputStream(connection.getInputStream());
                in = AudioSystem.getAudioInputStream(body);
            } else {
                in = AudioSystem.getAudioInputStream(new File(source.uri));
            }
            javax.sound.sampled.AudioFormat from = in.getFormat();
            javax.sound.sampled.AudioFormat pcm = new javax.sound.sampled.AudioFormat(from.getSampleRate(), 16, from.getChannels(), true, false);
            source.stream = from.matches(pcm) ? in : AudioSystem.getAudioInputStream(pcm, in);
            source.format = source.stream.getFormat();
            source.frameLength = in.getFrameLength();
            source.framePosition = 0;
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            throw new IOException("unsupported media: " + source.uri, e);
        }
    }

    public static int getTrackCount(long handle) {
        return 1;
    }

    public static MediaFormat getTrackFormat(long handle, int index) {
        Source source = sources.get(handle);
        int rate = Math.round(source.format.getSampleRate());
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, source.format.getChannels());
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, sampleFrames(source) * source.format.getFrameSize());
        if (source.frameLength != AudioSystem.NOT_SPECIFIED)
            format.setLong(MediaFormat.KEY_DURATION, source.frameLength * 1000000L / rate);
        return format;
    }

    private static int sampleFrames(Source source) {
        return Math.max(1, Math.round(source.format.getSampleRate() / 10));
    }

    /** Goes to the frame at the position (microseconds), reading again from the start when it lies behind. */
    public static void seekTo(long handle, long positionUs) {
        Source source = sources.get(handle);
        long frame = (long) (positionUs * (double) source.format.getSampleRate() / 1000000);
        try {
            if (frame < source.framePosition)
                open(source);
            long skip = (frame - source.framePosition) * source.format.getFrameSize();
            while (skip > 0) {
                long skipped = source.stream.skip(skip);
                if (skipped <= 0)
                    break;
                skip -= skipped;
            }
            source.framePosition = frame - skip / source.format.getFrameSize();
        } catch (IOException e) {
            source.framePosition = frame;
        }
    }

    /**
     * Reads the next sample into dst (from its start; on return its position is 0 and its limit
     * the sample's size) and describes it in sampleInfo. Returns false at the end of the media.
     */
    public static boolean readSample(long handle, ByteBuffer dst, DTMediaExtractor.SampleInfo sampleInfo) throws IOException {
        Source source = sources.get(handle);
        int frameSize = source.format.getFrameSize();
        byte[] bytes = new byte[Math.min(sampleFrames(source) * frameSize, dst.capacity() / frameSize * frameSize)];
        int size = 0;
        while (size < bytes.length) {
            int read = source.stream.read(bytes, size, bytes.length - size);
            if (read < 0)
                break;
            size += read;
        }
        size -= size % frameSize;
        if (size == 0)
            return false;
        dst.clear();
        dst.put(bytes, 0, size);
        dst.flip();
        sampleInfo.index = 0;
        sampleInfo.flags = 1;
        sampleInfo.time = source.framePosition * 1000000L / Math.round(source.format.getSampleRate());
        source.framePosition += size / frameSize;
        return true;
    }
}
