package com.welsalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app, doing the host's part under Robolectric: opens it as Android would, through the
 * manifest, from the launcher or from the drawyourgame:// link given as -Dlink, and prints the link
 * that MainActivity.getUrlScheme() gives Unity. The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  /** Starts the activity that the manifest picks for intent, then each one that it starts in turn. */
  static Activity open(Intent intent) throws ClassNotFoundException {
    Activity activity = null;
    while (intent != null) {
      ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(intent, 0).activityInfo;
      intent.setClassName(info.packageName, info.name);
      activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
      intent = shadowOf(activity).getNextStartedActivity();
    }
    return activity;
  }

  @Test
  public void start() throws Exception {
    String link = System.getProperty("link", "");
    Intent intent = link.isEmpty()
      ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
    Activity activity = open(intent);
    System.out.println(activity.getClass().getSimpleName() + " is open; getUrlScheme() gives '"
      + ((MainActivity) activity).getUrlScheme() + "'");
  }
}
