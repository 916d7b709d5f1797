/*
 * Wraps an Ads object as the data of a response.
 */
package com.melmezo.app.bean;

public class Resp {

    private Ads data;

    public Ads getData() {
        return data;
    }

    public void setData(Ads data) {
        this.data = data;
    }
}
