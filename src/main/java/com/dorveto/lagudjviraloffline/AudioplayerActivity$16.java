package com.dorveto.lagudjviraloffline;

// Referenced classes of package com.dorveto.lagudjviraloffline:
//            AudioplayerActivity, TrackLoader, AudioItem, LoadResult

final class AudioplayerActivity$16
    implements TrackLoader.Listener
{

    final AudioplayerActivity this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        // Hands the result over together with the item captured when this listener was made.
        AudioplayerActivity.access$3200(this$0, val$item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 keep the message as errorMessage. Other status codes are ignored.
        if (i == -3 || i == -1)
            this$0.errorMessage = s;
    }

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
