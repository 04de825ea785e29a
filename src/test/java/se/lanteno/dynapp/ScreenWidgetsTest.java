package se.lanteno.dynapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ArrayAdapter;

import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLooper;

import se.lanteno.dynapp.views.SegmentedRadioButton;
import se.lanteno.dynapp.views.SegmentedRadioGroup;

@RunWith(RobolectricTestRunner.class)
public class ScreenWidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void filteringPassesThroughTheWrapperToTheFilterableAdapter() {
        ArrayAdapter<String> filterable = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                new String[] {"apple", "banana", "avocado"});
        FilterableListAdapterWrapper wrapper =
                new FilterableListAdapterWrapper(new AlphaInAnimationAdapter(filterable), filterable);
        final boolean[] changed = {false};
        wrapper.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });

        wrapper.getFilter().filter("a");
        ShadowLooper.idleMainLooper();

        assertEquals(2, wrapper.getCount());
        assertEquals("avocado", wrapper.getItem(1));
        assertTrue(changed[0]);
    }

    @Test
    public void onlyAShakeAtTheThresholdIsReportedOncePerInterval() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ShakeEventListener shake = new ShakeEventListener(context);
        final int[] shakes = {0};
        shake.setListener(new ShakeEventListener.Listener() {
            @Override
            public void onShakeDetected() {
                shakes[0]++;
            }
        });
        shake.startListening();
        float g = SensorManager.GRAVITY_EARTH;
        long second = 1_000_000_000L;
        float[][] readings = {{0, 0, g * 2.4f}, {g * 2.5f, 0, 0}, {g * 3, 0, 0}, {0, g * 3, 0}};
        long[] times = {10 * second, 11 * second, 11 * second + second / 2, 13 * second};
        int[] expected = {0, 1, 1, 2};
        for (int i = 0; i < readings.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(readings[i]).setTimestamp(times[i]).build());
            assertEquals(expected[i], shakes[0]);
        }
        shake.stopListening();
        assertFalse(shadowOf(sensors).hasListener(shake));
    }

    @Test
    public void segmentsAreRoundedOnTheOuterCornersOnly() {
        SegmentedRadioGroup group = new SegmentedRadioGroup(context);
        for (int i = 0; i < 3; i++) {
            group.addView(new SegmentedRadioButton(context));
        }
        group.updateBackground();

        float r = UI.dpToPx(context, 5);
        float[][] expected = {
                {r, r, 0, 0, 0, 0, r, r},
                {0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, r, r, r, r, 0, 0}};
        for (int i = 0; i < 3; i++) {
            StateListDrawable background = (StateListDrawable) group.getChildAt(i).getBackground();
            for (int state = 0; state < background.getStateCount(); state++) {
                assertArrayEquals(expected[i], ((GradientDrawable) background.getStateDrawable(state)).getCornerRadii(), 0);
            }
        }
    }
}
