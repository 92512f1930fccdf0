package com.valreVel.cloudPlayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Track title and artist with two flags, parcelled as four fields.
 */
public class TrackInfo implements Parcelable {

    public static class TrackInfoBuilder {
        public String title;
        public String artist;
        public boolean downloaded;
        public boolean offline;

        public TrackInfoBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public TrackInfoBuilder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public TrackInfoBuilder setOffline(boolean offline) {
            this.offline = offline;
            return this;
        }

        public TrackInfoBuilder setDownloaded(boolean downloaded) {
            this.downloaded = downloaded;
            return this;
        }

        /**
         * Each call returns a new TrackInfo holding the builder's current values.
         */
        public TrackInfo build() {
            final TrackInfo trackInfo = new TrackInfo();
            trackInfo.title = title;
            trackInfo.artist = artist;
            trackInfo.downloaded = downloaded;
            trackInfo.offline = offline;
            return trackInfo;
        }
    }

    public String title;
    public String artist;
    public boolean downloaded;
    public boolean offline;

    public TrackInfo() {

    }

    /**
     * Must read in the same order writeToParcel writes: title, artist, downloaded, offline. The
     * flags travel as 1 or 0, and any other int reads as false.
     */
    public TrackInfo(Parcel in) {
        title = in.readString();
        artist = in.readString();
        downloaded = (in.readInt() == 1);
        offline = (in.readInt() == 1);
    }

    /**
     * Artist defaults to the empty string rather than null. Title stays null unless it is set.
     */
    public static TrackInfoBuilder newBuilder() {
        return new TrackInfoBuilder()
                .setArtist("")
                .setOffline(false)
                .setDownloaded(false);
    }

    public boolean isOffline() {
        return offline;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeInt((downloaded ? 1 : 0));
        dest.writeInt((offline ? 1 : 0));
    }

    public static final Creator<TrackInfo> CREATOR = new Creator<TrackInfo>() {
        @Override
        public TrackInfo createFromParcel(Parcel source) {
            return new TrackInfo(source);
        }

        @Override
        public TrackInfo[] newArray(int size) {
            return new TrackInfo[size];
        }
    };
}
