package com.torlera.gangsonline.support.plist;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PListParser {
    /**
     * Reads an XML property list and returns its root value: a PListDict for a dict, a List for an
     * array, and a String, Long, Double or Boolean for the rest.
     */
    public static Object parse(InputStream in) throws IOException, PListException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A reader keeps the stream's own IOExceptions apart from the parser's errors.
            parser.setInput(new InputStreamReader(in, "UTF-8"));
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "plist");
            parser.nextTag();
            Object value = parseValue(parser);
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, "plist");
            return value;
        } catch (XmlPullParserException | NumberFormatException e) {
            throw new PListException("Not a property list: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the value whose start tag the parser is on, and leaves it on that value's end tag.
     */
    private static Object parseValue(XmlPullParser parser)
            throws IOException, XmlPullParserException, PListException {
        String name = parser.getName();
        if (name.equals("dict")) {
            PListDict dict = new PListDict();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, null, "key");
                String key = parser.nextText();
                if (parser.nextTag() != XmlPullParser.START_TAG)
                    throw new PListException("No value for key " + key, null);
                dict.put(key, parseValue(parser));
            }
            return dict;
        }
        if (name.equals("array")) {
            List<Object> array = new ArrayList<Object>();
            while (parser.nextTag() == XmlPullParser.START_TAG)
                array.add(parseValue(parser));
            return array;
        }
        if (name.equals("true") || name.equals("false")) {
            parser.nextTag();
            return Boolean.valueOf(name.equals("true"));
        }
        if (name.equals("string"))
            return parser.nextText();
        if (name.equals("integer"))
            return Long.valueOf(parser.nextText().trim());
        if (name.equals("real"))
            return Double.valueOf(parser.nextText().trim());
        throw new PListException("Unknown element <" + name + ">", null);
    }
}
