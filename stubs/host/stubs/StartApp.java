/*
 * The start: runs the app's launcher activity in its host, Robolectric, against the backend
 * stand-in on localhost with the sample data. It does only the host's part (runs the services the
 * app started, delivers the restart the app asks for), then prints the front page's rows and writes
 * a screenshot to target/front-page.png. Run with: mvn -B test -Dtest=StartApp
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallazo.superwomen.AppTestCase;
import com.vallazo.superwomen.R;
import com.vallazo.superwomen.activity.MainActivity;
import com.vallazo.superwomen.service.FetcherService;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

  @Test
  public void start() throws Exception {
    Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    MainActivity first = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

    ShadowApplication host = shadowOf(app());
    for (Intent service = host.getNextStartedService(); service != null; service = host.getNextStartedService()) {
      System.out.println("start: service " + service.getComponent().getShortClassName());
      if (service.getComponent().getClassName().equals(FetcherService.class.getName())) {
        runFetcher(service);
      }
    }
    NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    idleUntil(() -> shadowOf(notifications).size() > 0);

    Intent restart = null;
    for (Intent started = host.getNextStartedActivity(); started != null; started = host.getNextStartedActivity()) {
      restart = started;
    }
    MainActivity front = first;
    if (restart != null) {
      System.out.println("start: restart " + restart.getComponent().getShortClassName());
      front = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
    }
    // Gives AQuery ten seconds to bring the icons of the rows before the screenshot.
    idleUntil(() -> false);

    ViewGroup rows = (ViewGroup) front.findViewById(R.id.section_list);
    System.out.println("start: front page, " + rows.getChildCount() + " rows");
    for (int i = 0; i < rows.getChildCount(); i++) {
      View row = rows.getChildAt(i);
      System.out.println("  " + ((TextView) row.findViewById(R.id.section_name)).getText()
          + " | " + ((TextView) row.findViewById(R.id.section_nodes)).getText());
    }

    View content = ((ViewGroup) front.findViewById(android.R.id.content)).getChildAt(0);
    Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
    content.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream("target/front-page.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("start: screenshot target/front-page.png");
  }
}
