/*
 * Each handle from create names a string-keyed map of metadata: setDataSource fills it from a
 * local file, and extractMetadata and getEmbeddedPicture read it back, so create must come first
 * and dispose drops the map. A remote or pipe source is copied to a temporary file, and
 * setDataSource then calls itself on that copy's path, so the values are stored before the finally
 * block deletes the copy. jaudiotagger supplies the codec, duration and tags. When it throws, the
 * file is parsed as MP4 boxes instead, and the call fails with IllegalStateException unless a
 * video track is found. extractMetadata returns only string values, so the picture bytes can be
 * reached only through getEmbeddedPicture.
 */
package com.valreVel.media;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Replacement for the native part of DTMediaMetadataRetriever (the app's native media library can't
 * be had here). Tags are read with the served jaudiotagger package; keys and values take the forms
 * the retriever's callers read (codec names as "mp3", "aac", "pcm_s16le" ...). An http(s) address
 * (a cloud drive's link, with the request headers given) is fetched into a temporary file first, named
 * with the extension of the address's last path segment; so is a descriptor that the retriever keeps open
 * ("pipe:<fd>", a document provider's file), read through /proc/self/fd and named as its file. An MP4's video track is found from its boxes; video frames are not decoded.
 */
public final class NativeTagReader {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Map<String, Object>> sources = new ConcurrentHashMap<>();

    public static long create() {
        long handle = nextHandle.getAndIncrement();
        sources.put(handle, new HashMap<>());
        return handle;
    }

    public static void dispose(long handle) {
        sources.remove(handle);
    }

    public static void setDataSource(long handle, String path, String headers) {
        boolean pipe = path.startsWith("pipe:");
        if (pipe || path.startsWith("http://") || path.startsWith("https://")) {
            File download = null;
            try {
                java.nio.file.Path descriptor = pipe ? java.nio.file.Paths.get("/proc/self/fd", path.substring(5)) : null;
                String name = pipe ? String.valueOf(java.nio.file.Files.readSymbolicLink(descriptor).getFileName())
                        : String.valueOf(android.net.Uri.parse(path).getLastPathSegment());
                download = File.createTempFile("remote", name.substring(Math.max(0, name.lastIndexOf('.'))));
                if (pipe) {
                    java.nio.file.Files.copy(descriptor, download.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    setDataSource(handle, download.getPath(), null);
                    return;
                }
                java.net.URLConnection connection = new java.net.URL(path).openConnection();
                if (headers != null) {
                    for (String line : headers.split("\r\n")) {
                        int colon = line.indexOf(": ");
                        if (colon > 0) connection.setRequestProperty(line.substring(0, colon), line.substring(colon + 2));
                    }
                }
                try (java.io.InputStream in = connection.getInputStream()) {
                    java.nio.file.Files.copy(in, download.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                setDataSource(handle, download.getPath(), null);
                return;
            } catch (java.io.IOException e) {
                throw new IllegalArgumentException("cannot fetch " + path + ": " + e, e);
            } finally {
                if (download != null) download.delete();
            }
        }
        File file = new File(path);
        if (!file.isFile()) throw new IllegalArgumentException("not a readable local file: " + path);
        Map<String, Object> values = sources.get(handle);
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            AudioHeader header = audioFile.getAudioHeader();
            String codec = codecName(header.getEncodingType() + " " + header.getFormat());
            values.put("codec_audio", codec);
            values.put("mimetype", mimeType(codec));
            values.put("duration", String.valueOf(Math.round(header.getPreciseTrackLength() * 1000)));
            values.put("size", String.valueOf(file.length()));
            values.put("has_video", "0");
            Tag tag = audioFile.getTag();
            if (tag != null) {
                put(values, "title", tag, FieldKey.TITLE);
                put(values, "artist", tag, FieldKey.ARTIST);
                put(values, "album", tag, FieldKey.ALBUM);
                put(values, "album_artist", tag, FieldKey.ALBUM_ARTIST);
                put(values, "genre", tag, FieldKey.GENRE);
                put(values, "composer", tag, FieldKey.COMPOSER);
                put(values, "date", tag, FieldKey.YEAR);
                put(values, "track", tag, FieldKey.TRACK);
                put(values, "disc", tag, FieldKey.DISC_NO);
                put(values, "compilation", tag, FieldKey.IS_COMPILATION);
                Artwork artwork = tag.getFirstArtwork();
                if (artwork != null) values.put("picture", artwork.getBinaryData());
            }
        } catch (Exception e) {
            if (!readMp4Video(file, values))
                throw new IllegalStateException("cannot read tags of " + path + ": " + e, e);
        }
    }

    /**
     * An MP4 with a video track (which jaudiotagger refuses): its boxes give the duration (mvhd), the
     * tracks' kinds (hdlr) and the audio track's codec (its stsd sample entry). True when a video track is found.
     */
    private static boolean readMp4Video(File file, Map<String, Object> values) {
        Map<String, String> found = new HashMap<>();
        try {
            walk(java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath())), found);
        } catch (Exception e) {
            return false;
        }
        if (!found.containsKey("vide")) return false;
        values.put("has_video", "1");
        values.put("size", String.valueOf(file.length()));
        if (found.containsKey("duration")) values.put("duration", found.get("duration"));
        String codec = "mp4a".equals(found.get("soun")) ? "aac" : null;
        values.put("codec_audio", codec);
        values.put("mimetype", "video/mp4");
        return true;
    }

    private static void walk(java.nio.ByteBuffer boxes, Map<String, String> found) {
        String handler = null;
        while (boxes.remaining() >= 8) {
            int start = boxes.position(), size = boxes.getInt();
            String type = new String(new byte[] {boxes.get(), boxes.get(), boxes.get(), boxes.get()}, java.nio.charset.StandardCharsets.ISO_8859_1);
            java.nio.ByteBuffer body = ((java.nio.ByteBuffer) boxes.duplicate().limit(start + size)).slice();
            if (type.equals("moov") || type.equals("trak") || type.equals("mdia") || type.equals("minf") || type.equals("stbl")) {
                walk(body, found);
            } else if (type.equals("mvhd") && body.get(0) == 0) {
                found.put("duration", String.valueOf(body.getInt(16) * 1000L / body.getInt(12)));
            } else if (type.equals("hdlr")) {
                handler = new String(new byte[] {body.get(8), body.get(9), body.get(10), body.get(11)}, java.nio.charset.StandardCharsets.ISO_8859_1);
                found.put(handler, "");
            } else if (type.equals("stsd") && found.containsKey("track")) {
                found.put(found.get("track"), new String(new byte[] {body.get(12), body.get(13), body.get(14), body.get(15)}, java.nio.charset.StandardCharsets.ISO_8859_1));
            }
            if (handler != null) found.put("track", handler);
            boxes.position(start + size);
        }
    }

    public static String extractMetadata(long handle, String key) {
        Object value = sources.get(handle).get(key);
        return value instanceof String ? (String) value : null;
    }

    public static byte[] getEmbeddedPicture(long handle) {
        return (byte[]) sources.get(handle).get("picture");
    }

    private static void put(Map<String, Object> values, String key, Tag tag, FieldKey field) {
        try {
            String value = tag.getFirst(field);
            if (value != null) value = value.trim(); // RIFF INFO texts end in NUL
            if (value != null && !value.isEmpty()) values.put(key, value);
        } catch (Exception e) {
            // this tag format has no such field
        }
    }

    private static String codecName(String encoding) {
        String e = encoding.toLowerCase(Locale.ROOT);
        if (e.contains("alac")) return "alac";
        if (e.contains("aac")) return "aac";
        if (e.contains("flac")) return "flac";
        if (e.contains("opus")) return "opus";
        if (e.contains("vorbis")) return "vorbis";
        if (e.contains("mp3") || e.contains("mpeg")) return "mp3";
        if (e.contains("wma") || e.contains("asf")) return "wmav2";
        if (e.contains("dsf") || e.contains("dsd")) return "dsd_lsbf";
        if (e.contains("pcm") || e.contains("wav") || e.contains("aif")) return "pcm_s16le";
        return null;
    }

    private static String mimeType(String codec) {
        if (codec == null) return null;
        switch (codec) {
            case "mp3": return "audio/mpeg";
            case "aac": case "alac": return "audio/mp4";
            case "flac": return "audio/flac";
            case "vorbis": case "opus": return "audio/ogg";
            case "wmav2": return "audio/x-ms-wma";
            case "pcm_s16le": return "audio/wav";
            default: return null;
        }
    }
}
