package com.dorveto.lagudjviraloffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's start command: starts the launcher activity that the manifest names, prints the
 * texts on its screen and writes target/screenshot.png; then opens the player from it and plays
 * its first track and downloads it to the offline cache (target/screenshot-player.png,
 * target/screenshot-playing.png, target/screenshot-downloaded.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        show(activity, "screenshot.png");

        // Open the player from the dashboard, let its services run, and tap its first track. Under
        // Robolectric the MediaPlayer is the host's shadow: it plays any source for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AppServices services = new AppServices();
        Audioplayer_1590723667_e4e7c99bca player = PlayerTest.openPlayer(services, activity);
        show(player, "screenshot-player.png");
        ((RecyclerView) player.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        TextView nowPlaying = player.findViewById(R.id.nowPlaying);
        AppServices.waitFor(() -> nowPlaying.length() > 0 || player.failedResource != null);
        services.run();
        AudioService audio = (AudioService) services.running.get(AudioService.class);
        System.out.println("Tapped the first track; AudioService playing: " + (audio != null && audio.player != null && audio.player.isPlaying()));
        show(player, "screenshot-playing.png");

        // Download that track to the offline cache from the player's menu.
        shadowOf(player).clickMenuItem(R.id.download);
        services.run();
        AudioCacheService cache = (AudioCacheService) services.running.get(AudioCacheService.class);
        String first = Audioplayer_1590723667_e4e7c99bca_PlaylistManager.getSharedPlaylist().tracks.get(0).location;
        System.out.println("Download of the first track: " + cache.getItem(first).status + " " + cache.getPath(first));
        show(player, "screenshot-downloaded.png");
    }

    static void show(Activity activity, String png) throws Exception {
        for (int i = 0; i < 20; i++) { // images load off the main thread
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", png);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
