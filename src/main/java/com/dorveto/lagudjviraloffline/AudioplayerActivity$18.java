package com.dorveto.lagudjviraloffline;

// Referenced classes of package com.dorveto.lagudjviraloffline:
//            Audioplayer_1590723667_e4e7c99bca, AudioItem

final class AudioplayerActivity$18
    implements Runnable
{

    final Audioplayer_1590723667_e4e7c99bca this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Fallback that shows dialog 2 with only the title and location and blank tag fields.
        // updateControls runs once the info is ready, as on the callback path.
        this$0.removeDialog(3);
        this$0.removeWaitingDialog();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackComment = "";
        this$0.trackLocation = val$item.location;
        this$0.updateTrackInfo();
        // Set before updateControls and showDialog(2) so they use these values.
        this$0.trackInfoReady = true;
        this$0.updateControls();
        this$0.showDialog(2);
    }

    AudioplayerActivity$18(Audioplayer_1590723667_e4e7c99bca activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
