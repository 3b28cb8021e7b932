/*
 * Makes sure the Tencent SDK's JS files are on disk before the SDK is used. prepareTencentJs asks
 * JsConfig for the expected file path. When that file is missing, it copies the bundled
 * qq_open_sdk_js.zip asset to a temporary js.zip and unzips it into the JS root directory. The
 * helpers report failure by printing the stack trace and returning false, and prepareTencentJs
 * ignores those results, so the unzip is attempted after the copy whatever its outcome.
 */
package com.renvevia.android.social;

import android.app.Activity;
import android.util.Log;

import com.tencent.jsutil.JsConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TencentJsFixer
{
	private static final String TAG = "TencentJsFixer";

	/**
	 * 从assets中把zip解压到腾讯SDK的JS目录
	 * @param activity
	 */
	public static void prepareTencentJs(Activity activity)
	{   
		JsConfig jsConfig = JsConfig.getInstance(activity);
		File jsFile = new File(jsConfig.getTencentFilePath());
		// Only this one file is checked; if it exists, nothing is copied or unpacked.
		if (jsFile.exists()) { 
			Log.d(TAG, "prepareTencentJs file exists:" + jsFile);
			return;
		}
		try {
			InputStream open = activity.getResources().getAssets().open("qq_open_sdk_js.zip"); 
			File tempZipFile= new File(jsConfig.getDirZipTemp()+"/js.zip");
			copyStreamToFile(open, tempZipFile);

			unzipFile(tempZipFile,new File(jsConfig.getDirJsRoot())); 
		} catch (IOException e) {
			Log.e(TAG, "prepareTencentJs", e);
		} 
		
	}

	
	
	private static boolean copyStreamToFile(InputStream in,File file) {
		try {
			// An existing file is kept, and the FileOutputStream truncates it, so it is rewritten
			// from the start.
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(file);
			int length = 0;
			byte[] bytes = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
			while ((length = in.read(bytes)) != -1) {
				out.write(bytes, 0, length);
			}
			out.flush();
			in.close();
			out.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	@SuppressWarnings("resource")
	private static boolean unzipFile(File zipFile, File targetDir)  {
		try {
			return unzipStream(new FileInputStream( zipFile), targetDir);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}



	@SuppressWarnings("resource")
	private static boolean unzipStream(InputStream zipFileInputStream, File targetDir) {
		try {
			int BUFFER = 1024;
			ZipInputStream zis = new ZipInputStream(zipFileInputStream);
			ZipEntry ze = null;

			// Directory entries are skipped. Parent folders are created on demand from each file
			// entry's path, and an existing target file is deleted before it is rewritten.
			while ((ze = zis.getNextEntry()) != null) {

				if(ze.isDirectory()) {
					continue;
				}

				String strFileNameStr=ze.getName();
				File unzipFile = new File(targetDir.getPath()+File.separator+strFileNameStr);
				if (unzipFile.exists()) {
					unzipFile.delete();
				}

				if (!unzipFile.getParentFile().exists()) {
					unzipFile.getParentFile().mkdirs();
				}

				int count = 0;
				byte data[] = new byte[BUFFER];

				FileOutputStream fileoutputstream = new FileOutputStream(
						unzipFile); 
				// The loop ends at the end of the current entry, where read returns -1.
				while ((count = zis.read(data)) > 0) {
					fileoutputstream.write(data, 0, count);
				}

				zis.closeEntry();  
				fileoutputstream.close();

			}
			zis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
