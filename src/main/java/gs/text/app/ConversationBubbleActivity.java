/*
 * Runs MainActivity inside a conversation bubble, under a compact bar, and opens a message channel
 * between the app and the loaded page. When a page on the messenger host over https is ready and
 * the intent's recipient still matches PushIdentity, it injects bubble-reply.js with the chat id
 * filled in. Once the script has run, it hands one end of the channel to the page. A "sent"
 * message on the kept end removes the conversation's notifications and closes the bubble.
 * onConversationPageStarted doubles as the port cleanup: it runs before each new channel, on
 * dismissal and in onDestroy.
 */
package gs.text.app;

import android.app.NotificationManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.onesignal.OneSignal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/// ``MainActivity`` shown inside a conversation bubble, with a compact bar to close it.
public final class ConversationBubbleActivity extends MainActivity {
  /**
   * App-side end of the current channel, or null when none is open; callbacks compare against it
   * to ignore a port that has since been replaced.
   */
  private WebMessagePort replyPort;

  @Override protected void configureConversationControls(FrameLayout container, WebView view) {
    // Bar height of 40 dp in pixels, e.g. 40 × 2.75 density = 110 px; the same value becomes the
    // web view's top margin so the bar covers only the freed strip.
    int height = Math.round(40f * getResources().getDisplayMetrics().density);
    // Assumes the web view already carries FrameLayout params from its container; any other params
    // type makes this cast throw.
    FrameLayout.LayoutParams webLayout = (FrameLayout.LayoutParams) view.getLayoutParams();
    webLayout.topMargin = height;
    view.setLayoutParams(webLayout);

    LinearLayout actionBar = new LinearLayout(this);
    actionBar.setGravity(Gravity.CENTER_VERTICAL);
    actionBar.setBackgroundColor(Color.WHITE);

    TextView title = new TextView(this);
    title.setText("Quick reply");
    title.setGravity(Gravity.CENTER_VERTICAL);
    title.setTextColor(0xFF475569);
    // Left inset is a third of the bar height, e.g. 110 / 3 = 36 px.
    title.setPadding(height / 3, 0, 0, 0);
    // Zero width with weight 1 lets the title take all the width the close button leaves.
    actionBar.addView(title, new LinearLayout.LayoutParams(0, height, 1f));

    Button close = new Button(this);
    close.setText("Close ×");
    close.setAllCaps(false);
    close.setTextColor(0xFF6D28D9);
    close.setBackgroundColor(Color.TRANSPARENT);
    close.setContentDescription("Close floating conversation");
    close.setOnClickListener(button -> dismissConversation());
    actionBar.addView(close, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, height));

    container.addView(actionBar, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
  }

  /**
   * Closes and forgets the current port; a no-op when none is open.
   */
  @Override protected void onConversationPageStarted() {
    if (replyPort != null) {
      replyPort.close();
      replyPort = null;
    }
  }

  @Override protected void onConversationPageReady(WebView view, String pageUrl) {
    Uri page = Uri.parse(pageUrl);
    // Only https pages on the messenger host get a channel; any other page returns with no port
    // created.
    if (!"https".equals(page.getScheme()) || !"messenger.example".equals(page.getHost())) return;
    long targetChat = getIntent().getLongExtra("chat_id", 0L);
    long targetRecipient = getIntent().getLongExtra("recipient_id", 0L);
    // Needs a positive chat id and a matching recipient; a missing extra defaults to 0 and stops
    // here.
    if (targetChat <= 0L || !PushIdentity.matchesRecipient(this, targetRecipient)) return;

    // Closes any earlier port first so at most one channel stays open.
    onConversationPageStarted();
    WebMessagePort[] ports = view.createWebMessageChannel();
    // ports[0] stays with the app; ports[1] is what the page will receive.
    replyPort = ports[0];
    replyPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override public void onMessage(WebMessagePort port, WebMessage message) {
        // The identity check drops messages from a port replaced by a later load, and the
        // recipient is rechecked in case the account changed since setup.
        if (port == replyPort && "sent".equals(message.getData()) &&
            PushIdentity.matchesRecipient(ConversationBubbleActivity.this, targetRecipient)) {
          dismissConversation();
        }
      }
    });

    // Load the reply script with the chat id filled in; the page gets the other end of the channel.
    String script;
    try (InputStream input = getAssets().open("bubble-reply.js")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Reads the whole asset in 4 KiB chunks.
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      // Every placeholder occurrence becomes the decimal chat id, e.g. 42 becomes "42".
      script = new String(output.toByteArray(), StandardCharsets.UTF_8)
        .replace("__TEXTGS_CHAT_ID__", Long.toString(targetChat));
    } catch (IOException ignored) {
      // On a read failure both ends are closed and the field cleared, so no half-built channel is
      // left.
      ports[0].close();
      ports[1].close();
      replyPort = null;
      return;
    }
    view.evaluateJavascript(script, ignored -> {
      // Hand over the port only if the same page, port and recipient are still current.
      Uri currentPage = Uri.parse(view.getUrl() == null ? "" : view.getUrl());
      // A mismatch with ports[0] means a newer load or a cleanup has already taken over this
      // channel.
      if (replyPort != ports[0] || isFinishing() || isDestroyed() ||
          !"https".equals(currentPage.getScheme()) || !"messenger.example".equals(currentPage.getHost()) ||
          !PushIdentity.matchesRecipient(this, targetRecipient)) {
        // The page's end is closed here because it will never be handed over.
        ports[1].close();
        return;
      }
      // The target origin limits delivery to a page at that origin; the message carries ports[1]
      // under the label "textgs-bubble-port".
      view.postWebMessage(
        new WebMessage("textgs-bubble-port", new WebMessagePort[] { ports[1] }),
        Uri.parse("https://messenger.example"));
    });
  }

  /// Removes this conversation's notifications and closes the bubble.
  private void dismissConversation() {
    long targetChat = getIntent().getLongExtra("chat_id", 0L);
    long targetRecipient = getIntent().getLongExtra("recipient_id", 0L);
    // Same format ConversationBubbles uses, e.g. recipient 7 and chat 42 give
    // "textgs-conversation-7-42".
    String shortcutId = "textgs-conversation-" + targetRecipient + "-" + targetChat;
    NotificationManager manager = getSystemService(NotificationManager.class);
    // Both ids must be positive, so the 0 defaults never match a shortcut.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && targetChat > 0L && targetRecipient > 0L) {
      for (StatusBarNotification active : manager.getActiveNotifications()) {
        if (shortcutId.equals(active.getNotification().getShortcutId())) {
          // Each active notification of this conversation is removed through OneSignal by its
          // notification id.
          OneSignal.getNotifications().removeNotification(active.getId());
        }
      }
    }
    onConversationPageStarted();
    // Also drops the bubble's task from recents.
    finishAndRemoveTask();
  }

  @Override protected void onDestroy() {
    // The port is closed before the superclass tears the activity down.
    onConversationPageStarted();
    super.onDestroy();
  }
}
