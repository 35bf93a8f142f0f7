// Stand-in for saxrssreader's nl.matshofman.saxrssreader.RssItem (not served), as the app's fork has
// it: also an image url (set by the app) and contentA20, the url of the item's image attachment.
package nl.matshofman.saxrssreader;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RssItem implements Parcelable {

    private String title;
    private String link;
    private Date pubDate;
    private String description;
    private String imageUrl;
    private String contentA20;

    public RssItem() {
    }

    private RssItem(Parcel in) {
        title = in.readString();
        link = in.readString();
        pubDate = (Date) in.readSerializable();
        description = in.readString();
        imageUrl = in.readString();
        contentA20 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(link);
        dest.writeSerializable(pubDate);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeString(contentA20);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RssItem> CREATOR = new Creator<RssItem>() {
        @Override
        public RssItem createFromParcel(Parcel in) {
            return new RssItem(in);
        }

        @Override
        public RssItem[] newArray(int size) {
            return new RssItem[size];
        }
    };

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    void setLink(String link) {
        this.link = link;
    }

    public Date getPubDate() {
        return pubDate;
    }

    // RFC 822 date as RSS 2.0 gives it; an unreadable date leaves none.
    void setPubDate(String pubDate) {
        try {
            this.pubDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(pubDate);
        } catch (ParseException e) {
            this.pubDate = null;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getContentA20() {
        return contentA20;
    }

    void setContentA20(String contentA20) {
        this.contentA20 = contentA20;
    }
}
