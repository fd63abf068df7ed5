/*
 * Robolectric tests that drive the home dashboard the way the launcher opens it. startHome checks
 * that the launcher intent resolves to HomeActivity, builds it and drains the main looper, so the
 * grid has laid out its children before a test reads them. The tests cover the grid's contents and
 * hidden ad slot, the column count on a wide screen, the store entry's fallback from market link
 * to web page to toast, the options menu, and Glide's setup from the manifest. Each test starts
 * its own activity; only the application instance is shared.
 */
package com.dorveto.lagudjviraloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Grid position of the store entry; the first test checks its title and the store test clicks
     * this same child three times.
     */
    private static final int STORE = 1;
    /**
     * Market URI that both the store entry and its menu item are expected to open first.
     */
    private static final String MARKET = "market://details?id=com.dorveto.lagudjviraloffline";

    private HomeActivity startHome() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        // Failing here shows that the manifest's launcher entry points elsewhere, rather than
        // letting the test drive an activity the launcher would never open.
        assertEquals(HomeActivity.class.getName(), info.activityInfo.name);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        // Runs posted work such as layout passes, without which getChildAt on the grid would
        // return null.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void launcherOpensHomeGridOfEntriesWithAdSlotHidden() {
        HomeActivity home = startHome();
        RecyclerView grid = home.findViewById(R.id.recyclerView);
        // The grid shows one item for each class name the activity lists.
        assertEquals(home.getActivityClassNames().length, grid.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.Googleplay_1590723918_2080e1e54d_title),
                ((TextView) grid.getChildAt(STORE).findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void gridColumnsFollowTheWidth() {
        RecyclerView grid = startHome().findViewById(R.id.recyclerView);
        // 800dp against 360dp for two columns: four columns come closest to 180dp each.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        ViewGroup parent = (ViewGroup) grid.getParent(); // attached again, as after a rotation
        parent.removeView(grid);
        parent.addView(grid);
        // Removing and re-adding the view runs its attach path again, and the span count must
        // still come out at four.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void storeEntryViewsMarketThenWebPageThenToasts() {
        HomeActivity home = startHome();
        RecyclerView grid = home.findViewById(R.id.recyclerView);
        grid.getChildAt(STORE).performClick();
        assertEquals(Uri.parse(MARKET), shadowOf(home).getNextStartedActivity().getData());

        // With activity checking on, Robolectric's startActivity throws when nothing resolves the
        // intent, so the market link now fails and the code falls through to the web page; the
        // first click succeeded only because checking was off.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.dorveto.lagudjviraloffline"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser for the web URL alone, so the second click can only land on the web
        // page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        grid.getChildAt(STORE).performClick();
        assertEquals(web.getData(), shadowOf(home).getNextStartedActivity().getData());

        // Once the browser is gone neither intent resolves, so the third click must end in the
        // toast.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(web, "browser");
        grid.getChildAt(STORE).performClick();
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSharesAndNavigates() {
        HomeActivity home = startHome();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(home).clickMenuItem(R.id.share));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, whose text must carry the store details link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.dorveto.lagudjviraloffline"));

        assertTrue(shadowOf(home).clickMenuItem(R.id.Googleplay_1590723918_2080e1e54d));
        assertEquals(Uri.parse(MARKET), shadowOf(home).getNextStartedActivity().getData());
        // NavigationHandler returns false for the share item, leaving share to the activity
        // itself.
        assertFalse(NavigationHandler.handleMenuItem(home, shadowOf(home).getOptionsMenu().findItem(R.id.share)));
    }

    @Test
    public void glideStartsWithTheManifestsConfiguration() throws Exception {
        // ManifestParser reads the Glide modules declared in the manifest's meta-data; the first
        // one must be GlideConfiguration.
        assertTrue(new ManifestParser(app).parse().get(0) instanceof GlideConfiguration);
        // getDecodeFormat can't be called from this package, so reflection reads it from the
        // singleton that Glide.get builds with the manifest's modules.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(app)));
    }
}
