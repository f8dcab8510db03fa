package com.Fenvovex.ampunbangjago;

final class Audioplayer_1602086781_c4d326e2d0$17
		implements TrackInfoListener
{
	Audioplayer_1602086781_c4d326e2d0$17(Audioplayer_1602086781_c4d326e2d0 this$0, AudioItem item)
	{
		owner = this$0;
		val$item = item;
	}

	final Audioplayer_1602086781_c4d326e2d0 owner;
	final AudioItem val$item;

	/**
	 * Closes dialog 3, then fills every trackInfo field before setting trackInfoReady and showing
	 * dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		Audioplayer_1602086781_c4d326e2d0.access$5300(owner);
		owner.trackInfoTitle = val$item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The comment is always cleared, whether or not info is present.
		owner.trackInfoComment = "";
		owner.trackInfoDescription = val$item.description;
		Audioplayer_1602086781_c4d326e2d0.access$5100(owner);
		owner.trackInfoReady = true;
		Audioplayer_1602086781_c4d326e2d0.access$5500(owner);
		owner.showDialog(2);
	}
}
