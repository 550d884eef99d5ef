/*
 * setCount stores the text and whether to draw it, then invalidates so the host redraws; draw then
 * fills a circle and centres the text on it. The text size is 12 scaled pixels, so it follows the
 * user's font scale.
 */
package spm.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A count drawn on a red circle in the top right corner of its bounds; nothing is drawn for "0".
 */
public class BadgeDrawable extends Drawable {
    private final Paint badgePaint;
    private final Paint textPaint;
    private final Rect textRect = new Rect();
    private String count = "";
    /**
     * Starts false, so nothing is drawn until setCount receives something other than "0".
     */
    private boolean willDraw = false;

    public BadgeDrawable(Context context) {
        float textSize = 12 * context.getResources().getDisplayMetrics().scaledDensity;
        badgePaint = new Paint();
        badgePaint.setColor(Color.RED);
        badgePaint.setAntiAlias(true);
        badgePaint.setStyle(Paint.Style.FILL);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!willDraw)
            return;
        Rect bounds = getBounds();
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;
        // The radius is a quarter of the larger side: for 48 by 48 bounds it is 12, giving a
        // centre at x = 48 - 12 - 1 = 35 and y = 12 - 1 = 11.
        float radius = ((Math.max(width, height) / 2)) / 2;
        float centerX = width - radius - 1;
        float centerY = radius - 1;
        canvas.drawCircle(centerX, centerY, radius, badgePaint);
        textPaint.getTextBounds(count, 0, count.length(), textRect);
        float textHeight = textRect.bottom - textRect.top;
        // Centre alignment places the text horizontally at centerX; adding half its measured
        // height to centerY lowers the baseline so the glyphs sit about the middle of the circle.
        canvas.drawText(count, centerX, centerY + (textHeight / 2f), textPaint);
    }

    public void setCount(String count) {
        this.count = count;
        willDraw = !count.equalsIgnoreCase("0");
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
