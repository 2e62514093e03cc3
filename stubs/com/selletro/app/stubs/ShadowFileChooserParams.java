// Stand-in for the WebView renderer's WebChromeClient.FileChooserParams.parseResult, which has no
// provider under Robolectric: hands back the picked URI of a RESULT_OK result, else null.
package com.selletro.app.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
    return new Uri[] {data.getData()};
  }
}
