/*
 * Holds one RSS feed entry and fetches them: getRssItems downloads a feed, parses it with the DOM
 * parser and builds one item per item element. Items can be passed between Android components as a
 * Parcel. writeToParcel and the private Parcel constructor write and read the same six fields in
 * the same order. The static format helpers choose English or Russian day and month names from the
 * selected app language.
 */
package com.symetix.main.huntandfish2011.activities.news;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.utils.HttpGetter;
import com.symetix.neoapplib.utils.HttpReqType;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RssItem implements Parcelable{
    private String title;
    private String description;
    private Date pubDate;
    private String link;
    /**
     * Starts true for items built by the public constructor; only a parcel or setNew changes it.
     */
    private boolean isNew = true;
    private String content;

    /**
     * These shared formatters use the device's default locale, unlike the language-aware methods
     * below.
     */
    public static final SimpleDateFormat newsFormat = new SimpleDateFormat("HH:mm EEEEEEEEEE, dd MMMMMMMMMMM");
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEEEEEEEE, dd MMMMMMMMMMM");
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Returns a new formatter on each call. Russian names are used only when the language code is
     * exactly "ru"; every other code gets English.
     */
    public static SimpleDateFormat newsFormat() {
        Locale english = Locale.ENGLISH;
        if (DataSettings.getSelectedLanguage().equals("ru"))
            english = new Locale("ru");
        return new SimpleDateFormat("HH:mm EEE, dd MMM", english);
    }

    public static SimpleDateFormat dateFormat() {
        Locale english = Locale.ENGLISH;
        if (DataSettings.getSelectedLanguage().equals("ru"))
            english = new Locale("ru");
        return new SimpleDateFormat("EEE, dd MMM", english);
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. pubDate is rebuilt from its
     * millisecond value, and a failed read leaves the remaining fields at their defaults.
     */
    private RssItem(Parcel parcel) {
        try {
            this.title = parcel.readString();
            this.description = parcel.readString();
            this.pubDate = new Date(parcel.readLong());
            this.link = parcel.readString();
            this.content = parcel.readString();
            this.isNew = intToBoolean(parcel.readInt());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public RssItem(String title, String description, Date pubDate, String link, String content){
        this.title = title;
        this.description = description;
        this.pubDate = pubDate;
        this.link = link;
        setContent(content);
    }

    public String getTitle(){
        return title;
    }

    public String getLink(){
        return link;
    }

    public String getDescription(){
        return description;
    }

    public Date getPubDate(){
        return pubDate;
    }

    /**
     * Opens a connection to a login address and collects every Set-Cookie header value, matching
     * the header name without regard to case. Any failure returns the values gathered so far,
     * possibly none.
     */
    private static List<String> getCookie() {
        List<String> cookieList = new ArrayList<String>();
        try {
            String url = "http://login.example/user_mgt/login?email=user@mail.example&pass=PASSWORD_PLACEHOLDER";
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            for (String headerName : headerFields.keySet()) {
                if ("Set-Cookie".equalsIgnoreCase(headerName)) {
                    for (String header : headerFields.get(headerName)) {
                        cookieList.add(header);
                    }
                }
            }
        } catch (Exception e){

        }
        return cookieList;
    }


    @Override
    public String toString() {
        // hh is the 12-hour clock, so a time of 15:00:05 shows as 03:00:05 with no AM/PM marker.
        SimpleDateFormat curFormater = new SimpleDateFormat("MM/dd - hh:mm:ss");
        return getTitle() + "  ( " + curFormater.format(getPubDate()) +  " )";
    }

    public static ArrayList<RssItem> getRssItems(String feedUrl){
        Log.d("MY", "FEED URL: " + feedUrl);
        ArrayList<RssItem> resultList = new ArrayList<RssItem>();
        try {
            getCookie();
            // Only the key of HttpGetter's result is used, as the response stream.
            InputStream onlineStream = (InputStream) HttpGetter.getStream(feedUrl, HttpReqType.GET, null, -1, -1, false).key;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Turning off external general and parameter entities stops the parser from
                // resolving entity references to outside resources. A parser lacking these
                // features lands in the catch and parses with its defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // parser does not support these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document dom = builder.parse(onlineStream);
            Element root = dom.getDocumentElement();
            // getElementsByTagName searches all descendants, so items are found at any depth under
            // the root.
            NodeList items = root.getElementsByTagName("item");
            if(items.getLength() > 0){
                for(int j=0;j<items.getLength();j++){
                    Element item = (Element)items.item(j);
                    // Each field is the first matching child. A missing or empty title, pubDate or
                    // link throws, and the outer catch returns the items parsed so far.
                    Element title = (Element)item.getElementsByTagName("title").item(0);
                    Element description = (Element)item.getElementsByTagName("description").item(0);
                    Element pubDate = (Element)item.getElementsByTagName("pubDate").item(0);
                    Element link = (Element)item.getElementsByTagName("link").item(0);
                    // The literal qualified name "content:encoded" matches because the factory is
                    // not namespace-aware by default.
                    Element content = (Element)item.getElementsByTagName("content:encoded").item(0);
                    String t = title.getFirstChild().getNodeValue();
                    Node descriptionChild = description.getFirstChild();
                    String d = descriptionChild != null ? descriptionChild.getNodeValue() : "";
                    // The Date(String) constructor parses the pubDate text; text it cannot parse
                    // throws IllegalArgumentException, which ends the loop.
                    Date date = new Date(pubDate.getFirstChild().getNodeValue());
                    String l = link.getFirstChild().getNodeValue();
                    String c;
                    // An item without full content shows its title instead.
                    if(content != null && content.getFirstChild()!=null)
                        c = content.getFirstChild().getNodeValue();
                    else
                        c = title.getFirstChild().getNodeValue();
                    resultList.add(new RssItem(t,d,date,l,c));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        this.isNew = aNew;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * isNew travels through the Parcel as an int: true is written as 1, and any nonzero value
     * reads back as true.
     */
    public boolean intToBoolean(int bool){
        return bool!=0;
    }

    public int booleanToInt(boolean bool){
        if (bool) return 1;
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(description);
        // pubDate must be non-null here, or getTime throws.
        parcel.writeLong(pubDate.getTime());
        parcel.writeString(link);
        parcel.writeString(content);
        parcel.writeInt(booleanToInt(isNew));
    }

    /**
     * Android finds CREATOR by name to rebuild items and arrays from a Parcel.
     */
    public static final Parcelable.Creator<RssItem> CREATOR = new Parcelable.Creator<RssItem>() {
        public RssItem createFromParcel(Parcel in) {
            return new RssItem(in);
        }

        public RssItem[] newArray(int size) {
            return new RssItem[size];
        }
    };
}
