package com.dorveto.lagudjviraloffline;

// Referenced classes of package com.dorveto.lagudjviraloffline:
//            AudioplayerActivity, TrackInfoCallback, TrackInfo, AudioItem

final class AudioplayerActivity$17
    implements TrackInfoCallback
{

    final AudioplayerActivity this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first. A null trackinfo still shows the dialog, with blank tag
        // fields but the item's name and path.
        this$0.removeDialog(3);
        AudioplayerActivity.access$4900(this$0);
        this$0.infoName = val$item.name;
        if (trackinfo != null)
        {
            this$0.infoTitle = trackinfo.title;
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
        } else
        {
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        AudioplayerActivity.access$4700(this$0);
        // Set before showDialog(2) so the dialog is built from the fields filled in above.
        this$0.trackInfoReady = true;
        AudioplayerActivity.access$5100(this$0);
        this$0.showDialog(2);
    }

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
