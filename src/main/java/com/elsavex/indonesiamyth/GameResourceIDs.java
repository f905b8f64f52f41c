/*
 * Maps the resource lookups declared by ResourceIDs onto this app's generated R constants, so the
 * shared kernel code can find layouts, views and drawables by ID; GameActivity creates one
 * instance through createResourceIDs. Each getter returns a fixed constant from R.string,
 * R.drawable, R.layout or R.id, and the class keeps no state. Only the launch-image getter builds
 * a value, assembling a list of drawables.
 */
package com.elsavex.indonesiamyth;

import com.norvera.kworld.androiddrv.ResourceIDs;

import java.util.ArrayList;
import java.util.List;

public class GameResourceIDs extends ResourceIDs
{
	@Override
	public int getAppName()
	{
		return R.string.app_name;
	}
	
	@Override
	public int getIcon()
	{
		return R.drawable.ic_launcher;
	}
	
	/**
	 * Reuses the launcher icon as the notification icon; pointing this at another drawable changes
	 * only the push icon.
	 */
	@Override
	public int getPushNotificationIcon()
	{
		return R.drawable.ic_launcher;
	}
	
	/**
	 * Returns a string resource ID rather than the argument text itself, so callers must resolve
	 * it.
	 */
	@Override
	public int getAppArgs()
	{
		return R.string.app_args;
	}
	
	@Override
	public int getMainLayout()
	{
		return (R.layout.mainlayout);
	}
	
	@Override
	public int getMainWindow()
	{
		return (R.id.mainwindow);
	}
	

	@Override
	public int getGLView()
	{
		return (R.id.glview);
	}

	@Override
	public int getLauncherWindow()
	{
		return (R.id.launcherwindow);
	}

	@Override
	public int getAppToolBoxView()
	{
		return (R.id.apptoolboxview);
	}

	@Override
	public int getBrightnessView()
	{
		return (R.id.brightnessview);
	}

	@Override
	public int getMessageWindow()
	{
		return (R.id.messagewindow);
	}

	@Override
	public int getMessageWindowContentText()
	{
		return R.id.messagecontent;
	}
	
	@Override
	public int getMessageWindowButtonOk()
	{
		return R.id.messagebuttonok;
	}
	
	@Override
	public int getMessageWindowBackImage()
	{
		return R.id.messagebackview;
	}

	@Override
	public int getImeWindow()
	{
		return (R.id.imewindow);
	}

	@Override
	public int getImeText()
	{
		return (R.id.imetext);
	}

	@Override
	public int getImeOKButton()
	{
		return (R.id.okbutton);
	}

	@Override
	public int getImeCancelButton()
	{
		return (R.id.cancelbutton);
	}

	@Override
	public int getChannelLogoView()
	{
		return  (R.id.channellogoview);
	}

	@Override
	public int getCompanyLogoView()
	{
		return (R.id.companylogoview);
	}

    @Override
    public int getGameLogoView()
    {
        return (R.id.gamelogoview);
    }

    @Override
    public int getGameLogoBackView()
    {
        return  (R.id.gamelogobackview);
    }

	@Override
	public int getLaunchImagePageView()
	{
		return (R.id.launchimagepager);
	}

	/**
	 * Builds a new ArrayList on every call, so a caller that modifies the result does not affect
	 * later calls. Pages come in list order, 1 through 5; adding a page means adding both a
	 * drawable and an add call here.
	 */
	@Override
	public List<Integer> getLaunchImagePageList()
	{
		List<Integer> r_ImageList = new ArrayList<Integer>();

		r_ImageList.add(R.drawable.launchimagepage_1);
		r_ImageList.add(R.drawable.launchimagepage_2);
		r_ImageList.add(R.drawable.launchimagepage_3);
		r_ImageList.add(R.drawable.launchimagepage_4);
		r_ImageList.add(R.drawable.launchimagepage_5);

		return r_ImageList;
	}

	@Override
	public int getMessageView()
	{
    	return (R.id.messageView);
	}

	@Override
	public int getVersionView()
	{
    	return (R.id.versionView);
	}

	@Override
	public int getProgressLabelView()
	{
		return (R.id.progresslabel);
	}

	@Override
	public int getProgressView()
	{
		return (R.id.progressbackview);
	}

	@Override
	public int getTrackView()
	{
		return (R.id.progresstrackview);
	}

	@Override
	public int getProgressDrawable()
	{
		return (R.drawable.progress);
	}

	@Override
	public int getTrackDrawable()
	{
		return (R.drawable.track);
	}

	@Override
	public int getMainProgressBar()
	{
		return(R.id.progresswindow);
	}
	
	@Override
	public int getBusyProgressBar()
	{
		return(R.id.busyProgressBar);
	}
}
