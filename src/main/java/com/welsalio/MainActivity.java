/*
 * Hosts the Unity player and offers public methods that take or pick photos, send an invite, check
 * and request runtime permissions, and schedule or cancel local notifications. Replies travel back
 * as UnitySendMessage calls to the object named by mCallbackObjectName, which defaults to ~Scripts
 * and is changed by setCallbackObject. Methods that must prompt for a permission return false, and
 * onRequestPermissionsResult may then resume the action. Activity results come back through
 * onActivityResult, keyed by TAKE_PICTURE, PICK_IMAGE or ACTION_SHARE. mUri and mCurrentPhotoPath
 * carry a pending photo across the camera round trip and are kept in the saved instance state.
 */
package com.welsalio;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {

  private static final boolean UNITY_ACTIVATED   = true;

  /**
   * Permission request codes. The plain codes let onRequestPermissionsResult resume takePicture or
   * pickImage after a grant. The _ONLY codes never resume anything and at most report to Unity.
   */
  private static final int MY_PERMISSIONS_REQUEST_CAMERA_AND_STORAGE      = 123;
  private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE  = 124;
  private static final int MY_PERMISSIONS_REQUEST_ACCOUNTS                = 125;
  private static final int MY_PERMISSIONS_REQUEST_CAMERA                  = 126;
  private static final int MY_PERMISSIONS_REQUEST_CAMERA_AND_STORAGE_ONLY = 127;
  private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ONLY  = 128;
  private static final int MY_PERMISSIONS_REQUEST_CAMERA_ONLY                  = 129;

  /**
   * Activity-result request codes, each picking a branch in onActivityResult; any other code goes
   * to the superclass.
   */
  public static final int TAKE_PICTURE = 1;
  private static final int PICK_IMAGE = 2;
  private static final int ACTION_SHARE = 4;
  /**
   * Absolute path of the last file made by createImageUri. It is static, so all instances share
   * it, and it is also written to the instance state.
   */
  public static String mCurrentPhotoPath;
  public static boolean sDone;
  public static boolean sSuccess;
  public static Uri sUri;

  /**
   * Receiver object name for every UnitySendMessage call in this class.
   */
  private String mCallbackObjectName = "~Scripts";


  /**
   * Pending image URI. It is set before the camera launches and read back in onActivityResult.
   * When it is null, the result intent must supply the URI instead.
   */
  private Uri mUri;

  /**
   * Bundle keys used to save mUri and mCurrentPhotoPath so a recreated activity can restore them.
   */
  static final String STATE_URI = "savedUri";
  static final String STATE_PHOTOPATH ="savedPhotoPath";

  /**
   * Deep link handed over by DeeplinkActivity, or empty when the activity starts without extras.
   */
  public String urlScheme = "";


  /**
   * Gates the verbose log calls and the alarm toasts; log itself writes regardless of this flag.
   */
  boolean debug = false;

  public MainActivity() {

  }

  /******************************************************************************
   * ANDROID STUFF
   * ****************************************************************************/

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    if (debug) log("============== MainActivity onCreate");

    // Restored before super.onCreate, so a camera result delivered to a recreated activity can
    // still find the prepared file URI.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey(STATE_URI)) {
        mUri = Uri.parse(savedInstanceState.getString(STATE_URI));
      }
      if(savedInstanceState.containsKey(STATE_PHOTOPATH)) {
        mCurrentPhotoPath = savedInstanceState.getString(STATE_PHOTOPATH);
      }
    }

    super.onCreate(savedInstanceState);


    Bundle extras = getIntent().getExtras();
    if(extras == null) {
      urlScheme = "";
    }
    else            {
      // getString yields null when extras exist without a urlScheme key. Here urlScheme can
      // therefore be null, unlike the empty string set in the branch above.
      urlScheme = extras.getString("urlScheme");
      log("urlScheme='"+urlScheme+"'");
    }
  }


  public void log(String log)
  {
    // Always writes at error level under one fixed tag.
    Log.e("DYG Main", log);
  }

  @Override
  protected void onResume() {
    if (debug) log("MainActivity onResume");

    super.onResume();
  }

  @Override
  protected void onPause() {
    if (debug) log("MainActivity onPause");
    super.onPause();
  }

  @Override
  protected void onStop() {
    if (debug) log("MainActivity onStop");
    super.onStop();
  }



  /******************************************************************************
   * U3D STUFF
   * ****************************************************************************/
  public void setCallbackObject(String objectName)
  {
    mCallbackObjectName = objectName;
  }

  public String getUrlScheme()
  {
    // Logs the value on each call, then returns what onCreate captured.
    Log.e("DYG", "getUrlScheme='"+urlScheme+"'");
    return urlScheme;
  }

  /******************************************************************************
   * --PERMISSIONS
   * *****************************************************************************/

  public boolean authorizePushPermission(boolean release)
  {
    // Returns true only if GET_ACCOUNTS is already granted. When it is not, a prompt is shown only
    // if release is true. That answer arrives with code 125, which onRequestPermissionsResult has
    // no case for.
    boolean ok = true;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
      != PackageManager.PERMISSION_GRANTED) {
      ok = false;
      if(release)
      {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, MY_PERMISSIONS_REQUEST_ACCOUNTS);
      }
    }
    return ok;
  }

  public boolean autorizeCameraPermissions(boolean takePicture)
  {
    // Returns whether CAMERA is granted right now; if not, it prompts, and the answer comes later.
    // With takePicture true, that answer reaches Unity as Camera or NO_CAM. With takePicture
    // false, it is not reported at all.
    boolean ok = true;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
      != PackageManager.PERMISSION_GRANTED) {
      ok = false;
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, takePicture ? MY_PERMISSIONS_REQUEST_CAMERA : MY_PERMISSIONS_REQUEST_CAMERA_ONLY);
    }
    return ok;
  }

  public boolean checkCameraPermissions()
  {
    // Query only; unlike autorizeCameraPermissions, it never prompts.
    boolean ok = true;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
      != PackageManager.PERMISSION_GRANTED) ok = false;
    return ok;
  }

  public boolean autorizeStoragePermissions()
  {
    // Starts false and becomes true only when storage is already granted. Otherwise it prompts
    // under code 128: a grant resumes nothing, and a denial sends NO_EXT.
    boolean ok = false;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ONLY);
    } else ok = true;
    return ok;
  }

  public boolean checkStoragePermissions()
  {
    boolean ok = true;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) ok = false;
    return ok;
  }

  public boolean takePicture()
  {
    boolean ok = true;
    if (debug) log("MainActivity takePicture ");

    // Both camera and storage must already be granted. If either is missing, both are requested
    // together under code 123, and a double grant calls takePicture again.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
      == PackageManager.PERMISSION_GRANTED &&
      ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED) {
      if (debug) log("MainActivity permissions OK");

      // Requires mounted external storage and at least one activity that handles image capture.
      // Otherwise a toast is shown and false is returned.
      if (isSDCARDMounted() && isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
        if (debug) log("MainActivity SDCARD OK");
        try {
          // The file is created first so the camera writes into it through EXTRA_OUTPUT; mUri
          // keeps it for onActivityResult.
          mUri = createImageUri();

          if (mUri == null) {
            String msg = "cannot create uri";
            log(msg);
            UnityPlayer.UnitySendMessage(mCallbackObjectName, "setError", msg);
          } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
            // Asks for landscape through an extra key; only camera apps that read this key act on
            // it.
            takePictureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Wrapped in a chooser with an empty title; the outcome returns under TAKE_PICTURE.
            startActivityForResult(Intent.createChooser(takePictureIntent, ""), TAKE_PICTURE);
          }
        } catch (IOException e) {
          // On an IOException from file creation, the text goes to Unity through setError and the
          // method still returns true.
          String msg = "failed:" + e.toString();
          UnityPlayer.UnitySendMessage(mCallbackObjectName, "setError", msg);
          Log.e(getClass().getName(), e.getMessage());
        }
      } else {
        Toast.makeText(MainActivity.this, "Sdcard unreachable", Toast.LENGTH_LONG).show();
        ok = false;
      }
    } else {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA_AND_STORAGE);
      ok = false;
    }

    return ok;
  }

  public boolean pickImage()
  {
    // Returns true only once the picker has been launched. A missing storage permission triggers a
    // code 124 prompt, whose grant calls pickImage again.
    boolean ok = false;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    } else {
      if (debug) log("pickImage permissions OK");
      if (isSDCARDMounted()) {
        if (debug) log("pickImage isSDCARDMounted OK");
        // Cleared so onActivityResult takes the picked URI from the result intent instead of an
        // earlier camera file.
        mUri = null;
        Intent intent = new Intent();

        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        // Accepts any image MIME type; the chosen content URI returns under PICK_IMAGE.
        startActivityForResult(Intent.createChooser(intent, "Select picture"), PICK_IMAGE);
        ok = true;
      }
    }

    return ok;
  }

  public boolean share(String urlScheme, String title, String description, String actionLabel, String imageURL)
  {
    // Builds an App Invite intent that carries urlScheme as its deep link and imageURL as its
    // picture. Uri.parse does not validate either string.
    Intent intent = new AppInviteInvitation.IntentBuilder(title)
        .setMessage(description)
        .setDeepLink(Uri.parse(urlScheme))
        .setCustomImage(Uri.parse(imageURL))
        .setCallToActionText(actionLabel)
        .build();
    startActivityForResult(intent, ACTION_SHARE);
    // Always returns true once launched; success or failure reaches Unity later through the
    // ACTION_SHARE branch.
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // A cancelled request delivers empty arrays. These fail the length checks below and are
    // treated like a denial.
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_CAMERA_AND_STORAGE:
      case MY_PERMISSIONS_REQUEST_CAMERA_AND_STORAGE_ONLY:
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length == 2
          && grantResults[0] == PackageManager.PERMISSION_GRANTED
          && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

          // Only code 123 re-runs takePicture; a grant under 127 does nothing further.
          if(requestCode == MY_PERMISSIONS_REQUEST_CAMERA_AND_STORAGE) takePicture();
        } else {
          UnityPlayer.UnitySendMessage(mCallbackObjectName, "onPermission", "NO_CAM");
        }

        return;
      }

      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE :
      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ONLY :
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length == 1
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // Only code 124 from pickImage reopens the picker; a grant under code 128 from
          // autorizeStoragePermissions stops here.
          if(requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) pickImage();
        } else {
          UnityPlayer.UnitySendMessage(mCallbackObjectName, "onPermission", "NO_EXT");
        }

        return;
      }

      case MY_PERMISSIONS_REQUEST_CAMERA :
      case MY_PERMISSIONS_REQUEST_CAMERA_ONLY :
      {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length == 1
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // Code 129 reports neither a grant nor a denial; only code 126 sends Camera or NO_CAM.
          if(requestCode == MY_PERMISSIONS_REQUEST_CAMERA) UnityPlayer.UnitySendMessage(mCallbackObjectName, "onPermission", "Camera");
        } else {
          if(requestCode == MY_PERMISSIONS_REQUEST_CAMERA) UnityPlayer.UnitySendMessage(mCallbackObjectName, "onPermission", "NO_CAM");
        }

        return;
      }
    }
  }


  /******************************************************************************
   * --TAKEPICTURE
   * **************************************************************************/

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch(requestCode)
    {
      case TAKE_PICTURE:
        if (debug) log("MainActivity onActivityResult TAKE_PICTURE "+resultCode);
        if(resultCode == RESULT_OK)
        {
          // When no prepared URI is present, the result's data URI is tried first, then its
          // EXTRA_OUTPUT extra.
          if(mUri == null && data!=null)
          {
            mUri = data.getData();

            if(mUri == null)
            {
              mUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            }
          }

          if(mUri != null) {
            // The URI is turned into a file path by FileUtils before Unity gets it as
            // onCropSucceed.
            String path = FileUtils.getRealPathFromUri(getApplicationContext(), mUri);
            UnityPlayer.UnitySendMessage(mCallbackObjectName, "onCropSucceed", path);
          } else {
            String msg = "onActivityResult NULL uri";
            log(msg);
            UnityPlayer.UnitySendMessage(mCallbackObjectName, "setError", msg);
            UnityPlayer.UnitySendMessage(mCallbackObjectName, "onTakePhotoFailed", "");
          }
        }
        else
        {
          UnityPlayer.UnitySendMessage(mCallbackObjectName, "onTakePhotoFailed", "");
        }
        // Cleared after every camera result, success or not, so the next request starts without a
        // stale URI.
        mUri = null;
        break;
      case PICK_IMAGE:
        if (debug) log("MainActivity onActivityResult PICK_IMAGE "+resultCode);
        if(resultCode == RESULT_OK)
        {
          // pickImage leaves mUri null, so the chosen URI normally comes from data, with
          // EXTRA_OUTPUT as a fallback.
          if(mUri == null && data!=null)
          {
            mUri = data.getData();

            if(mUri != null)
            {
              if (debug) log("pickImage mUri = "+mUri.getPath());
            }
            else {
              mUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
              if (debug) log("pickImage getParcelableExtra");
            }
          }

          if(mUri != null) {
            if (debug) log("pickImage CONFIRMED mUri = "+mUri.getPath());
            // So as we have access to it, lets convert it to a filepath that we can work with
            String path = FileUtils.getPath(getApplicationContext(), mUri);
            if (debug) log("pickImage CONFIRMED path = "+path);
            UnityPlayer.UnitySendMessage(mCallbackObjectName, "onCropSucceed", path);
          } else {
            String msg = "onActivityResult NULL uri";
            log(msg);
            // Unity receives different text from the log line ("NULL pick"), which tells this
            // branch apart from the camera one.
            UnityPlayer.UnitySendMessage(mCallbackObjectName, "setError", "onActivityResult NULL pick");
            UnityPlayer.UnitySendMessage(mCallbackObjectName, "onPickImageFailed", "");
          }
        }
        else
        {
          UnityPlayer.UnitySendMessage(mCallbackObjectName, "onPickImageFailed", "");
        }

        break;
      case ACTION_SHARE:
        log("onActivityResult ACTION_SHARE");

        // Only RESULT_OK counts as success; a cancel or any other code sends actionShareFailed.
        if(resultCode == RESULT_OK) UnityPlayer.UnitySendMessage(mCallbackObjectName, "onActionShareSucceed", "");
        else                        UnityPlayer.UnitySendMessage(mCallbackObjectName, "actionShareFailed", "");
        break;
      default:
        // Codes not issued by this class go to the Unity activity's own handling.
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }

  }

  /**
   * Queries the content URI for the MediaStore DATA column and returns that value from the first
   * row. The finally block closes the cursor whether the read succeeds or throws.
   */
  public String getRealPathFromURI(Context context, Uri contentUri) {
    Cursor cursor = null;
    try {
      String[] proj = { MediaStore.Images.Media.DATA };
      cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      cursor.moveToFirst();
      return cursor.getString(column_index);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  private Uri createImageUri() throws IOException {

    // Second-level timestamp from the default-locale date format. A shot at 14:05:09 gives a
    // prefix ending in _140509. createTempFile then adds random digits before .jpg, so two shots
    // in the same second still get distinct files.
    String timeStamp =  new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = "DYG_" + timeStamp;

    File storageDir = Environment.getExternalStoragePublicDirectory(
      Environment.DIRECTORY_PICTURES);

    // If the public Pictures directory is missing and cannot be created, the rewritten path below
    // is used as is. createTempFile then throws IOException if that directory is unusable.
    if(!storageDir.exists()){
      if(!storageDir.mkdirs()){
        // Try this hack (Replace "emulated/0" or "emulated/1" in the path with "emulated/legacy")
        String pwd = storageDir.getAbsolutePath();
        pwd = pwd.replaceAll("emulated/0", "emulated/legacy").replaceAll( "emulated/1", "emulated/legacy" );
        storageDir = new File(pwd);
      }
    }

    File image = File.createTempFile(
      imageFileName,  /* prefix */
      ".jpg",         /* suffix */
      storageDir      /* directory */
    );

    // Kept both statically and in instance state; Uri.fromFile gives the file-scheme URI handed to
    // the camera.
    mCurrentPhotoPath = image.getAbsolutePath();
    if (debug) log("mCurrentPhotoPath=" + mCurrentPhotoPath);

    return Uri.fromFile(image);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    if (debug) log("MainActivity onSaveInstanceState");
    // Only non-null values are stored, so a later restore finds no key and leaves the fields
    // untouched.
    if(mUri != null) savedInstanceState.putString(STATE_URI, mUri.toString());
    if(mCurrentPhotoPath != null) savedInstanceState.putString(STATE_PHOTOPATH, mCurrentPhotoPath);

    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (debug) log("MainActivity onRestoreInstanceState");
    // Mirrors the restore in onCreate, for the case where the framework calls this hook after
    // onStart.
    if (savedInstanceState != null)  {
      if(savedInstanceState.containsKey(STATE_URI)) {
          mUri = Uri.parse(savedInstanceState.getString(STATE_URI));
      }
      if(savedInstanceState.containsKey(STATE_PHOTOPATH)) {
        mCurrentPhotoPath = savedInstanceState.getString(STATE_PHOTOPATH);
      }
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  /******************************************************************************
   * HELPER FUNCS
   * ****************************************************************************/

  private static boolean isSDCARDMounted(){
    // Only MEDIA_MOUNTED counts; read-only and every other state return false.
    String status = Environment.getExternalStorageState();

    if (status.equals(Environment.MEDIA_MOUNTED))
      return true;
    return false;
  }

  /**
   * True when at least one activity resolves the bare action under the default-category match.
   */
  private static boolean isIntentAvailable(Context context, String action) {
    final PackageManager packageManager = context.getPackageManager();
    final Intent intent = new Intent(action);
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
      PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }

  /**
   * Same check as above, for a fully built intent whose data and type also take part in
   * resolution.
   */
  private static boolean isIntentAvailable(Context context, Intent intent) {
    final PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
      PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }


  /**
   * Schedules a one-shot broadcast delay seconds from now on the wall clock, waking the device.
   * The PendingIntent is keyed by id, so a second call with the same id replaces the earlier alarm
   * and refreshes its extras.
   */
  public void setAlarm(int id, String title, String msg, int delay)
  {
    if (debug) log("MainActivity setAlarm");

    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

    Intent notificationIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
    notificationIntent.addCategory("android.intent.category.DEFAULT");
    notificationIntent.putExtra("title", title);
    notificationIntent.putExtra("msg", msg);
    notificationIntent.putExtra("id", id);

    PendingIntent broadcast = PendingIntent.getBroadcast(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    notificationIntent.putExtra("intent", broadcast);

    // From API 19, set() may be deferred, so setExact keeps the requested time; older releases
    // deliver set() at the time given.
    if (Build.VERSION.SDK_INT >= 19) {
      // 1000L makes the product a long, so a large delay cannot overflow int. For example, a delay
      // of 90 becomes 90000 ms added to the current time.
      alarmManager.setExact(AlarmManager.RTC_WAKEUP,
        System.currentTimeMillis() + (delay * 1000L), broadcast);
    }
    else
    {
      alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (delay*1000L)   , broadcast);
    }

    if (debug) {
      Toast.makeText(MainActivity.this, "Alarm set in " + delay + " seconds", Toast.LENGTH_LONG).show();
      log("MainActivity setAlarm OK");
    }


  }

  public void removeAlarm(int id)
  {
    if (debug) log("MainActivity removeAlarm");
    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

    Intent notificationIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
    notificationIntent.addCategory("android.intent.category.DEFAULT");

    // The action, category and request code id match those in setAlarm, so this PendingIntent
    // equals the scheduled one and cancel finds it. Extras play no part in that match.
    PendingIntent broadcast = PendingIntent.getBroadcast(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    notificationIntent.putExtra("intent", broadcast);

    alarmManager.cancel(broadcast);

    if (debug) {
      Toast.makeText(MainActivity.this, "Remove alarm 0", Toast.LENGTH_LONG).show();
      log("MainActivity removeAlarm OK");
    }
  }


}
