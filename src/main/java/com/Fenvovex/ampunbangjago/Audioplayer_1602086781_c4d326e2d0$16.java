package com.Fenvovex.ampunbangjago;

final class Audioplayer_1602086781_c4d326e2d0$16
		implements TrackLoader.Callback
{
	Audioplayer_1602086781_c4d326e2d0$16(Audioplayer_1602086781_c4d326e2d0 this$0, AudioItem item)
	{
		this.owner = this$0;
		val$item = item;
	}

	final Audioplayer_1602086781_c4d326e2d0 owner;
	final AudioItem val$item;

	/**
	 * Hands the item this callback was created for, together with the loaded data, to the owner.
	 */
	@Override
	public final void onLoaded(TrackData data)
	{
		Audioplayer_1602086781_c4d326e2d0.access$3300(owner, val$item, data);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 record the message on the owner. Any other code is ignored.
		if ((code == -3) || (code == -1)) {
			owner.loadErrorMessage = message;
		}
	}
}
