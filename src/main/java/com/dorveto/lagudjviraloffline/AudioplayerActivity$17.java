package com.dorveto.lagudjviraloffline;

// Referenced classes of package com.dorveto.lagudjviraloffline:
//            Audioplayer_1590723667_e4e7c99bca, TrackInfoListener, TrackInfo, AudioItem

final class AudioplayerActivity$17
    implements TrackInfoListener
{

    final Audioplayer_1590723667_e4e7c99bca this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first. A null trackinfo still shows the dialog, with blank tag
        // fields but the item's title and location.
        this$0.removeDialog(3);
        this$0.removeWaitingDialog();
        this$0.trackTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
        }
        this$0.trackComment = "";
        this$0.trackLocation = val$item.location;
        this$0.updateTrackInfo();
        // Set before showDialog(2) so the dialog is built from the fields filled in above.
        this$0.trackInfoReady = true;
        this$0.updateControls();
        this$0.showDialog(2);
    }

    AudioplayerActivity$17(Audioplayer_1590723667_e4e7c99bca activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
