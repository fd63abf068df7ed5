package com.dorveto.lagudjviraloffline;

// Referenced classes of package com.dorveto.lagudjviraloffline:
//            AudioplayerActivity, AudioItem

final class AudioplayerActivity$18
    implements Runnable
{

    final AudioplayerActivity this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Fallback that shows dialog 2 with only the name and path and blank tag fields.
        // access$5100 runs here before the fields are set, unlike the callback path.
        this$0.removeDialog(3);
        AudioplayerActivity.access$4900(this$0);
        AudioplayerActivity.access$5100(this$0);
        this$0.infoName = val$item.name;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        AudioplayerActivity.access$4700(this$0);
        // Set before showDialog(2) so the dialog uses these values.
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
