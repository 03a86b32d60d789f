package com.vallazo.superwomen.utils;

import android.app.NotificationManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Backend addresses and shared objects. The addresses are settings: each can be given as a system
 * property of the same name, and tests and the start point them at this machine.
 */
public class Constants {
  /** Base address of the backend. */
  public static String API_BASE = System.getProperty("API_BASE", "http://localhost:8080/");
  /** Path of the node list below API_BASE: a JSON object with a "node" array. */
  public static String API_NODE_LIST = System.getProperty("API_NODE_LIST", "nodes.json");
  /**
   * Feed API: %s is the URL-encoded RSS address of a FEED node; answers JSON
   * responseData.feed.entries.
   */
  public static String FEED_API_URL = System.getProperty("FEED_API_URL",
      "https://ajax.googleapis.com/ajax/services/feed/load?v=1.0&num=10&q=%s");

  /** Set when the application starts; notifications are only sent while it is set. */
  public static NotificationManager NOTIF_MGR;

  /** RFC 822 dates, as in RSS pubDate and the feed API's publishedDate. */
  public static DateFormat getDateFormat() {
    return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
  }
}
