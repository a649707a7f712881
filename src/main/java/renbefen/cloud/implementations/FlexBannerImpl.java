/*
 * Displays a flex banner as a frame holding a web view and a close button, and sizes and places
 * both on every measure pass from the current banner data. In full-screen mode the banner and its
 * parent wrap their content and the web view takes the height from Views.getFlexBannerFullscreen.
 * Otherwise the banner sits at its configured gravity, the web view height comes from the banner
 * height through Views.getPartOfScreenHeight, and the button straddles one web view edge. dispose
 * hides both views, resets the web view, queues the close request and clears the data, after which
 * measuring skips all placement.
 */
package renbefen.cloud.implementations;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import renbefen.cloud.R;
import renbefen.cloud.abstractions.AbstractFlexBanner;
import renbefen.cloud.runnables.GetRequest;
import renbefen.cloud.utils.Views;

public class FlexBannerImpl extends AbstractFlexBanner {

  /**
   * The close icon is set only when the superclass has created button.
   */
  public FlexBannerImpl(@NonNull Context context) {
    super(context);

    if (button != null) {
      button.setButtonImageSource(R.drawable.ic_mobster_cross_circle);
    }
  }

  @Override
  public void onBannerOpenClose(@Nullable String url) {
    super.onBannerOpenClose(url);
  }

  /**
   * The close URL is read before bannerData is cleared; once it is null, onMeasure skips all
   * button and web view placement.
   */
  @Override
  public void dispose() {
    if (webView != null) {
      webView.setVisibility(GONE);
      webView.loadDefault();
    }
    if (button != null) {
      button.setVisibility(GONE);
      button.setUseAnimation(false);
      button.setDuration(0);
    }
    if (bannerData != null && executorService != null) {
      executorService.execute(new GetRequest(bannerData.getCloseUrl()));
    }
    bannerData = null;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Layout params of the button, this view, its parent and the web view are edited before
    // super.onMeasure, so this same measure pass uses them.
    if (bannerData != null) {
      int buttonSize = Views.calculateButtonSize(getContext(), bannerData);
      FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams)button.getLayoutParams();
      buttonParams.height = buttonSize;
      buttonParams.width = buttonSize;

      // Full-screen mode puts the button at the close gravity and gives the web view no margins.
      if (bannerData.isFullScreen()) {
        buttonParams.gravity = bannerData.getCloseGravity();

        View parent = (View)getParent();
        if (parent != null) {
          ViewGroup.LayoutParams params = parent.getLayoutParams();
          params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams)webView.getLayoutParams();
        webParams.setMargins(0, 0, 0, 0);
        webParams.height = Views.getFlexBannerFullscreen(this);
      } else {
        View parent = (View) getParent();
        if (parent != null) {
          if (bannerData.isInterceptTouch()) {
            // unwrap height to fill space between screen top and flex banner bottom
            parent.getLayoutParams().height = Views.getFlexBannerFullscreen(this);
          } else {
            // let the parent wrap the banner
            parent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
          }
        }

        // Integer division: a 48 px button gives a 24 px margin, and so does a 49 px button, so
        // the button hangs about half outside the web view.
        int buttonHalfSize = buttonSize / 2;
        FrameLayout.LayoutParams basePararms = (FrameLayout.LayoutParams)getLayoutParams();
        basePararms.gravity = bannerData.getBannerGravity();
        basePararms.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        FrameLayout.LayoutParams webParams = (FrameLayout.LayoutParams)webView.getLayoutParams();
        webParams.height = Views.getPartOfScreenHeight(getContext(), bannerData.getBannerHeight());

        // the close button overlaps the web view edge opposite to the banner gravity
        switch (basePararms.gravity) {
          // The web view is pushed down by half a button, and the button goes to the top corner on
          // the banner's start or end side, end when neither matches.
          case Gravity.BOTTOM:
            webParams.setMargins(0, buttonHalfSize, 0, 0);
            if (bannerData.getBannerGravity() == (Gravity.END | Gravity.BOTTOM)) {
              buttonParams.gravity = (Gravity.END | Gravity.TOP);
            } else if (bannerData.getBannerGravity() == (Gravity.START | Gravity.BOTTOM)) {
              buttonParams.gravity = (Gravity.START | Gravity.TOP);
            } else {
              buttonParams.gravity = (Gravity.END | Gravity.TOP);
            }
            break;
          // Centered banners keep half a button free above and below, and the button uses the
          // close gravity from the data.
          case Gravity.CENTER:
            webParams.setMargins(0, buttonHalfSize, 0, buttonHalfSize);
            buttonParams.gravity = bannerData.getCloseGravity();
            break;
          // Top and every other gravity value reserve half a button below the web view and put the
          // button in a bottom corner, end unless the banner is start and top aligned.
          case Gravity.TOP:
          default:
            webParams.setMargins(0, 0, 0, buttonHalfSize);
            if (bannerData.getBannerGravity() == (Gravity.END | Gravity.TOP)) {
              buttonParams.gravity = (Gravity.END | Gravity.BOTTOM);
            } else if (bannerData.getBannerGravity() == (Gravity.START | Gravity.TOP)) {
              buttonParams.gravity = (Gravity.START | Gravity.BOTTOM);
            } else {
              buttonParams.gravity = (Gravity.END | Gravity.BOTTOM);
            }
            break;
        }
      }
    }

    // The size is kept but the mode becomes UNSPECIFIED, so the parent's height limit does not
    // bound the measured height; this also applies when there is no banner data.
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
