/*
 * Shows a full-screen splash image over the activity's decor view, then slides it away after a
 * delay. The splash resource is either a JSON object with "content", "order", "sound" and "delay"
 * fields, or a bare JSON array of image file names. One name is picked either at random or in
 * stored rotation order. A timer later animates the overlay out on the UI thread, starts the
 * optional sound as the animation begins, and afterwards asks DynappMessageHelper to show any
 * changed message. release must be called to free the MediaPlayer.
 */
package se.lanteno.dynapp.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.statistics.StatsRegister;
import se.lanteno.dynapp.util.SoundUtil;

public class SplashHelper {
    /**
     * Statistics action name recorded with the chosen file name each time a splash is shown.
     */
    public static final String SHOW_SPLASH = "show-splash";
    private static final String TAG = SplashHelper.class.getSimpleName();

    /**
     * SharedPreferences file that holds the rotation position used in "ordered" mode.
     */
    private static final String SPLASH_PREFERENCES = "splashpreferences";

    public static final String RANDOM = "random";
    public static final String ORDERED = "ordered";
    public static final String INDEX = "index";
    /**
     * Display time in seconds; it is multiplied by 1000 wherever it is used as milliseconds.
     */
    private static final int DEFAULT_DELAY = 1;
    private final AppCompatActivity activity;
    private MediaPlayer mediaPlayer;

    public SplashHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    public boolean showSplash(String splash) {
        // Returns true only when an image was added and its removal was scheduled; every load or
        // parse failure returns false and adds nothing.
        final ImageView view = new ImageView(activity);
        //Eat all click events
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        int delay = DEFAULT_DELAY * 1000;
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        DataProvider dataProvider = new DataProvider(activity);

        String orderOfShuffle = RANDOM;
        JSONArray array;

        try {
            JSONObject jsonObject = new JSONObject(dataProvider.getString(splash));
            orderOfShuffle = jsonObject.optString("order", RANDOM);
            // "content" may name a data resource that holds the array. If reading it fails with
            // IOException, the string itself is parsed as an inline JSON array.
            String content = jsonObject.getString("content");
            try {
                array = new JSONArray(dataProvider.getString(content));
            } catch (IOException e) {
                array = new JSONArray(content);
            }

            String sound = jsonObject.optString("sound");
            // "delay" may be fractional: 2.5 becomes 2500 ms, and a missing value gives 1000 ms.
            delay = (int) (jsonObject.optDouble("delay", DEFAULT_DELAY) * 1000);
            if (sound != null && dataProvider.available(sound) && SoundUtil.shouldPlaySound(activity)) {
                // Routes the hardware volume keys to the music stream while the splash sound is in
                // use.
                activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                mediaPlayer = new MediaPlayer();
                FileInputStream fileInputStream = new FileInputStream(dataProvider.getPath(sound));
                mediaPlayer.setDataSource(fileInputStream.getFD());
                // The sound is only prepared here. It starts when the slide-out animation begins,
                // so it plays as the splash leaves.
                mediaPlayer.prepare();
            }
        } catch (JSONException e) {
            try {
                // A JSONException from any step above, including a bad inline content array, falls
                // back to reading the whole splash resource as a plain array of file names, with
                // random order and the default delay.
                array = new JSONArray(dataProvider.getString(splash));
            } catch (Exception e1) {
                Log.e(TAG, "Could not load splash", e1);
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not load splash " + splash, e);
            return false;
        }


        try {
            int random;
            if (ORDERED.equals(orderOfShuffle)) {
                // Ordered mode walks the list one step per call, and the position survives
                // restarts.
                random = getIndexAndIncrement(array.length());
            } else {
                Random r = new Random();
                // An empty array makes nextInt, or the modulo in getIndexAndIncrement, throw. The
                // catch below turns that into a false return.
                random = r.nextInt(array.length());
            }

            String fileName = array.getString(random);
            Uri uri = dataProvider.getUri(fileName);
            view.setImageURI(uri);
            StatsRegister.getInstance(activity).registerActionNow(SHOW_SPLASH, fileName);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view);
            // Timer runs its task on a background thread, which is why the view work below is
            // posted through runOnUiThread.
            Timer splashTimer = new Timer();
            TimerTask removeSplash = new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Animation ani = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left);
                            ani.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    if (mediaPlayer != null) {
                                        mediaPlayer.start();
                                    }
                                }


                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    ((ViewGroup) activity.getWindow().getDecorView()).removeView(view);
                                    // Runs after the splash is gone, so any changed message
                                    // appears over the real screen rather than under the overlay.
                                    DynappMessageHelper.displayMessageIfChanged(activity, new DataProvider(activity));
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            view.startAnimation(ani);
                        }
                    });
                }
            };
            splashTimer.schedule(removeSplash, delay);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not load splash", e);
        }

        return false;

    }

    /**
     * Stops and frees any prepared player; it does nothing when no sound was loaded. Clearing the
     * field keeps a second call harmless.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

        }
    }

    private int getIndexAndIncrement(int total) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(SPLASH_PREFERENCES, Context.MODE_PRIVATE);
        int i = sharedPreferences.getInt(INDEX, 0);
        // Stores the next position already wrapped and returns the stored one wrapped by the
        // current size. With 5 stored and 3 images, this returns 2 and stores 0, so a list that
        // has shrunk still gives a valid index.
        sharedPreferences.edit().putInt(INDEX, (i + 1) % total).commit();
        return i % total;
    }
}
