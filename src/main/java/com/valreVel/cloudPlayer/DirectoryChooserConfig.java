package com.valreVel.cloudPlayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings of DirectoryChooserActivity (its "config" extra): a title, the start folder and two flags, parcelled as four fields.
 */
public class DirectoryChooserConfig implements Parcelable {

    public static class DirectoryChooserConfigBuilder {
        public String title;
        public String initialDirectory;
        public boolean downloaded;
        public boolean offline;

        public DirectoryChooserConfigBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DirectoryChooserConfigBuilder setInitialDirectory(String initialDirectory) {
            this.initialDirectory = initialDirectory;
            return this;
        }

        public DirectoryChooserConfigBuilder setOffline(boolean offline) {
            this.offline = offline;
            return this;
        }

        public DirectoryChooserConfigBuilder setDownloaded(boolean downloaded) {
            this.downloaded = downloaded;
            return this;
        }

        /**
         * Each call returns a new DirectoryChooserConfig holding the builder's current values.
         */
        public DirectoryChooserConfig build() {
            final DirectoryChooserConfig config = new DirectoryChooserConfig();
            config.title = title;
            config.initialDirectory = initialDirectory;
            config.downloaded = downloaded;
            config.offline = offline;
            return config;
        }
    }

    public String title;
    public String initialDirectory;
    public boolean downloaded;
    public boolean offline;

    public DirectoryChooserConfig() {

    }

    /**
     * Must read in the same order writeToParcel writes: title, initialDirectory, downloaded, offline. The
     * flags travel as 1 or 0, and any other int reads as false.
     */
    public DirectoryChooserConfig(Parcel in) {
        title = in.readString();
        initialDirectory = in.readString();
        downloaded = (in.readInt() == 1);
        offline = (in.readInt() == 1);
    }

    /**
     * The initial directory defaults to the empty string rather than null. Title stays null unless it is set.
     */
    public static DirectoryChooserConfigBuilder newBuilder() {
        return new DirectoryChooserConfigBuilder()
                .setInitialDirectory("")
                .setOffline(false)
                .setDownloaded(false);
    }

    public boolean isOffline() {
        return offline;
    }

    public String getInitialDirectory() {
        return initialDirectory;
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
        dest.writeString(initialDirectory);
        dest.writeInt((downloaded ? 1 : 0));
        dest.writeInt((offline ? 1 : 0));
    }

    public static final Creator<DirectoryChooserConfig> CREATOR = new Creator<DirectoryChooserConfig>() {
        @Override
        public DirectoryChooserConfig createFromParcel(Parcel source) {
            return new DirectoryChooserConfig(source);
        }

        @Override
        public DirectoryChooserConfig[] newArray(int size) {
            return new DirectoryChooserConfig[size];
        }
    };
}
