/*
 * Drives the launcher screen and the game's data setup. Stage changes arrive as LaunchWorkStage
 * ordinals through eventBeginWork and eventEndWork, which update LauncherWindow text and progress
 * bars. getVersionInfo adds each response's content length to mTotalDownloadSize and
 * mTotalDownloadSizeList. In update mode, download reads those sizes back in the same order
 * through mDownloadIndex to scale its progress bar. IS_SOURCE_VERSION_MATCH and isRetry reset this
 * bookkeeping. Data setup copies a bundled zip from assets, or unpacks an OBB expansion file, into
 * the app data path and writes a flag file so the work runs once; setLauncherWindow must be called
 * before any method that touches mLauncherWindow.
 */
package com.norvera.kworld.androiddrv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Launcher work: version checks, downloads and data unpacking.
 */
public class LaunchWork{
	/**
	 * Asset folder inside the APK; it is joined with msDataFileName to form the path passed to
	 * AssetManager.open.
	 */
	private static final String msApkDataPath = "pack";
	private static final String msDataFileName = "data.zip";
	/**
	 * Marker file written after data.zip is unpacked; isDataPrepared checks only that it exists,
	 * never its contents.
	 */
	private static final String msInstallLogName = "install.log";

	/**
	 * Content length of each getVersionInfo request, in call order; a -1 (unknown length) is
	 * stored as is. In update mode each download call consumes one entry through mDownloadIndex.
	 */
	protected ArrayList<Integer> mTotalDownloadSizeList = new ArrayList<Integer>();
	/**
	 * Bytes counted for the file being downloaded, including bytes resumed from an earlier partial
	 * file; download zeroes it at the start of each call.
	 */
	protected int mCurrentDownloadSize;
	/**
	 * Sum of all content lengths seen by getVersionInfo; used for the Wi-Fi prompt size and as the
	 * upper bound for per-file progress totals.
	 */
	protected int mTotalDownloadSize;	
	/**
	 * Set when the UPDATE_TO_VERSION stage begins and never cleared here; it makes download use
	 * per-file totals and makes both download and decompress show update messages.
	 */
	protected boolean mIsUpdateVersion;
	protected int mDownloadIndex;
	
	protected ActivityKernel mActivity;
	protected LauncherWindow mLauncherWindow;
	
	//----JNI interface functions relate to c++----	
	private native void nativePostCreate();
	
	public LaunchWork(ActivityKernel activity){
		mActivity = activity;
		mCurrentDownloadSize=0;
		mTotalDownloadSize=0;
		mTotalDownloadSizeList.clear();
		mIsUpdateVersion=false;
		mDownloadIndex = 0;
		
		// Called after every field is set, but before setLauncherWindow can run, so
		// mLauncherWindow is still null at this point.
		nativePostCreate();
	}
	
	public void setLauncherWindow(LauncherWindow launcherWindow){
		mLauncherWindow = launcherWindow;
	}	
	
	/**
	 * Callers pass ordinal() values as ints, so the declaration order is the numbering; new stages
	 * keep existing numbers only if added just before COUNT.
	 */
	enum LaunchWorkStage{
		LAUNCH,
		PREPARE_DATA,
		LOAD_CONFIG,
		UPDATE_LOCAL_VERSION,
		UPDATE_VERSIONS,
		UPDATE_REMOTE_VERSION,
		IS_SOURCE_VERSION_MATCH,
		Get_VERSION_INFO,
		UPDATE_TO_VERSION,
		UPDATE_ENTRANCE,
		UPDATE_NOTICE,
		COUNT
	};	
	
	/**
	 * Unknown ordinals fall through with no effect. Only LAUNCH, IS_SOURCE_VERSION_MATCH,
	 * UPDATE_TO_VERSION, UPDATE_ENTRANCE and UPDATE_NOTICE do anything, and Get_VERSION_INFO has
	 * no branch at all.
	 */
	public void eventBeginWork(int action){
		if(action == LaunchWorkStage.LAUNCH.ordinal()){
			mLauncherWindow.setVisible(true);
			mLauncherWindow.setMessage("checking version……");
		}
		else if(action == LaunchWorkStage.PREPARE_DATA.ordinal()){}
		else if(action == LaunchWorkStage.LOAD_CONFIG.ordinal()){}
		else if(action == LaunchWorkStage.UPDATE_LOCAL_VERSION.ordinal()){}
		else if(action == LaunchWorkStage.UPDATE_VERSIONS.ordinal()){}
		else if(action == LaunchWorkStage.UPDATE_REMOTE_VERSION.ordinal()){}
		else if(action == LaunchWorkStage.IS_SOURCE_VERSION_MATCH.ordinal()){
			// A fresh version comparison clears the size bookkeeping, so the getVersionInfo calls
			// that follow build the total and the list from zero.
			mCurrentDownloadSize=0;
			mTotalDownloadSize=0;
			mTotalDownloadSizeList.clear();
			mDownloadIndex = 0;
		}
		else if(action == LaunchWorkStage.UPDATE_TO_VERSION.ordinal()){
			mLauncherWindow.setMessage("Update in progress, thank you for waiting......");
			mLauncherWindow.setProgressBarVisible(true);
			mIsUpdateVersion = true;
		}
		else if(action == LaunchWorkStage.UPDATE_ENTRANCE.ordinal()){
			mLauncherWindow.setMessage("Updating server list, please wait......");
		}
		else if(action == LaunchWorkStage.UPDATE_NOTICE.ordinal()){
			mLauncherWindow.setMessage("Updating announcement, please wait......");
		}
	}	
	/**
	 * Only a successful LAUNCH and the end of UPDATE_VERSIONS change anything. UPDATE_VERSIONS
	 * hides the progress bar whether or not it succeeded.
	 */
	public void eventEndWork(int action, boolean success){
		if(action == LaunchWorkStage.LAUNCH.ordinal()){
			if(!success){}
			else{
				mLauncherWindow.setMessage("Entering game, please wait.....");
				mLauncherWindow.setBusyProgressBarVisible(true);
			}
		}
		else if(action == LaunchWorkStage.PREPARE_DATA.ordinal()){}
		else if(action == LaunchWorkStage.LOAD_CONFIG.ordinal()){}
		else if(action == LaunchWorkStage.UPDATE_LOCAL_VERSION.ordinal()){}
		else if(action == LaunchWorkStage.UPDATE_VERSIONS.ordinal()){
			mLauncherWindow.setProgressBarVisible(false);
			if(!success){}
			else{
				// tracking update successful.
				mActivity.getTalkingData().pushUserEventParam("", "");
				mActivity.getTalkingData().sendUserEvent("UpdateSuccess");
			}
		}
		else if(action == LaunchWorkStage.UPDATE_REMOTE_VERSION.ordinal()){}
		else if(action == LaunchWorkStage.IS_SOURCE_VERSION_MATCH.ordinal()){}
		else if(action == LaunchWorkStage.UPDATE_TO_VERSION.ordinal()){}
		else if(action == LaunchWorkStage.UPDATE_ENTRANCE.ordinal()){}
		else if(action == LaunchWorkStage.UPDATE_NOTICE.ordinal()){
			if(!success){}
			else{}
		}		
	}	
	
	/**
	 * Shows a modal reconnect prompt and clears all download bookkeeping so a retried run recounts
	 * sizes from zero. With no message window nothing is reset and false is returned; the result
	 * never reflects what the user chose.
	 */
	public boolean isRetry(){
		boolean result = false;
		MessageWindow tmpMessageWindow = mActivity.getMainWindow().getMessageWindow();
		if (tmpMessageWindow != null){
			tmpMessageWindow.setContentText("Network connection failed. Please try again");
			tmpMessageWindow.setButtonText("Reconnect");
			tmpMessageWindow.showModal(0);
			mTotalDownloadSize = 0;
			mCurrentDownloadSize = 0;
			mTotalDownloadSizeList.clear();
			mDownloadIndex = 0;
			result = true;
		}
		return result;
	}
	
	/**
	 * update big version
	 * @param httpUrl url
	 */
	public void updateBigVersion(String httpUrl){
		// Both the notice and the ACTION_VIEW intent for httpUrl are skipped when the main window
		// has no message window.
		MessageWindow tmpMessageWindow = mActivity.getMainWindow().getMessageWindow();
		if(tmpMessageWindow != null){
			tmpMessageWindow.setContentText("The version is too low, please re-download");
			tmpMessageWindow.setButtonText("OK");
			tmpMessageWindow.showModal(0);
			Uri uri = Uri.parse(httpUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			mActivity.startActivity(intent);
		}
	}
	
	public void showLogo(float totalLogoTime, float fadeInTime){
		mLauncherWindow.showCompanyLogo(totalLogoTime, fadeInTime);
	}	
	
	/**
	 * Only the OBB expansion check runs here, and its result is ignored, so this always returns
	 * true; the bundled data.zip is handled by prepareData(String).
	 */
	public boolean prepareData(){
		String dataPath = mActivity.getAppDataPath();
		
		checkAndUnzipOBB(dataPath);
		
		return true;
	}	
	public void setVersion(String str){
		mLauncherWindow.setVersion(str);
	}	
	
	/**
	 * Opens the URL only to read the response's content length; the body is never read, and
	 * finally closes the stream. getInputStream runs first, so if it throws, nothing is recorded
	 * and false is returned. An unknown length adds -1 to the total.
	 */
	public boolean getVersionInfo(String url){
		InputStream stream = null; 
		try { 
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			if (conn == null)
			{
				return false;
			}
			conn.setDefaultUseCaches(false);
		    conn.setUseCaches(false);
		    conn.setConnectTimeout(5000);
			
			stream = conn.getInputStream();
			int thisDownloadSize = conn.getContentLength();
			mTotalDownloadSize += thisDownloadSize;
			mTotalDownloadSizeList.add(thisDownloadSize);
			if (stream == null)
			{
				return false;
			}
		} catch (Exception e) {
			Log.e("getVersionInfo",e.getMessage()); 
			return false;
		}
		finally{
			if(stream != null){
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;		
	}
	
	/**
	 * No prompt appears when the total is below freeSize, or when Wi-Fi is mandatory and the
	 * device is on Wi-Fi; otherwise a modal size warning is shown. It always returns true, so the
	 * caller cannot tell whether the prompt appeared.
	 */
	public boolean showVersionsInfo(int freeSize, boolean mandatoryWifi){
		MessageWindow tmpMessageWindow = mActivity.getMainWindow().getMessageWindow();
		if (tmpMessageWindow != null) {
			int tmpSize = mTotalDownloadSize;
			if(tmpSize < freeSize){}
			else if(mandatoryWifi && isUseWifi()){}
			else{
				// Integer division truncates. For example, 5,000,000 bytes is at least 1 MiB, so
				// the unit is "M"; 5,000,000/1024 = 4882, which is at least 1024, so 4882/1024
				// gives "4M". 500,000 bytes gives "K" and 488.
				String szType = ( tmpSize < (1024*1024) ?  "K":"M" );
				tmpSize /= 1024;
				if( tmpSize >= 1024){tmpSize /= 1024;}
				tmpMessageWindow.setContentText("Total Assets "+tmpSize + szType+", Recommend download in a Wi-Fi environment");
				tmpMessageWindow.setButtonText("Continue");
				tmpMessageWindow.showModal(0);		     
			}
		}
		return true;
	}
	public void closeView(){
		mLauncherWindow.setVisible(false);
	}
	
	
	/**
	 * Truncates the file to the given size in bytes.
	 * 1M = 1048576
	 * 1K = 1024
	 */
	private void cutFileSize(String filepath,int size) throws Exception{ 
	    // Copies the file into filepath + ".temp" in 5120-byte chunks and stops once size bytes
	    // are written, then deletes the original and renames the copy into its place. Example: a
	    // 12,000-byte file cut to 7,000 writes 5120 bytes, and then only 1,880 bytes of the next
	    // chunk. A missing file is left alone, and a size larger than the file copies it whole.
	    int bytesum = 0; 
	    int byteread = 0; 
	    File oldfile = new File(filepath); 
	    InputStream inStream = null; 
	    OutputStream outStream = null; 
	    if (oldfile.exists()) { 
	        try { 
	        	inStream = new FileInputStream(filepath); 
	        	String temppath = filepath+".temp"; 
	            File newFile= new File(temppath); 
	        	outStream = new FileOutputStream(newFile); 
	          	byte[] buffer = new byte[5120]; 
		        while((byteread = inStream.read(buffer)) != -1) { 
					if((bytesum + byteread) > size){ 
						 outStream.write(buffer, 0, size-bytesum); 
						 break; 
					} 
					bytesum += byteread;
		            outStream.write(buffer, 0, byteread); 
		        }
		        
		        // The streams are closed and nulled before the delete and rename, so the file is
		        // released first and finally does not close them again.
		        inStream.close(); 
		        inStream = null; 
		        outStream.close(); 
		        outStream = null;
		        oldfile.delete();
		        newFile.renameTo(oldfile);
	        } catch (FileNotFoundException e) { 
	            e.printStackTrace(); 
	            throw new Exception("cutFileSize: filepath error."); 
	        }
	        finally {
	        	if(inStream != null) {
	        		inStream.close();
	        	}
	        	if(outStream != null) {
	            	outStream.close();
	        	}
	        }
	    } 
	}
	
	/**
	 * Download file, resuming a partial ".temp" download if present.
	 * @param url file 
	 * @param path storage
	 * @return  isSuccess
	 */
	public boolean download(String url,String path){
	    // A first request reads only the content length. A final file of that size means success;
	    // a .temp file of that size is renamed into place; a .temp file that is too large is
	    // discarded. Otherwise a second request asks for the remaining byte range, writes into
	    // .temp, and renames it to path. Any exception returns false.
	    boolean bRet = true;
	    InputStream stream = null; 
	    OutputStream fileOutput = null;
	    
	    mCurrentDownloadSize=0;
	    
		try { 
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			if (conn == null)
			{
				bRet = false;
				return bRet;
			}
			//Sets whether to use the temporary cache.
			conn.setDefaultUseCaches(false);
		    conn.setUseCaches(false);
		    conn.setConnectTimeout(5000);// connect TimeOut
			
			// If the server reports no length (-1), no local size can match, so any final or
			// partial file is deleted and the download restarts from zero.
			int thisDownloadSize = conn.getContentLength();
			conn.disconnect();
			
			String tempPath = path+".temp";
	        File downloadFile = new File(tempPath);
	        String newPathStr = downloadFile.getParent();
	        
	        // Make sure the target directory exists.
	        File dir = new File(newPathStr);  
	        if(!dir.exists()){dir.mkdirs();} 

			File file = new File(path);
			if(file.isFile()){
				long localFileSize = file.length();
				if(localFileSize == thisDownloadSize){
					return true; 
				}else{
					// short when decompression or old version download failed. 
					//Defective files are deleted.
					file.delete(); 
				}
			}    
			// File.length gives 0 for a missing .temp, so with no partial file the range request
			// starts at zero. Example: server length 10,000 and .temp 4,000 request "bytes=4000-"
			// and append.
			long fileSize = downloadFile.length();
			if(fileSize == thisDownloadSize){
				downloadFile.renameTo(file);
				return true;
			}else if(fileSize > thisDownloadSize){
				// defective file delete
				downloadFile.delete();
				fileSize = 0;
			}
			   
			//------Packet range download-------------
		    URL myNewFileUrl = new URL(url);
			HttpURLConnection newConn = (HttpURLConnection) myNewFileUrl.openConnection();
			if (newConn == null){
				bRet = false;
				return bRet;		
			}
			newConn.setDefaultUseCaches(false);
			newConn.setUseCaches(false);
			newConn.setConnectTimeout(5000);// connect TimeOut
			String urlAtt = String.format("bytes=%d-",(int)fileSize);
			newConn.setRequestProperty("Range",urlAtt);
			// A server that ignores the range sends the whole file (200, not 206): it replaces the part.
			if(fileSize > 0 && newConn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL){
				fileSize = 0;
			}
			if(fileSize > 0){// Previous download
				// Resumed bytes are counted so the progress bar starts at the fraction already on
				// disk.
				mCurrentDownloadSize += (int)fileSize;
			}
			// Appends only when resuming; otherwise the .temp file is overwritten from its start.
			fileOutput = new FileOutputStream(downloadFile,fileSize > 0);

			stream = newConn.getInputStream();  
			
			// In update mode the denominator is the next size from the list, so download calls
			// must come in the same order as getVersionInfo calls. Example: with a list of
			// [3,000,000, 1,000,000], the second call divides by 1,000,000. Sizes above the total,
			// or negative, fall back to the total.
			int totalDownloadSize = mTotalDownloadSize;
			if(mIsUpdateVersion){
				mLauncherWindow.setMessage("Update in progress, thank you for waiting......");
				if(mDownloadIndex < mTotalDownloadSizeList.size()){
					totalDownloadSize = mTotalDownloadSizeList.get(mDownloadIndex);
					mDownloadIndex++;
				}else{
					totalDownloadSize = mTotalDownloadSize;	
				}
			}
			if( (totalDownloadSize>mTotalDownloadSize) || (totalDownloadSize < 0) ){
				totalDownloadSize = mTotalDownloadSize;	
			}
			  
			// Reads fill the buffer starting at bufferedSize, and once more than 1,000,000 bytes
			// are held they are written and the offset restarts. The 1,024,000-byte buffer
			// therefore always has at least 24,000 bytes free for the next read.
			int bufferedSize = 0;
			byte[] buffer = new byte[1024000];
			
			int readSize = stream.read(buffer, bufferedSize, buffer.length);
			while (readSize !=-1) {
				bufferedSize += readSize;
				mCurrentDownloadSize += readSize;
				mLauncherWindow.updateProgress( (-1 == totalDownloadSize) ?1.0f : (float)mCurrentDownloadSize / totalDownloadSize );
				
				// The percentage is truncated to two decimals: 1,234,567 of 4,000,000 is
				// 0.30864175, times 10000 truncates to 3086, which shows as "30.86 %".
				float percent = (((int)((float)mCurrentDownloadSize / totalDownloadSize * 10000)) * 0.01f);
				String str = String.format("%.2f %%", percent);
				mLauncherWindow.updateProgressLabel(str);
				
				// flush the buffered data to the local file
				if(bufferedSize > 1000000){
					fileOutput.write(buffer, 0, bufferedSize);
					fileOutput.flush();
					bufferedSize = 0;
				}
			    readSize = stream.read(buffer, bufferedSize, buffer.length-bufferedSize);
			}
			if(bufferedSize > 0){
				fileOutput.write(buffer, 0, bufferedSize);
				fileOutput.flush();
			}
	        
	    	stream.close();
	    	fileOutput.close();
			stream = null; 
			fileOutput = null;
	        // The rename result is not checked, so bRet stays true even if the .temp file could
	        // not be moved.
	        downloadFile.renameTo(file);
	    } catch (Exception e) {
	    	Log.e("download",e.getMessage());
			bRet = false;
	    }
	    finally
        {
        	if(stream != null)
        	{
        		try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	if(fileOutput != null){
        		try {
					fileOutput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
	    return bRet;
	}
	
	public boolean decompress(String zipfile,String targetPath, String luaconfigzip){
		// Extracts every entry through the per-entry overload, but holds back the entry named
		// luaconfigzip and extracts it after all the others. An empty archive returns true. The
		// first failing entry stops the loop with false, and finally closes the archive even on
		// those early returns.
		boolean bRet = true;
		ZipFile zipFile = null;
		try{
	    	if(mIsUpdateVersion){
	    		mLauncherWindow.setMessage("Being decompressed, thank you for waiting......");
	    	}
			zipFile = new ZipFile(zipfile); 
			int count = zipFile.size();
			if(count == 0)
				return true;
			Enumeration<?> entries = zipFile.entries();
	        ZipEntry currentZipEntry = null; 
	        while (entries.hasMoreElements()) {
	            ZipEntry zipEntry = (ZipEntry) entries.nextElement();
	            String strFile = zipEntry.getName();
	            // this entry is held back and decompressed last
	            if(strFile.equals(luaconfigzip)){
				    currentZipEntry = zipEntry;
				    continue;
	            }
				if (!decompress(zipFile,zipEntry,targetPath))
				{
	                return false;
				}
	        }
	        if(currentZipEntry != null){
				if (!decompress(zipFile,currentZipEntry,targetPath))
				{
	                return false;
				}
	        }
		}catch (Exception ex)
        {
			ex.printStackTrace();
			bRet = false;
        }
		finally
		{
			if(zipFile != null)
			{
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
       
		return bRet;
	}
	
	/**
	 * The output path is targetPath followed directly by the entry name, with no separator added.
	 * The containment base is targetPath if it ends with "/", otherwise its parent. Example:
	 * "/data/res" plus "a.png" gives "/data/resa.png", checked against "/data". Any exception,
	 * including a rejected entry, returns false without logging.
	 */
	protected boolean decompress(ZipFile zipFile, ZipEntry zipEntry, String targetPath){
		boolean bRet = true;
		InputStream in = null;  
		OutputStream out = null;
		try {
			in = zipFile.getInputStream(zipEntry);
            
            String unZipFile = targetPath + zipEntry.getName();
            String unZipBaseDir = targetPath.endsWith("/") ? targetPath : new File(targetPath).getParent();
            if(!isInsideDir(unZipBaseDir, unZipFile)){
            	throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
            }
            if(!zipEntry.isDirectory()){
            	// An entry name without a slash uses the last slash in targetPath. If the joined
            	// path has no slash at all, substring throws and the entry fails.
            	int sIndex = unZipFile.lastIndexOf("/");
                String unZipFileDir = unZipFile.substring(0, sIndex);
                File unZipFilePath = new File(unZipFileDir);
                if(!unZipFilePath.exists()){
                	unZipFilePath.mkdirs();
                }
                
                // create file
                File unZipFileObj = new File(unZipFile);
                if(!unZipFileObj.exists()){
                	unZipFileObj.createNewFile();
                }
                out = new FileOutputStream(unZipFileObj);
                
                byte [] buffer = new byte[1024];
                int length;
        		while((length=in.read(buffer)) > 0){
        			out.write(buffer, 0, length);
        		}
            }else{
            	File unZipFileObj = new File(unZipFile);
            	if(!unZipFileObj.exists()){
            		unZipFileObj.mkdirs();
            	}
            }
		} catch (Exception e) {
			bRet = false;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			if (out != null)
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return bRet;		
	}
	
	/**
	 * data.zip Decompression is only done the first time you run.
	 */
	public boolean prepareData(String dataPath){
		// On first run, copies pack/data.zip from assets into dataPath, unpacks it and writes
		// install.log. A failed copy or unpack leaves install.log absent, so the next run tries
		// again. When the data is already prepared, it returns true without touching the UI.
		boolean bRet = true;
		if(!isDataPrepared(dataPath)){
			mLauncherWindow.setProgressBarVisible(true);
			File dataDir = new File(dataPath);
			dataDir.mkdirs();

			String destFilePath = dataPath + "/" + msDataFileName;
			String srcFilePath = msApkDataPath + "/" + msDataFileName;
			
			mLauncherWindow.setBusyProgressBarVisible(true);

			if(!copyAssetFile(srcFilePath, destFilePath)){
				bRet = false;
				mLauncherWindow.setBusyProgressBarVisible(false);
			}
			else{
				mLauncherWindow.setBusyProgressBarVisible(false);
				try {
		    		decompressByApacheZipFile(destFilePath, dataPath);
		            
		            String installLog = dataPath + "/" + msInstallLogName;
		            
		            File file = new File(installLog);
		                        
		            OutputStream outInstallLog =  new FileOutputStream(file);
		            // A single byte is written because isDataPrepared checks only that the file
		            // exists.
		            byte[] installedFlag = {1};
		            outInstallLog.write(installedFlag, 0, 1);
		            outInstallLog.close();
		            
		            mLauncherWindow.setProgressBarVisible(false);
		            return bRet;
		        } catch (Exception ex) {
		        	Log.e("tag",ex.getMessage()); 
		            mLauncherWindow.setProgressBarVisible(false);
		            bRet = false;
		        } finally{
		            // finally also runs after the return above, so the copied archive is deleted
		            // on every path that reached the unpack.
		            File file = new File(destFilePath);
		            file.delete();
		            
		        }
			}
		}
		return bRet;
	}
	/**
	 *  from assets copy apk files to file system.
	 * @param assetsFilePath assets files
	 * @param destFilePath target file
	 * @return IsSuccess
	 */
	public boolean copyAssetFile(String assetsFilePath, String destFilePath){
		// Streams the asset to destFilePath 1024 bytes at a time, so the destination folder must
		// already exist, as prepareData ensures. An IOException is logged and returns false, and a
		// partly written file may remain.
		boolean bRet = true;
		InputStream in   = null;
	    OutputStream out = null;
		try{
		    AssetManager am = mActivity.getAssets();
		    in = am.open(assetsFilePath);
		    
		    out = new FileOutputStream(new File(destFilePath));
	        
	        byte[] buffer = new byte[1024];
	        int length;
		    while((length=in.read(buffer))!=-1){  
		    	out.write(buffer, 0, length);  
		    }

		}
		catch(IOException ex){
			Log.e("tag",ex.getMessage());
			bRet = false;
		}
		finally
        {
        	if(in != null)
        	{
        		try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	if(out != null){
        		try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
		return bRet;
	}
	
	/**
	 *  Unzip.
	 * @param archive data.zip.
	 * @param decompressDir data.
	 * @throws IOException.
	 * @throws FileNotFoundException.
	 * @throws ZipException.
	 * */ 
    protected void decompressByApacheZipFile(String archive, String decompressDir) throws IOException, FileNotFoundException, ZipException{
    	// Entry names are decoded with the GBK charset through org.apache.tools.zip. A first pass
    	// counts entries to get a denominator, and a second pass extracts them, reporting progress
    	// after each one: with 4 entries, 0.25, 0.5, 0.75 and 1.0. Errors propagate to the caller
    	// as exceptions.
    	org.apache.tools.zip.ZipFile zf = new org.apache.tools.zip.ZipFile(archive,"GBK");
    	org.apache.tools.zip.ZipEntry ze;
    	Enumeration<org.apache.tools.zip.ZipEntry> e = zf.getEntries();
    	float dTotalItemCount = 0;
    	float currentStep = 0;
    	// count the entries for progress reporting
    	while(e.hasMoreElements()){
    		dTotalItemCount += 1;
    		ze = e.nextElement();
    	}
    	
    	e = zf.getEntries();
    	while(e.hasMoreElements()){
    		ze = e.nextElement();
    		String entryName = ze.getName();
    		String path = decompressDir + "/" + entryName;
    		// The trailing "/" makes isInsideDir treat decompressDir itself as the base, not its
    		// parent; the archive is closed before the throw.
    		if(!isInsideDir(decompressDir + "/", path)){
    			zf.close();
    			throw new IOException("Zip entry outside target directory: " + entryName);
    		}
    		if(ze.isDirectory()){
    			File decompressDirFile = new File(path);
    			if(!decompressDirFile.exists()){
    				decompressDirFile.mkdirs();
    			}
    		} else{
    			String fileDir = path.substring(0,path.lastIndexOf("/"));
    			File fileDirFile = new File(fileDir);
    			if(!fileDirFile.exists()){
    				fileDirFile.mkdirs();
    			}
    			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(decompressDir + "/" + entryName));
    			BufferedInputStream bi = new BufferedInputStream(zf.getInputStream(ze));
    			byte[] readContent = new byte[1024];
    			int readCount = bi.read(readContent);
    			while (readCount != -1) {
    				bos.write(readContent, 0, readCount);
    				readCount = bi.read(readContent);
    			}
    			bos.close();
    			bi.close();
    		}
    		currentStep += 1;
			float progress = currentStep / dTotalItemCount;
			mLauncherWindow.updateProgress(progress);
    	}
    	zf.close();
    }
    
	/**
	 * Canonical paths resolve ".." and symlinks. The separator-ended prefix stops "/data/app" from
	 * matching "/data/apple". Example: base "/data/out/" and target "/data/out/../x" resolve to
	 * "/data/out" and "/data/x", so the result is false. A null or empty base means the current
	 * directory.
	 */
	private static boolean isInsideDir(String baseDir, String filePath) throws IOException {
		String base = new File((baseDir == null || baseDir.isEmpty()) ? "." : baseDir).getCanonicalPath();
		String target = new File(filePath).getCanonicalPath();
		String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(basePrefix);
	}

	/**
	 * Checks whether data.zip has already been installed.
	 * @return true if the install log exists.
	 */
    protected boolean isDataPrepared(String dataPath){
    	// Only the existence of install.log matters; an exception from File.exists counts as not
    	// prepared.
    	boolean bRet = true;
    	String installLog = dataPath + "/" + msInstallLogName;
        File file = new File(installLog);
        try{
            bRet = file.exists();
        }catch(Exception ex){
            System.out.print(ex.getMessage());
            bRet = false;
        }
        return bRet;
    }
    
    /**
     * check obb file, if exist then unzip.
     * @param dataPath App data path.
     */
    protected boolean checkAndUnzipOBB(String dataPath){
    	// Returns false only when package info cannot be read. Otherwise it returns true even if
    	// unpacking throws; in that case the flag is not written, so the next launch tries again.
    	int versionCode;
    	try{
	    	PackageManager pm = mActivity.getPackageManager();
	    	PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
	    	if(pi == null){
	    		return false;
	    	}
	    	 
	    	versionCode = pi.versionCode;
    	}catch(Exception ex){
    		ex.printStackTrace();
    		return false;
    	}
    	
    	// The flag name includes versionCode, so each new app version unpacks its OBB once, and
    	// older flags do not count.
    	String installOBBFlagFile = dataPath + "/obb_installed_"+versionCode;
    	File installOBBFlag = new File(installOBBFlagFile);
    	boolean bInstalledOBB = false;
    	try{
    		bInstalledOBB = installOBBFlag.exists();
    	}catch(Exception ex){
    		ex.printStackTrace();
    		bInstalledOBB = false;
    	}
    	
    	if(bInstalledOBB){
    		return true;
    	}
    	
    	// This is the main expansion file name from Android's OBB naming scheme,
    	// main.<versionCode>.<package>.obb. If it is missing, true is returned with no flag
    	// written, so the check repeats on each launch.
    	String mainObbExpansionFile = mActivity.getObbDir()+"/main." + versionCode +"."+ mActivity.getPackageName() + ".obb";
    	 File mainObbExpansion = new File(mainObbExpansionFile);
    	try {  
    		if(!mainObbExpansion.exists()){
    			return true;
    		}else{
    			mLauncherWindow.setProgressBarVisible(true);
    			decompressByApacheZipFile(mainObbExpansionFile, dataPath);
    			mLauncherWindow.setProgressBarVisible(false);
    			
    			OutputStream outInstallOBB =  new FileOutputStream(installOBBFlag);
    	        byte[] installedFlag = {1};
    	        outInstallOBB.write(installedFlag, 0, 1);
    	        outInstallOBB.close();	
    		}
    	}catch(Exception ex){  
    		ex.printStackTrace();
    		mLauncherWindow.setProgressBarVisible(false);
    	}
    	
    	return true;
    }
 
	/**
	 * Whether WiFi connection
	 * @return true if the active network is WiFi.
	 */
	protected boolean isUseWifi(){
		// Returns true only when an active network exists and its type is TYPE_WIFI; with no
		// active network it returns false.
		boolean bRet = false;
		ConnectivityManager cm = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if ( info != null && info.getType() == ConnectivityManager.TYPE_WIFI ) {
				bRet =  true;
			}
		}
		return bRet;
	}
	
	/**
	 * Check all of the available free space is enough.
	 * @return is enough.
	 */
	protected boolean checkDeviceFreeSpace(long length){
		// Available bytes are available blocks times block size, read with the long getters on API
		// 18 and later and the int getters on older versions; for example, 250,000 blocks of 4096
		// bytes give 1,024,000,000. The space counts as enough only when length is strictly less.
		boolean bRet = true;

        String appPath = mActivity.getAppDataPath();
        StatFs stat = new StatFs(appPath);
        
        long blocksize = 0;
        long availableBlocks = 0;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
        	blocksize = stat.getBlockSizeLong();
        	availableBlocks = stat.getAvailableBlocksLong();
        }
        else{
        	blocksize = stat.getBlockSize();
        	availableBlocks = stat.getAvailableBlocks();        	
        }
        long availableBytes = availableBlocks*blocksize;
        if(length < availableBytes){
        	return true;
        }else{
        	// show message hint. no enough space.
			MessageWindow tmpMessageWindow = mActivity.getMainWindow().getMessageWindow();
			if (tmpMessageWindow != null) {
				// Uses the same truncating K/M rounding as showVersionsInfo: 300,000,000 bytes
				// gives 292,968 after the first division and "286M" after the second. false is
				// returned even when there is no message window to show the hint.
				String szType = ( length < (1024*1024) ?  "K":"M" );
				length /= 1024;
				if( length >= 1024)
				{length /= 1024;}
				
				tmpMessageWindow.setContentText("The update process requires at least "+length + szType+" \n of space on your device, Please clean up \n your device space and try again.");
				tmpMessageWindow.setButtonText("Continue");
				tmpMessageWindow.showModal(0);
			}
			bRet = false;
        }
		
        return bRet;
	}
}
