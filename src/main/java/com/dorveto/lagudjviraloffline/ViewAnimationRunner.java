/*
 * Runnable that starts a stored animation on a view held only by a weak reference, so a pending
 * run does not keep the view alive.
 */
package com.dorveto.lagudjviraloffline;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class ViewAnimationRunner implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public ViewAnimationRunner(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = viewRef.get();
        // The view may already be collected when this runs, and a null animation is skipped too.
        if (view == null || animation == null) return;
        // Only GONE is skipped, so INVISIBLE views still get the animation.
        if (view.getVisibility() == View.GONE) return;
        view.startAnimation(animation);
    }
}
