/*
 * Wraps every image and background given to the view in a RoundedDrawable and pushes the view's
 * corner radius, border width, border colors, scale type and oval flag into it. The view keeps the
 * requested scale type itself and gives the base class FIT_XY for every type but MATRIX, while the
 * real type goes to the drawable. Each setter that changes a rounding value calls updateForeground
 * and updateBackground, which walk into the layers of a LayerDrawable. The background gets zero
 * radius and zero border unless roundBackground is set.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;

import at.meldalin.flirtchat.tr.R;

public class RoundedImageView extends QuatschaImageView {
    /**
     * Maps the integer read from styled attribute 0 to a scale type by position, so 6 selects
     * CENTER_CROP; values must stay within 0 to 7.
     */
    private static final ScaleType[] scaleTypes = {ScaleType.MATRIX, ScaleType.FIT_XY,
            ScaleType.FIT_START, ScaleType.FIT_CENTER, ScaleType.FIT_END, ScaleType.CENTER,
            ScaleType.CENTER_CROP, ScaleType.CENTER_INSIDE};
    private int borderWidth = 0;
    private int cornerRadius = 0;
    /**
     * Scale type requested by callers; the base class only ever holds FIT_XY or MATRIX.
     */
    private ScaleType scaleType2;
    /**
     * Black is also what any null color list is replaced with.
     */
    private ColorStateList borderColors = ColorStateList.valueOf(Color.BLACK);
    private boolean oval = false;
    private boolean roundBackground = false;
    private Drawable foregroundDrawable;
    private Drawable backgroundDrawable;
    /**
     * Last resource id loaded, so setImageResource can skip a repeated id; the other image setters
     * reset it to 0 so that id loads again later.
     */
    private int imageResId;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);

        // -1 when the attribute is absent, which leads to the FIT_CENTER branch.
        int index = a.getInt(0, -1);
        if (index >= 0) {
            setScaleType(scaleTypes[index]);
        } else {
            // default to fitCenter
            setScaleType(ScaleType.FIT_CENTER);
        }

        // Read as -1 when unset, then clamped to 0 below.
        cornerRadius = a.getDimensionPixelSize(3, -1);
        borderWidth = a.getDimensionPixelSize(2, -1);

        // don't allow negative values for radius and border
        if (cornerRadius < 0) {
            cornerRadius = 0;
        }
        if (borderWidth < 0) {
            borderWidth = 0;
        }

        borderColors = a.getColorStateList(1);
        if (borderColors == null) {
            borderColors = ColorStateList.valueOf(Color.BLACK);
        }

        roundBackground = a.getBoolean(5, false);
        oval = a.getBoolean(4, false);

        // Pushes the values just read into any drawables already wrapped during base construction;
        // those were wrapped before radius and border were known.
        updateForeground();
        updateBackground();

        // The TypedArray is recycled only after every value has been read.
        a.recycle();
    }

    @Override
    public ScaleType getScaleType() {
        // Returns the requested type, not the FIT_XY handed to the base class.
        return scaleType2;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType == null) {
            throw new NullPointerException();
        }

        // Reapplies and redraws only on a real change.
        if (this.scaleType2 != scaleType) {
            this.scaleType2 = scaleType;

            switch (scaleType) {
                case CENTER:
                case CENTER_CROP:
                case CENTER_INSIDE:
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                case FIT_XY:
                    // The base class stretches the drawable over the view bounds, and the
                    // RoundedDrawable does the actual scaling with the real type through
                    // applyRoundingParams.
                    super.setScaleType(ScaleType.FIT_XY);
                    break;
                default:
                    super.setScaleType(scaleType);

                    break;
            }

            updateForeground();
            updateBackground();
            invalidate();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Clears the stored id so a later setImageResource with the previous id is not skipped.
        imageResId = 0;
        foregroundDrawable = RoundedDrawable.fromDrawable(drawable);
        updateForeground();
        super.setImageDrawable(foregroundDrawable);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        imageResId = 0;
        foregroundDrawable = RoundedDrawable.fromBitmap(bitmap);
        updateForeground();
        super.setImageDrawable(foregroundDrawable);
    }

    @Override
    public void setImageResource(int resId) {
        // Setting the same id again does nothing.
        if (imageResId != resId) {
            imageResId = resId;
            foregroundDrawable = loadResourceDrawable();
            updateForeground();
            super.setImageDrawable(foregroundDrawable);
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        // The base class resolves the URI first; its resulting drawable is then wrapped through
        // setImageDrawable, which also clears imageResId.
        super.setImageURI(uri);
        setImageDrawable(getDrawable());
    }

    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable background) {
        // Rounding is applied before the drawable reaches the base class.
        backgroundDrawable = RoundedDrawable.fromDrawable(background);
        updateBackground();
        super.setBackgroundDrawable(backgroundDrawable);
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Values are stored as given; only the constructor clamps negatives to 0.
     */
    public void setCornerRadius(int radius) {
        if (cornerRadius != radius) {
            cornerRadius = radius;
            updateForeground();
            updateBackground();
        }
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int width) {
        if (borderWidth != width) {
            borderWidth = width;
            updateForeground();
            updateBackground();
            invalidate();
        }
    }

    public int getBorderColor() {
        return borderColors.getDefaultColor();
    }

    public void setBorderColor(int color) {
        setBorderColors(ColorStateList.valueOf(color));
    }

    public ColorStateList getBorderColors() {
        return borderColors;
    }

    public void setBorderColors(ColorStateList colors) {
        // Passing null while the current list is not null counts as a change and stores black.
        if (!borderColors.equals(colors)) {
            borderColors = (colors == null) ? ColorStateList.valueOf(Color.BLACK) : colors;
            updateForeground();
            updateBackground();
            // Only a visible border needs a redraw.
            if (borderWidth > 0) {
                invalidate();
            }
        }
    }

    /**
     * No change check: every call reapplies the values and redraws.
     */
    public void setOval(boolean oval) {
        this.oval = oval;
        updateForeground();
        updateBackground();
        invalidate();
    }

    /**
     * Only the background depends on this flag, so the foreground is left alone.
     */
    public void setRoundBackground(boolean roundBackground) {
        if (this.roundBackground != roundBackground) {
            this.roundBackground = roundBackground;
            updateBackground();
            invalidate();
        }
    }

    @Override
    protected void drawableStateChanged() {
        // Redraws on every state change, such as pressed or focused.
        super.drawableStateChanged();
        invalidate();
    }

    /**
     * Returns null only when resources are unavailable; a lookup failure is logged, the id is set
     * to 0 and the null result still goes through fromDrawable.
     */
    private Drawable loadResourceDrawable() {
        Drawable drawable = null;

        Resources rsrc = getResources();
        if (rsrc != null) {
            if (imageResId != 0) {
                try {
                    drawable = rsrc.getDrawable(imageResId);
                } catch (Exception e) {
                    Log.w("RoundedImageView", "Unable to find resource: " + imageResId, e);
                    // Don't try again.
                    imageResId = 0;
                }
            }
            drawable = RoundedDrawable.fromDrawable(drawable);
        }

        return drawable;
    }

    private void updateForeground() {
        applyRoundingParams(foregroundDrawable, false);
    }

    private void updateBackground() {
        applyRoundingParams(backgroundDrawable, true);
    }

    /**
     * Drawables that are neither RoundedDrawable nor LayerDrawable are left unchanged.
     */
    private void applyRoundingParams(Drawable drawable, boolean background) {
        if (drawable == null) {
            return;
        }

        // For example, with cornerRadius 12 and roundBackground false, the image gets radius 12
        // while the background gets 0 and no border.
        if (drawable instanceof RoundedDrawable) {
            ((RoundedDrawable) drawable)
                    .setScaleType(scaleType2)
                    .setCornerRadius((background && !roundBackground) ? 0.0f : cornerRadius)
                    .setBorderWidth((background && !roundBackground) ? 0 : borderWidth)
                    .setBorderColors(borderColors)
                    .setOval(oval);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) drawable;
            // Each layer is handled by the same method, so nested layer drawables are reached too.
            for (int i = 0, layers = ld.getNumberOfLayers(); i < layers; i++) {
                applyRoundingParams(ld.getDrawable(i), background);
            }
        }
    }
}
