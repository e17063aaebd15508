/*
 * Turns an RSS byte stream into Article objects with a pull parser, descending rss, then channel,
 * then item, and skipping any other element together with its subtree. Each item's text children
 * fill the Article fields, and the pubDate text is parsed into a Date. The content:encoded HTML is
 * scanned for a header image URL. That search walks img tags through findNextImgTagIn, first
 * looking for a tag marked with the appIdImg id and then, if none is found, for a 550-pixel
 * mcnImage tag; both read the src with extractImgSrcFrom. XML and I/O errors are logged and
 * reported as a null list.
 */
package com.ixlebex.topchretienumcj;

import android.util.Pair;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ArticleParser {
    public static String mTag = "ArticleParser";

    public static List<Article> articlesIn(InputStream in) throws IOException {
        List<Article> res = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is off so prefixed names such as content:encoded come back
            // verbatim from getName and can be matched as plain strings.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves to the root element, which readFeed requires to be the current start tag.
            parser.nextTag();
            res = readFeed(parser);
        } catch (XmlPullParserException xppe) {
            TrackingUtil.Log_e(mTag, "Parsing exception: " + xppe);
        } catch (IOException e) {
            TrackingUtil.Log_e(mTag, "IO exception: " + e);
        }
        return res;
    }

    /**
     * The root must be <rss>, otherwise require throws and articlesIn returns null. Only the first
     * <channel> is read; with no channel the result is null.
     */
    private static List<Article> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Article> res = null;
        final String XML_TAG_RSS = "rss";
        parser.require(XmlPullParser.START_TAG, null, XML_TAG_RSS);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            final String XML_TAG_CHANNEL = "channel";
            if (name.equals(XML_TAG_CHANNEL)) {
                res = readChannel(parser);
                break;
            } else {
                skip(parser);
            }
        }
        return res;
    }

    /**
     * Returns an empty list when the channel has no <item>; the callers in Article treat that as
     * unusable.
     */
    private static List<Article> readChannel(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Article> res = new ArrayList<>();
        final String XML_TAG_CHANNEL = "channel";
        parser.require(XmlPullParser.START_TAG, null, XML_TAG_CHANNEL);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                final String XML_TAG_ITEM = "item";
                if (parser.getName().equals(XML_TAG_ITEM)) {
                    res.add(readItem(parser));
                } else {
                    skip(parser);
                }
            }
        }
        return res;
    }

    /**
     * Unknown children are skipped whole, so nested markup inside an item cannot derail the loop.
     * A field absent from the feed stays null, and a repeated tag overwrites the earlier value.
     */
    private static Article readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        final String XML_TAG_ITEM = "item";
        final String XML_TAG_TITLE = "title";
        final String XML_TAG_LINK = "link";
        final String XML_TAG_GUID = "guid";
        final String XML_TAG_DESCR = "description";
        final String XML_TAG_CONTENT_ENCODED = "content:encoded";
        final String XML_TAG_PUBDATE = "pubDate";
        parser.require(XmlPullParser.START_TAG, null, XML_TAG_ITEM);
        Article item = new Article();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals(XML_TAG_TITLE)) {
                    item.title = readText(parser);
                } else if (name.equals(XML_TAG_LINK)) {
                    item.link = readText(parser);
                } else if (name.equals(XML_TAG_GUID)) {
                    item.guid = readText(parser);
                } else if (name.equals(XML_TAG_DESCR)) {
                    item.contentPlaintext = readText(parser);
                } else if (name.equals(XML_TAG_CONTENT_ENCODED)) {
                    item.contentHtml = readText(parser);
                    // The image is derived as soon as the HTML is read; bigImage stays null when
                    // there is no content:encoded or no matching tag.
                    item.bigImage = ArticleParser.findBigImageIn(item.contentHtml);
                } else if (name.equals(XML_TAG_PUBDATE)) {
                    item.pubDate = parseIntoDate(readText(parser));
                } else {
                    skip(parser);
                }
            }
        }
        return item;
    }

    protected static Date parseIntoDate(String d) {
        // Locale.US makes English day and month abbreviations parse whatever the device language;
        // the pattern expects RFC 822 style text (day name, day, month, year, time, zone). A
        // failure is logged and gives null.
        final SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM y HH:mm:ss Z", Locale.US);
        Date res = null;
        try {
            res = fmt.parse(d);
        } catch (ParseException pe) {
            TrackingUtil.Log_e(mTag, "bad date parsing: " + pe);
        }
        return res;
    }

    /**
     * Reads the text of a simple element and leaves the parser on its end tag, so the caller's
     * next() moves on to the sibling. An empty element yields "" because next() lands directly on
     * the end tag.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the current start tag's whole subtree by counting depth: +1 per start tag, -1 per
     * end tag, stopping when the matching end tag brings it back to 0. Example: on <a><b/></a>,
     * b's start makes 2, b's end 1, a's end 0.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                --depth;
                break;
            case XmlPullParser.START_TAG:
                ++depth;
                break;
            }
        }
    }

    /**
     * Returns null when neither search finds a usable src.
     */
    protected static String findBigImageIn(String contentHtml) {
        String res;
        res = findBigImageByIdIn(contentHtml);
        if (res == null) {
            res = findBigImageHeuristicallyIn(contentHtml);
        }
        return res;
    }

    // looks for the img tag marked with id="appIdImg"
    protected static String findBigImageByIdIn(String s) {
        // Tags longer than 500 characters between "<img" and ">" are passed over by
        // findNextImgTagIn. The loop ends when lastPos passes the end of the string, which
        // findNextImgTagIn signals with length+1 once no tag is left.
        final int MAX_IMG_SIZE = 500;
        int sLen = s.length();
        int lastPos = 0;
        do {
            Pair<String,Integer> imgPair = findNextImgTagIn(s, lastPos, MAX_IMG_SIZE);
            String imgTag = imgPair.first;
            lastPos = imgPair.second;
            if((imgTag != null) && imgTag.contains(" id=\"appIdImg\"")) {
                String maybeLink = extractImgSrcFrom(imgTag);
                if(maybeLink != null) {
                    return( maybeLink );
                }
            }
        } while (lastPos < sLen);
        return( null );
    }

    // heuristic:
    //  * given a max size limit of MAX_IMG_SIZE
    //  * find an img tag 550 px wide, with class mcnImage and an http link
    protected static String findBigImageHeuristicallyIn(String s) {
        final int MAX_IMG_SIZE = 500;
        int sLen = s.length();
        int lastPos = 0;

        do {
            Pair<String,Integer> imgPair = findNextImgTagIn(s, lastPos, MAX_IMG_SIZE);
            String imgTag = imgPair.first;
            lastPos = imgPair.second;
            if(imgTag != null) {
                // All three attribute substrings must be present, and they are matched literally
                // with a leading space and double quotes, so other quoting or spacing does not
                // match.
                if (imgTag.contains(" width=\"550\"") && imgTag.contains(" class=\"mcnImage\"") && imgTag.contains(" src=\"http")) {
                    String maybeLink = extractImgSrcFrom(imgTag);
                    if(maybeLink != null) {
                        return( maybeLink );
                    }
                }
            }
        } while (lastPos < sLen);
        return( null );
    }

    protected static String extractImgSrcFrom(String imgTag) {
        // Captures the src value only if it consists of lowercase letters, digits, colon, slash,
        // dot or hyphen; a URL with uppercase letters, a query string or other characters gives no
        // match and null.
        final String SRC_PAT = " src=\"([a-z0-9:/\\.-]+)\"";
        Pattern pat = Pattern.compile(SRC_PAT);
        Matcher mat = pat.matcher(imgTag);
        if(mat.find()) {
            if(mat.groupCount() != 0) {
                return (mat.group(1));
            }
        }
        return(null);
    }

    // returns the next img tag (or null) and the position to continue searching from
    protected static Pair<String,Integer> findNextImgTagIn(String s, int fromPos, int maxSize) {
        int sLen = s.length();
        int pos1 = s.indexOf("<img", fromPos);
        // No further img tag, or no closing ">": length+1 tells both search loops to stop.
        if(pos1 < 0) {
            return(new Pair<String,Integer>(null, sLen+1) );
        }

        int pos2 = s.indexOf(">", pos1);
        if(pos2 < 0) {
            return(new Pair<String,Integer>(null, sLen+1) );
        }

        // An over-long tag is rejected, but searching resumes at pos1+1, so a later img tag inside
        // or after it can still be found.
        if((pos2 - pos1) > maxSize) {
            return(new Pair<String,Integer>(null, pos1+1) );
        }

        String theTag = s.substring(pos1, pos2);
        return( new Pair<String,Integer>( theTag, pos2+1) );
    }
}
