/*
 * Writes a directory tree as nested XML elements. exportToXml opens a UTF-8 document on the
 * caller's stream and passes the root to writeTree. writeTree recurses through writeDirectory for
 * subdirectories and writeFile for plain files. Each dir element holds a CDATA name, a mod
 * timestamp, then its children; each file element holds name, size and mod. An entry whose name
 * fails isValidXmlText is left out, and for a directory that includes its whole subtree. The
 * topLevel flag holds only while listing the root's own children, where a folder named valreVel is
 * written as .valreVel.
 */
package com.valreVel.sync;

import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class XmlUtility {

    public static void writeTree(File dir, XmlSerializer serializer, boolean topLevel) throws IOException {
        writeDirectory(dir, serializer, topLevel, null);
    }

    public static void writeDirectory(File dir, XmlSerializer serializer, boolean topLevel, String dtDirName) throws IOException {
        // writeTree passes null here, so the root and every directory that is not renamed use
        // their on-disk name.
        String name = dtDirName != null ? dtDirName : dir.getName();
        // Returning before startTag writes nothing at all for this directory, so none of its
        // descendants appear either.
        if (!isValidXmlText(name))
            return;

        serializer.startTag(null, "dir");
        serializer.startTag(null, "name");
        serializer.cdsect(name);
        serializer.endTag(null, "name");
        serializer.startTag(null, "mod");
        // File.lastModified gives milliseconds since the epoch, or 0 when it cannot be read.
        serializer.text(String.valueOf(dir.lastModified()));
        serializer.endTag(null, "mod");
        // listFiles returns null for an I/O error or a non-directory; the element is then closed
        // with no children. Child order is whatever the file system returns.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    String newName = null;
                    // hide the valreVel folder at the top level
                    if (topLevel && "valreVel".equals(child.getName()))
                        newName = ".valreVel";
                    
                    // Recursing with topLevel false limits the rename to the root's direct
                    // children.
                    writeDirectory(child, serializer, false, newName);
                } else if (child.isFile())
                    writeFile(child, serializer);
            }
        }
        serializer.endTag(null, "dir");
    }

    public static void writeFile(File file, XmlSerializer serializer) throws IOException {
        String name = file.getName();
        if (!isValidXmlText(name))
            return;

        serializer.startTag(null, "file");
        serializer.startTag(null, "name");
        serializer.cdsect(name);
        serializer.endTag(null, "name");
        serializer.startTag(null, "size");
        // length() is in bytes and is 0 for a file that cannot be read.
        serializer.text(String.valueOf(file.length()));
        serializer.endTag(null, "size");
        serializer.startTag(null, "mod");
        serializer.text(String.valueOf(file.lastModified()));
        serializer.endTag(null, "mod");
        serializer.endTag(null, "file");
    }
    
    public static boolean isValidXmlText(String str) {
	    // XML 1.0 characters:
	    // #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
	    // We only support the BMP at this point

    	for (final char ch : str.toCharArray()) {
    		final boolean valid = ch >= 0x20 && ch <= 0xD7FF || // regular chars
	    	  ch == 0x9 || ch == 0xA || ch == 0xD || // allowed control characters
	    	  ch >= 0xE000 && ch <= 0xFFFD; // more regular chars
    		
    		if (!valid)
    			return false;
    	}
    	return true;
    }
    
    public static void exportToXml(File rootPath, OutputStream os)
            throws IOException {

        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(os, "UTF-8");
        // The true argument writes standalone="yes" in the XML declaration.
        serializer.startDocument("UTF-8", true);

        XmlUtility.writeTree(rootPath, serializer, true);

        serializer.endDocument();
        // The stream is flushed but not closed; the caller keeps ownership of it.
        os.flush();
    }
}
