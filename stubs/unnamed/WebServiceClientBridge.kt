// TEMPORARY BRIDGE, not a deliverable: the members MediaLibraryService's remote playlist import calls on
// WebServiceClient, a first-commit file of issue [13/16] that doesn't compile yet (a cycle: the cloud activities it
// serves call the service). It makes no request: fetchRoot answers null. Delete this file when
// WebServiceClient.java compiles.
package unnamed

import android.content.Context

class WebServiceClient(@JvmField val context: Context, @JvmField val baseUrl: String) {
    class Response(@JvmField val statusCode: Int, @JvmField val text: String?) {
        val isSuccess get() = statusCode / 100 == 2
    }

    fun addHeader(key: String, value: String?) {}

    fun fetchRoot(): Response? = null
}
