/*
 * Plain data holder for one message, with public mutable fields for its identity, text, flags,
 * timing and display attributes, and no behaviour.
 */
package jp.quavalor.popinfo.sdk.data;

public class PopinfoMessage {
    public long id;
    public String title;
    public String content;
    public String contentType;
    public boolean test;
    public boolean read;
    public long sentTime;
    public String type;
    public long created;
    public String url;
    public String shop;
    public String icon;
    public String category;
}
