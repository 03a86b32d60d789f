package com.vallazo.superwomen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.androidquery.util.AQUtility;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.vallazo.superwomen.model.Model;
import com.vallazo.superwomen.service.FetcherService;
import com.vallazo.superwomen.utils.Constants;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendServer;

/** Starts the backend stand-in on the sample data and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
  protected BackendServer server;

  @Before
  public void startBackend() throws Exception {
    server = new BackendServer(Paths.get("stubs/data").toAbsolutePath(), 0);
    Constants.API_BASE = server.getBase();
    Constants.FEED_API_URL = server.getBase() + "feed/load?v=1.0&num=10&q=%s";
    AQUtility.setCacheDir(Files.createTempDirectory("aq").toFile());
  }

  @After
  public void stopBackend() {
    Model.getHelper(app()).close();
    OpenHelperManager.setHelper(null);
    server.stop();
  }

  /** Runs the main looper until the condition holds (AQuery answers there), for up to 10 s. */
  public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Does the host's part for a started FetcherService: runs its intent. */
  public static FetcherService runFetcher(Intent intent) {
    FetcherService service = Robolectric.buildService(FetcherService.class, intent).create().get();
    service.onHandleIntent(intent);
    return service;
  }

  protected static android.app.Application app() {
    return RuntimeEnvironment.getApplication();
  }
}
