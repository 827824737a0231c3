/*
 * Creates and keeps one identifier string per device (the "mid") so that later calls and later
 * runs get the same value. getMID caches it in a static field. On the first call it tries, in
 * order, a Settings.System key, properties files under external storage at /system, /temp and a
 * hidden path, and finally builds a new one. Whatever it finds or builds is written back to the
 * stores that lacked it. Built values come from a hash of the Android ID, IMEI and MAC, or from a
 * random UUID when no usable MAC exists, shortened to 16 hex characters.
 */
package com.prisanex.ccas.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.UUID;

public class DeviceIDFactory {
	protected static final String PREFS_FILE = "s_id.xml";
	/**
	 * Also forms a file name: joined with SDKMID_NAME it gives s_id_key2-MID.properties under
	 * ANDROID_SD_SYSTEM_PATH.
	 */
	protected static final String PREFS_DEVICE_ID = "s_id_key2";

	// Created from the Android ID, IMEI and MAC, or randomly if no MAC is available.
	private static final String MID_SETTINGS_KEY = "_$$S_UUID$$__";
	/**
	 * Settings.System key for the 16-character value, so createUUID16 can return a stored one
	 * before hashing again.
	 */
	private static final String UUID16 = "_$$S_UUID16_$$_";
	/**
	 * Filled on the first lookup that gets connection info; while it stays null, each getMAC call
	 * asks the WifiManager again.
	 */
	private static String mac = null;
	/**
	 * Put before the 16 characters, so a created mid has 20 characters, e.g. "ssid" followed by 16
	 * hex digits.
	 */
	private static final String MID_PREFIX = "ssid";  
	/**
	 * Key under which every properties file written here stores the mid.
	 */
	private static final String MID_KEY = "mid";  
	private static final String SDKMID_NAME = "MID.properties";
	private static final String ANDROID_SD_SYSTEM_PATH = "/.android/.system";
	private static final String MID_PATH_TF_SYS = "/system";
	private static final String MID_PATH_TF_ZZ = "/temp";
	/**
	 * Once non-empty, getMID returns it at once without reading settings or files again.
	 */
	private static String myMid = null;
	/**
	 * Writes the mid as a property into <external root><separator><dir><separator><filename>. It
	 * does nothing when storage is not mounted, and the write result is ignored. Because dir
	 * already starts with "/", the path has a doubled separator, which java.io.File collapses.
	 */
	private static void saveUUID(String dir,String mid,String filename) {
		String extPath=null;
		if(!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) 
		{
			return;
		}
		else
		{
			File sdcardDir = android.os.Environment.getExternalStorageDirectory();
			extPath=sdcardDir.getAbsolutePath();
		}
	
		String outputDir=extPath+File.separator+dir;
		String outputFile=outputDir+File.separator+filename;
		
		savePropertiesValue(outputFile,MID_KEY,mid);
	}
	
	/**
	 * ext_path is appended to the external root as is, so it must begin with a separator. Returns
	 * "" when storage is unmounted, the file or key is missing, or reading fails.
	 */
	public static String getUUIDFrom_TF_File(String ext_path)
	{
		    if(!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) 
			{
				return "";
			}
			
			File sdcardDir = android.os.Environment.getExternalStorageDirectory();
			String extPath=sdcardDir.getAbsolutePath();
			
			File srcPropsFile = new File(extPath+ext_path);
			// A plain MID.bin next to the properties file takes precedence and is migrated into it
			File copyPropsFile = new File(srcPropsFile.getParentFile().getAbsoluteFile(),"MID.bin"); 
			if(copyPropsFile.exists())
			{
				StringBuffer strbuffer=new StringBuffer();
				BufferedReader br=null;
				try 
				{
					br=new BufferedReader(new FileReader(copyPropsFile));
					while(br.ready())
					{
						// Lines are joined with no separator, so a value split over several lines
						// comes back as one string.
						strbuffer.append(br.readLine());
					}
				} catch (Exception e) {
				} finally{
					if(br!=null)
					{
						try {
							br.close();
							br=null;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// The MID.bin file is deleted even when it was empty. In that case "" is returned
				// without reading the properties file.
				copyPropsFile.delete();
				if(strbuffer.length()>0)
				{
					String cache_uuid=strbuffer.toString();
					savePropertiesValue(srcPropsFile.getAbsolutePath(),MID_KEY,cache_uuid);
					return cache_uuid;
				}
				
				return "";
			}
			
			return getPropertiesValue(srcPropsFile.getAbsolutePath(),MID_KEY);
	}
	
	/**
	 * Returns null unless a MAC of at least 12 characters is known. A null Android ID or IMEI is
	 * joined as the text "null".
	 */
	private static String getUUID16Seed(Context context) {
		String secure_id = getSecureString(context, Settings.Secure.ANDROID_ID);
		String imei = SystemUtils.getDeviceIMEI();
		String mac = getMAC(context);
		if (mac != null && mac.length() >= 12) {
			return (secure_id +  imei + mac);
		} else
			return null;
	}

	/**
	 * Returns the stored 16-character value if present. Otherwise it hashes the seed, or falls
	 * back to a random UUID, then removes the dashes and keeps the first and last 8 hex digits.
	 * For example, 123e4567-e89b-12d3-a456-426614174000 gives 123e4567e89b12d3a456426614174000 and
	 * then 123e456714174000.
	 */
	private static String createUUID16(Context context) {
		String uid_16 = getSystemString(context, UUID16);
		if (uid_16 != null && uid_16.length() != 0)
			return uid_16;

		String uuid_seed = getUUID16Seed(context);
		String uid = null;
		if (uuid_seed!=null&&uuid_seed.length() > 0) {
			try {
				// nameUUIDFromBytes is MD5-based (version 3), so the same seed always gives the
				// same UUID.
				uid = java.util.UUID.nameUUIDFromBytes(uuid_seed.getBytes("UTF-8"))
						.toString();
			} catch (UnsupportedEncodingException e) {
			}
		}

		if (uid == null){
			uid = java.util.UUID.randomUUID().toString();
		}

		if (uid != null) {
			uid = uid.replace("-", "");
			int len = uid.length();
			// A UUID without dashes has 32 characters, so this branch is taken for both generated
			// forms.
			if (len > 8 ){
				String uid_16_temp = uid.substring(0, 8)
						+ uid.substring(len - 8, len);
				// The value is stored before returning, so later calls reuse it even if the seed
				// changes. A failed write is ignored.
				putSystemString(context, UUID16, uid_16_temp);
				uid_16 = uid_16_temp;
			}
		}

		return uid_16;
	}

	private static String createMID(Context context){
		String uuid_16 = createUUID16(context);
		return MID_PREFIX+ uuid_16;
	}

	protected static String getMID(Context context){
		if (myMid == null || myMid.length() == 0){
			String sysMID = getSystemString(context, MID_SETTINGS_KEY);
			if(sysMID != null && sysMID.length()>0)
			{
				myMid=sysMID;
			}
			else if(sysMID != null && sysMID.length()>0)
			{
				myMid=sysMID;
				putSystemString(context, MID_SETTINGS_KEY, myMid);
			}
			else
			{ 
				// This step is reached only when the settings key is empty.
				String tf_sys = getUUIDFrom_TF_File(MID_PATH_TF_SYS+File.separator+SDKMID_NAME);
				if(tf_sys != null && tf_sys.length()>0)
				{
					myMid=tf_sys;
					// Found in /system, so it is copied into settings only.
					putSystemString(context, MID_SETTINGS_KEY, myMid);
				}
				else
				{
					String tf_zz=getUUIDFrom_TF_File(MID_PATH_TF_ZZ+File.separator+SDKMID_NAME);
					if(tf_zz != null && tf_zz.length()>0)
					{
						myMid=tf_zz;
						// Found in /temp, so it is copied to the /system file only.
						saveUUID(MID_PATH_TF_SYS,myMid,SDKMID_NAME);
					}
					else
					{
						String hiddenPath = ANDROID_SD_SYSTEM_PATH+File.separator+PREFS_DEVICE_ID+"-"+SDKMID_NAME;
						String hiddenMid=getUUIDFrom_TF_File(hiddenPath);
						if(hiddenMid != null && hiddenMid.length()>0){
							myMid=hiddenMid;
							// The hidden copy repopulates settings and both visible files.
							putSystemString(context, MID_SETTINGS_KEY, myMid);
							saveUUID(MID_PATH_TF_SYS,myMid,SDKMID_NAME);
							saveUUID(MID_PATH_TF_ZZ,myMid,SDKMID_NAME);
						}
						else
						{
							// No store had a value, so a new mid is created and written to all
							// four stores.
							myMid=createMID(context);
							putSystemString(context, MID_SETTINGS_KEY, myMid);
							saveUUID(MID_PATH_TF_SYS,myMid,SDKMID_NAME);
							saveUUID(MID_PATH_TF_ZZ,myMid,SDKMID_NAME);
							saveUUID(ANDROID_SD_SYSTEM_PATH,myMid,PREFS_DEVICE_ID+"-"+SDKMID_NAME);
						}
					}
				}
			}
		}

		return myMid;
	}
	
	// Writes the current mid back to the settings and to every storage copy that is missing or differs.
	public void checkMIDSD_MOUNTED(Context context){
		String mid=getMID(context);
		String sysMID = getSystemString(context, MID_SETTINGS_KEY);
		// Settings are written only when empty; a different non-empty value there is left as it
		// is.
		if(sysMID==null || sysMID.length()==0)
		{
			putSystemString(context, MID_SETTINGS_KEY, mid);
		}
		
		if(sysMID!=null && sysMID.length()!=0 && !sysMID.equals(mid)){
			
		}
		
		// Each read may first migrate a MID.bin file beside the properties file and delete it.
		String tf_sys = getUUIDFrom_TF_File(MID_PATH_TF_SYS+File.separator+SDKMID_NAME);
		if(tf_sys==null || tf_sys.length()==0 || !tf_sys.equals(mid))
		{
			saveUUID(MID_PATH_TF_SYS,mid,SDKMID_NAME);
		}
		
		String tf_zz = getUUIDFrom_TF_File(MID_PATH_TF_ZZ+File.separator+SDKMID_NAME);
		if(tf_zz==null || tf_zz.length()==0 || !tf_zz.equals(mid))
		{
			saveUUID(MID_PATH_TF_ZZ,mid,SDKMID_NAME);
		}
		
		String hiddenPath = ANDROID_SD_SYSTEM_PATH+File.separator+PREFS_DEVICE_ID+"-"+SDKMID_NAME;
		String hiddenMid=getUUIDFrom_TF_File(hiddenPath);
		if(hiddenMid==null || hiddenMid.length()==0 || !hiddenMid.equals(mid))
		{
			saveUUID(ANDROID_SD_SYSTEM_PATH,mid,PREFS_DEVICE_ID+"-"+SDKMID_NAME);
		}
	}

	/**
	 * Read-modify-write: other keys in the file are kept. Returns false if the parent folder or
	 * the file can't be created, or if loading or storing throws.
	 */
	private static boolean savePropertiesValue(String fullPath,String key,String value)
	{
		File targetfile=new File(fullPath);
		File parentfilepath = targetfile.getParentFile();
		
		if(!parentfilepath.exists())
		{
			parentfilepath.mkdirs();
		}
		
		if(!parentfilepath.exists()){
			return false;
		}
		
		// create new file
		boolean isExist=true;
		if(!targetfile.exists())
		{
			try {
				// If createNewFile throws, isExist stays true and the later open fails, so false
				// is still returned.
				isExist=targetfile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(!isExist)
		{
			return false;
		}
		
		FileInputStream instream=null;
		FileOutputStream outstream=null;
		try {
			instream=new FileInputStream(targetfile);
			Properties props=new Properties();
			props.load(instream);
			props.setProperty(key, value);
			// Opening the output stream truncates the file only after its properties were loaded
			// into memory.
			outstream=new FileOutputStream(targetfile);
			props.store(outstream, key);
		} catch (Exception e) {
			return false;
		} finally{
			if(instream!=null)
			{
				try {
					instream.close();
					instream=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(outstream!=null)
			{
				try {
					outstream.close();
					outstream=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Returns "" rather than null for a missing file, a missing key or a read error.
	 */
	private static String getPropertiesValue(String fullPath,String key)
	{
		File targetfile=new File(fullPath);
		
		// file is not exists
		if(!targetfile.exists()){
			return "";
		}
		
		FileInputStream instream=null;
		try {
			instream=new FileInputStream(targetfile);
			Properties props=new Properties();
			props.load(instream);
			
			if(props.containsKey(key))
			{
				return props.getProperty(key);
			}
			else
			{
				return "";
			}
			
		} catch (Exception e) {
			return "";
		} finally{
			if(instream!=null)
			{
				try {
					instream.close();
					instream=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
	}


	/**
	 * The first non-null context's resolver is cached and used for every later settings call.
	 */
	private static ContentResolver resolver;

	private static String getSecureString(Context context, String key)
	{
		return getSecureString(context, key, null);
	}

	/**
	 * Returns defaultValue when context is null, the key is absent, or the lookup throws.
	 */
	private static String getSecureString(Context context, String key, String defaultValue)
	{
		if (context != null) {
			ContentResolver resolver = getContentResolver(context);
			try
			{
				String value = Settings.Secure.getString(resolver, key);
				if (value != null) {
					defaultValue = value;
				}
			} catch (Exception e) { }
		}
		return defaultValue;
	}

	private static ContentResolver getContentResolver(Context context) {
		if ((resolver == null) && (context != null)) {
			resolver = context.getContentResolver();
		}
		return resolver;
	}

	private static String getMAC(Context context) {
		if (mac == null) {
			WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				mac = info.getMacAddress();
			}
		}
		return mac;
	}

	/**
	 * Returns false for a null context or when the write throws, for example without settings
	 * write permission.
	 */
	private static boolean putSystemString(Context context, String key, String value) {
		if (context != null) {
			ContentResolver resolver = getContentResolver(context);
			try {
				return Settings.System.putString(resolver, key, value);
			} catch (Exception e) {
			}
		}
		return false;
	}

	private static String getSystemString(Context context, String key) {
		return getSystemString(context, key, null);
	}

	private static String getSystemString(Context context, String key, String defaultValue) {
		if (context != null) {
			ContentResolver resolver = getContentResolver(context);
			try
			{
				String value = Settings.System.getString(resolver, key);
				if (value != null) {
					defaultValue = value;
				}
			} catch (Exception e) {
			}
		}
		return defaultValue;
	}
}
