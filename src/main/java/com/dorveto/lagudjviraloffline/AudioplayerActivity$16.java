package com.dorveto.lagudjviraloffline;

// Referenced classes of package com.dorveto.lagudjviraloffline:
//            Audioplayer_1590723667_e4e7c99bca, AudioLoader, AudioItem, LoadResult

final class AudioplayerActivity$16
    implements AudioLoader.Listener
{

    final Audioplayer_1590723667_e4e7c99bca this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        // Hands the result over together with the item captured when this listener was made.
        this$0.handleLoadResult(val$item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the resource as failedResource. Other error codes are ignored.
        if (i == -3 || i == -1)
            this$0.failedResource = s;
    }

    AudioplayerActivity$16(Audioplayer_1590723667_e4e7c99bca activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
