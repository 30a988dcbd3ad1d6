/*
 * Static helpers used across the app. One recolors a bitmap by painting a chosen gradient over it
 * while keeping the bitmap's own transparency. One converts density-independent pixels to screen
 * pixels from the system display metrics. One checks whether the device has a connected active
 * network. The methods share no state and can be called in any order.
 */
package com.garvarex.lifecalendar.HelperClasses;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import com.garvarex.lifecalendar.R;

public class AppUtils {
    /**
     * Returns a new ARGB_8888 bitmap the same size as image, and the input bitmap is only read.
     * backgroundColor picks the gradient: codes 11 to 25 each map to one preset, and any other
     * code falls to the default branch, which yields a flat white tint.
     */
    public static Bitmap createGradientBitmap(Context context, Bitmap image, int backgroundColor)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        Bitmap bitmapResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapResult);

        // The source is drawn first so its alpha channel is in the canvas. The SRC_IN rectangle
        // drawn later keeps only that alpha and replaces the color.
        canvas.drawBitmap(image, 0,0, null);

        Paint paint = new Paint();

        LinearGradient gradient;

        switch(backgroundColor)
        {
            // This is the only vertical gradient, running down the horizontal center from top to
            // bottom with three stops. For a 200x100 image it goes from (100,0) to (100,100), so
            // yellow sits at y=0, orange at y=50 and primaryColor at y=100.
            case 11:
                gradient = new LinearGradient(width / 2, 0, width / 2, height, new int[] {ContextCompat.getColor(context, R.color.yellow), ContextCompat.getColor(context, R.color.orange), ContextCompat.getColor(context, R.color.primaryColor)}, new float[] {0, 0.5f, 1}, Shader.TileMode.CLAMP);
                break;
            // Cases 12 to 24 are two-color diagonals from the top-left corner to the bottom-right
            // corner, blending evenly between the two colors along that line.
            case 12:
                gradient = new LinearGradient(0, 0, width, height, ContextCompat.getColor(context, R.color.green), ContextCompat.getColor(context, R.color.blue), Shader.TileMode.CLAMP);
                break;
            case 13:
                gradient = new LinearGradient(0, 0, width, height, ContextCompat.getColor(context, R.color.pink), ContextCompat.getColor(context, R.color.purple), Shader.TileMode.CLAMP);
                break;
            case 14:
                gradient = new LinearGradient(0, 0, width, height, ContextCompat.getColor(context, R.color.blue), ContextCompat.getColor(context, R.color.purple), Shader.TileMode.CLAMP);
                break;
            case 15:
                gradient = new LinearGradient(0, 0, width, height, ContextCompat.getColor(context, R.color.yellow), ContextCompat.getColor(context, R.color.blue), Shader.TileMode.CLAMP);
                break;
            case 16:
                gradient = new LinearGradient(0, 0, width, height, ContextCompat.getColor(context, R.color.purple), ContextCompat.getColor(context, R.color.grey), Shader.TileMode.CLAMP);
                break;
            case 17:
                gradient = new LinearGradient(0, 0, width, height, ContextCompat.getColor(context, R.color.green), ContextCompat.getColor(context, R.color.grey), Shader.TileMode.CLAMP);
                break;
            case 18:
                gradient = new LinearGradient(0, 0, width, height, ContextCompat.getColor(context, R.color.blue), ContextCompat.getColor(context, R.color.grey), Shader.TileMode.CLAMP);
                break;
            case 19:
                gradient = new LinearGradient(0, 0, width, height, ContextCompat.getColor(context, R.color.accent), ContextCompat.getColor(context, R.color.primaryColor), Shader.TileMode.CLAMP);
                break;
            case 20:
                gradient = new LinearGradient(0, 0, width, height, ContextCompat.getColor(context, R.color.grey), ContextCompat.getColor(context, R.color.black), Shader.TileMode.CLAMP);
                break;
            case 21:
                gradient = new LinearGradient(0, 0, width, height, ContextCompat.getColor(context, R.color.pink), ContextCompat.getColor(context, R.color.green), Shader.TileMode.CLAMP);
                break;
            case 22:
                gradient = new LinearGradient(0, 0, width, height, ContextCompat.getColor(context, R.color.pink), ContextCompat.getColor(context, R.color.orange), Shader.TileMode.CLAMP);
                break;
            case 23:
                gradient = new LinearGradient(0, 0, width, height, ContextCompat.getColor(context, R.color.yellow), ContextCompat.getColor(context, R.color.grey), Shader.TileMode.CLAMP);
                break;
            case 24:
                gradient = new LinearGradient(0, 0, width, height, ContextCompat.getColor(context, R.color.yellow), ContextCompat.getColor(context, R.color.green), Shader.TileMode.CLAMP);
                break;
            case 25:
                // This uses the same diagonal as the two-color cases but with three evenly spaced
                // stops, so the middle color falls at the image center.
                gradient = new LinearGradient(0, 0, width, height, new int[] {ContextCompat.getColor(context, R.color.primaryColor), ContextCompat.getColor(context, R.color.yellow), ContextCompat.getColor(context, R.color.blue)}, new float[] {0, 0.5f, 1}, Shader.TileMode.CLAMP);
                break;
            default:
                // Both ends are white, so any unlisted code paints every visible pixel plain
                // white.
                gradient = new LinearGradient(0, 0, width, height, ContextCompat.getColor(context, R.color.white), ContextCompat.getColor(context, R.color.white), Shader.TileMode.CLAMP);
                break;
        }

        paint.setShader(gradient);

        // SRC_IN keeps the destination's alpha and takes the gradient's color, so transparent
        // areas stay transparent and opaque areas become the gradient. Without it the rectangle
        // would cover the whole image.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawRect(0, 0, width, height, paint);

        return bitmapResult;
    }

    /**
     * Scales by densityDpi/160, since 160 dpi is the baseline where 1 dp equals 1 px. At 480 dpi,
     * 16 dp becomes 16 * 3 = 48 px. It reads the system Resources, so it needs no Context.
     */
    public static float dpToPx(float dp){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false both when there is no active network (null info) and when one exists but
        // is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
