/*
 * Checks PortraitActivity's capture flow. After a delay on the main looper, it opens a camera
 * chooser whose output is a new file in the welsalio album under public Pictures. It then hands
 * the outcome to MainActivity's static sDone, sSuccess and sUri and finishes. setUp registers the
 * "media" provider and MainActivityTest's camera app, so the capture intent resolves and the
 * output URI maps back to a path. The statics outlive each activity, so tests reset them before
 * reading them again.
 */
package com.welsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PortraitActivityTest {

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The shared camera activity lets the capture intent resolve.
    MainActivityTest.addCameraApp(app);
  }

  @Test
  public void theCaptureResultReachesMainActivity() {
    int[] results = { Activity.RESULT_OK, Activity.RESULT_CANCELED };

    for (int result : results) {
      PortraitActivity portrait = Robolectric.buildActivity(PortraitActivity.class).setup().get();
      // Nothing is started right after setup. The capture begins only once the main looper has
      // run, and 600 ms of idling is enough here.
      assertNull(shadowOf(portrait).peekNextStartedActivityForResult());
      ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
      IntentForResult started = MainActivityTest.chooser(portrait);
      Uri output = MainActivityTest.inner(started).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
      String path = FileUtils.getRealPathFromUri(app, output);
      File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "welsalio");
      assertEquals(album, new File(path).getParentFile());
      // The name must match ppw_, eight digits, an underscore, six digits, _take, optional further
      // digits, then .jpg.
      assertTrue(path, new File(path).getName().matches("ppw_\\d{8}_\\d{6}_take\\d*\\.jpg"));

      shadowOf(portrait).receiveResult(started.intent, result, null);
      assertTrue(MainActivity.sDone);
      assertEquals(result == Activity.RESULT_OK, MainActivity.sSuccess);
      // On success, sUri must be the file: URI of the same output file.
      if (result == Activity.RESULT_OK) assertEquals(Uri.fromFile(new File(path)), MainActivity.sUri);
      assertTrue(portrait.isFinishing());
      // Resetting sDone lets the next round prove that it is set again.
      MainActivity.sDone = false;
    }
  }

  @Test
  public void thePendingFileSurvivesRecreation() {
    ActivityController<PortraitActivity> controller = Robolectric.buildActivity(PortraitActivity.class).setup();
    ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    IntentForResult started = MainActivityTest.chooser(controller.get());
    Uri output = MainActivityTest.inner(started).getParcelableExtra(MediaStore.EXTRA_OUTPUT);

    // The result goes to the recreated instance, so the pending output file must be kept across
    // recreation.
    shadowOf(controller.recreate().get()).receiveResult(started.intent, Activity.RESULT_OK, null);
    assertEquals(Uri.fromFile(new File(FileUtils.getRealPathFromUri(app, output))), MainActivity.sUri);
  }

  @Test
  public void aFileThatCannotBeMadeEndsTheCaptureAsFailed() throws Exception {
    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    pictures.mkdirs();
    // A plain file named welsalio occupies the album's path, so the album directory and its output
    // file cannot be made.
    assertTrue(new File(pictures, "welsalio").createNewFile());
    // The flags start opposite to the expected outcome, so the test passes only if both are
    // written.
    MainActivity.sDone = false;
    MainActivity.sSuccess = true;

    PortraitActivity portrait = Robolectric.buildActivity(PortraitActivity.class).setup().get();
    ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    assertTrue(MainActivity.sDone);
    assertFalse(MainActivity.sSuccess);
    assertTrue(portrait.isFinishing());
  }
}
