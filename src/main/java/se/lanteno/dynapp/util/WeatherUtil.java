package se.lanteno.dynapp.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ValueException;

public class WeatherUtil {
  private static final String TAG = WeatherUtil.class.getSimpleName();
  
  private static final String WIND = "wind";
  private static final String PRECIPITATION = "precipitation";
  private static final String DESCRIPTION = "description";
  private static final String HIGH = "high";
  private static final String LOW = "low";
  private static final String CONDITION = "condition";
  private static final String DATE = "date";
  
  /**
   * Get resource id for a icon representing a weather condition.
   * @param condition The condition to get.
   * @return the icon resource id, or -1 for an unknown condition.
   */
  public static int weatherResource(int condition) {
      int resId;
     
      switch(condition) {
        case 1:
          resId = R.drawable.sun;
          break;
        case 2:
          resId = R.drawable.fair;
          break;
        case 3:
          resId = R.drawable.partcloud;
          break;
        case 4:
          resId = R.drawable.cloud;
          break;
        case 5:
          resId = R.drawable.showers;
          break;
        case 6: 
          resId = R.drawable.showers_thunder;
          break;
        case 7:
          resId = R.drawable.sleet;
          break;
        case 8: 
          resId = R.drawable.snow;
          break;
        case 9: 
          resId = R.drawable.rain;
          break;
        case 10: 
          resId = R.drawable.rain;
          break;
        case 11: 
          resId = R.drawable.rain_thunder;
          break;
        case 12: 
          resId = R.drawable.sleet;
          break;
        case 13: 
          resId = R.drawable.snow;
          break;
        case 14: 
          resId = R.drawable.snow_thunder;
          break;
        case 15: 
          resId = R.drawable.fog;
          break;
        case 16: 
          resId = R.drawable.sun;
          break;
        case 17: 
          resId = R.drawable.partcloud;
          break;
        case 18: 
          resId = R.drawable.showers;
          break;
        case 19: 
          resId = R.drawable.snow;
          break;
        case 20: 
          resId = R.drawable.sleet_thunder;
          break;
        case 21: 
          resId = R.drawable.snow_thunder;
            
          break;
        case 22: 
          resId = R.drawable.rain_thunder;
          break;
        case 23: 
          resId = R.drawable.sleet_thunder;
          break;
        default:
          resId = -1;
      }
      
      return  resId;
    }
  
  private static final String C_SUN = "sun";
  private static final String C_FAIR = "fair";
  private static final String C_PARTCLOUD = "partcloud";
  private static final String C_CLOUD = "cloud";
  private static final String C_SHOWERS = "showers";
  private static final String C_SHOWERS_THUNDER = "showers_thunder";
  private static final String C_SLEET = "sleet";
  private static final String C_SNOW = "snow";
  private static final String C_RAIN = "rain";
  private static final String C_RAIN_THUNDER = "rain_thunder";
  private static final String C_SNOW_THUNDER = "snow_thunder";
  private static final String C_SLEET_THUNDER = "sleet_thunder";
  private static final String C_FOG = "fog";
  
  /**
   * Returns the theme image name for a condition code, using the same mapping as weatherResource,
   * or null for codes outside 1 to 23.
   */
  public static String weatherToString(int condition) {
    String resId;
    
    switch(condition) {
    case 1:
      resId = C_SUN;
      break;
    case 2:
      resId =C_FAIR;
      break;
    case 3:
      resId =C_PARTCLOUD;
      break;
    case 4:
      resId =C_CLOUD;
      break;
    case 5:
      resId =C_SHOWERS;
      break;
    case 6: 
      resId =C_SHOWERS_THUNDER;
      break;
    case 7:
      resId =C_SLEET;
      break;
    case 8: 
      resId =C_SNOW;
      break;
    case 9: 
      resId =C_RAIN;
      break;
    case 10: 
      resId =C_RAIN;
      break;
    case 11: 
      resId =C_RAIN_THUNDER;
      break;
    case 12: 
      resId =C_SLEET;
      break;
    case 13: 
      resId =C_SNOW;
      break;
    case 14: 
      resId =C_SNOW_THUNDER;
      break;
    case 15: 
      resId =C_FOG;
      break;
    case 16: 
      resId =C_SUN;
      break;
    case 17: 
      resId =C_PARTCLOUD;
      break;
    case 18: 
      resId =C_SHOWERS;
      break;
    case 19: 
      resId =C_SNOW;
      break;
    case 20: 
      resId =C_SLEET_THUNDER;
      break;
    case 21: 
      resId =C_SNOW_THUNDER;
        
      break;
    case 22: 
      resId =C_RAIN_THUNDER;
      break;
    case 23: 
      resId =C_SLEET_THUNDER;
      break;
    default:
      resId = null;
    }
  
    return  resId; 
  }
  
  /**
   * Unit names match without regard to case. Any other unit, including null, gives an empty
   * suffix.
   */
  public static String tempSufix(String unit) {
    String result;
    if ("celsius".equalsIgnoreCase(unit)) {
      result = "\u2103";
    } else if ("fahrenheit".equalsIgnoreCase(unit)) {
      result = "\u2109";
    } else {
      result = "";
    }
    
    return result;
  }
  
  
  /**
   * Populate a view with data from a content object.
   * 
   * @param ctx The context that this will run in.
   * @param theme The theme to use when loading images.
   * @param parent The view containing the weather fields.
   * @param item Data to show in the view.
   * @param tempUnit The temperature unit, used for the temperature suffix.
   * @param outFormat Date format for showing the date of the weather info.
   * 
   * @throws ValueException When an unhandled type is given.
   * @throws ParseException When the date of this element is in a unknown format.
   * 
   */
  public static void populate(Context ctx, Theme theme, View parent, Content item, String tempUnit, SimpleDateFormat outFormat)
      throws ParseException, ValueException {
   
    TextView dateView = (TextView) parent.findViewById(R.id.date);
    ImageView iconView = (ImageView) parent.findViewById(R.id.condition);
    TextView highView = (TextView) parent.findViewById(R.id.high);
    TextView lowView = (TextView) parent.findViewById(R.id.low);
    TextView precipitationView = (TextView) parent.findViewById(R.id.precipitation);
    TextView windView = (TextView) parent.findViewById(R.id.wind);
    TextView descriptionView = (TextView) parent.findViewById(R.id.description);
    
    
    if (dateView != null) {
      // The stored date must be in yyyy-MM-dd form; any other form makes parse throw a
      // ParseException. A new format is created on every call because SimpleDateFormat is not
      // thread-safe.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      Date td = format.parse(item.getString(DATE));
      dateView.setText(outFormat.format(td));
    }
    
    
    if (iconView != null) {
      iconView.setImageDrawable(weatherIcon(ctx, theme, item.getInt(CONDITION)));
    }
    
    if (highView != null) {
      // The format string takes the high value and then the unit suffix.
      highView.setText(ctx.getResources().getString(R.string.high_format, item.getString(HIGH), tempSufix(tempUnit)));
    }
    
    
    if (lowView != null) {
      lowView.setText(ctx.getResources().getString(R.string.low_format, item.getString(LOW), tempSufix(tempUnit)));
    }
    
    
    if (precipitationView != null) {
      precipitationView.setText(item.getString(PRECIPITATION));
    }
    
    
    if (windView != null) {
      windView.setText(item.getString(WIND));
    }
    
    
    if (descriptionView != null) {
      descriptionView.setText(item.getString(DESCRIPTION));
    }
    
  }
 
  /**
   * Populate a view with data from a content object, showing the date
   * as a short weekday name.
   * 
   * @param ctx The context to use.
   * @param theme The theme to load resource icon from.
   * @param parent The view containing the weather fields.
   * @param item The weather object to display.
   * @param tempUnit The temperature unit, used for the temperature suffix.
   */
  public static void populate(Context ctx, Theme theme, View parent, Content item, String tempUnit)
      throws ValueException, ParseException {
    // "EEE" gives the short weekday name in the default locale, for example "Mon".
    SimpleDateFormat outFormat = new SimpleDateFormat("EEE");
    populate(ctx, theme, parent, item, tempUnit, outFormat);
  }
    
  /**
   * Get the icon to use for a weather info object. The icon will
   * first try to load the icon for the corresponding weather code 
   * within the current theme. If that fails the default icon will
   * be used instead (@see {@link #weatherResource(int)}).
   * 
   * @param ctx The context to use.
   * @param theme The theme to load resource icon from.
   * @param code The weather code to load image for.
   */
  public static Drawable weatherIcon(Context ctx, Theme theme, int code) {
    Drawable result = null;
    
    String themeId = WeatherUtil.weatherToString(code);
    if (themeId != null) {
      try {
        result = theme.getThemeImage(ctx, themeId);
      } catch (IOException e) {
        Log.e(TAG, "Could not load image", e);
      }
    }
    if (result == null) {
      int resId = weatherResource(code);
      // -1 marks an unknown code; passing it to getDrawable would throw.
      if (resId != -1 ) {
        result = ctx.getResources().getDrawable(resId);
      } 
    }
    return result;
  }
}
