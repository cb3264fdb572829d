/*
 * Mutable record of a picture POI's image URL, link, author, author link and licence. Each field
 * starts as an empty string and is read or written through a plain getter and setter.
 */
package com.beldario.appid0.objects;

import java.io.Serializable;

/**
 * Describes object of picture POI.
 */
public class PicPoi implements Serializable {

    /**
     * Read and written through getPictureUrl and setPictureUrl.
     */
    private String picture_url;

    private String picLink;

    private String author;

    private String authorLink;

    private String pictureLicense;

    public PicPoi() {
        picture_url = "";
        picLink = "";
        author = "";
        authorLink = "";
        pictureLicense = "";
    }

    public String getAuthor() {
        return author;
    }

    public String getAuthorLink() {
        return authorLink;
    }

    public String getPicLink() {
        return picLink;
    }

    public String getPictureLicense() {
        return pictureLicense;
    }

    public String getPictureUrl() {
        return picture_url;
    }

    /**
     * The setters accept null, which replaces the empty-string default.
     */
    public void setAuthor(final String author) {
        this.author = author;
    }

    public void setAuthorLink(final String authorLink) {
        this.authorLink = authorLink;
    }

    public void setPicLink(final String picLink) {
        this.picLink = picLink;
    }

    public void setPictureLicense(final String pictureLicense) {
        this.pictureLicense = pictureLicense;
    }

    public void setPictureUrl(final String pictureUrl) {
        this.picture_url = pictureUrl;
    }

}
