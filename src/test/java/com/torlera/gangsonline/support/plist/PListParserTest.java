/*
 * Parses the app's shipped config, a hand-written document holding every supported value type, and
 * several inputs that must fail. It checks both the values built and which exception each failure
 * raises.
 */
package com.torlera.gangsonline.support.plist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PListParserTest {
    private static Object parse(String text) throws Exception {
        // Encoded as UTF-8 to match the reader that parse wraps around the stream.
        return PListParser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void shippedConfigParsesToADict() throws Exception {
        Object config = PListParser.parse(RuntimeEnvironment.getApplication().getAssets().open("config.plist"));
        assertTrue(config instanceof PListDict);
        assertTrue(((PListDict) config).isEmpty());
    }

    @Test
    public void readsNestedDictAndArrayWithEachValueType() throws Exception {
        PListDict root = (PListDict) parse("<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
                + "<key>name</key><string>Hero</string>"
                + "<key>inner</key><dict><key>level</key><integer> 12 </integer></dict>"
                + "<key>list</key><array><real>1.5</real><true/><false/><array/></array>"
                + "</dict></plist>");
        assertEquals("Hero", root.get("name"));
        // The padded integer text is trimmed before conversion and comes back as a Long, so it is
        // compared with 12L.
        assertEquals(12L, ((PListDict) root.get("inner")).get("level"));
        assertEquals(Arrays.asList(1.5, true, false, Arrays.asList()), root.get("list"));
        assertEquals(3, root.size());
    }

    @Test
    public void rejectsWhatIsNotAPropertyList() throws Exception {
        // Parser errors are wrapped in PListException.
        assertThrows(PListException.class, () -> parse("not xml at all"));
        // date is not among the handled elements.
        assertThrows(PListException.class, () -> parse("<plist><dict><key>a</key><date>x</date></dict></plist>"));
        // The dict ends right after the key, so its value is missing.
        assertThrows(PListException.class, () -> parse("<plist><dict><key>a</key></dict></plist>"));
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        };
        // A failing stream's IOException passes through unwrapped rather than becoming a
        // PListException.
        assertThrows(IOException.class, () -> PListParser.parse(failing));
    }
}
