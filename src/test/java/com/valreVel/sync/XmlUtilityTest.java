package com.valreVel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesTheTreeAsTheSyncClientReadsIt() throws Exception {
        File root = folder.newFolder("Music");
        Files.write(new File(root, "song.mp3").toPath(), new byte[1234]);
        new File(root, "valreVel").mkdir();
        File album = new File(root, "Album");
        album.mkdir();
        Files.write(new File(album, "track.flac").toPath(), new byte[7]);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out, "UTF-8");
        serializer.startDocument("UTF-8", true);
        XmlUtility.writeTree(root, serializer, true);
        serializer.endDocument();

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray()));
        Element top = doc.getDocumentElement();
        assertEquals("dir", top.getTagName());
        String xml = out.toString("UTF-8");
        assertTrue(xml, xml.contains("<name><![CDATA[.valreVel]]></name>"));
        assertTrue(xml, xml.contains("<name><![CDATA[song.mp3]]></name><size>1234</size>"));
        assertTrue(xml, xml.contains("<name><![CDATA[track.flac]]></name><size>7</size>"));
        assertEquals(3, doc.getElementsByTagName("dir").getLength());
    }

    @Test
    public void namesXmlCannotCarryAreLeftOut() {
        assertTrue(XmlUtility.isValidXmlText("Abc é\t"));
        assertFalse(XmlUtility.isValidXmlText("bad\u0001name"));
        assertFalse(XmlUtility.isValidXmlText("emoji \uD83C\uDFB5"));
    }
}
