// Stand-in for saxrssreader's nl.matshofman.saxrssreader.RssReader (not served): reads an RSS 2.0 feed
// from a URL with SAX. Per item it keeps title, link, pubDate, description, and as contentA20 the url of
// the item's image attachment (<media:content>, <media:thumbnail> or <enclosure>).
package nl.matshofman.saxrssreader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

public class RssReader {

    public static RssFeed read(URL url) throws SAXException, IOException {
        final RssFeed feed = new RssFeed();
        DefaultHandler handler = new DefaultHandler() {
            private RssItem item;
            private final StringBuilder text = new StringBuilder();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                text.setLength(0);
                if ("item".equals(qName)) {
                    item = new RssItem();
                    feed.addRssItem(item);
                } else if (item != null && item.getContentA20() == null && isImage(qName, attributes)) {
                    item.setContentA20(attributes.getValue("url"));
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                // Text outside an item is dropped, so the feed keeps no channel title, link or
                // description, unlike saxrssreader, whose handler puts them on the RssFeed.
                if (item == null) return;
                String value = text.toString().trim();
                switch (qName) {
                    case "item": item = null; break;
                    case "title": item.setTitle(value); break;
                    case "link": item.setLink(value); break;
                    case "pubDate": item.setPubDate(value); break;
                    case "description": item.setDescription(value); break;
                }
                text.setLength(0);
            }
        };
        try (InputStream in = url.openStream()) {
            javax.xml.parsers.SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            parser.parse(new InputSource(in), handler);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        return feed;
    }

    private static boolean isImage(String qName, Attributes attributes) {
        if (attributes.getValue("url") == null) return false;
        String type = attributes.getValue("type");
        String medium = attributes.getValue("medium");
        switch (qName) {
            case "media:thumbnail": return true;
            case "media:content": return "image".equals(medium) || (medium == null && (type == null || type.startsWith("image/")));
            case "enclosure": return type == null || type.startsWith("image/");
            default: return false;
        }
    }
}
