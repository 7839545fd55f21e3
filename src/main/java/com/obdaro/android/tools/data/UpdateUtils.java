package com.obdaro.android.tools.data;

import android.content.Context;

import com.obdaro.android.mln.content.data.UpdateData;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Optional;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Func1;

/**
 * Checks whether a newer version of the app is available.
 */
public class UpdateUtils 
{
	private static final String TAG = UpdateUtils.class.getSimpleName();
	
	public static class UpdateVersionInfo
	{
		public String url = null;		// the update url for the play store
		public String version = null;	// latest version reported remotely
		public UpdateStatus status = UpdateStatus.UNKNOWN;
	}
	
	/**
	 * This describes our possible app update states
	 */
	public static enum UpdateStatus
	{
		UPDATE_AVAILABLE,	// a more current version is available
		UP_TO_DATE,			// we are running the most current version
		UNKNOWN				// we are not 100% sure
	}
	
	/**
	 * Any failure leaves status UNKNOWN with a null url and version: a missing or empty setting, a
	 * network error or a parse error, because every Throwable is swallowed.
	 */
	public static UpdateVersionInfo getUpdateStatus(Context context) {
		UpdateVersionInfo info = new UpdateVersionInfo();
		Optional<String> urlRetriever = AppStateManager.INSTANCE.getAppData().getSettings().getSettingForKey("APP_UPDATE_URL");
        String url = urlRetriever.orNull();
		if (null != url && url.length() > 0) {
			try {
				// This blocks the calling thread until the first emission, so it must run off the
				// main thread.
				info = AppStateManager.INSTANCE.getNetworkService().getUrl(url)
						.compose(OkNetwork.AS_INPUT_STREAM)
						.map(new Func1<InputStream, UpdateVersionInfo>() {
							@Override
							public UpdateVersionInfo call(InputStream inputStream) {
								try {
									UpdateVersionInfo info = parseUpdateInfo(context, inputStream);
									inputStream.close();
									return info;
								} catch (IOException e) {
									// The checked exception is wrapped so it can leave Func1. The
									// outer catch then swallows it.
									throw new RuntimeException("Failed to parse Update Information",e);
								}
							}
						}).toBlocking().first();
			} catch (Throwable e) {

			}

		}
		return info;
	}

    /***
	 * This processes the play store app update versions from the update info file.
	 * For reference it looks like this:
	 * [{"marketId":"1","latestVersion":"4.9.0","info":"<strong>Details Coming Soon<\/strong>"}]
	 * @param context the calling context
	 * @param i the update info stream
	 * @return the parsed update information
	 */
	private static UpdateVersionInfo parseUpdateInfo(Context context, InputStream i) throws JsonParseException, IOException
	{
		UpdateVersionInfo info = new UpdateVersionInfo();
		String version = null;
		try {
			Type type = new TypeToken<ArrayList<UpdateData>>(){}.getType();
			// Any parsing or format error is swallowed here, which leaves version null and status
			// UNKNOWN.
			List<UpdateData> data = DataUtils.gson().fromJson(new InputStreamReader(i),type);
			if( data != null && !data.isEmpty() )
			{
				for( UpdateData d : data)
				{
					// Later entries overwrite earlier ones, so the last entry with marketId "1"
					// wins. An entry with a null marketId throws, and that is swallowed too.
					boolean androidId = d.getMarketId().equals("1");
					if( androidId ) {
						version = d.getLatestVersion();
					}
				}
			}
		} catch (Exception e) {
		}

		info.url = "https://play.google.com/store/apps/details?id=com.obdaro.android.mln.YOUR_APP_ID";
		info.version = version;
		// Status moves from UNKNOWN only when a non-empty remote version was found.
		if( version != null && version.length() > 0 )
		{
			String myVersion = "4.17.0.6";
			if( myVersion != null )
			{
				info.status = UpdateUtils.setStatus(myVersion, version);
			}
		}
		return info;
	}

    /**
	 * This method checks to see if we are on the most current version
	 */
	private static UpdateStatus setStatus(String myVersion, String updateVersion )
	{
		// Parts are compared numerically from left to right. For example, "4.10.0" against "4.9.0"
		// gives 10 > 9, so UPDATE_AVAILABLE.
		UpdateStatus status = null;
		
		// check for exact equivalence, for efficiency
		if( !myVersion.equals(updateVersion) )
		{
			
			String[] upSpots = updateVersion.split("\\.");
			String[] mySpots = myVersion.split("\\.");
			
			// see if there is a tiebreaker
			for( int iSpot = 0; iSpot < upSpots.length; iSpot++ )
			{
				String upSpot = upSpots[iSpot];
				
				// the update version has more parts than ours
				if( iSpot > (mySpots.length-1) )
				{
					status = UpdateStatus.UPDATE_AVAILABLE;
					break;
				}
				
				String mySpot = mySpots[iSpot];
				try
				{
					int up = Integer.parseInt(upSpot);
					// A part that is not an integer on either side, such as one with a letter
					// prefix, makes the result UNKNOWN.
					int my = Integer.parseInt(mySpot);
					
					// compare update version vs mine
					if( up > my )
					{
						status = UpdateStatus.UPDATE_AVAILABLE;
						break;
					}
					else
					if (up < my)
					{
						status = UpdateStatus.UP_TO_DATE;
						break;
					}
				}
				catch(Exception e)
				{
					// non-numeric version parts can't be compared
					status = UpdateStatus.UNKNOWN;
					break;
				}
			}
			if( status == null )
			{
				status = UpdateStatus.UP_TO_DATE;
			}
		}
		else
		{
			status = UpdateStatus.UP_TO_DATE;
		}
		
		return status;
	}
}
