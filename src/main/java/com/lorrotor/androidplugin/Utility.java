/*
 * Static helpers for the chat UI: relative and clock-style time text, and runtime lookup of
 * resources by name through getIdentifier against the app's package. This lets layouts, ids and
 * strings be referenced by string. getTimeString takes its wording from the plugin's language
 * table.
 */
package com.lorrotor.androidplugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Utility {
    /**
     * Buckets the age of a millisecond timestamp. Up to 10 seconds, including future times, gives
     * just_now. Longer ages give seconds, minutes, hours, days, weeks (7 to 29 days), 30-day
     * months and 365-day years, each counted by whole division. For example, 150 seconds ago gives
     * 2 plus n_minutes, and 90000 gives 1_day.
     */
    public static String getTimeString(long timeMillis) {
        long elapsedSeconds = (System.currentTimeMillis() - timeMillis) / 1000;
        if (elapsedSeconds <= 10) {
            return UnityChatPlugin.getLanguage("just_now");
        }
        long count;
        if (elapsedSeconds < 60) {
            // Between 11 and 59 seconds there is no singular form.
            return elapsedSeconds + " " + UnityChatPlugin.getLanguage("n_secs");
        } else if (elapsedSeconds < 3600) {
            count = elapsedSeconds / 60;
            if (count == 1) {
                return UnityChatPlugin.getLanguage("1_minute");
            }
            return count + " " + UnityChatPlugin.getLanguage("n_minutes");
        } else if (elapsedSeconds < 86400) {
            count = elapsedSeconds / 3600;
            if (count == 1) {
                return UnityChatPlugin.getLanguage("1_hour");
            }
            return count + " " + UnityChatPlugin.getLanguage("n_hours");
        } else if (elapsedSeconds < 604800) {
            count = elapsedSeconds / 86400;
            if (count == 1) {
                return UnityChatPlugin.getLanguage("1_day");
            }
            return count + " " + UnityChatPlugin.getLanguage("n_days");
        } else if (elapsedSeconds < 2592000) {
            count = elapsedSeconds / 604800;
            if (count == 1) {
                return UnityChatPlugin.getLanguage("1_week");
            }
            return count + " " + UnityChatPlugin.getLanguage("n_weeks");
        } else if (elapsedSeconds < 31536000) {
            count = elapsedSeconds / 2592000;
            if (count == 1) {
                return UnityChatPlugin.getLanguage("1_month");
            }
            return count + " " + UnityChatPlugin.getLanguage("n_months");
        } else {
            count = elapsedSeconds / 31536000;
            if (count == 1) {
                return UnityChatPlugin.getLanguage("1_year");
            }
            return count + " " + UnityChatPlugin.getLanguage("n_years");
        }
    }

    /**
     * Formats a count of seconds as [Nd ]HH:MM:SS, with hours shown only from one hour up or when
     * days are present. For example, 75 gives 01:15, 3725 gives 01:02:05 and 90061 gives 1d
     * 01:01:01.
     */
    public static String HumanReadableTime(long seconds) {
        StringBuilder stringBuilder = new StringBuilder();
        long days = seconds / 86400;
        if (days > 0) {
            stringBuilder.append(days);
            stringBuilder.append("d ");
            seconds -= 86400 * days;
        }
        long hours = seconds / 3600;
        if (hours > 0 || days > 0) {
            stringBuilder.append(String.format("%02d:", hours));
            seconds -= hours * 3600;
        }
        long minutes = seconds / 60;
        if (minutes >= 0 || days > 0 || hours > 0) {
            stringBuilder.append(String.format("%02d:", minutes));
            seconds -= minutes * 60;
        }
        stringBuilder.append(String.format("%02d", seconds));
        return stringBuilder.toString();
    }

    /**
     * Finds a child view by its id name, resolved against the view's own context; a name with no
     * matching resource yields id 0.
     */
    public static View getViewByName(View view, String name) {
        Context context = view.getContext();
        return view.findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
    }

    /**
     * Each get*Id helper returns 0 when no resource of that type has the name.
     */
    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getAnimId(Context context, String name) {
        return context.getResources().getIdentifier(name, "anim", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getColorId(Context context, String name) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    public static int getStyleId(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * Looks up the string by name and fills its placeholders from formatArgs, as String.format
     * would.
     */
    public static String getString(Context context, String name, Object... formatArgs) {
        return context.getResources().getString(getStringId(context, name), formatArgs);
    }

    /**
     * Inflates without a parent, so the layout params on the XML root are not applied.
     */
    public static View inflateView(Context context, String layoutName) {
        return LayoutInflater.from(context).inflate(getLayoutId(context, layoutName), null);
    }

    /**
     * Inflates against a parent to get its layout params. attachToRoot decides whether the view is
     * added, and so whether the parent or the view is returned.
     */
    public static View inflateView(ViewGroup parent, String layoutName, boolean attachToRoot) {
        Context context = parent.getContext();
        return LayoutInflater.from(context).inflate(getLayoutId(context, layoutName), parent, attachToRoot);
    }

    /**
     * Fits a size within limits while keeping aspect ratio, maxShortSide bounding the shorter side
     * and maxLongSide the longer; never enlarges. E.g. 400x200 with limits 100 and 300 gives factor 0.5, so
     * 200x100.
     */
    public static int[] scaleWidthAndHeight(int width, int height, int maxShortSide, int maxLongSide) {
        float min = width < height ? width : height;
        float max = width > height ? width : height;
        float scale = 1.0f;
        if (min > maxShortSide || max > maxLongSide) {
            scale = Math.min(maxLongSide / max, maxShortSide / min);
        }
        // Rounding up keeps every positive scaled side at least 1 pixel; for example, 0.3 becomes
        // 1.
        return new int[]{(int) Math.ceil(width * scale), (int) Math.ceil(scale * height)};
    }
}
