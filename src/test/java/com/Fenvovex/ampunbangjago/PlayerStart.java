/*
 * Runs the app rather than checking it: launches the screen through Host, waits until the list has
 * tracks and prints each one; nothing is asserted, so it fails only if startup throws or the list
 * stays empty for ten seconds.
 */
package com.Fenvovex.ampunbangjago;

import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: launches the player screen, hands the services it starts to
 * Robolectric and prints the tracks that the screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Rule
    public final Host host = new Host();

    @Test
    public void start() throws Exception {
        ListView list = host.launch().findViewById(R.id.track_list);
        host.await(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++)
            System.out.println(list.getItemAtPosition(i));
    }
}
