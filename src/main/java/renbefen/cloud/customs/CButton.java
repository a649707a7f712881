/*
 * Close button for a banner, which can first show a circular countdown. With animation on, show()
 * runs a ValueAnimator in the inner drawer that grows a white arc over a translucent black disc
 * while the text counts down whole seconds. When the animation ends, or a delayed runnable with
 * the same length fires, the drawer hides and the clickable image appears. Without animation the
 * image just appears after the duration. Setters must run before show(), because it reads the
 * duration and the animation flag.
 */
package renbefen.cloud.customs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import renbefen.cloud.interfaces.OnBannerCloseListener;

public class CButton extends FrameLayout implements View.OnClickListener {

    private ImageView imageView;
    private ProgressBarDrawer drawer;
    private TextView textView;
    private Handler handler;
    private Looper looper;
    private boolean useAnimation;
    private OnBannerCloseListener bannerCloseListener;
    /**
     * Seconds, 0 by default, read by show() in both modes and by the drawer's animator for its
     * length and countdown text.
     */
    private int duration;
    /**
     * Degrees of arc per percent of progress, 3.6, so 100 percent sweeps the full 360.
     */
    private final float STEP = 360f / 100f;

    public CButton(Context context) {
        super(context);
        looper = Looper.getMainLooper();
        handler = new Handler(looper);
        // Stays hidden until show() makes it visible.
        setVisibility(GONE);
        drawer = new ProgressBarDrawer(context);
        drawer.setVisibility(INVISIBLE);
        addView(drawer);
        // addView gives each child default FrameLayout params, which are then edited in place. All
        // three children are centered, and the image is added last so it sits on top.
        FrameLayout.LayoutParams params = (LayoutParams) drawer.getLayoutParams();
        params.height = LayoutParams.WRAP_CONTENT;
        params.width = LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setTextColor(Color.WHITE);
        addView(textView);
        params = (LayoutParams) textView.getLayoutParams();
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        imageView = new ImageView(context);
        imageView.setVisibility(INVISIBLE);
        // Only the image handles clicks, and only once it is visible.
        imageView.setOnClickListener(this);
        addView(imageView);
        params = (LayoutParams) imageView.getLayoutParams();
        params.gravity = Gravity.CENTER;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setButtonImageSource(int resourceId) {
        if (imageView != null) {
            imageView.setImageResource(resourceId);
        }
    }

    public void setButtonCloseListener(OnBannerCloseListener bannerCloseListener) {
        this.bannerCloseListener = bannerCloseListener;
    }

    public void setUseAnimation(boolean animation) {
        this.useAnimation = animation;
    }

    public void show() {
        if (useAnimation) {
            // Under animation a negative duration becomes 2 seconds. A duration of 0 stays 0, and
            // the delayed runnable then fires without delay.
            duration = duration < 0 ? 2 : duration;
            imageView.setVisibility(INVISIBLE);
            textView.setVisibility(VISIBLE);
            drawer.setVisibility(VISIBLE);
            setVisibility(VISIBLE);
            drawer.progressAnimate();
            // Fallback tied to the same duration. dispose() removes the animator's listeners
            // before cancelling it, so onAnimationCancel does not run, and the image is then shown
            // directly.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawer.dispose();
                    onProgressFinished();
                }
            }, duration * 1000);
        } else {
            drawer.setVisibility(INVISIBLE);
            textView.setVisibility(INVISIBLE);
            imageView.setVisibility(INVISIBLE);
            setVisibility(VISIBLE);
            // 0 shows the image on the next main-loop pass, a positive value after that many
            // seconds, and a negative value leaves the whole button hidden.
            if (duration == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setVisibility(VISIBLE);
                    }
                });
            } else if (duration > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setVisibility(VISIBLE);
                    }
                }, duration * 1000);
            } else {
                setVisibility(GONE);
            }
        }

    }

    /**
     * Can be reached from the delayed runnable and from the animator's end or cancel callbacks,
     * possibly more than once. Repeating it only sets the same visibility again.
     */
    private void onProgressFinished() {
        if (drawer != null) {
            drawer.setVisibility(GONE);
            drawer.clearAnimation();
        }
        if (imageView != null) {
            imageView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (bannerCloseListener != null && v != null) {
            bannerCloseListener.onBannerClose();
        }
    }

    private final class ProgressBarDrawer extends View {

        /**
         * These geometry fields stay zero until onLayout runs, so any draw before then uses a zero
         * radius at the origin.
         */
        private int RADIUS;
        private int CENTER_X;
        private int CENTER_Y;
        private int START;
        private int END;
        /**
         * The starting value of 10 is replaced by 5 percent of the radius on each layout.
         */
        private float STROKE_WIDTH = 10;
        /**
         * In Canvas angles 270 is the top of the circle, and positive sweeps run clockwise from
         * there.
         */
        private final float startAngle = 270f;
        /**
         * Current sweep in degrees, from 0 to 360. The animator writes it and animateButton reads
         * it.
         */
        private float indSweep;
        private RectF rect = new RectF();
        private Paint paint, bg_paint;
        private ValueAnimator frontEndExtend;

        public ProgressBarDrawer(Context context) {
            super(context);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(STROKE_WIDTH);
            paint.setStrokeCap(Paint.Cap.BUTT);
            bg_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg_paint.setColor(Color.BLACK);
            bg_paint.setAlpha(150);
            bg_paint.setStyle(Paint.Style.FILL);
            indSweep = 0;
        }

        protected void dispose() {
            if (frontEndExtend != null) {
                frontEndExtend.removeAllListeners();
                frontEndExtend.cancel();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            animateButton(canvas);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            animateButton(canvas);
        }

        /**
         * The disc fills the whole circle, while the arc uses the inset rect so it sits inside the
         * disc's edge.
         */
        private void animateButton(Canvas canvas) {
            canvas.drawCircle(CENTER_X, CENTER_Y, RADIUS, bg_paint);
            canvas.drawArc(rect, startAngle, indSweep, false, paint);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Recomputed on each layout. A 100x80 view gives center (50,40), radius 40, stroke 2
            // and inset (int)(8+1)=9, so the arc rect spans 19..81 across and 9..71 down, around
            // the disc's center.
            CENTER_X = getWidth() / 2;
            CENTER_Y = getHeight() / 2;
            RADIUS = Math.min(CENTER_X, CENTER_Y);
            STROKE_WIDTH = RADIUS * 0.05f;
            paint.setStrokeWidth(STROKE_WIDTH);
            float append = RADIUS * 0.2f;
            START = (int) (append + (STROKE_WIDTH / 2));
            END = (RADIUS * 2) - START;
            rect.left = CENTER_X - RADIUS + START;
            rect.top = CENTER_Y - RADIUS + START;
            rect.right = CENTER_X - RADIUS + END;
            rect.bottom = CENTER_Y - RADIUS + END;
            super.onLayout(changed, left, top, right, bottom);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Any running animator is stripped of its listeners before cancelling, so a second show()
         * restarts the sweep without triggering the old onProgressFinished.
         */
        private void progressAnimate() {
            if (frontEndExtend != null) {
                frontEndExtend.removeAllListeners();
                frontEndExtend.cancel();
            }
            // The animated values themselves are never read, because the sweep is computed from
            // play time divided by duration.
            frontEndExtend = ValueAnimator.ofInt(0, 360);
            frontEndExtend.setDuration(duration * 1000);
            frontEndExtend.setRepeatCount(0);
            frontEndExtend.setInterpolator(new LinearInterpolator());
            frontEndExtend.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // With a duration of 5 and 2500 ms played, percent is 0.5 and the sweep is 3.6
                    // * 0.5 * 100 = 180 degrees, a half circle.
                    float percent = (float) animation.getCurrentPlayTime() / (float) animation.getDuration();
                    indSweep = STEP * percent * 100;
                    invalidate();
                    // Integer division gives whole seconds left. At 2500 ms that is 5 - 2 = 3, so
                    // the text counts 5 down to 1 and shows 0 only if an update lands at the full
                    // duration.
                    String val = String.valueOf(duration - (animation.getCurrentPlayTime() / 1000));
                    if (textView.getText() != val) {
                        textView.setText(val);
                    }
                }
            });
            // End and cancel run the same teardown. The listeners are removed before cancel() is
            // called, so the cancel inside onAnimationEnd does not re-enter onAnimationCancel.
            frontEndExtend.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (frontEndExtend != null) {
                        frontEndExtend.removeAllListeners();
                        frontEndExtend.cancel();
                    }
                    onProgressFinished();
                    super.onAnimationEnd(animation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (frontEndExtend != null) {
                        frontEndExtend.removeAllListeners();
                        frontEndExtend.cancel();
                    }
                    onProgressFinished();
                    super.onAnimationCancel(animation);
                }
            });
            frontEndExtend.start();
        }
    }

}
