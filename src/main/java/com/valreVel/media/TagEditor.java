package com.valreVel.media;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.wav.WavSaveOptions;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

import java.io.File;

/** Edits the tags of one audio file: open it, set fields, save, close. */
public class TagEditor {
    private AudioFile audioFile;
    private Tag tag;

    public void open(String path) throws Exception {
        // a WAV keeps only the tags it has (an edit goes to the one readers read), not an added empty ID3 chunk
        TagOptionSingleton.getInstance().setWavSaveOptions(WavSaveOptions.SAVE_EXISTING_AND_ACTIVE);
        audioFile = AudioFileIO.read(new File(path));
        tag = audioFile.getTagOrCreateAndSetDefault();
    }

    public void setTitle(String title) throws FieldDataInvalidException {
        tag.setField(FieldKey.TITLE, title);
    }

    public void setArtist(String artist) throws FieldDataInvalidException {
        tag.setField(FieldKey.ARTIST, artist);
    }

    public void setAlbum(String album) throws FieldDataInvalidException {
        tag.setField(FieldKey.ALBUM, album);
    }

    public void setAlbumArtist(String albumArtist) throws FieldDataInvalidException {
        tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
    }

    public void setComposer(String composer) throws FieldDataInvalidException {
        tag.setField(FieldKey.COMPOSER, composer);
    }

    public void setGenre(String genre) throws FieldDataInvalidException {
        tag.setField(FieldKey.GENRE, genre);
    }

    public void setTrackNumber(int track) throws FieldDataInvalidException {
        tag.setField(FieldKey.TRACK, String.valueOf(track));
    }

    /** Disc 0 means none: the field is removed. */
    public void setDiscNumber(int disc) throws FieldDataInvalidException {
        if (disc == 0) tag.deleteField(FieldKey.DISC_NO);
        else tag.setField(FieldKey.DISC_NO, String.valueOf(disc));
    }

    public void setYear(int year) throws FieldDataInvalidException {
        tag.setField(FieldKey.YEAR, String.valueOf(year));
    }

    public void setRating(int rating) throws FieldDataInvalidException {
        tag.setField(FieldKey.RATING, String.valueOf(rating));
    }

    /** Writes the tags into the file; false when it can't be written. */
    public boolean save() {
        try {
            audioFile.commit();
            return true;
        } catch (CannotWriteException e) {
            return false;
        }
    }

    public void close() {
        audioFile = null;
        tag = null;
    }
}
