package com.valreVel.providers;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.jaudiotagger.tag.reference.GenreTypes;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Collections;

import unnamed.FileTypes;
import unnamed.StorageLocator;

/** Library storage helpers. */
public final class ProviderUtils {
    /** The folder that playlists are exported to and imported from as .m3u files. */
    public static File playlistDirectory(Context context) {
        return new File(StorageLocator.getSyncDirectory(context), "Playlists");
    }

    /** Has the system's media scanner (re)read the file or folder, so that MTP clients see its current state. */
    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
    }

    private static final Pattern GENRE_ID = Pattern.compile("\\(?(\\d+)\\)?");

    /** An ID3v1 genre number, "(17)" or "17", becomes its name ("Rock"); other genres stay as they are. */
    public static String normalizeGenre(String genre) {
        Matcher matcher = GENRE_ID.matcher(genre.trim());
        if (!matcher.matches() || matcher.group(1).length() > 3) return genre;
        String name = GenreTypes.getInstanceOf().getValueForId(Integer.parseInt(matcher.group(1)));
        return name != null ? name : genre;
    }

    /**
     * The .m3u/.m3u8 files in the folders (null: the playlist folder), by name without extension, each with
     * the signatures of its tracks that are in the library.
     */
    public static HashMap<String, List<String>> collectSignatures(Context context, List<File> folders) {
        HashMap<String, List<String>> result = new HashMap<>();
        for (File folder : folders != null ? folders : Collections.singletonList(playlistDirectory(context))) {
            File[] files = folder.listFiles();
            if (files == null) continue;
            for (File file : files) {
                String extension = FileTypes.getExtension(file.getName());
                if (!file.isFile() || !("m3u".equals(extension) || "m3u8".equals(extension))) continue;
                List<String> signatures = PlaylistStore.parseM3u(context, file);
                if (signatures != null) result.put(FileTypes.removeExtension(file.getName()), signatures);
            }
        }
        return result;
    }
}
