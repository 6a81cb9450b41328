package lanlenex.plugin;

import lanlenex.User;

import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.net.URL;
import java.util.Iterator;
import java.util.List;

/**
 * RSSPlugin is a {@link PluginInterface} which returns the first news from an RSS feed.<br><br>
 * 
 * Usage: parameter 1 (string): url of the RSS feed; parameter 2 (string): name of the block in the RSS feed (see below).<br>
 * Block names: "title" or ommission = news title, "link" = news link, "description" = text describing the news.<br><br>
 * 
 * A tag like <code>&lt;rss&gt;http://newsrss.bbc.co.uk/rss/newsonline_world_edition/front_page/rss.xml&lt;/rss&gt;</code> will return the news title.
 * To get the link, it can be used <code>&lt;rss link&gt;http://newsrss.bbc.co.uk/rss/newsonline_world_edition/front_page/rss.xml&lt;/rss&gt;</code>.
 */
public final class RSSPlugin implements PluginInterface
{
    public String createPluginText (String userID, String userName, String text, User user, String... parameters)
    {
        // The first parameter is the feed URL; the second, optional one selects the block.
        if (parameters.length != 1 && parameters.length != 2)
        {
            return "[ *RSSPlugin*: invalid parameters format! ]";
        }

        SyndFeed feed = null;

        try
        {
            URL feedUrl = new URL(parameters[0]);

            SyndFeedInput input = new SyndFeedInput();
            // A malformed URL, network failure or parse error all end in the same message.
            try (XmlReader reader = new XmlReader(feedUrl))
            {
                feed = input.build(reader);
            }
        }
        catch (Exception exception)
        {
            return "[ *RSSPlugin*: error in feed connection! ]";
        }
        
        // The feed library returns a raw List, hence the unchecked conversion.
        @SuppressWarnings("unchecked")
        List<SyndEntryImpl> entries = feed.getEntries();
        
        Iterator<SyndEntryImpl> iterator = entries.iterator();
        
        // Only the first entry in feed order is used.
        if (iterator.hasNext())
        {
            SyndEntryImpl entry = iterator.next();
            
            // The block name is matched ignoring case. A block the entry lacks gives no text.
            if (parameters.length == 1 || "title".equalsIgnoreCase(parameters[1]))
            {
                return entry.getTitle() == null ? "" : entry.getTitle();
            }
            else if ("link".equalsIgnoreCase(parameters[1]))
            {
                return entry.getLink() == null ? "" : entry.getLink();
            }
            else if ("description".equalsIgnoreCase(parameters[1]))
            {
                return entry.getDescription() == null ? "" : entry.getDescription().getValue();
            }
            else
            {
                return "[ *RSSPlugin*: invalid parameters \"type\"! ]";
            }
        }
        else
        {
            return "[ *RSSPlugin*: no entry in the feed! ]";
        }
    }

    public boolean isAvailable (User user, String... parameters)
    {
        return true;
    }
}
