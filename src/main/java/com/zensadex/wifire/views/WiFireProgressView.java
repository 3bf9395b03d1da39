/*
 * Draws a circular progress ring with a white-tinted logo bitmap in its middle, and animates the
 * ring toward a target percentage. setProgress stores the target and, on its first accepted call,
 * creates a Handler and posts progressRunnable, which raises animatedProgress by one per tick and
 * invalidates. onDraw sweeps the arc in proportion to animatedProgress, not progress. onMeasure
 * fills arcBounds and logoBounds from the measured size, so it must run before anything useful is
 * drawn. pause and resume toggle whether the arcs are drawn and whether setProgress accepts
 * values.
 */
package com.zensadex.wifire.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;
import android.view.View;

import com.zensadex.wifire.R;

public class WiFireProgressView extends View {

    //colors
    private int progressColor;
    private int progressBackgroundColor;
    Bitmap logoBitmap;

    //progress info
    private int progress = 0;
    /**
     * Percentage the arc currently shows; it is only ever incremented by progressRunnable, so
     * lowering progress later leaves the arc where it is.
     */
    private int animatedProgress = 0;
    private final int minProgress = 0;
    private final int maxProgress = 100;

    protected Paint backgroundPaint;
    protected Paint progressPaint;
    private Paint logoPaint;
    private int centerX, centerY;
    private RectF arcBounds = new RectF();

    private Rect logoBounds = new Rect();

    private int radius = 0;
    /**
     * Stroke width of both arcs, used in pixels exactly as read from the progress_width attribute,
     * with no density scaling.
     */
    private int progressWidth = 15;
    /**
     * Divisor for the logo inset: each side of the logo box sits diameter / 4.66 inside the ring
     * bounds, e.g. a 466 px diameter gives a 100 px inset and a 266 px logo square.
     */
    private final float logoRatio = 4.66f;
    /**
     * Replaced by onMeasure on every measure pass, so this starting value does not reach a normal
     * draw.
     */
    private int logoInset = 120;

    Handler handler;

    /**
     * When set, the progress arcs are hidden and only the logo is drawn.
     */
    boolean paused = false;

    /**
     * raw logo drawable resource
     */
    private int logoResId = R.drawable.wifire_logo_flame;

    public WiFireProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public WiFireProgressView(Context context) {
        super(context);
        initView(context, null);
    }

    private void initView(Context context, AttributeSet attrs) {

        float density = getResources().getDisplayMetrics().density;

        progressColor = ContextCompat.getColor(context, R.color.colorAccentDark);
        progressBackgroundColor = Color.WHITE;

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WiFireProgressView, 0, 0);

            // Each attribute falls back to the default set above when it is absent from the
            // layout.
            progressWidth = typedArray.getInteger(R.styleable.WiFireProgressView_progress_width, progressWidth);
            progress = typedArray.getInteger(R.styleable.WiFireProgressView_progress, progress);
            logoResId = typedArray.getResourceId(R.styleable.WiFireProgressView_image, logoResId);

            progressColor = typedArray.getColor(R.styleable.WiFireProgressView_progress_color, progressColor);
            progressBackgroundColor = typedArray.getColor(R.styleable.WiFireProgressView_progress_background_color, progressBackgroundColor);

            typedArray.recycle();
        }

        // SRC_ATOP paints white only where the logo has pixels, so the logo keeps its shape and
        // transparency but is drawn solid white whatever its own colors.
        ColorFilter colorFilter = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);

        logoPaint = new Paint() {{
            setColorFilter(colorFilter);
        }};

        backgroundPaint = new Paint() {{
            setDither(true);
            setStyle(Paint.Style.STROKE);
            setStrokeCap(Paint.Cap.BUTT);
            setStrokeJoin(Paint.Join.BEVEL);
            setColor(progressBackgroundColor);
            setStrokeWidth(progressWidth);
            setAntiAlias(true);
        }};

        progressPaint = new Paint() {{
            setDither(true);
            setStyle(Paint.Style.STROKE);
            setStrokeCap(Paint.Cap.BUTT);
            setStrokeJoin(Paint.Join.BEVEL);
            setColor(progressColor);
            setStrokeWidth(progressWidth);
            setAntiAlias(true);
        }};

        // The logo is loaded once here; logoResId is not read again, so it fixes the image for the
        // life of the view.
        logoBitmap = loadBitmap(context, logoResId);
        // Routes the starting value through setProgress so that, when it lies in 0..100, the
        // animation loop is already running after construction.
        setProgress(progress);
    }

    public void setProgress(int percentage) {

        // Values outside 0..100, and every value while paused, are dropped without error; e.g.
        // setProgress(120) leaves progress unchanged.
        if (paused || percentage > maxProgress || percentage < minProgress) {
            return;
        }

        progress = percentage;
        // start the animation loop only once
        if (handler == null) {
            // new Handler() binds to the looper of the calling thread, so the first accepted call,
            // normally from the constructor, fixes the thread that runs progressRunnable and its
            // invalidate calls.
            handler = new Handler();
            handler.post(progressRunnable);
        }

    }

    public int getProgress() {
        return progress;
    }

    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Moves at most one percent per tick and redraws only when it moved, so a jump from 0
            // to 60 is drawn over 60 ticks of 15 ms, about 0.9 s.
            if (animatedProgress < progress) {
                animatedProgress++;
                invalidate();
            }
            // Keeps rescheduling every 15 ms until animatedProgress reaches 100, even when
            // progress is lower, and while the view is attached. A full 0 to 100 run takes about
            // 1.5 s. The handler stays non-null afterwards, so setProgress never starts the loop
            // again; only a new attach to a window does.
            if (animatedProgress < maxProgress) {
                handler.postDelayed(this, 15);
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (handler != null) {
            // Removing before posting leaves exactly one copy of the loop queued even if a
            // callback is still pending.
            handler.removeCallbacks(progressRunnable);
            handler.post(progressRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            // Stops the ticks so nothing invalidates the view while it is detached.
            handler.removeCallbacks(progressRunnable);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (!paused) {
            //Draw the background of the progress bar
            canvas.drawArc(arcBounds, 270, 360, false, backgroundPaint);
            //Draw the progress arc itself
            canvas.drawArc(arcBounds, 270, 360 * (animatedProgress / 100f), false, progressPaint);

        }

        //lastly draw the icon for the current progress
        canvas.drawBitmap(logoBitmap, null, logoBounds, logoPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int diameter = Math.min(width, height);
        centerX = (int) (width * 0.5f);
        centerY = (int) (height * 0.5f);

        // Only the left padding is subtracted, which leaves half of it on each side of the ring.
        // Example: width 300, height 400, padding 20 gives diameter 280, radius 140, top 200 - 140
        // = 60, left 150 - 140 = 10.
        diameter = diameter - getPaddingLeft();
        radius = diameter / 2;
        float arcBoundsTop = (height / 2) - (diameter / 2);
        float arcBoundsLeft = (width / 2) - (diameter / 2);

        // The stroke is centered on this oval, so half of progressWidth lies outside it; the ring
        // stays inside the view only when the left padding is at least the stroke width.
        arcBounds.set(arcBoundsLeft, arcBoundsTop, arcBoundsLeft + diameter, arcBoundsTop + diameter);

        // Continuing the example, 280 / 4.66 truncates to 60, so logoBounds becomes 70, 120, 230,
        // 280.
        logoInset = (int) (diameter / logoRatio);

        logoBounds.set((int) arcBoundsLeft + logoInset, (int) arcBoundsTop + logoInset, (int) arcBoundsLeft + diameter - logoInset, (int) arcBoundsTop + diameter - logoInset);

        // Records the measured size; the bounds above were built from the same getDefaultSize
        // values.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * Loads a bitmap from a resource, drawing it into a new bitmap if it is not a BitmapDrawable.
     */
    public static Bitmap loadBitmap(Context ctx, int rId) {
        Drawable d = AppCompatDrawableManager.get().getDrawable(ctx, rId);

        Bitmap bm;
        if (d instanceof BitmapDrawable) {
            bm = ((BitmapDrawable) d).getBitmap();
        } else {
            // Convert other drawables (e.g. vectors) to a Bitmap
            int w = d.getIntrinsicWidth();
            // Drawables with no intrinsic size report -1, so each dimension is clamped to 1
            // because createBitmap rejects sizes below 1.
            if (w <= 0) w = 1;
            int h = d.getIntrinsicHeight();
            if (h <= 0) h = 1;
            bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
        }
        return bm;
    }

    public void pause() {
        // progressRunnable keeps ticking while paused, so animatedProgress may have advanced by
        // the time resume redraws the arcs.
        paused = true;
        invalidate();
    }

    public void resume() {
        paused = false;
        invalidate();
    }

}
