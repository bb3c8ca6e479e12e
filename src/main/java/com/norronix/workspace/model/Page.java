package com.norronix.workspace.model;

/**
 * One page of the meeting as shown in the page strip: its key and the path of its thumbnail.
 */
public class Page {

    private String pageKey;
    private String imageUrl;

    public Page(String pageKey, String imageUrl) {
        this.pageKey = pageKey;
        this.imageUrl = imageUrl;
    }

    public String getPageKey() {
        return pageKey;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public String toString() {
        return "Page{" + pageKey + ", " + imageUrl + "}";
    }
}
