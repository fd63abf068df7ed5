package com.dorveto.lagudjviraloffline;

import android.widget.Toast;

// Referenced classes of package com.dorveto.lagudjviraloffline:
//            Audioplayer_1590723667_e4e7c99bca

final class AudioplayerActivity$19 implements Runnable
{

    final Audioplayer_1590723667_e4e7c99bca this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast does not
        // appear behind it.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    AudioplayerActivity$19(Audioplayer_1590723667_e4e7c99bca activity)
    {
        this$0 = activity;
    }
}
