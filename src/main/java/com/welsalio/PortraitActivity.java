/*
 * Launches a camera capture shortly after the activity starts and reports the outcome through
 * static fields on MainActivity. onCreate keeps the incoming intent data, restores any pending
 * file Uri, then posts a delayed task that calls takePicture; if that returns false, the task
 * marks sDone true with sSuccess false and finishes. takePicture creates a timestamped JPEG under
 * the public Pictures album and hands its Uri to the camera as the output target. onActivityResult
 * publishes success and that Uri, then finishes.
 */
package com.welsalio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PortraitActivity extends Activity {
  private static final int ACTION_SHARE = 4;

  private static final int ASPECT_X = (int) (Math.sqrt(2) * 10000);
  private static final int ASPECT_Y = 10000;

  private static final String APP_ALBUM = "welsalio";

  /**
   * Static, so it outlives the activity: the first launch in a process waits 600 ms, the task then
   * sets it to 400, and later launches in the same process wait 400 ms.
   */
  private static long timeToDelay = 600;
  private static final boolean UNITY_ACTIVATED = true;
  private static final String IMG_NAME_PREFIX = "ppw_";
  private static final String IMG_NAME_SUFFIX = ".jpg";
  private static final int TAKE_PICTURE = 1;
  private static final int PICK_IMAGE = 2;
  private static final int DO_CROP = 3;
  private static final boolean USE_CROPPER = true;
  private static final int OUTPUT_X = 512;
  private static final int OUTPUT_Y = 512;
  private Uri mUri;
  private ImageView mImageView;
  private TextView mImagePathTextView;
  private Handler mHandler = new Handler();
  private String mCallbackObjectName = "Main Camera";
  private String mCatchedUrl;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Uri data = getIntent().getData();
    if (data != null) {
      this.mCatchedUrl = data.toString();
    }
    if (savedInstanceState != null) {
      // Restoring the Uri lets onActivityResult still report the file the camera wrote to if this
      // activity was recreated while the camera was open.
      mUri = savedInstanceState.getParcelable(MainActivity.STATE_URI);
    }
    mHandler.postDelayed(new Runnable() {
      public void run() {
        timeToDelay = 400;
        if (!takePicture("Delay")) {
          MainActivity.sDone = true;
          MainActivity.sSuccess = false;
          finish();
        }
      }
    }, timeToDelay);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putParcelable(MainActivity.STATE_URI, mUri);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onDestroy() {
    // A null token removes every posted callback, so a pending delayed capture is not started on a
    // destroyed activity.
    mHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  public void log(String tag, String log) {
    Log.e(tag, log);
  }

  public void setCallbackObject(String objectName) {
    this.mCallbackObjectName = objectName;
  }

  /**
   * Starts the camera to take a picture into a new file in the app album.
   * 
   * @param message title of the chooser
   * @return false if no storage is mounted, no camera app is available or no image file can be made
   */
  public boolean takePicture(String message) {
    boolean ret = true;
    if (isSDCARDMounted() && isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
      try {
        mUri = createImageFile("_take");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the image to this file, so mUri, not the returned
        // intent, identifies the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The request code TAKE_PICTURE is what routes the result to the matching case in
        // onActivityResult.
        startActivityForResult(Intent.createChooser(intent, message), TAKE_PICTURE);
      } catch (IOException e) {
        Log.e(getClass().getName(), e.getMessage());
        ret = false;
      }
    } else {
      ret = false;
    }
    return ret;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case TAKE_PICTURE:
      log(getClass().getName(), "onActivityResult TAKE_PICTURE");
      // sDone is set before the result check, so it is true whether the capture succeeded or was
      // cancelled.
      MainActivity.sDone = true;
      if (resultCode == RESULT_OK) {
        MainActivity.sSuccess = true;
        MainActivity.sUri = mUri;
      } else {
        MainActivity.sSuccess = false;
      }
      // Cleared after handing it to MainActivity.sUri so a saved state does not carry a finished
      // capture's Uri.
      mUri = null;
      finish();
      break;
    default:
      break;
    }
  }

  private Uri createImageFile(String postfix) throws IOException {
    // Metod to make dirs
    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), APP_ALBUM);
    // If mkdirs fails, createTempFile throws IOException, and takePicture returns false.
    if (!dir.exists()) {
      dir.mkdirs();
    }
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = IMG_NAME_PREFIX + timeStamp + postfix;
    // createTempFile inserts generated characters between prefix and suffix, giving
    // ppw_<stamp>_take<generated>.jpg, so two captures within the same second still get distinct
    // files.
    File image = File.createTempFile(imageFileName, /* prefix */
        IMG_NAME_SUFFIX, /* suffix */
        dir); /* directory */
    return Uri.fromFile(image);
  }

  private static boolean isSDCARDMounted() {
    // Only a fully mounted state counts; storage mounted read-only makes takePicture return false.
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  private static boolean isIntentAvailable(Context context, String action) {
    final PackageManager packageManager = context.getPackageManager();
    final Intent intent = new Intent(action);
    // MATCH_DEFAULT_ONLY keeps only activities that accept implicit intents, which is how
    // startActivityForResult resolves this action.
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }

  private static boolean isIntentAvailable(Context context, Intent intent) {
    final PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }
}
