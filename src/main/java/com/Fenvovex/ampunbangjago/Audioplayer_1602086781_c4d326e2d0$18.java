package com.Fenvovex.ampunbangjago;

final class Audioplayer_1602086781_c4d326e2d0$18
		implements Runnable
{
	Audioplayer_1602086781_c4d326e2d0$18(Audioplayer_1602086781_c4d326e2d0 this$0, AudioItem item)
	{
		owner = this$0;
		val$item = item;
	}

	final Audioplayer_1602086781_c4d326e2d0 owner;
	final AudioItem val$item;

	/**
	 * Same result as a track-info callback with null info. Title and description come from the
	 * item; every tag field is empty.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1602086781_c4d326e2d0.access$5300(owner);
		Audioplayer_1602086781_c4d326e2d0.access$5500(owner);
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = val$item.description;
		Audioplayer_1602086781_c4d326e2d0.access$5100(owner);
		// trackInfoReady is set only after all fields are filled, and before dialog 2 is shown.
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
