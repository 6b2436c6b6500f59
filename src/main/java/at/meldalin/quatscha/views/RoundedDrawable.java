/*
 * Renders a bitmap as a rounded rectangle or oval by filling the shape with a clamped
 * BitmapShader, with an optional stroked border whose color follows the drawable state. The static
 * factories turn a bitmap or another drawable into this type. Every bounds change, and every
 * change of scale type, runs updateShaderMatrix, which sets borderRect and the shader matrix. draw
 * then fills drawableRect, a copy of borderRect, and strokes borderRect, so image and border share
 * one shape. Corner radius and the oval flag are read only in draw.
 */
package at.meldalin.quatscha.views;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.widget.ImageView.ScaleType;

/**
 * Draws a bitmap through a shader with rounded corners (or as an oval) and an optional border. The
 * scale type is applied here, because RoundedImageView hands the base view FIT_XY.
 */
public class RoundedDrawable extends Drawable {

    /**
     * Copy of the drawable's bounds, stored for updateShaderMatrix.
     */
    private final RectF bounds = new RectF();
    /**
     * Area the image fills; only ever set as a copy of borderRect.
     */
    private final RectF drawableRect = new RectF();
    /**
     * The bitmap's own pixel area with origin 0,0, the source rectangle of every setRectToRect
     * mapping.
     */
    private final RectF bitmapRect = new RectF();
    /**
     * Rectangle the border stroke is centered on: the bounds or the scaled image area, inset by
     * half the border width.
     */
    private final RectF borderRect = new RectF();
    /**
     * Maps bitmap pixels to drawable coordinates; installed as the shader's local matrix, so the
     * shape stays fixed while the image moves inside it.
     */
    private final Matrix shaderMatrix = new Matrix();
    private final Paint bitmapPaint;
    private final Paint borderPaint;
    /**
     * Fixed at construction and also reported as the intrinsic size.
     */
    private final int bitmapWidth;
    private final int bitmapHeight;

    private float cornerRadius = 0;
    private boolean oval = false;
    private int borderWidth = 0;
    private ColorStateList borderColors = ColorStateList.valueOf(Color.BLACK);
    private ScaleType scaleType = ScaleType.FIT_CENTER;

    public RoundedDrawable(Bitmap bitmap) {
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        bitmapRect.set(0, 0, bitmapWidth, bitmapHeight);

        bitmapPaint = new Paint();
        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setAntiAlias(true);
        // CLAMP repeats the edge pixels wherever the shape reaches past the scaled bitmap, as with
        // CENTER and a small bitmap.
        bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        // The border starts black with stroke width 0 until the setters change it.
        borderPaint.setColor(borderColors.getColorForState(getState(), Color.BLACK));
        borderPaint.setStrokeWidth(borderWidth);
    }

    /**
     * @return null for a null bitmap
     */
    public static RoundedDrawable fromBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            return new RoundedDrawable(bitmap);
        }
        return null;
    }

    /**
     * Wraps a drawable. A RoundedDrawable is returned as it is, the layers of a LayerDrawable are
     * wrapped one by one, and any other drawable is rendered into a bitmap. A drawable that gives
     * no bitmap (no size) is returned unchanged.
     */
    public static Drawable fromDrawable(Drawable drawable) {
        // An already rounded drawable passes through, so wrapping the result again returns it
        // unchanged.
        if (drawable == null || drawable instanceof RoundedDrawable) {
            return drawable;
        }

        if (drawable instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) drawable;
            int num = ld.getNumberOfLayers();
            for (int i = 0; i < num; i++) {
                Drawable d = ld.getDrawable(i);
                // Each layer is replaced in place by its wrapped form, found by its layer id; the
                // recursion also handles nested LayerDrawables, and the same LayerDrawable object
                // is returned.
                ld.setDrawableByLayerId(ld.getId(i), fromDrawable(d));
            }
            return ld;
        }

        Bitmap bm = drawableToBitmap(drawable);
        if (bm != null) {
            return new RoundedDrawable(bm);
        }
        return drawable;
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's bitmap is used directly, without rendering.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // A drawable without an intrinsic size, such as a plain color, cannot be rendered at a
        // fixed size, so null tells fromDrawable to keep the original.
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // This sets the bounds of the drawable that was passed in, so it fills the whole new
            // bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            // A failure that throws an Exception is logged and then treated like a drawable
            // without a size.
            Log.w("RoundedDrawable", "Failed to create bitmap from drawable", e);
            return null;
        }
    }

    @Override
    public boolean isStateful() {
        // Only the border color can vary with state; the image paint has no state.
        return borderColors.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // A state with no entry in the list yields 0, which is fully transparent, so the border
        // vanishes.
        int newColor = borderColors.getColorForState(state, 0);
        if (borderPaint.getColor() != newColor) {
            borderPaint.setColor(newColor);
            // Returning true tells the framework the drawable changed and needs a redraw.
            return true;
        }
        return super.onStateChange(state);
    }

    /**
     * Every case insets by half the border width because a stroke is centered on its path; e.g.
     * 100x100 bounds with border 4 give borderRect 2,2 to 98,98, so the stroke covers 0 to 4 and
     * 96 to 100.
     */
    private void updateShaderMatrix() {
        float scale;
        float dx;
        float dy;

        switch (scaleType) {
            case CENTER:
                borderRect.set(bounds);
                borderRect.inset(borderWidth / 2f, borderWidth / 2f);

                shaderMatrix.reset();
                // No scaling, and the translation is rounded to whole pixels: a 60x40 bitmap in a
                // 96x96 borderRect moves by (int)(18+0.5)=18 and (int)(28+0.5)=28.
                shaderMatrix.setTranslate((int) ((borderRect.width() - bitmapWidth) * 0.5f + 0.5f),
                        (int) ((borderRect.height() - bitmapHeight) * 0.5f + 0.5f));
                break;

            case CENTER_CROP:
                borderRect.set(bounds);
                borderRect.inset(borderWidth / 2f, borderWidth / 2f);

                shaderMatrix.reset();
                dx = 0;
                dy = 0;
                // Compares aspect ratios by cross-multiplying. A relatively wider bitmap is scaled
                // to the height and centered horizontally, cropping its sides; otherwise it is
                // scaled to the width and cropped top and bottom.
                if (bitmapWidth * borderRect.height() > borderRect.width() * bitmapHeight) {
                    scale = borderRect.height() / (float) bitmapHeight;
                    dx = (borderRect.width() - bitmapWidth * scale) * 0.5f;
                } else {
                    scale = borderRect.width() / (float) bitmapWidth;
                    dy = (borderRect.height() - bitmapHeight * scale) * 0.5f;
                }
                shaderMatrix.setScale(scale, scale);
                // E.g. a 300x100 bitmap in a 96x96 borderRect with border 4: scale 0.96, dx
                // (96-288)/2=-96, (int)(-95.5) truncates to -95, plus the inset 2 gives -93.
                shaderMatrix.postTranslate((int) (dx + 0.5f) + borderWidth / 2f, (int) (dy + 0.5f) + borderWidth / 2f);
                break;

            case CENTER_INSIDE:
                shaderMatrix.reset();
                // A bitmap that fits keeps scale 1; a larger one shrinks by the smaller of the two
                // ratios so both sides fit, and no bitmap is ever enlarged.
                if (bitmapWidth <= bounds.width() && bitmapHeight <= bounds.height()) {
                    scale = 1.0f;
                } else {
                    scale = Math.min(bounds.width() / (float) bitmapWidth, bounds.height() / (float) bitmapHeight);
                }
                dx = (int) ((bounds.width() - bitmapWidth * scale) * 0.5f + 0.5f);
                dy = (int) ((bounds.height() - bitmapHeight * scale) * 0.5f + 0.5f);
                shaderMatrix.setScale(scale, scale);
                shaderMatrix.postTranslate(dx, dy);

                // The border hugs the scaled image, not the bounds: the image rect is mapped,
                // inset, and the shader refitted to it. E.g. 200x100 in 100x100 bounds: scale 0.5,
                // dy 25, image 0,25 to 100,75, and with border 4 borderRect is 2,27 to 98,73.
                borderRect.set(bitmapRect);
                shaderMatrix.mapRect(borderRect);
                borderRect.inset(borderWidth / 2f, borderWidth / 2f);
                shaderMatrix.setRectToRect(bitmapRect, borderRect, Matrix.ScaleToFit.FILL);
                break;

            case FIT_END:
                borderRect.set(bitmapRect);
                // As in FIT_START and FIT_CENTER, the scaled image rect is found first and inset;
                // the FILL mapping then squeezes the bitmap into that inset rect, which changes
                // its aspect slightly when a border is set.
                shaderMatrix.setRectToRect(bitmapRect, bounds, Matrix.ScaleToFit.END);
                shaderMatrix.mapRect(borderRect);
                borderRect.inset(borderWidth / 2f, borderWidth / 2f);
                shaderMatrix.setRectToRect(bitmapRect, borderRect, Matrix.ScaleToFit.FILL);
                break;

            case FIT_START:
                borderRect.set(bitmapRect);
                shaderMatrix.setRectToRect(bitmapRect, bounds, Matrix.ScaleToFit.START);
                shaderMatrix.mapRect(borderRect);
                borderRect.inset(borderWidth / 2f, borderWidth / 2f);
                shaderMatrix.setRectToRect(bitmapRect, borderRect, Matrix.ScaleToFit.FILL);
                break;

            case FIT_XY:
                borderRect.set(bounds);
                borderRect.inset(borderWidth / 2f, borderWidth / 2f);
                shaderMatrix.reset();
                // Stretches the bitmap to the inset bounds, ignoring its aspect ratio.
                shaderMatrix.setRectToRect(bitmapRect, borderRect, Matrix.ScaleToFit.FILL);
                break;

            case FIT_CENTER:
            // MATRIX also lands here and is drawn like FIT_CENTER.
            default:
                borderRect.set(bitmapRect);
                shaderMatrix.setRectToRect(bitmapRect, bounds, Matrix.ScaleToFit.CENTER);
                shaderMatrix.mapRect(borderRect);
                borderRect.inset(borderWidth / 2f, borderWidth / 2f);
                shaderMatrix.setRectToRect(bitmapRect, borderRect, Matrix.ScaleToFit.FILL);
                break;
        }

        // Image and border share one rectangle, so the fill and the stroke line up.
        drawableRect.set(borderRect);
        // The shader is set once in the constructor, so getShader() returns it here.
        bitmapPaint.getShader().setLocalMatrix(shaderMatrix);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Stored before recomputing, since updateShaderMatrix reads this.bounds.
        this.bounds.set(bounds);
        updateShaderMatrix();
    }

    @Override
    public void draw(Canvas canvas) {
        if (oval) {
            // The image is painted before the border so the stroke lies on top of the image edge.
            if (borderWidth > 0) {
                canvas.drawOval(drawableRect, bitmapPaint);
                canvas.drawOval(borderRect, borderPaint);
            } else {
                canvas.drawOval(drawableRect, bitmapPaint);
            }
        } else {
            if (borderWidth > 0) {
                // In this case a negative radius is clamped to 0 for the image fill.
                canvas.drawRoundRect(drawableRect, Math.max(cornerRadius, 0), Math.max(cornerRadius, 0), bitmapPaint);
                canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
            } else {
                canvas.drawRoundRect(drawableRect, cornerRadius, cornerRadius, bitmapPaint);
            }
        }
    }

    @Override
    public int getOpacity() {
        // Rounded corners and ovals leave transparent pixels, so the drawable is never reported
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Alpha, color filter, dither and bitmap filtering affect only the image paint, not the
     * border; each change requests a redraw.
     */
    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        bitmapPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public void setDither(boolean dither) {
        bitmapPaint.setDither(dither);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        bitmapPaint.setFilterBitmap(filter);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmapHeight;
    }

    /**
     * These setters return this for chaining; none of them calls invalidateSelf, and radius and
     * oval flag take effect at the next draw.
     */
    public RoundedDrawable setCornerRadius(float radius) {
        cornerRadius = radius;
        return this;
    }

    public RoundedDrawable setBorderWidth(int width) {
        // borderWidth also sets the inset in updateShaderMatrix, which is recomputed only on a
        // bounds or scale-type change.
        borderWidth = width;
        borderPaint.setStrokeWidth(borderWidth);
        return this;
    }

    public RoundedDrawable setBorderColors(ColorStateList colors) {
        // A null list becomes a single transparent color, so no border shows; black is the
        // fallback when the current state has no entry.
        borderColors = (colors != null) ? colors : ColorStateList.valueOf(0);
        borderPaint.setColor(borderColors.getColorForState(getState(), Color.BLACK));
        return this;
    }

    public RoundedDrawable setOval(boolean oval) {
        this.oval = oval;
        return this;
    }

    public RoundedDrawable setScaleType(ScaleType scaleType) {
        // Null means FIT_CENTER. The matrix is recomputed only when the type actually changes,
        // using the bounds stored so far, which stay all zero before the first bounds change.
        if (scaleType == null) {
            scaleType = ScaleType.FIT_CENTER;
        }
        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;
            updateShaderMatrix();
        }
        return this;
    }
}
