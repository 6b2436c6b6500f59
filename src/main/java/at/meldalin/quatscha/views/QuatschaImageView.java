/*
 * Image view that loads images through ImageLoader and draws an optional overlay bitmap on top.
 * Each load increments requestCount and passes it to the request as its state. loadListener
 * applies a response only if its state still equals requestCount, so replies to older requests are
 * dropped, and loadedCount records the last request applied. Responses that arrive off the main
 * thread are reposted through threadHandler, which load requires to be set. onDraw tints the whole
 * view for validation -1 or -2, then places the overlay with computeOverlayRect using the
 * overlayPosition bits and overlayScaling.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ImageLoader;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UGCContentType;
import at.meldalin.quatscha.entities.ImageHolder;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.util.UIUtils;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import uk.co.senab.bitmapcache.CacheableImageView;

public class QuatschaImageView extends CacheableImageView {

    /**
     * When true, onDetachedFromWindow skips the superclass call.
     */
    public boolean keepAttached = false;
    protected Rect overlayRect = null;
    protected Bitmap overlayBitmap;
    private Paint overlayPaint;
    protected int overlayPosition;
    ///2,4,8,16
    protected float overlayScaling;
    /**
     * Read from the max_dynamic_height attribute with no namespace, default -1; when positive,
     * each loaded bitmap sets the layout height.
     */
    private int maxDynamicHeight;
    private ImageView.ScaleType scaleType;
    private Handler threadHandler;
    Object source;
    UGCContentType contentType;
    int contentId;
    /**
     * Volatile because the load listener compares it from whatever thread delivers the response.
     */
    private volatile int requestCount = 0;
    private int rotateCount;
    int initialHeight, initialWidth;
    private volatile int loadedCount = 0;
    private int imageFitType;
    private int ageRating = 0;
    protected int validation;
    ResponseListener loadListener = new ResponseListener() {
        @Override
        public void onResponse(final ResponseEvent event) {
            // The state is the request number handed out in load. Example: two loads in a row
            // leave requestCount at 2, so a late reply with state 1 is ignored.
            final int state = (Integer) event.getState();
            if (state == requestCount) {
                // Compares thread ids to detect the main thread; there the view is updated
                // directly.
                if (Looper.getMainLooper().getThread().getId()==Thread.currentThread().getId()) {
                    loadedCount = state;

                    if (event.isError()) {
                        // A failed load shows a placeholder drawable for live video and clears the
                        // image for any other type.
                        if (contentType == UGCContentType.LiveVideo) {
                            setScaleType(ScaleType.FIT_CENTER);
                            setImageResource(R.drawable.videorender);
                        } else {
                            setImageBitmap(null);
                        }
                    } else {
                        CacheableBitmapDrawable ob = ((ImageHolder) event.getData()).getBitmapEntry();
                        setImageDrawable(ob);
                        if (maxDynamicHeight > 0) {
                            ViewGroup.LayoutParams lParams = getLayoutParams();
                            if (lParams != null) {

                                // New height is bitmap height plus vertical padding; for example,
                                // a 200 px bitmap with 8 px top and bottom padding gives 216.
                                lParams.height = ob.getBitmap().getHeight() + getPaddingBottom() + getPaddingTop();
                                setLayoutParams(lParams);
                            }
                        }
                    }
                } else if (threadHandler != null) {
                    // Off the main thread the update is posted to threadHandler, and the request
                    // number is checked again when it runs, since a newer load may start in
                    // between. If threadHandler is null, the response is dropped.
                    threadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (state != requestCount) {
                                return;
                            }
                            loadedCount = state;
                            if (event.isError()) {
                                if (contentType == UGCContentType.LiveVideo) {
                                    setScaleType(ScaleType.FIT_CENTER);
                                    setImageResource(R.drawable.videorender);
                                } else {
                                    setImageBitmap(null);
                                }

                            } else {
                                CacheableBitmapDrawable ob = ((ImageHolder) event.getData()).getBitmapEntry();
                                setImageDrawable(ob);
                                if (maxDynamicHeight > 0) {
                                    ViewGroup.LayoutParams lParams = getLayoutParams();
                                    if (lParams != null && ob!=null) {
                                        lParams.height = ob.getBitmap().getHeight() + getPaddingBottom() + getPaddingTop();
                                        setLayoutParams(lParams);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    public QuatschaImageView(Context context) {
        this(context, null, null);
    }


    public QuatschaImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, null);
    }

    public QuatschaImageView(Context context, Handler helper) {
        this(context, null, helper);
    }

    public QuatschaImageView(Context context, AttributeSet attrs, Handler helper) {
        this(context, attrs, 0, helper);
    }


    /**
     * Calls only the superclass, so the defaults set in the four-argument constructor are not
     * applied here and these fields keep their zero values.
     */
    public QuatschaImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Defaults: fit type 1 (center crop in setImageDrawable), overlay position 1 (centred),
     * overlay width a quarter of the view width, and a 128 by 128 initial request size.
     */
    public QuatschaImageView(Context context, AttributeSet attrs, int defStyle, Handler helper) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            maxDynamicHeight = attrs.getAttributeIntValue(null, "max_dynamic_height", -1);
        } else {
            maxDynamicHeight = -1;
        }
        imageFitType = 1;
        threadHandler = helper;
        overlayPosition = 1;
        overlayScaling = 0.25f;
        initialHeight = 128;
        initialWidth = 128;
    }

    /**
     * overlayRect covers the whole source bitmap; passing null clears both fields, so onDraw draws
     * no overlay.
     */
    public void setOverlay(Bitmap overlayBitmap) {
        if (overlayBitmap != null) {
            overlayRect = new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
        } else {
            overlayRect = null;
        }
        this.overlayBitmap = overlayBitmap;

    }

    /**
     * If decoding returns null, overlayRect keeps its previous value, but onDraw still skips the
     * overlay because it needs both fields non-null.
     */
    public void setOverlay(int resId) {
        overlayBitmap = BitmapFactory.decodeResource(getResources(), resId);
        if (overlayBitmap != null) {
            overlayRect = new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
        }
    }

    /**
     * Conditions are checked in the order rejected, hidden, preview. validation starts at 1 and
     * becomes -1 or -2 in the first two cases, which makes onDraw tint the view.
     */
    public void setOverlay(UGCContent content) {
        setValidated(1);
        if(content.isRejected()){
            setOverlay(R.drawable.fake_check_verify);
            setValidated(-1);
        }
        else if(content.isHidden()){
            setOverlay(R.drawable.fake_check_denied);
            setValidated(-2);
        }
        else if (content.hasPreview()) {
            setOverlay(R.drawable.play_overlay);
        } else {
            setOverlay((Bitmap)null);
        }
    }

    /**
     * Creates a new Paint on each call; only -1 and -2 give it a colour, and onDraw uses the paint
     * only for those two values.
     */
    public void setValidated(int value){
        validation = value;
        overlayPaint = new Paint();
        if(value==-1){
            overlayPaint.setColor(ContextCompat.getColor(getContext(), R.color.lightgrey_transparent));
        }
        else if(value==-2){
            overlayPaint.setColor(ContextCompat.getColor(getContext(), R.color.red_rejected));
        }
    }

    public int getOverlayPosition() {
        return overlayPosition;
    }

    public void setOverlayPosition(int pos) {
        this.overlayPosition = pos;
    }

    public float getOverlayScaling() {
        return overlayScaling;
    }

    public void setOverlayScaling(float overlayScaling) {
        this.overlayScaling = overlayScaling;
    }

    public void setThreadHandler(Handler threadHandler) {
        this.threadHandler = threadHandler;
    }

    public void clearLoadListener() {
        loadListener = null;
    }

    public void setImageFitType(int type) {
        this.imageFitType = type;
    }

    public void setOScaleType(ScaleType type) {
        this.scaleType = type;
    }

    /**
     * Bumping requestCount makes any pending load reply stale, and loadedCount marks this resource
     * as the current image.
     */
    public void setQuatschaImageResource(int resId) {
        requestCount++;
        loadedCount = requestCount;
        setImageResource(resId);
    }

    public void setRotateCount(int rotateCount) {
        this.rotateCount = rotateCount;
    }

    public void load(final Object source, UGCContentType theType, int contentId) {
        load(source, theType, contentId, false);
    }

    /**
     * A String source is used as a URL and an Integer other than -1 as an id; anything else, null
     * included, clears the image and bumps the counter so pending replies are discarded. The
     * source fields are stored before the threadHandler check, so they are kept even when it
     * throws.
     */
    public void load(final Object source, UGCContentType theType, int contentId, boolean forceLoad, int... permissionType) {
        this.source = source;
        this.contentType = theType;
        this.contentId = contentId;
        if (threadHandler == null) {
            throw new NullPointerException("You must set ThreadHandler first");
        }

        if (source instanceof String || (source instanceof Integer && (Integer) source != -1)) {
            int src = 0;
            String url = null;
            if (source instanceof Integer) {
                src = (Integer) source;
            }
            if (source instanceof String) {
                url = (String) source;
            }

            int permission = 0;
            // An explicit non-zero permission takes precedence, and bit 4 of it adds a crown
            // overlay. Otherwise permission 2 is requested only when all of these hold: not
            // forced, age rating 0 or 2, a type-3 server, the session user's profile bits equal
            // 131072, and the content id differs from the session user's id.
            if (permissionType.length > 0 && permissionType[0] != 0) {
                permission = permissionType[0];
                if((permission & 4) != 0){
                    setOverlay(R.drawable.ic_crown_trans);
                }
            } else if (!forceLoad && (ageRating == 2 || ageRating == 0) && SessionManager.getInstance().isType3Server() && SessionManager.getInstance()
                    .getUser()!=null && SessionManager.getInstance().getUser().getProfileTypeBits()== 131072 && SessionManager.getInstance().getUser()!=null && SessionManager.getInstance().getUser().getUserId()!=contentId)
            {
                permission = 2;
            }
            // Pre-increment, so the state passed with the request equals the new requestCount that
            // the listener compares against.
            ImageLoader.loadImage(src, loadListener, ++requestCount, theType, imageFitType, initialWidth, initialHeight, contentId, url, rotateCount, permission, SessionManager.getInstance().getServerId());
            if (loadedCount != requestCount) {
            }
        } else {
            setImageBitmap(null);
            requestCount++;
            loadedCount = requestCount;
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (scaleType != null) {
            setScaleType(scaleType);
        } else {
            setScaleType(imageFitType == 1 ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {


            // Any exception while drawing is logged and the stored source is loaded again, with
            // forceLoad false and no permission.
            super.onDraw(canvas);
            if (overlayBitmap != null && overlayRect != null) {
                if(validation==-1){
                    canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
                }
                else if(validation==-2){
                    canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
                }
                Rect computedRect = computeOverlayRect(overlayRect);

                canvas.drawBitmap(overlayBitmap, overlayRect, computedRect, null);
            }
        } catch (Exception e) {
            AppLog.info("NO IMAGE!!!!" + getDrawingCache());
            try {
                load(source, contentType, contentId);
            } catch (Exception e2) {
                AppLog.error("ondraw", e2);
            }
        }
    }

    public void setInitialHeight(int initialHeight) {
        this.initialHeight = initialHeight;
    }

    public void setInitialWidth(int initialWidth) {
        this.initialWidth = initialWidth;
    }

    public void setAgeRating(int rating) {
        this.ageRating = rating;
    }

    /**
     * Example: a width of 400 and scaling 0.25 give 100, capped at the overlay bitmap's width, and
     * the source rect is scaled to that width. Bit 0x10 places the overlay at the bottom and 0x08
     * at the top, each 5 px from the edge; otherwise it is centred vertically. Bit 0x02 or 0x04
     * places it 5 px from the right edge; otherwise it is centred horizontally.
     */
    protected Rect computeOverlayRect(final Rect defaultRect) {
        int dimension = (int) (getWidth() * overlayScaling);
        dimension = Math.min(dimension, overlayBitmap.getWidth());
        Rect rekt = UIUtils.scaleRect(defaultRect, dimension, UIUtils.ProportionalScaleType.BY_WIDTH);
        int rowPosition = 0, columnPosition = 0;
        if ((overlayPosition & 0x10) == 0x10) {
            rowPosition = getHeight() - rekt.height() - 5;
        } else if ((overlayPosition & 0x08) == 0x08) {
            rowPosition = 5;
        } else {
            rowPosition = (getHeight() - rekt.height()) / 2;
        }
        if ((overlayPosition & 0x02) == 0x02) {
            columnPosition = getWidth() - rekt.width() - 5;
        } else if ((overlayPosition & 0x04) == 0x04) {
            columnPosition = getWidth() - rekt.width() - 5;
        } else {
            columnPosition = (getWidth() - rekt.width()) / 2;
        }
        // Shifts the scaled rectangle by the computed column and row offsets.
        rekt.left = rekt.left + columnPosition;
        rekt.right = rekt.right + columnPosition;
        rekt.top = rekt.top + rowPosition;
        rekt.bottom = rekt.bottom + rowPosition;
        return rekt;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!keepAttached) {
            super.onDetachedFromWindow();
        }
    }
}
