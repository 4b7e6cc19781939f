/*
 * Holds thumbnail image data as a String, together with two sets of dimensions. The copy
 * constructor reads each value through the getters, and the setters store values without checking
 * them.
 */
package com.renrivo.android.davidlibs.chat.network.models;

public class Thumbnail {
    protected String Data;
    protected int Height;
    protected int Width;
    /**
     * OrigHeight and OrigWidth are kept apart from Height and Width, and nothing in this class
     * relates the two pairs.
     */
    protected int OrigHeight;
    protected int OrigWidth;

    public Thumbnail() {
    }

    /**
     * Each field is a primitive or an immutable String, so the copy does not change when the
     * source does.
     */
    public Thumbnail(Thumbnail t) {
        this.Data = t.getData();
        this.Height = t.getHeight();
        this.Width = t.getWidth();
        this.OrigHeight = t.getOrigHeight();
        this.OrigWidth = t.getOrigWidth();
    }

    public String getData() {
        return Data;
    }

    public int getHeight() {
        return Height;
    }

    public int getWidth() {
        return Width;
    }

    public int getOrigHeight() {
        return OrigHeight;
    }

    public int getOrigWidth() {
        return OrigWidth;
    }

    public void setData(String data) {
        this.Data = data;
    }

    public void setHeight(int height) {
        this.Height = height;
    }

    public void setWidth(int width) {
        this.Width = width;
    }

    public void setOrigHeight(int origHeight) {
        this.OrigHeight = origHeight;
    }

    public void setOrigWidth(int origWidth) {
        this.OrigWidth = origWidth;
    }
}
