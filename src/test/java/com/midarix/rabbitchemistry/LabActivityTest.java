/*
 * Robolectric tests for LabActivity, which hosts a full-screen WebView desktop and serves it
 * bundled pages. Each test builds the activity through a fresh controller, digs the WebView out of
 * the content frame, and drives its WebViewClient, its "AndroidLab" JavaScript bridge and the
 * resulting AlertDialogs by hand. Dialogs are shown through the main looper, so helpers idle it
 * before reading the latest dialog. The KeyWebView shadow replaces WebView so that key events sent
 * to the desktop and the debugging switch can be checked.
 */
package com.midarix.rabbitchemistry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LabActivityTest.KeyWebView.class)
public class LabActivityTest {
   private static final String START = "https://appassets.androidplatform.net/index.html";

   /** Robolectric's WebView drops key events and the debugging switch: this one records them. */
   @Implements(WebView.class)
   public static class KeyWebView extends ShadowWebView {
      /**
       * Static, so it outlives a single activity and test; a test that reads it must reset it
       * first.
       */
      static boolean debugging;
      /**
       * One list per WebView, since each view gets its own shadow instance.
       */
      final List<KeyEvent> keys = new ArrayList<>();

      @Implementation
      public static void setWebContentsDebuggingEnabled(boolean on) {
         debugging = on;
      }

      @Implementation
      protected boolean dispatchKeyEvent(KeyEvent event) {
         keys.add(event);
         // Returning true reports every event as consumed.
         return true;
      }
   }

   /**
    * JUnit makes a new test instance per test, so every test gets its own controller and activity.
    */
   private final ActivityController<LabActivity> controller = Robolectric.buildActivity(LabActivity.class);

   private View content() {
      // The activity's own view is the first child of the system content frame: the desktop
      // WebView normally, something else after a renderer crash.
      return ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
   }

   private WebView desktop() {
      // Throws ClassCastException if the desktop has been swapped out.
      return (WebView) content();
   }

   private static WebResourceRequest request(String url) {
      // Every method of the proxy answers with the parsed Uri, so only getUrl gives a usable
      // result; a call such as isForMainFrame would fail the cast.
      return (WebResourceRequest) Proxy.newProxyInstance(LabActivityTest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
   }

   private static int[] keyCodes(WebView view) {
      return ((KeyWebView) Shadow.extract(view)).keys.stream().mapToInt(KeyEvent::getKeyCode).toArray();
   }

   private static void idle() {
      // Runs everything queued on the main looper, so work posted there has finished before the
      // test looks.
      shadowOf(Looper.getMainLooper()).idle();
   }

   private static LabActivity.LabInput bridge(WebView view) {
      return (LabActivity.LabInput) shadowOf(view).getJavascriptInterface("AndroidLab");
   }

   /**
    * Opens the keyboard dialog through the bridge and fills its text field, leaving the button or
    * action that sends it to the caller.
    */
   private static AlertDialog keyboard(LabActivity.LabInput bridge, String text) {
      bridge.keyboard();
      idle();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      ((EditText) shadowOf(dialog).getView()).setText(text);
      return dialog;
   }

   private static void click(AlertDialog dialog, int button) {
      dialog.getButton(button).performClick();
      idle();
   }

   @Test
   public void startShowsTheDesktopOnTheStartPage() {
      controller.setup();
      WebView desktop = desktop();
      assertEquals(Color.rgb(22, 20, 33), shadowOf(desktop).getBackgroundColor());
      assertTrue(desktop.getSettings().getJavaScriptEnabled());
      assertTrue(desktop.getSettings().getDomStorageEnabled());
      assertFalse(desktop.getSettings().getAllowFileAccess());
      assertFalse(desktop.getSettings().getAllowContentAccess());
      assertFalse(desktop.getSettings().getMediaPlaybackRequiresUserGesture());
      assertTrue(bridge(desktop) instanceof LabActivity.LabInput);
      // Compared with the same constant that the focus test expects to be restored.
      assertEquals(5894, controller.get().getWindow().getDecorView().getSystemUiVisibility());
      assertEquals(START, shadowOf(desktop).getLastLoadedUrl());
   }

   @Test
   public void onlyDebuggableBuildsTurnOnWebViewDebugging() {
      // Cleared first because earlier tests in this JVM may have left it set.
      KeyWebView.debugging = false;
      controller.setup();
      assertFalse(KeyWebView.debugging);
      // Sets bit 2 in the application's flags; only the activity built after this sees it.
      RuntimeEnvironment.getApplication().getApplicationInfo().flags |= 2;
      Robolectric.buildActivity(LabActivity.class).setup();
      assertTrue(KeyWebView.debugging);
   }

   @Test
   public void servesFlatAssetNamesAndAnEmpty404ForAnythingElse() throws Exception {
      controller.setup();
      WebViewClient client = shadowOf(desktop()).getWebViewClient();
      WebResourceResponse page = client.shouldInterceptRequest(desktop(), request(START));
      assertEquals(200, page.getStatusCode());
      assertEquals("text/html", page.getMimeType());
      assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
      // The body is read to the end; it must contain the bridge call the page uses to open the
      // keyboard.
      assertTrue(new String(page.getData().readAllBytes()).contains("AndroidLab.keyboard()"));
      // Wrong scheme, wrong host, an unknown file and a nested path must all get a 404 with an
      // empty body, so read returns -1 at once.
      for (String url : new String[] {"http://appassets.androidplatform.net/index.html",
            "https://example.com/index.html", "https://appassets.androidplatform.net/missing.js",
            // A framework asset, which the asset manager would open: only flat names are served.
            "https://appassets.androidplatform.net/images/android-logo-mask.png"}) {
         WebResourceResponse missing = client.shouldInterceptRequest(desktop(), request(url));
         assertEquals(url, 404, missing.getStatusCode());
         assertEquals(url, -1, missing.getData().read());
      }
   }

   @Test
   public void mimeTypeFollowsTheEnding() throws Exception {
      // The helper is private and static, hence reflection and a null receiver.
      Method mime = LabActivity.class.getDeclaredMethod("mime", String.class);
      mime.setAccessible(true);
      String[][] cases = {{"a.js", "application/javascript"}, {"a.css", "text/css"}, {"a.wasm", "application/wasm"},
            {"a.zip", "application/zip"}, {"a.bin", "application/octet-stream"}};
      for (String[] c : cases) {
         assertEquals(c[1], mime.invoke(null, c[0]));
      }
   }

   @Test
   public void blocksEveryNavigationButTheStartPage() {
      controller.setup();
      WebViewClient client = shadowOf(desktop()).getWebViewClient();
      // False lets the WebView load the start page itself; true for any other URL means the load
      // is dropped.
      assertFalse(client.shouldOverrideUrlLoading(desktop(), request(START)));
      assertTrue(client.shouldOverrideUrlLoading(desktop(), request("https://example.com/")));
   }

   @Test
   public void keyboardDialogTypesIntoTheDesktop() {
      controller.setup();
      WebView desktop = desktop();
      LabActivity.LabInput bridge = bridge(desktop);
      // Sending empty text only brings up the soft keyboard and sends no keys.
      click(keyboard(bridge, ""), DialogInterface.BUTTON_POSITIVE);
      assertTrue(shadowOf(controller.get().getSystemService(InputMethodManager.class)).isSoftInputVisible());
      assertEquals(0, keyCodes(desktop).length);

      // In the expected codes each key is recorded twice; "ab" with the positive button sends the
      // letters and no Enter.
      AlertDialog dialog = keyboard(bridge, "ab");
      click(dialog, DialogInterface.BUTTON_POSITIVE);
      // The neutral button on the same dialog sends a single delete, recorded twice.
      click(dialog, DialogInterface.BUTTON_NEUTRAL);
      dialog = keyboard(bridge, "c");
      ((EditText) shadowOf(dialog).getView()).onEditorAction(EditorInfo.IME_ACTION_DONE);
      assertFalse(dialog.isShowing());
      // Hardware Enter calls the listener on key-down and key-up: it acts once.
      EditText field = (EditText) shadowOf(keyboard(bridge, "d")).getView();
      field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
      field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
      // The negative button closes the dialog and sends nothing, which is why "e" is absent from
      // the codes.
      click(keyboard(bridge, "e"), DialogInterface.BUTTON_NEGATIVE);
      assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
      assertArrayEquals(new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_B,
            KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER},
            keyCodes(desktop));
   }

   @Test
   public void rendererCrashSwapsTheViewAndOffersToReopen() {
      controller.setup();
      WebView dead = desktop();
      // Returning true tells the WebView the crash was handled, so the app is not killed with the
      // renderer.
      assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, null));
      assertFalse(content() instanceof WebView);
      assertTrue(shadowOf(dead).wasDestroyCalled());
      AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
      // The dead view's bridge must open no new dialog: the latest dialog stays the reopen
      // question.
      bridge(dead).keyboard();
      idle();
      assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());

      // Accepting builds a new desktop that loads the start page again.
      click(ask, DialogInterface.BUTTON_POSITIVE);
      assertEquals(START, shadowOf(desktop()).getLastLoadedUrl());

      shadowOf(desktop()).getWebViewClient().onRenderProcessGone(desktop(), null);
      // Declining after a second crash finishes the activity.
      click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
      assertTrue(controller.get().isFinishing());
   }

   @Test
   public void regainingFocusRestoresFullScreen() {
      controller.setup();
      View decor = controller.get().getWindow().getDecorView();
      decor.setSystemUiVisibility(0);
      // Losing focus leaves whatever flags are set alone.
      controller.get().onWindowFocusChanged(false);
      assertEquals(0, decor.getSystemUiVisibility());
      controller.get().onWindowFocusChanged(true);
      assertEquals(5894, decor.getSystemUiVisibility());
   }

   @Test
   public void backMovesTheTaskToTheBackground() {
      controller.setup();
      controller.get().onBackPressed();
      // Back keeps the activity alive in the background rather than finishing it.
      assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
      assertFalse(controller.get().isFinishing());
   }

   @Test
   public void destroyDestroysTheDesktop() {
      controller.setup();
      WebView desktop = desktop();
      // The desktop is taken before destroy, since it may no longer be reachable through the
      // content frame afterwards.
      controller.pause().stop().destroy();
      assertTrue(shadowOf(desktop).wasDestroyCalled());
   }
}
