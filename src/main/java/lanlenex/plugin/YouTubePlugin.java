package lanlenex.plugin;

import lanlenex.User;

import com.google.gdata.client.youtube.YouTubeService;
import com.google.gdata.data.youtube.VideoEntry;
import com.google.gdata.data.youtube.YouTubeMediaGroup;

import java.net.URL;

/**
 * YouTubePlugin is a {@link PluginInterface} which returns some information about a video on the YouTube video server.<br><br>
 * 
 * Usage: parameter 1 (string): video identifier; parameter 2 (string): information type (see below).<br>
 * Information types: "title" or ommission = video title, "duration" = video length (in seconds), "keywords" = video tags.
 * 
 * A page from the YouTube website has an identifier which is usually in the <code>http://www.youtube.com/watch?v=<i>VideoID</i></code> form.
 * The video identifier should be included in the tag, without quotes. E.g.: <code>&lt;youtube aK8sL73_TP0&gt;&lt;/youtube&gt;</code>
 * will return the title of the YouTube video <a href="http://www.youtube.com/watch?v=aK8sL73_TP0">http://www.youtube.com/watch?v=aK8sL73_TP0</a>.
 */
public final class YouTubePlugin implements PluginInterface
{
    public String createPluginText (String userID, String userName, String text, User user, String... parameters)
    {
        // The first parameter is the video identifier; the second, optional one selects the
        // information type.
        if (parameters.length != 1 && parameters.length != 2)
        {
            return "[ *YouTubePlugin*: invalid parameters format! ]";
        }

        // The identifier is appended as given, so it must be the bare identifier with no URL or
        // query part.
        String videoEntryUrl = "http://gdata.youtube.com/feeds/api/videos/" + parameters[0];

        YouTubeService service;

        try
        {
            // The string is the application name that the service client reports.
            service = new YouTubeService("gdataSample-YouTube-1");
        }
        catch (Exception exception)
        {
            return "[ *YouTubePlugin*: error in YouTube connection! ]";
        }

        VideoEntry videoEntry;

        try
        {
            // Any failure from here on, whether a bad URL, a network error or a missing video,
            // returns one generic message.
            videoEntry = service.getEntry(new URL(videoEntryUrl), VideoEntry.class);

            YouTubeMediaGroup mediaGroup = videoEntry.getMediaGroup();

            // The information type is matched ignoring case.
            if (parameters.length == 1 || "title".equalsIgnoreCase(parameters[1]))
            {
                return videoEntry.getTitle().getPlainText();
            }
            else if ("duration".equalsIgnoreCase(parameters[1]))
            {
                return "" + mediaGroup.getDuration();
            }
            else if ("keywords".equalsIgnoreCase(parameters[1]))
            {
                StringBuilder buffer = new StringBuilder();

                for (String keyword : mediaGroup.getKeywords().getKeywords())
                    buffer.append(keyword + ", ");

                // Drops the final ", ": keywords a and b build "a, b, " and return "a, b". With no
                // keywords, substring(0, -2) throws and the generic error is returned.
                return buffer.substring(0, buffer.length() - 2);
            }
            else
            {
                return "[ *YouTubePlugin*: invalid parameters \"type\"! ]";
            }
        }
        catch (Exception exception)
        {
            return "[ *YouTubePlugin*: error in retriving informations! ]";
        }
    }

    public boolean isAvailable (User user, String... parameters)
    {
        return true;
    }
}
