package com.norvera.kworld.gamechannel;

import com.norvera.kworld.androiddrv.ActivityKernel;

/**
 * The Google Play channel of this game.
 */
public class GameChannelGooglePlay extends GameChannel
{
	public GameChannelGooglePlay(ActivityKernel activity)
	{
		super(activity);
	}
}
