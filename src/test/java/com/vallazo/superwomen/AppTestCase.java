package com.vallazo.superwomen;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.androidquery.util.AQUtility;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.vallazo.superwomen.model.Model;
import com.vallazo.superwomen.service.FetcherService;
import com.vallazo.superwomen.service.StreamingAudioService;
import com.vallazo.superwomen.utils.Constants;

import com.vallazo.superwomen.model.Article;
import com.vallazo.superwomen.model.Node;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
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
  protected StreamingAudioService audioService;

  @Before
  public void startBackend() throws Exception {
    server = new BackendServer(Paths.get("stubs/data").toAbsolutePath(), 0);
    Constants.API_BASE = server.getBase();
    Constants.FEED_API_URL = server.getBase() + "feed/load?v=1.0&num=10&q=%s";
    AQUtility.setCacheDir(Files.createTempDirectory("aq").toFile());
    // The host's part of binding: the audio pages get the real service's binder.
    audioService = Robolectric.buildService(StreamingAudioService.class).create().get();
    shadowOf(app()).setComponentNameAndServiceForBindService(
        new ComponentName(app(), StreamingAudioService.class), audioService.onBind(null));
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

  /** Stores two FEED nodes (11, 12), a STREAM_AUDIO (21) and a STREAM_VIDEO (31) node through the model. */
  protected List<Node> saveNodes() {
    List<Node> nodes = new ArrayList<Node>();
    String[][] rows = {{"11", "Actualités", "FEED"}, {"12", "Beauté", "FEED"}, {"21", "Radio", "STREAM_AUDIO"}, {"31", "Télé", "STREAM_VIDEO"}};
    for (String[] row : rows) {
      Node node = new Node(server.getBase() + "img/radio.png", nodes.size() + 1, row[1], row[2], server.getBase() + "media/radio.wav", "");
      node.id = Long.parseLong(row[0]);
      nodes.add(node);
    }
    Node.saveAll(app(), nodes);
    return nodes;
  }

  /** Stores an article of the node, published the given number of minutes after a fixed day. */
  protected static Article saveArticle(Node node, String title, int minutes) {
    Article article = new Article("Awa", "Texte de " + title, false, "http://x/" + title, node,
        new Date(1386660600000L + minutes * 60000L), "", title);
    Article.saveAll(app(), Collections.singletonList(article));
    return article;
  }

  protected static android.app.Application app() {
    return RuntimeEnvironment.getApplication();
  }
}
