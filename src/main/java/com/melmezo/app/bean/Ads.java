/*
 * Holds an ad's content and display duration, read as the data of a Resp; duration has no setter.
 */
package com.melmezo.app.bean;

public class Ads {

    private String content;
    private int duration;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getDuration() {
        return duration;
    }
}
