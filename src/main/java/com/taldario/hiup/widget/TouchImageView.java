/*
 * Scales the image with a pinch and moves it with one finger, building both changes into one
 * Matrix. The scale listener and onTouchEvent share that matrix and the running total in escala.
 * The listener limits each step so the total stays between 1 and 5. The last touch point is stored
 * on every down, move and pointer-up, so each move shifts the image only by the distance since the
 * previous event.
 */
package com.taldario.hiup.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms on pinch (1x to 5x around the fingers) and, while zoomed, moves with one
 * finger. It keeps its own scale type until the first pinch.
 */
public class TouchImageView extends ImageView {
    private static final float MIN_ESCALA = 1f;
    private static final float MAX_ESCALA = 5f;

    private final Matrix matriz = new Matrix();
    private float escala = 1f;
    private float ultimoX, ultimoY;
    private ScaleGestureDetector detector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The raw factor is clamped so that escala * fator stays within [1, 5]. With
                // escala 4 and a raw factor of 1.5, the upper bound is 5 / 4 = 1.25, so the total
                // becomes 5. With escala 1.2 and a raw factor of 0.5, the lower bound is about
                // 0.833, so the total becomes 1.
                float fator = Math.max(MIN_ESCALA / escala, Math.min(d.getScaleFactor(), MAX_ESCALA / escala));
                if (getScaleType() != ScaleType.MATRIX) {
                    // start from the picture as the scale type fitted it
                    matriz.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // escala tracks only the scale put into matriz; translations from dragging do not
                // change it.
                escala *= fator;
                // Scaling about the focus point keeps the spot between the fingers fixed on screen
                // while the rest of the image grows or shrinks around it.
                matriz.postScale(fator, fator, d.getFocusX(), d.getFocusY());
                setImageMatrix(matriz);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector gets every event before the switch runs, so isInProgress is current when a
        // move is checked for panning.
        detector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ultimoX = event.getX();
                ultimoY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning needs three things: a zoom above 1x, exactly one finger down and no
                // pinch under way. At 1x, a move only updates the stored point.
                if (escala > MIN_ESCALA && event.getPointerCount() == 1 && !detector.isInProgress()) {
                    matriz.postTranslate(event.getX() - ultimoX, event.getY() - ultimoY);
                    setImageMatrix(matriz);
                }
                // The point is updated even when nothing moved, so a pan that starts after a pinch
                // does not jump by the distance the fingers covered during it.
                ultimoX = event.getX();
                ultimoY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger that stays goes on from where it is
                int fica = event.getActionIndex() == 0 ? 1 : 0;
                // If pointer 0 is lifting, index 1 is read; otherwise index 0 is read.
                ultimoX = event.getX(fica);
                ultimoY = event.getY(fica);
                break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
