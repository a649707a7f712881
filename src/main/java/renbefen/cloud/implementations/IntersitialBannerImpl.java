/*
 * Shows an interstitial banner that fills its parent with a web view and a close button, and
 * accepts only full-screen banner data. Open-close, hide and onBannerClose each register a
 * listener on IntersitialActivity whose finish callback resets the web view and button, queues a
 * request to the close URL and unregisters itself. hide and onBannerClose then finish the activity
 * themselves. Attaching to a window starts the web view animation and shows the button when data
 * is loaded and the view is shown. Detaching resets the web view.
 */
package renbefen.cloud.implementations;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import renbefen.cloud.Mobster;
import renbefen.cloud.R;
import renbefen.cloud.abstractions.AbstractBanner;
import renbefen.cloud.activities.IntersitialActivity;
import renbefen.cloud.activities.NavigatorActivity;
import renbefen.cloud.data.BannerData;
import renbefen.cloud.enums.BannerStatus;
import renbefen.cloud.enums.BannerType;
import renbefen.cloud.interfaces.OnActivityListenerImpl;
import renbefen.cloud.runnables.GetRequest;
import renbefen.cloud.utils.Views;

public class IntersitialBannerImpl extends AbstractBanner {

  public IntersitialBannerImpl(@NonNull Context context) {
    super(context);
    init(context);
  }

  public IntersitialBannerImpl(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  /**
   * Both constructors call this. The banner and its web view match the parent, so unlike the flex
   * banner no web view margins are computed.
   */
  private void init(Context context) {
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    setLayoutParams(params);

    webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    button.setButtonImageSource(R.drawable.ic_mobster_cross_circle);
  }

  @Override
  public void onBannerOpenClose(@Nullable String url) {
    // Cleanup is deferred to the activity's finish callback, and the listener removes itself so it
    // runs only once. The data is kept for the close request it sends.
    final BannerData closingData = bannerData;
    IntersitialActivity.setActivityListener(new OnActivityListenerImpl() {
      @Override
      public void onActivityFinish() {
        if (webView != null) {
          webView.loadDefault();
        }
        if (button != null) {
          button.setUseAnimation(false);
          button.setDuration(0);
        }
        if (closingData != null && executorService != null) {
          executorService.execute(new GetRequest(closingData.getCloseUrl()));
        }
        bannerData = null;
        IntersitialActivity.removeActivityListener();
      }

      // On restart the still-open activity instance is finished and invokeBannerActionClose is
      // called.
      @Override
      public void onActivityRestart() {
        IntersitialActivity intersitialActivity = IntersitialActivity.getInstance();
        if (intersitialActivity != null) {
          intersitialActivity.finish();
        }
        invokeBannerActionClose();
      }
    });
    // This runs right away; the finish callback sends its close request with closingData.
    bannerData = null;
  }

  @Override
  public void loadBanner(String banner) {
    // Loads through the FLEX type, whatever string is passed.
    super.loadBanner(BannerType.FLEX, banner);
  }

  @Override
  public void onBannerParamsLoaded(@NonNull BannerData data) {
    // Only full-screen data reaches the superclass; anything else is treated as a loading failure.
    if (data.isFullScreen()) {
      super.onBannerParamsLoaded(data);
    } else {
      // The hint is logged only in DEBUG mode.
      if (Mobster.getSdkMode() == Mobster.DEBUG) {
        Log.d(Mobster.TAG, "Please provide fullscreen banner hash");
      }

      // The status is reset before the failure is reported, so the banner is already NOT_READY
      // when the failure is reported.
      bannerStatus = BannerStatus.NOT_READY;
      invokeBannerLoadingFailed();
    }
  }

  @Override
  public void hide() {
    // The status drops to NOT_READY at once, while the views are cleaned up only when the
    // activity's finish callback runs.
    bannerStatus = BannerStatus.NOT_READY;

    IntersitialActivity activity = IntersitialActivity.getInstance();
    IntersitialActivity.setActivityListener(new OnActivityListenerImpl() {
      @Override
      public void onActivityFinish() {
        if (webView != null) {
          webView.loadDefault();
        }
        if (button != null) {
          button.setUseAnimation(false);
          button.setVisibility(GONE);
          button.setDuration(0);
        }
        // This callback reads the bannerData field when it fires instead of capturing it. No close
        // request is sent if the field was already cleared.
        if (bannerData != null) {
          executorService.execute(new GetRequest(bannerData.getCloseUrl()));
        }
        bannerData = null;
        IntersitialActivity.removeActivityListener();
      }
    });

    if (activity != null) {
      activity.finish();
    }

    // Any open NavigatorActivity is finished too, without a listener of its own.
    NavigatorActivity navigatorActivity = NavigatorActivity.getInstance();
    if (navigatorActivity != null) {
      navigatorActivity.finish();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Only the button is sized and placed here; the web view keeps its MATCH_PARENT size from
    // init.
    if (bannerData != null) {
      int buttonSize = Views.calculateButtonSize(getContext(), bannerData);
      FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams)button.getLayoutParams();
      buttonParams.height = buttonSize;
      buttonParams.width = buttonSize;
      buttonParams.gravity = bannerData.getCloseGravity();
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onAttachedToWindow() {
    // The animation is replayed and the button shown only for loaded data while the view is shown,
    // before the superclass handles the attach.
    if (bannerData != null && isShown()) {
      if (webView != null) {
        webView.animationPlay();
      }
      if (button != null) {
        button.show();
      }
    }
    super.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    if (bannerData != null && isShown()) {
      if (webView != null) {
        webView.loadDefault();
      }
    }
    super.onDetachedFromWindow();
  }

  @Override
  public void onBannerClose() {
    // Unlike hide, this does not finish NavigatorActivity or clear bannerData. It also stops any
    // page load before resetting the web view.
    bannerStatus = BannerStatus.NOT_READY;

    IntersitialActivity activity = IntersitialActivity.getInstance();
    IntersitialActivity.setActivityListener(new OnActivityListenerImpl() {
      @Override
      public void onActivityFinish() {
        if (webView != null) {
          webView.stopLoading();
          webView.loadDefault();
        }
        if (button != null) {
          button.setDuration(0);
          button.setVisibility(GONE);
          button.setUseAnimation(false);
        }
        if (bannerData != null) {
          executorService.execute(new GetRequest(bannerData.getCloseUrl()));
        }
        IntersitialActivity.removeActivityListener();
        // invokeBannerActionClose runs only after the listener is removed and the close request is
        // queued.
        invokeBannerActionClose();
      }
    });
    // As in hide, the listener is registered before finish() so the finish callback reaches it.
    if (activity != null) {
      activity.finish();
    }
  }
}
