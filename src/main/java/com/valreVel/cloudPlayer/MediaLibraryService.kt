package com.valreVel.cloudPlayer

class MediaLibraryService : CoroutineService() {

    /**
     * Extension-list suppliers: audio only here, audio plus video below, then playlists. Each call
     * builds a new list.
     */
    object MediaPathsSupplier : (() -> List<String>) {
        override fun invoke(): List<String> {
            return listOf(*getAudioFileExtensions())
        }
    }

    object CombinedPathsSupplier : (() -> List<String>) {
        override fun invoke(): List<String> {
            return listOf(*getAudioFileExtensions(), *getVideoFileExtensions())
        }
    }

    object ExtraPathsSupplier : (() -> List<String>) {
        override fun invoke(): List<String> {
            return listOf(*getPlaylistFileExtensions())
        }
    }

    companion object
}
