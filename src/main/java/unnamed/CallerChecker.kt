package unnamed

import android.content.Context
import android.os.Process
import org.xmlpull.v1.XmlPullParser

/**
 * Which media browser clients may browse: this app, the system, and the packages that the XML
 * resource lists as <caller package="..."/>.
 */
class CallerChecker(private val context: Context, xmlResId: Int) {
    private val packages = HashSet<String>().also { set ->
        context.resources.getXml(xmlResId).use { parser ->
            while (parser.next() != XmlPullParser.END_DOCUMENT)
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "caller")
                    parser.getAttributeValue(null, "package")?.let { set.add(it) }
        }
    }

    fun isCallerAllowed(packageName: String, uid: Int) =
        uid == Process.myUid() || uid == Process.SYSTEM_UID || packageName == context.packageName || packages.contains(packageName)
}
