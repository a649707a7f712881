package renbefen.cloud;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import renbefen.cloud.abstractions.AbstractInlineBanner;
import renbefen.cloud.utils.Views;

/**
 * This class is used to display banner inside your app.
 *
 * you can place this widget to xml layout for example <code>LinearLayout</code>
 * <pre>{@code
 *  <renbefen.cloud.InlineBanner
 *       android:id="@+id/innerBannerView"
 *       android:layout_width="match_parent"
 *       android:layout_height="wrap_content" />
 *  }
 * </pre>
 *
 * or you can create it programmatically
 * <pre>{@code
 *  LinearLayout mainLayout;
 *  InlineBanner inlineBanner = new InlineBanner(this);
 *  mainLayout.addView(inlineBanner);
 * }
 * </pre>
 *
 * If you want to set some paddings between this widget and the screen borders,
 * it is recommended to place this widget inside some layout and set paddings to that layout.
 */
public final class InlineBanner extends AbstractInlineBanner {

    public InlineBanner(@NonNull Context context) {
        super(context);
        init(context);
    }

    public InlineBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both child views start GONE. Layout params are usually absent while the view is being
     * constructed, so the match-width, wrap-height sizing applies only if params already exist.
     */
    private void init(Context context) {
        if (webView != null)  webView.setVisibility(GONE);
        if (button != null) button.setVisibility(GONE);
        if (button != null) button.setButtonImageSource(R.drawable.ic_mobster_cross_circle);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) return;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Before each measure pass, once bannerData is set, the button is made square at the computed
     * size and the webView height is taken as a part of the screen height. The casts require both
     * children to carry FrameLayout params.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bannerData != null) {
            int size = Views.calculateButtonSize(getContext(), bannerData);
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) button.getLayoutParams();
            param.height = size;
            param.width = size;
            param = (FrameLayout.LayoutParams) webView.getLayoutParams();
            param.height = Views.getPartOfScreenHeight(getContext(), bannerData.getBannerHeight());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
