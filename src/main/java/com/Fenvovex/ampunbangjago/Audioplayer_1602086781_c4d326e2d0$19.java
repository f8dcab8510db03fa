package com.Fenvovex.ampunbangjago;

import android.widget.Toast;

final class Audioplayer_1602086781_c4d326e2d0$19
		implements Runnable
{
	Audioplayer_1602086781_c4d326e2d0$19(Audioplayer_1602086781_c4d326e2d0 this$0)
	{
		owner = this$0;
	}

	final Audioplayer_1602086781_c4d326e2d0 owner;

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a toast instead of dialog 2. Duration 1 is Toast.LENGTH_LONG.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
