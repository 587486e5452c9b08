/*
 * Shows a full-screen WebView that runs a local web app from the bundled assets and lets that page
 * open a text-entry dialog. openDesktop builds the WebView and its client, which answers every
 * request from the assets or with an empty 404 and offers to rebuild the view after a renderer
 * crash. The page calls the AndroidLab bridge's keyboard method, which moves to the UI thread to
 * show the dialog. Typed text is turned into key events and dispatched to the WebView. The desktop
 * field is null after a crash until the lab is reopened, so the typing helpers and onDestroy check
 * it first.
 */
package com.midarix.rabbitchemistry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public final class LabActivity extends Activity {
   private static final String HOST = "appassets.androidplatform.net";
   /**
    * START is on HOST, so even the first page load goes through shouldInterceptRequest and is
    * served from the assets.
    */
   private static final String START = "https://appassets.androidplatform.net/index.html";
   private WebView desktop;

   public void onCreate(Bundle state) {
      super.onCreate(state);
      this.openDesktop();
   }

   /**
    * Called from onCreate and from the crash dialog's Reopen button, and each call builds a new
    * WebView.
    */
   private void openDesktop() {
      // Allow remote WebView debugging only in debuggable builds.
      if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
         WebView.setWebContentsDebuggingEnabled(true);
      }

      this.desktop = new WebView(this);
      this.desktop.setBackgroundColor(Color.rgb(22, 20, 33));
      this.desktop.getSettings().setJavaScriptEnabled(true);
      this.desktop.getSettings().setDomStorageEnabled(true);
      this.desktop.getSettings().setAllowFileAccess(false);
      this.desktop.getSettings().setAllowContentAccess(false);
      this.desktop.getSettings().setMediaPlaybackRequiresUserGesture(false);
      // The page reaches LabInput under the name AndroidLab, and only its @JavascriptInterface
      // method keyboard can be called from script.
      this.desktop.addJavascriptInterface(new LabInput(), "AndroidLab");
      this.desktop.setWebViewClient(new WebViewClient() {
         public boolean shouldOverrideUrlLoading(WebView host, WebResourceRequest request) {
            // Returning true cancels the navigation, so any link or redirect other than START is
            // blocked, while START itself loads normally.
            return !START.equals(request.getUrl().toString());
         }

         public WebResourceResponse shouldInterceptRequest(WebView host, WebResourceRequest request) {
            Uri url = request.getUrl();
            String path = url.getPath();
            // Serve only flat asset file names from the virtual asset host.
            if ("https".equals(url.getScheme()) && HOST.equals(url.getHost()) && path != null && path.matches("/[A-Za-z0-9_.-]+") && !path.contains("..")) {
               // For example, the path "/app.js" becomes the asset name "app.js". The pattern
               // allows no slash, so "/lib/x.js" gets a 404.
               String asset = path.substring(1);
               try {
                  // The open stream is handed to the WebView in the response, which reads the body
                  // from it.
                  InputStream input = LabActivity.this.getAssets().open(asset, AssetManager.ACCESS_STREAMING);
                  return new WebResourceResponse(LabActivity.mime(asset), null, 200, "OK", Collections.singletonMap("Cache-Control", "no-store"), input);
               } catch (IOException ignored) {
               }
            }

            // Rejected paths and missing assets both end here with an empty body, so no request
            // goes to the network.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
         }

         public boolean onRenderProcessGone(WebView host, RenderProcessGoneDetail detail) {
            // The crashed view is swapped out of the layout before it is destroyed. Returning true
            // reports the crash as handled, so the app process is not killed.
            LabActivity.this.setContentView(new View(LabActivity.this));
            host.destroy();
            LabActivity.this.desktop = null;
            if (!LabActivity.this.isFinishing()) {
               (new AlertDialog.Builder(LabActivity.this)).setMessage("Rabbit Chemistry closed. Reopen the lab?").setPositiveButton("Reopen", (d, w) -> LabActivity.this.openDesktop()).setNegativeButton("Close", (d, w) -> LabActivity.this.finish()).show();
            }

            return true;
         }
      });
      this.setContentView(this.desktop);
      this.immersive();
      this.desktop.loadUrl(START);
   }

   /**
    * Picks the type from a case-sensitive suffix. For example, "style.css" gives text/css, while
    * "DATA.JS" and "a.bin" give application/octet-stream.
    */
   private static String mime(String asset) {
      if (asset.endsWith(".js")) {
         return "application/javascript";
      } else if (asset.endsWith(".css")) {
         return "text/css";
      } else if (asset.endsWith(".html")) {
         return "text/html";
      } else if (asset.endsWith(".wasm")) {
         return "application/wasm";
      } else {
         return asset.endsWith(".zip") ? "application/zip" : "application/octet-stream";
      }
   }

   // Sticky immersive full screen: hides the navigation and status bars.
   private void immersive() {
      this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
   }

   /**
    * Reapplies full screen each time the window regains focus, for example after the keyboard
    * dialog closes.
    */
   public void onWindowFocusChanged(boolean focus) {
      super.onWindowFocusChanged(focus);
      if (focus) {
         this.immersive();
      }

   }

   /**
    * Insert types the text without Enter, the keyboard's action key types it and then presses
    * Enter, and Backspace sends one delete.
    */
   private void showKeyboard() {
      if (!this.isFinishing() && this.desktop != null) {
         EditText field = new EditText(this);
         field.setSingleLine(true);
         field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
         AlertDialog keyboard = (new AlertDialog.Builder(this)).setTitle("Type in Rabbit Chemistry").setView(field).setPositiveButton("Insert", (d, w) -> this.typeText(field.getText().toString())).setNeutralButton("Backspace", (d, w) -> this.sendKey(KeyEvent.KEYCODE_DEL)).setNegativeButton("Cancel", null).create();
         field.setOnEditorActionListener((v, action, event) -> {
            // The event is null for an on-screen action button, and a hardware Enter arrives as
            // down then up, so checking for down acts on it once.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
               String text = field.getText().toString();
               keyboard.dismiss();
               this.typeText(text);
               this.sendKey(KeyEvent.KEYCODE_ENTER);
            }

            return true;
         });
         keyboard.setOnShowListener(d -> {
            field.requestFocus();
            InputMethodManager input = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            input.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
         });
         keyboard.show();
         // The dialog window exists only after show, so the soft-input mode is set here.
         keyboard.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      }
   }

   private void typeText(String text) {
      if (this.desktop != null && !text.isEmpty()) {
         // The virtual keyboard map turns each character into its key sequence, for example 'A'
         // into shift down, a down, a up, shift up. Characters it cannot produce give null and are
         // skipped.
         KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
         this.desktop.requestFocus();

         for(int i = 0; i < text.length(); ++i) {
            KeyEvent[] events = map.getEvents(new char[]{text.charAt(i)});
            if (events != null) {
               int count = events.length;

               for(int j = 0; j < count; ++j) {
                  KeyEvent event = events[j];
                  this.desktop.dispatchKeyEvent(event);
               }
            }
         }

      }
   }

   private void sendKey(int code) {
      if (this.desktop != null) {
         this.desktop.requestFocus();
         // A down event followed by an up event makes one full key press.
         this.desktop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
         this.desktop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
      }
   }

   public void onBackPressed() {
      // Back moves the task to the background instead of finishing, so the page keeps its state.
      this.moveTaskToBack(true);
   }

   public void onDestroy() {
      if (this.desktop != null) {
         this.desktop.destroy();
      }

      super.onDestroy();
   }

   public final class LabInput {
      @JavascriptInterface
      public void keyboard() {
         // Bridge methods are not called on the UI thread, so the dialog work is posted there.
         LabActivity.this.runOnUiThread(() -> {
            LabActivity.this.showKeyboard();
         });
      }
   }
}
