/*
 * Turns an incoming link into a fresh MainActivity launch. It passes the link's URI string as the
 * urlScheme extra, clears the existing task and closes itself. With neither data nor extras, it
 * just finishes.
 */
package com.welsalio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DeeplinkActivity extends Activity {

  public String urlScheme ;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getIntent().getData() == null && getIntent().getExtras() == null) finish();
    else {
      Uri uri = getIntent().getData();
      String urlScheme;
      // Extras without data still relaunch MainActivity, but with an empty urlScheme.
      if(uri != null) urlScheme = uri.toString();
      else                   urlScheme = "";

      Intent run = new Intent(this, MainActivity.class);

      run.putExtra("urlScheme", urlScheme);

      run.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      run.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);


      startActivity(run);
      finish();
    }


  }
}
