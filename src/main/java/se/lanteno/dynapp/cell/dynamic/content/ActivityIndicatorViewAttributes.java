/*
 * Turns a cell's JSON "style" and theme settings into an animated loading indicator. The
 * constructor reads the style once. apply runs the base attributes, colours the
 * AVLoadingIndicatorView from a theme color key, and installs a controller that createIndicator
 * picks from the style string. The view passed to apply must be an AVLoadingIndicatorView, which
 * ActivityIndicatorViewBuilder creates.
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.wang.avi.AVLoadingIndicatorView;
import com.wang.avi.indicator.BallBeatIndicator;
import com.wang.avi.indicator.BallClipRotateIndicator;
import com.wang.avi.indicator.BallClipRotateMultipleIndicator;
import com.wang.avi.indicator.BallClipRotatePulseIndicator;
import com.wang.avi.indicator.BallGridBeatIndicator;
import com.wang.avi.indicator.BallGridPulseIndicator;
import com.wang.avi.indicator.BallPulseIndicator;
import com.wang.avi.indicator.BallPulseRiseIndicator;
import com.wang.avi.indicator.BallPulseSyncIndicator;
import com.wang.avi.indicator.BallRotateIndicator;
import com.wang.avi.indicator.BallScaleIndicator;
import com.wang.avi.indicator.BallScaleMultipleIndicator;
import com.wang.avi.indicator.BallScaleRippleIndicator;
import com.wang.avi.indicator.BallScaleRippleMultipleIndicator;
import com.wang.avi.indicator.BallSpinFadeLoaderIndicator;
import com.wang.avi.indicator.BallTrianglePathIndicator;
import com.wang.avi.indicator.BallZigZagDeflectIndicator;
import com.wang.avi.indicator.BallZigZagIndicator;
import com.wang.avi.indicator.BaseIndicatorController;
import com.wang.avi.indicator.CubeTransitionIndicator;
import com.wang.avi.indicator.LineScaleIndicator;
import com.wang.avi.indicator.LineScalePartyIndicator;
import com.wang.avi.indicator.LineScalePulseOutIndicator;
import com.wang.avi.indicator.LineScalePulseOutRapidIndicator;
import com.wang.avi.indicator.LineSpinFadeLoaderIndicator;
import com.wang.avi.indicator.PacmanIndicator;
import com.wang.avi.indicator.SemiCircleSpinIndicator;
import com.wang.avi.indicator.SquareSpinIndicator;
import com.wang.avi.indicator.TriangleSkewSpinIndicator;

import org.json.JSONObject;

import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.cell.dynamic.ViewAttributes;

public class ActivityIndicatorViewAttributes extends ViewAttributes {
    /**
     * Raw style name from the cell, read only in the constructor. It is compared exactly, case
     * included, against the constants at the end of the class.
     */
    private final String style;

    public ActivityIndicatorViewAttributes(Context context, JSONObject cell) {
        super(context, cell);

        // optString without a default returns a non-null string, so a missing key matches no
        // constant and selects the fallback indicator.
        this.style = cell.optString("style");
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams layoutParams, Theme theme) {
        // The base attributes are applied first, and the indicator-specific color and animation
        // are set on top of them.
        super.apply(view, layoutParams, theme);
        // This cast throws ClassCastException if the caller passes any other view type.
        AVLoadingIndicatorView avi = (AVLoadingIndicatorView) view;
        String type;
        // getTheme() is the cell's own theme configuration object, separate from the Theme
        // argument, which resolves color keys to colors. If that configuration is absent or has no
        // "color", the "tint" key is used. Example: {"color":"accent"} gives
        // theme.getColor("accent"), while no configuration gives theme.getColor("tint").
        if (getTheme() != null) {
            type = getTheme().optString("color", "tint");
        } else {
            type = "tint";
        }
        avi.setColor(theme.getColor(type));
        // Each apply builds a new controller, points it at this view and then installs it, so the
        // view gets its own controller instance.
        BaseIndicatorController controller = createIndicator();
        controller.setTarget(avi);
        avi.setIndicator(controller);
    }

    /*
     * Maps the configured style to an indicator; unknown styles fall back to ball pulse
     */
    private BaseIndicatorController createIndicator() {
        // The branches are tried in order and the first equal constant wins. Because equals is
        // case sensitive, "BallBeat" matches nothing and drops through to the ball pulse fallback.
        if (BALL_GRID_PULSE.equals(style)) {
            return new BallGridPulseIndicator();
        } else if (BALL_CLIP_ROTATE.equals(style)) {
            return new BallClipRotateIndicator();
        } else if (BALL_CLIP_ROTATE_PULSE.equals(style)) {
            return new BallClipRotatePulseIndicator();
        } else if (SQUARE_SPIN.equals(style)) {
            return new SquareSpinIndicator();
        } else if (BALL_CLIP_ROTATE_MULTIPLE.equals(style)) {
            return new BallClipRotateMultipleIndicator();
        } else if (BALL_PULSE_RISE.equals(style)) {
            return new BallPulseRiseIndicator();
        } else if (BALL_ROTATE.equals(style)) {
            return new BallRotateIndicator();
        } else if (CUBE_TRANSITION.equals(style)) {
            return new CubeTransitionIndicator();
        } else if (BALL_ZIG_ZAG.equals(style)) {
            return new BallZigZagIndicator();
        } else if (BALL_ZIG_ZAG_DEFLECT.equals(style)) {
            return new BallZigZagDeflectIndicator();
        } else if (BALL_TRIANGLE_PATH.equals(style)) {
            return new BallTrianglePathIndicator();
        } else if (BALL_TRIANGLE_PATH1.equals(style)) {
            return new BallTrianglePathIndicator();
        } else if (BALL_SCALE.equals(style)) {
            return new BallScaleIndicator();
        } else if (LINE_SCALE.equals(style)) {
            return new LineScaleIndicator();
        } else if (LINE_SCALE_PARTY.equals(style)) {
            return new LineScalePartyIndicator();
        } else if (BALL_SCALE_MULTIPLE.equals(style)) {
            return new BallScaleMultipleIndicator();
        } else if (BALL_PULSE_SYNC.equals(style)) {
            return new BallPulseSyncIndicator();
        } else if (BALL_BEAT.equals(style)) {
            return new BallBeatIndicator();
        } else if (LINE_SCALE_PULSE_OUT.equals(style)) {
            return new LineScalePulseOutIndicator();
        } else if (LINE_SCALE_PULSE_OUT_RAPID.equals(style)) {
            return new LineScalePulseOutRapidIndicator();
        } else if (BALL_SCALE_RIPPLE.equals(style)) {
            return new BallScaleRippleIndicator();
        } else if (BALL_SCALE_RIPPLE_MULTIPLE.equals(style)) {
            return new BallScaleRippleMultipleIndicator();
        } else if (BALL_SPIN_FADE_LOADER.equals(style)) {
            return new BallSpinFadeLoaderIndicator();
        } else if (LINE_SPIN_FADE_LOADER.equals(style)) {
            return new LineSpinFadeLoaderIndicator();
        } else if (TRIANGLE_SKEW_SPIN.equals(style)) {
            return new TriangleSkewSpinIndicator();
        } else if (PACMAN.equals(style)) {
            return new PacmanIndicator();
        } else if (BALL_GRID_BEAT.equals(style)) {
            return new BallGridBeatIndicator();
        } else if (SEMI_CIRCLE_SPIN.equals(style)) {
            return new SemiCircleSpinIndicator();
        } else {
            // Example: "ballpulse" has no branch of its own, so it reaches this line, just as a
            // misspelt or missing style does.
            return new BallPulseIndicator();
        }
    }


    /**
     * Accepted values of the cell's "style" field: lower-case names with no separators, compared
     * exactly in createIndicator.
     */
    public static final String BALL_ZIG_ZAG = "ballzigzag";
    public static final String BALL_TRIANGLE_PATH = "balltrianglepath";
    public static final String BALL_PULSE_RISE = "ballpulserise";
    public static final String PACMAN = "pacman";
    public static final String SEMI_CIRCLE_SPIN = "semicirclespin";
    public static final String BALL_GRID_PULSE = "ballgridpulse";
    public static final String CUBE_TRANSITION = "cubetransition";
    public static final String LINE_SCALE = "linescale";
    public static final String BALL_GRID_BEAT = "ballgridbeat";
    public static final String BALL_PULSE_SYNC = "ballpulsesync";
    public static final String LINE_SCALE_PARTY = "linescaleparty";
    public static final String BALL_SCALE_RIPPLE_MULTIPLE = "ballscaleripplemultiple";
    public static final String BALL_CLIP_ROTATE_PULSE = "ballcliprotatepulse";
    public static final String BALL_SCALE_MULTIPLE = "ballscalemultiple";
    public static final String LINE_SPIN_FADE_LOADER = "linespinfadeloader";
    public static final String LINE_SCALE_PULSE_OUT_RAPID = "linescalepulseoutrapid";
    public static final String BALL_ROTATE = "ballrotate";
    public static final String BALL_CLIP_ROTATE_MULTIPLE = "ballcliprotatemultiple";
    public static final String BALL_TRIANGLE_PATH1 = "balltrianglepath";
    public static final String BALL_CLIP_ROTATE = "ballcliprotate";
    public static final String LINE_SCALE_PULSE_OUT = "linescalepulseout";
    public static final String BALL_ZIG_ZAG_DEFLECT = "ballzigzagdeflect";
    public static final String SQUARE_SPIN = "squarespin";
    public static final String BALL_SCALE_RIPPLE = "ballscaleripple";
    public static final String BALL_SCALE = "ballscale";
    public static final String BALL_SPIN_FADE_LOADER = "ballspinfadeloader";
    public static final String TRIANGLE_SKEW_SPIN = "triangleskewspin";
    public static final String BALL_BEAT = "ballbeat";
}
