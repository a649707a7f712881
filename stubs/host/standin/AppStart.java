package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import nortalia.cloud.muzzzapp.R;
import nortalia.cloud.muzzzapp.activities.MainActivity;
import renbefen.cloud.IntersitialBanner;
import renbefen.cloud.InlineBanner;
import renbefen.cloud.abstractions.AbstractBanner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import testsupport.StandInTest;

/**
 * Stand-in for the Android device: starts the app under Robolectric as Android starts it, with the
 * stand-in server running and the SDK pointed at it (the surefire settings in pom.xml). Robolectric's
 * WebView loads no pages and runs no script, so this plays the pages' part and no more: it tells the
 * main web view's chrome client its page finished, and says mobster://ready and mobster://complete
 * for a banner page that was loaded. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends StandInTest {
    private static final File PICTURE = new File("target/main-screen.png");

    private static boolean hasPage(AbstractBanner banner) {
        String url = lastUrl((WebView) banner.getChildAt(0));
        return url != null && url.endsWith("/banner.html");
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        WebView webView = activity.findViewById(R.id.web_view);
        TextView errorText = activity.findViewById(R.id.error_text_view);
        InlineBanner inline = activity.findViewById(R.id.inline_banner);
        IntersitialBanner interstitial = field(activity, "intersitialBanner");
        AbstractBanner[] banners = {inline, field(interstitial, "banner")};

        // Run the main looper until the config has answered and each banner has failed or got its page.
        waitFor(() -> (lastUrl(webView) != null || errorText.getVisibility() == View.VISIBLE)
                && Arrays.stream(banners).allMatch(banner -> !banner.isLoading() || hasPage(banner)));
        String site = lastUrl(webView);
        if (site != null) shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        for (AbstractBanner banner : banners) {
            if (hasPage(banner)) {
                navigate((WebView) banner.getChildAt(0), "mobster://ready");
                navigate((WebView) banner.getChildAt(0), "mobster://complete");
            }
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        System.out.println();
        System.out.println("=== Main screen ===");
        System.out.println("Web view: " + (webView.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", loaded " + site + (site != null ? ", then injected: " + lastUrl(webView) : ""));
        if (errorText.getVisibility() == View.VISIBLE) System.out.println("Error text: " + errorText.getText());
        System.out.println("Inline banner: loaded=" + inline.isLoaded() + " shown=" + inline.isShown());
        System.out.println("Interstitial: loaded=" + interstitial.isLoaded() + " shown=" + interstitial.isShown());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mobster SDK")) {
            if (item.throwable != null) System.out.println("SDK: " + item.msg + " " + item.throwable);
        }
        System.out.println("Analytics events:");
        for (String event : events()) System.out.println("  " + event);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(PICTURE)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the main screen: " + PICTURE.getAbsolutePath());
    }
}
