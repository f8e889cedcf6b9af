/*
 * Draws the view's image clipped to a circle centred in the view whose diameter is the shorter
 * side. The clip path is rebuilt on every draw, so it follows any change in size. On old API
 * levels the constructors switch the view to a software layer first.
 */
package com.taldario.hiup.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is drawn clipped to the largest circle centred in the view.
 */
public class RoundedImageViewFull extends ImageView {
    private final Path circulo = new Path();

    public RoundedImageViewFull(Context context) {
        super(context);
        init();
    }

    public RoundedImageViewFull(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageViewFull(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Hardware drawing clips to a path only from API 18.
        if (Build.VERSION.SDK_INT < 18) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circulo.reset();
        // The radius is half the shorter side: a 200 x 100 view gets a circle of radius 50 centred
        // at (100, 50), so the picture is cut to fit the height.
        circulo.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Saving and restoring the canvas around the parent's draw limits the circular clip to the
        // image, so nothing drawn afterwards on the same canvas is clipped.
        int save = canvas.save();
        canvas.clipPath(circulo);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
