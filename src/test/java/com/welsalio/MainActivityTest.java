/*
 * Checks under Robolectric how MainActivity and DeeplinkActivity behave as the host sees them:
 * links routed through the manifest, permission requests and their answers, camera and gallery
 * choosers and their results, the invite share, alarms with their notifications, and path lookups.
 * Each test reads what Unity received through unityHeard, which drains the "Unity" log tag, so an
 * assertion sees only the messages sent since the previous read. setUp registers
 * MediaStoreProvider under authority "media" and reports external storage as mounted before any
 * activity is built. Tests then seed media.paths so that content URIs resolve to a DATA path.
 */
package com.welsalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * takePicture asks for this pair together when both are denied, so tests deny it, grant it and
   * answer with it as one unit.
   */
  private static final String[] CAMERA_AND_STORAGE = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };

  private Application app;
  /**
   * This is the provider instance that the activity's resolver reaches, so a put into paths is
   * seen by the activity's own queries.
   */
  private MediaStoreProvider media;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    // The photo tests create files under the public Pictures directory, and this makes external
    // storage read as mounted to the activities.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  private MainActivity startMain() {
    // setup() runs the activity through create, start and resume before the test touches it.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // This names the game object that each Unity message is addressed to, which is why every
    // expected string starts with "Game.".
    main.setCallbackObject("Game");
    return main;
  }

  /** What Unity was told since the last call, one message a line. */
  static String unityHeard() {
    StringBuilder heard = new StringBuilder();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) heard.append(item.msg).append('\n');
    // Clearing the log makes each call return only what arrived since the previous call, so a test
    // that reads several times checks each step on its own.
    ShadowLog.clear();
    return heard.toString();
  }

  /**
   * Registers one activity that answers ACTION_IMAGE_CAPTURE so that the camera intent resolves.
   * takePictureWithoutACameraAppToastsAndFails leaves this out and gets a toast instead.
   */
  static void addCameraApp(Application app) {
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "com.example.camera";
    camera.activityInfo.name = "com.example.camera.Capture";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
  }

  /** The next chooser that activity started for a result, past its permission requests. */
  static IntentForResult chooser(Activity activity) {
    // Each call to getNextStartedActivityForResult consumes an entry, so skipped entries are gone,
    // and a second call to chooser finds only starts made after the first one was returned.
    for (IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
      if (Intent.ACTION_CHOOSER.equals(started.intent.getAction())) return started;
    }
    throw new AssertionError("no chooser started");
  }

  static Intent inner(IntentForResult chooser) {
    // The chooser wraps the real request in EXTRA_INTENT, and the tests read its action, type and
    // EXTRA_OUTPUT from it.
    return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  @Test
  public void launcherOpensMainActivityWithNoLink() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    // Start.open resolves the intent through the manifest and follows each activity it starts in
    // turn. A plain launch must end in MainActivity with an empty link.
    MainActivity main = (MainActivity) Start.open(launcher);
    assertEquals("", main.getUrlScheme());
  }

  @Test
  public void linkReachesMainActivityInANewClearedTask() {
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("drawyourgame://invite/42")).addCategory(Intent.CATEGORY_BROWSABLE);
    // MATCH_DEFAULT_ONLY matches the way a browser resolves the link, and the manifest must send
    // it to DeeplinkActivity rather than straight to MainActivity.
    ResolveInfo target = app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
    assertEquals(DeeplinkActivity.class.getName(), target.activityInfo.name);

    DeeplinkActivity deeplink = Robolectric.buildActivity(DeeplinkActivity.class, view).setup().get();
    Intent run = shadowOf(deeplink).getNextStartedActivity();
    assertTrue(deeplink.isFinishing());
    assertEquals(new ComponentName(app, MainActivity.class), run.getComponent());
    int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    // Masking with just these two flags lets the intent carry other flags while still requiring
    // both. For example, NEW_TASK alone would mask to NEW_TASK only and fail.
    assertEquals(flags, run.getFlags() & flags);

    // MainActivity is started with the forwarded intent to show that the link arrives unchanged
    // through getUrlScheme.
    MainActivity main = Robolectric.buildActivity(MainActivity.class, run).setup().get();
    assertEquals("drawyourgame://invite/42", main.getUrlScheme());
  }

  @Test
  public void deeplinkWithNeitherDataNorExtrasOnlyFinishes() {
    // An empty Intent carries neither data nor extras, so the activity must finish without
    // starting anything.
    DeeplinkActivity deeplink = Robolectric.buildActivity(DeeplinkActivity.class, new Intent()).setup().get();
    assertTrue(deeplink.isFinishing());
    assertNull(shadowOf(deeplink).getNextStartedActivity());
  }

  @Test
  public void cameraPermissionIsAskedAndTheAnswerReachesUnity() {
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    MainActivity main = startMain();
    assertFalse(main.checkCameraPermissions());

    // With takePicture true, the answer is sent to Unity: GRANTED as Camera and DENIED as NO_CAM.
    // The same request code is answered twice, and each answer is sent on its own.
    assertFalse(main.autorizeCameraPermissions(true));
    int request = shadowOf(main).getLastRequestedPermission().requestCode;
    main.onRequestPermissionsResult(request, new String[]{ Manifest.permission.CAMERA }, new int[]{ PackageManager.PERMISSION_GRANTED });
    assertEquals("Game.onPermission(Camera)\n", unityHeard());
    main.onRequestPermissionsResult(request, new String[]{ Manifest.permission.CAMERA }, new int[]{ PackageManager.PERMISSION_DENIED });
    assertEquals("Game.onPermission(NO_CAM)\n", unityHeard());

    // Asked without takePicture, the answer is not told.
    main.autorizeCameraPermissions(false);
    request = shadowOf(main).getLastRequestedPermission().requestCode;
    main.onRequestPermissionsResult(request, new String[]{ Manifest.permission.CAMERA }, new int[]{ PackageManager.PERMISSION_DENIED });
    assertEquals("", unityHeard());

    // Once the permission is granted, both the check and the request return true with no answer
    // needed.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    assertTrue(main.checkCameraPermissions());
    assertTrue(main.autorizeCameraPermissions(true));
  }

  @Test
  public void storageAndAccountsPermissionsAreAskedWhenMissing() {
    // GET_ACCOUNTS is denied as well, so authorizePushPermission has something to request.
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
    MainActivity main = startMain();
    assertFalse(main.checkStoragePermissions());
    assertFalse(main.autorizeStoragePermissions());
    int request = shadowOf(main).getLastRequestedPermission().requestCode;
    main.onRequestPermissionsResult(request, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[]{ PackageManager.PERMISSION_DENIED });
    // A denied storage answer reaches Unity as NO_EXT.
    assertEquals("Game.onPermission(NO_EXT)\n", unityHeard());

    // Both arguments return false while GET_ACCOUNTS is missing. After the call with true, the
    // latest request names GET_ACCOUNTS first.
    assertFalse(main.authorizePushPermission(false));
    assertFalse(main.authorizePushPermission(true));
    assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
    assertTrue(main.checkStoragePermissions());
    assertTrue(main.autorizeStoragePermissions());
    // Once both permissions are held, the checks and requests all return true.
    assertTrue(main.authorizePushPermission(true));
  }

  @Test
  public void aGrantRetriesTakePictureAndPickImage() {
    shadowOf(app).denyPermissions(CAMERA_AND_STORAGE);
    addCameraApp(app);
    MainActivity main = startMain();

    assertFalse(main.takePicture());
    // Both permissions are denied, so a single request must ask for the whole pair.
    assertEquals(2, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
    int request = shadowOf(main).getLastRequestedPermission().requestCode;
    // Granting in the shadow before the answer arrives lets the retried takePicture find the
    // permissions held, and the chooser it then starts wraps ACTION_IMAGE_CAPTURE.
    shadowOf(app).grantPermissions(CAMERA_AND_STORAGE);
    main.onRequestPermissionsResult(request, CAMERA_AND_STORAGE, new int[]{ PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, inner(chooser(main)).getAction());

    // Only storage is taken away here. After it is granted, the retried pickImage opens a chooser
    // for ACTION_GET_CONTENT.
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    assertFalse(main.pickImage());
    request = shadowOf(main).getLastRequestedPermission().requestCode;
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    main.onRequestPermissionsResult(request, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[]{ PackageManager.PERMISSION_GRANTED });
    assertEquals(Intent.ACTION_GET_CONTENT, inner(chooser(main)).getAction());
  }

  @Test
  public void takePictureSendsThePathOfTheNewPhoto() {
    shadowOf(app).grantPermissions(CAMERA_AND_STORAGE);
    addCameraApp(app);
    MainActivity main = startMain();

    assertTrue(main.takePicture());
    IntentForResult started = chooser(main);
    // mCurrentPhotoPath is static, and takePicture sets it to the file it created before the
    // chooser starts.
    File photo = new File(MainActivity.mCurrentPhotoPath);
    assertTrue(photo.exists());
    assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
    // The name is passed as the assertion message so that a mismatch prints it.
    assertTrue(photo.getName(), photo.getName().matches("DYG_\\d{8}_\\d{6}\\d*\\.jpg"));
    Uri output = inner(started).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // FileUtils turns EXTRA_OUTPUT back into a path. A file: URI gives its path directly. A
    // content: URI is looked up in MediaStoreProvider, whose call() records each scanned path
    // under a new id. Either way the result must equal the created file.
    assertEquals(photo.getPath(), FileUtils.getRealPathFromUri(app, output));
    // The result carries null data, so the path that reaches Unity comes from the stored photo
    // path and not from the result intent.
    shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
    assertEquals("Game.onCropSucceed(" + photo.getPath() + ")\n", unityHeard());

    main.takePicture();
    // A cancelled capture sends onTakePhotoFailed and nothing else.
    shadowOf(main).receiveResult(chooser(main).intent, Activity.RESULT_CANCELED, null);
    assertEquals("Game.onTakePhotoFailed()\n", unityHeard());
  }

  @Test
  public void thePendingPhotoSurvivesRecreation() {
    shadowOf(app).grantPermissions(CAMERA_AND_STORAGE);
    addCameraApp(app);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    controller.get().takePicture();
    // The path is copied before recreation so the test can compare it with what reaches Unity
    // afterwards.
    String path = MainActivity.mCurrentPhotoPath;

    // recreate destroys the instance and builds a new one. The pending photo path must still reach
    // onCropSucceed, and the callback object is set again on the new instance.
    controller.recreate();
    MainActivity main = controller.get();
    main.setCallbackObject("Game");
    main.onActivityResult(MainActivity.TAKE_PICTURE, Activity.RESULT_OK, null);
    assertEquals("Game.onCropSucceed(" + path + ")\n", unityHeard());
  }

  @Test
  public void takePictureWithoutACameraAppToastsAndFails() {
    shadowOf(app).grantPermissions(CAMERA_AND_STORAGE);
    // addCameraApp is not called, so nothing answers ACTION_IMAGE_CAPTURE. takePicture returns
    // false and shows this toast.
    assertFalse(startMain().takePicture());
    assertEquals("Sdcard unreachable", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void pickImageSendsThePathOfThePickedImage() {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Seeds row 42 so that the content URI returned below, whose last segment is 42, finds its
    // DATA path.
    media.paths.put("42", "/sdcard/DCIM/cat.jpg");
    MainActivity main = startMain();

    assertTrue(main.pickImage());
    IntentForResult started = chooser(main);
    assertEquals(Intent.ACTION_GET_CONTENT, inner(started).getAction());
    assertEquals("image/*", inner(started).getType());
    shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/42")));
    assertEquals("Game.onCropSucceed(/sdcard/DCIM/cat.jpg)\n", unityHeard());
  }

  @Test
  public void pickImageResultsOfEachKind() {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    media.paths.put("42", "/sdcard/DCIM/cat.jpg");
    MainActivity main = startMain();
    // Each row pairs the data URI that the picker returns with the exact messages expected. In the
    // documents URI, image%3A42 decodes to image:42, which is split at the colon into 42 and
    // queried by _id. The file: URI's path is used as is. Missing data gives an error followed by
    // a failure.
    String[][] picked = {
      { "content://com.android.providers.media.documents/document/image%3A42", "Game.onCropSucceed(/sdcard/DCIM/cat.jpg)\n" },
      { "file:///sdcard/DCIM/dog.jpg", "Game.onCropSucceed(/sdcard/DCIM/dog.jpg)\n" },
      { null, "Game.setError(onActivityResult NULL pick)\nGame.onPickImageFailed()\n" },
    };
    for (String[] pick : picked) {
      // Each round starts a new pickImage so that chooser finds a fresh request.
      main.pickImage();
      Intent data = pick[0] == null ? new Intent() : new Intent().setData(Uri.parse(pick[0]));
      shadowOf(main).receiveResult(chooser(main).intent, Activity.RESULT_OK, data);
      assertEquals(pick[1], unityHeard());
    }
    main.pickImage();
    shadowOf(main).receiveResult(chooser(main).intent, Activity.RESULT_CANCELED, null);
    assertEquals("Game.onPickImageFailed()\n", unityHeard());
  }

  @Test
  public void shareStartsTheAppInviteAndItsResultReachesUnity() {
    MainActivity main = startMain();
    int[] results = { Activity.RESULT_OK, Activity.RESULT_CANCELED };
    // Each share must start the invite action for a result. RESULT_OK reaches Unity as
    // onActionShareSucceed and RESULT_CANCELED as actionShareFailed, and both messages are read
    // together after the loop.
    for (int result : results) {
      assertTrue(main.share("drawyourgame://invite/42", "Draw with me", "Come and draw", "Play", "https://example.com/a.png"));
      IntentForResult invite = shadowOf(main).getNextStartedActivityForResult();
      assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.intent.getAction());
      shadowOf(main).receiveResult(invite.intent, result, null);
    }
    assertEquals("Game.onActionShareSucceed()\nGame.actionShareFailed()\n", unityHeard());
  }

  @Test
  public void anAlarmPostsItsNotificationWhenItFires() {
    MainActivity main = startMain();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // The 60 passed lands 60000 ms after the call, so the delay is in seconds. The bounds use the
    // clock taken before and after the call.
    long before = System.currentTimeMillis();
    main.setAlarm(7, "Come back", "Your drawing waits", 60);
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
    assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);

    // Firing delivers the alarm's pending intent. Idling the main looper lets the receiver post
    // the notification before it is looked up by id 7.
    alarms.fireAlarm(alarm);
    ShadowLooper.idleMainLooper();
    Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
    assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Your drawing waits", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(com.unity3d.player.R.drawable.icon512, notification.getSmallIcon().getResId());
    assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    assertArrayEquals(new long[]{ 0, 50, 10, 100, 10, 200, 10, 300, 10 }, notification.vibrate);
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
    // Tapping the notification opens MainActivity.
    assertEquals(new ComponentName(app, MainActivity.class), shadowOf(notification.contentIntent).getSavedIntent().getComponent());

    // Removing by the same id cancels alarm 8. The list ends up empty, so the fired alarm 7 is no
    // longer listed either.
    main.setAlarm(8, "Later", "Later", 60);
    main.removeAlarm(8);
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test
  public void getRealPathFromURIGivesTheDataColumn() {
    media.paths.put("42", "/sdcard/DCIM/cat.jpg");
    // The activity's own lookup returns the DATA column of the row whose id ends the URI.
    assertEquals("/sdcard/DCIM/cat.jpg", startMain().getRealPathFromURI(app, Uri.parse("content://media/external/images/media/42")));
  }
}
