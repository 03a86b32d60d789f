/*
 * Reads and writes the application's default SharedPreferences through the application context, so
 * it works without an activity. It also opens the store page of a package and pulls the source
 * tags out of an HTML page.
 */
package com.vallazo.superwomen.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.vallazo.superwomen.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the default SharedPreferences of the application, which the settings screen
 * also uses, and a few helpers shared by the screens.
 */
public class Utils {
  /**
   * Matches "<source" case-insensitively, then any characters up to the first ">". The \b keeps
   * names such as <sources> out, and a ">" inside an attribute value ends the match there.
   */
  private static final Pattern SOURCE_TAG = Pattern.compile("<source\\b[^>]*>", Pattern.CASE_INSENSITIVE);

  private static SharedPreferences getPrefs() {
    return PreferenceManager.getDefaultSharedPreferences(MainApplication.getContext());
  }

  public static boolean getBoolean(String key, boolean defValue) {
    return getPrefs().getBoolean(key, defValue);
  }

  public static void putBoolean(String key, boolean value) {
    // commit writes at once and blocks, so the value is on disk when the call returns.
    getPrefs().edit().putBoolean(key, value).commit();
  }

  public static String getString(String key, String defValue) {
    return getPrefs().getString(key, defValue);
  }

  public static long getLong(String key, long defValue) {
    return getPrefs().getLong(key, defValue);
  }

  public static void putLong(String key, long value) {
    getPrefs().edit().putLong(key, value).commit();
  }

  public static void registerOnPrefChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
    // SharedPreferences holds its listeners weakly, so the caller must keep its own reference or
    // the listener can stop firing.
    getPrefs().registerOnSharedPreferenceChangeListener(listener);
  }

  public static void unregisterOnPrefChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
    getPrefs().unregisterOnSharedPreferenceChangeListener(listener);
  }

  /**
   * Opens the store page of the package.
   */
  public static void launchPlayStoreAppProfile(String packageName) {
    Context context = MainApplication.getContext();
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    // The start comes from the application context, not an activity, so a new task is needed.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * The page's source tags, whole, in page order.
   */
  public static List<String> extractSourceTags(String html) {
    List<String> tags = new ArrayList<String>();
    Matcher matcher = SOURCE_TAG.matcher(html);
    // Each find resumes after the last match, so the tags come out in page order without
    // overlapping; a page with no tags gives an empty list.
    while (matcher.find()) {
      tags.add(matcher.group());
    }
    return tags;
  }
}
