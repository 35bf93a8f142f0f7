/*
 * Plain mutable data object for a stored page, with a getter and setter pair per field. Marked for
 * Parceler and also Serializable, so it can travel through its Parcel wrapper or as a Serializable
 * extra.
 */
package com.renronor.browser.app.models;

import org.parceler.Parcel;

import java.io.Serializable;
import java.util.Date;

/**
 * A web page as kept for bookmarks, history, tabs and archive pages. Fields are package-private
 * because the $$Parcelable wrappers read them directly.
 */
@Parcel
public class PageModel implements Serializable {
    /**
     * Boxed so a page with no id yet holds null, which the wrapper writes as -1.
     */
    Long id;
    String title;
    String imgPath;
    Date date;
    String url;

    public PageModel() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
