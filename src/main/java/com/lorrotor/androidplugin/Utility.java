package com.lorrotor.androidplugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Utility {
    /**
     * Turns a past epoch-millisecond time into localized relative text. Ages are truncated to
     * whole units, e.g. 7,200 s gives "2 " plus the n_hours text, and a count of 1 uses the
     * singular key.
     */
    public static String getTimeString(long j) {
        long currentTimeMillis = (System.currentTimeMillis() - j) / 1000;
        // Ten seconds or less, including times in the future, reads as just now.
        if (currentTimeMillis <= 10) {
            return UnityChatPlugin.getLanguage("just_now");
        }
        StringBuilder stringBuilder;
        long j2;
        if (currentTimeMillis < 60) {
            stringBuilder = new StringBuilder(String.valueOf(currentTimeMillis));
            stringBuilder.append(" ");
            stringBuilder.append(UnityChatPlugin.getLanguage("n_secs"));
            return stringBuilder.toString();
        } else if (currentTimeMillis < 3600) {
            j2 = currentTimeMillis / 60;
            if (j2 == 1) {
                return UnityChatPlugin.getLanguage("1_minute");
            }
            stringBuilder = new StringBuilder(String.valueOf(j2));
            stringBuilder.append(" ");
            stringBuilder.append(UnityChatPlugin.getLanguage("n_minutes"));
            return stringBuilder.toString();
        } else if (currentTimeMillis < 86400) {
            j2 = currentTimeMillis / 3600;
            if (j2 == 1) {
                return UnityChatPlugin.getLanguage("1_hour");
            }
            stringBuilder = new StringBuilder(String.valueOf(j2));
            stringBuilder.append(" ");
            stringBuilder.append(UnityChatPlugin.getLanguage("n_hours"));
            return stringBuilder.toString();
        } else if (currentTimeMillis < 604800) {
            j2 = currentTimeMillis / 86400;
            if (j2 == 1) {
                return UnityChatPlugin.getLanguage("1_day");
            }
            stringBuilder = new StringBuilder(String.valueOf(j2));
            stringBuilder.append(" ");
            stringBuilder.append(UnityChatPlugin.getLanguage("n_days"));
            return stringBuilder.toString();
        } else if (currentTimeMillis < 2592000) {
            j2 = currentTimeMillis / 604800;
            if (j2 == 1) {
                return UnityChatPlugin.getLanguage("1_week");
            }
            stringBuilder = new StringBuilder(String.valueOf(j2));
            stringBuilder.append(" ");
            stringBuilder.append(UnityChatPlugin.getLanguage("n_weeks"));
            return stringBuilder.toString();
        } else if (currentTimeMillis < 31536000) {
            j2 = currentTimeMillis / 2592000;
            if (j2 == 1) {
                return UnityChatPlugin.getLanguage("1_month");
            }
            stringBuilder = new StringBuilder(String.valueOf(j2));
            stringBuilder.append(" ");
            stringBuilder.append(UnityChatPlugin.getLanguage("n_months"));
            return stringBuilder.toString();
        } else {
            j2 = currentTimeMillis / 31536000;
            if (j2 == 1) {
                return UnityChatPlugin.getLanguage("1_year");
            }
            stringBuilder = new StringBuilder(String.valueOf(j2));
            stringBuilder.append(" ");
            stringBuilder.append(UnityChatPlugin.getLanguage("n_years"));
            return stringBuilder.toString();
        }
    }

    /**
     * Formats seconds as days followed by zero-padded clock fields, e.g. 90,061 gives "1d
     * 01:01:01" and 65 gives "01:05". Hours appear only when nonzero or when days are present.
     */
    public static String HumanReadableTime(long j) {
        StringBuilder stringBuilder = new StringBuilder();
        long j2 = j / 86400;
        if (j2 > 0) {
            stringBuilder.append(j2);
            stringBuilder.append("d ");
            j -= 86400 * j2;
        }
        long j3 = j / 3600;
        if (j3 > 0 || j2 > 0) {
            stringBuilder.append(String.format("%02d:", new Object[]{Long.valueOf(j3)}));
            j -= j3 * 3600;
        }
        long j4 = j / 60;
        if (j4 >= 0 || j2 > 0 || j3 > 0) {
            stringBuilder.append(String.format("%02d:", new Object[]{Long.valueOf(j4)}));
            j -= j4 * 60;
        }
        stringBuilder.append(String.format("%02d", new Object[]{Long.valueOf(j)}));
        return stringBuilder.toString();
    }

    public static View getViewByName(View view, String str) {
        Context context = view.getContext();
        return view.findViewById(context.getResources().getIdentifier(str, "id", context.getPackageName()));
    }

    /**
     * These name lookups return 0 when no resource of that name and type exists in the app
     * package.
     */
    public static int getLayoutId(Context context, String str) {
        return context.getResources().getIdentifier(str, "layout", context.getPackageName());
    }

    public static int getDrawableId(Context context, String str) {
        return context.getResources().getIdentifier(str, "drawable", context.getPackageName());
    }

    public static int getAnimId(Context context, String str) {
        return context.getResources().getIdentifier(str, "anim", context.getPackageName());
    }

    public static int getId(Context context, String str) {
        return context.getResources().getIdentifier(str, "id", context.getPackageName());
    }

    public static int getColorId(Context context, String str) {
        return context.getResources().getIdentifier(str, "color", context.getPackageName());
    }

    public static int getStyleId(Context context, String str) {
        return context.getResources().getIdentifier(str, "style", context.getPackageName());
    }

    public static int getStringId(Context context, String str) {
        return context.getResources().getIdentifier(str, "string", context.getPackageName());
    }

    public static String getString(Context context, String str, Object... objArr) {
        return context.getResources().getString(getStringId(context, str), objArr);
    }

    public static View inflateView(Context context, String str) {
        // Inflated without a parent, so the root's layout params are not applied.
        return LayoutInflater.from(context).inflate(getLayoutId(context, str), null);
    }

    public static View inflateView(ViewGroup viewGroup, String str, boolean z) {
        Context context = viewGroup.getContext();
        return LayoutInflater.from(context).inflate(getLayoutId(context, str), viewGroup, z);
    }

    /**
     * Fits a size within limits while keeping aspect ratio, i3 bounding the shorter side and i4
     * the longer; never enlarges. E.g. 400x200 with limits 100 and 300 gives factor 0.5, so
     * 200x100.
     */
    public static int[] scaleWidthAndHeight(int i, int i2, int i3, int i4) {
        float min = (float) (i < i2 ? i : i2);
        float max = (float) (i > i2 ? i : i2);
        float f = 1.0f;
        if (min > ((float) i3) || max > ((float) i4)) {
            f = Math.min(((float) i4) / max, ((float) i3) / min);
        }
        return new int[]{(int) Math.ceil((double) (((float) i) * f)), (int) Math.ceil((double) (f * ((float) i2)))};
    }
}
