/*
 * Small view helpers: circular images drawn into an ImageView, a random opaque colour, and padding
 * kept or changed around background changes. Both circle methods paint through drawCircle, one
 * with the image as a shader and one with a solid colour.
 */
package io.garvilin.android.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.util.Random;

public class ViewUtil {

    /**
     * Redraws the image of the view as a circle
     */
    public static void drawCircleBitmap(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Renders the drawable at its intrinsic size, so it needs a positive one: a drawable
        // reporting -1 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(canvas);

        Paint paint = new Paint();
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        drawCircle(view, paint, bitmap.getWidth(), bitmap.getHeight());
    }

    public static void drawCircleColorBitmap(ImageView view, Integer color, int width, int height) {
        Paint paint = new Paint();
        paint.setColor(color);
        drawCircle(view, paint, width, height);
    }

    private static void drawCircle(ImageView view, Paint paint, int width, int height) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        paint.setAntiAlias(true);
        // The diameter is the shorter side, centred. For example, 100x60 gives radius 30 at (50,
        // 30), and the rest stays transparent.
        new Canvas(output).drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        view.setImageBitmap(output);
    }

    public static int generateRandomColor() {
        // nextInt(0x1000000) supplies the 24 RGB bits and the OR sets full alpha, so the colour is
        // always opaque.
        return 0xFF000000 | new Random().nextInt(0x1000000);
    }

    public static void setBackgroundAndKeepPadding(View view, int resId) {
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        // A new background can bring its own padding, so the saved values are put back afterwards.
        view.setBackgroundResource(resId);
        view.setPadding(left, top, right, bottom);
    }

    /**
     * Sets the padding of one side: 1001 left, 1002 top, 1003 right, 1004 bottom
     */
    public static void setPadding(View view, int side, int padding) {
        int[] sides = {view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
        // side must be 1001 to 1004; for example, 1003 maps to index 2, the right padding, and
        // other values throw ArrayIndexOutOfBoundsException.
        sides[side - 1001] = padding;
        view.setPadding(sides[0], sides[1], sides[2], sides[3]);
    }
}
