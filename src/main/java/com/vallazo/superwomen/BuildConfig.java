package com.vallazo.superwomen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
