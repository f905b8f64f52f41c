/*
 * Game activity on top of ActivityKernel: it loads a native library when the class is first
 * initialized, and supplies this app's resource IDs and a Google Play game channel.
 */
package com.elsavex.indonesiamyth;

import com.norvera.kworld.androiddrv.ActivityKernel;
import com.norvera.kworld.androiddrv.ResourceIDs;
import com.norvera.kworld.gamechannel.GameChannel;
import com.norvera.kworld.gamechannel.GameChannelGooglePlay;

public class GameActivity extends ActivityKernel
{
	static
    {
        System.loadLibrary("KwGameAndroidGooglePlay");
    }

	@Override
	protected ResourceIDs createResourceIDs()
	{
		return new GameResourceIDs();
	}

	@Override
	protected GameChannel createGameChannel()
	{
		return new GameChannelGooglePlay(this);
	}
}
