/*
 * Shares three fields across calls: tts, created only when say finds none; ready, set once the
 * engine has started with a Japanese voice; and pending, the text waiting for that. The engine's
 * start callback goes through the handler to started. started either drops the engine, on a start
 * failure or with no Japanese voice, or marks it ready and speaks pending. close returns to the
 * state before the first say.
 */
package sk.quabevan.aedict3.util.android;

import java.io.Closeable;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict3.AedictApp;

/**
 * Speaks Japanese text through the platform's text-to-speech. The engine starts on the first
 * {@link #say}; the text given before it is ready is spoken once it is (only the latest).
 */
public class TTS implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(TTS.class);

    /**
     * The engine's start callback is posted here, so the UI thread handles it.
     */
    private final Handler handler;
    private TextToSpeech tts;
    private boolean ready;
    private String pending;

    public TTS(Handler handler) {
        this.handler = Check.requireNotNull(handler);
    }

    /**
     * Call on the UI thread. If the engine has no Japanese voice, the activity offers to install
     * one.
     */
    public void say(final FragmentActivity activity, String text) {
        if (ready) {
            speak(text);
            return;
        }
        pending = text;
        // A second say while the engine is starting does not create another engine, because tts is
        // already set.
        if (tts == null) {
            tts = new TextToSpeech(activity.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(final int status) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            started(activity, status);
                        }
                    });
                }
            });
        }
    }

    private void started(final FragmentActivity activity, int status) {
        // On failure the engine is dropped, so the next say() starts it again.
        if (status != TextToSpeech.SUCCESS) {
            log.error("Text-to-speech failed to start: " + status);
            SnackKt.snack("Text-to-speech is not available");
            tts = null;
            return;
        }
        int result = tts.setLanguage(Locale.JAPANESE);
        // Either result means there is no usable Japanese voice. The engine is shut down and
        // dropped before the dialog, so a later say starts it afresh and checks again.
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            log.warn("No Japanese text-to-speech voice: " + result);
            tts.shutdown();
            tts = null;
            new DialogUtils(activity).showYesNoDialog("Japanese text-to-speech is not installed. Would you like to install it now?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the yes answer sends the install intent.
                    Views.sendTo(activity, new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), "Install text-to-speech data", false);
                }
            });
            return;
        }
        // ready is set before speaking, so every later say skips the pending path.
        ready = true;
        speak(pending);
        pending = null;
    }

    private void speak(String text) {
        // QUEUE_FLUSH cuts off whatever is still being spoken.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    /**
     * Clicking the view speaks the text.
     */
    public static void onClickSay(final FragmentActivity activity, View view, final String text) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click asks AedictApp.tts() for the instance at click time.
                AedictApp.tts().say(activity, text);
            }
        });
    }

    /** Stops the speech engine; the next say() starts it again. */
    @Override
    public void close() {
        // With ready cleared and tts null, the next say behaves like the first one.
        ready = false;
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }
}
