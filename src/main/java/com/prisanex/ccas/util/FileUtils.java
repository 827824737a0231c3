package com.prisanex.ccas.util;

import android.os.Environment;

import com.prisanex.ccas.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class FileUtils {

	public static final String TAG = "FileUtils";

	private static File getBitmapFolder() {
		return new File(Environment.getExternalStorageDirectory() + "/"
				+ AppContext.getContext().getPackageName(), ".Bitmap");
	}

	private static File getApkFolder() {
		return new File(Environment.getExternalStorageDirectory() + "/"
				+ AppContext.getContext().getPackageName(), ".APK");
	}

	private static File getWallpaperFolder() {
		return new File(Environment.getExternalStorageDirectory() + "/"
				+ AppContext.getContext().getPackageName(), ".Wallpaper");
	}

	/**
	 * create bitmap file in the Bitmap directory
	 * 
	 * @param url
	 * @return file in Bitmap directory
	 */
	public static File createBitmapFile(String url) throws Exception {
		String md5 = StringUtils.encryptByMD5(url);
		File folder = getBitmapFolder();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new FileNotFoundException("Bitmap Folder Not Found!");
		}
		return new File(folder, md5);
	}

	/**
	 * delete the bitmap files whose names start with the MD5 of the url
	 * 
	 * @param url
	 */

	public static void deleteBitmapFile(String url) throws Exception {
		String md5 = StringUtils.encryptByMD5(url);
		File folder = getBitmapFolder();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new FileNotFoundException("Bitmap Folder Not Found!");
		}
		for (File child : folder.listFiles()) {
			if (child.getName().startsWith(md5) && !child.delete()) {
				child.deleteOnExit();
			}
		}
	}

	/**
	 * clear bitmap file
	 */
	public static void clearBitmapFile() throws Exception {
		File folder = getBitmapFolder();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new FileNotFoundException("Bitmap Folder Not Found!");
		}
		for (File child : folder.listFiles()) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			if (!child.delete()) {
				child.deleteOnExit();
			}
		}
	}

	/**
	 * create apk file in the APK directory
	 * 
	 * @param url
	 * @return file in APK directory
	 */
	public static File createAPKFile(String url) throws Exception {
		File folder = getApkFolder();
		String md5 = StringUtils.encryptByMD5(url);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new FileNotFoundException("APK Folder Not Found!");
		}
		return new File(folder, md5);
	}

	/**
	 * list wallpaper file
	 * 
	 * @return array of wallpaper file
	 */
	public static File[] listWallpaperFile() throws Exception {
		File folder = getWallpaperFolder();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new FileNotFoundException("Wallpaper Folder Not Found!");
		}
		return folder.listFiles();
	}

	/**
	 * create wallpaper file in the Wallpaper directory
	 * 
	 * @param name
	 * @return file in Wallpaper directory
	 */
	public static File createWallpaperFile(String name) throws Exception {
		File folder = getWallpaperFolder();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new FileNotFoundException("Wallpaper Folder Not Found!");
		}
		return new File(folder, name);
	}

	/**
	 * clear wallpaper file
	 */
	public static void clearWallpaperFile() throws Exception {
		File folder = getWallpaperFolder();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new FileNotFoundException("Wallpaper Folder Not Found!");
		}
		for (File child : folder.listFiles()) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			if (!child.delete()) {
				child.deleteOnExit();
			}
		}
	}

	/**
	 * copy file src to dst; an incomplete destination file is deleted
	 * 
	 * @param srcName
	 *            source file
	 * @param dstName
	 *            destination file
	 */
	public static void copyFile(String srcName, String dstName) throws Exception {
		File src = new File(srcName);
		File dst = new File(dstName);
		FileInputStream is = new FileInputStream(src);
		FileOutputStream os;
		try {
			os = new FileOutputStream(dst);
		} catch (FileNotFoundException e) {
			is.close();
			throw e;
		}
		byte[] buffer = new byte[1024 * 512];
		try {
			while (true) {
				int rc = is.read(buffer);
				if (rc == -1) {
					break;
				}
				os.write(buffer, 0, rc);
			}
		} finally {
			is.close();
			os.close();
			if (dst.exists() && dst.length() != src.length() && !dst.delete()) {
				dst.deleteOnExit();
			}
		}
	}

	/**
	 * check MD5 value of the file
	 * 
	 * @param file
	 * @param md5
	 *            MD5 string
	 * @return valid?
	 */
	public static boolean checkMD5(File file, String md5) throws Exception {
		String md5File = getMD5String(file);
		LOG.debug(TAG, String.format("MD5=%s, result=%s", md5, md5File));
		return md5File.equals(md5);
	}

	private static String getMD5String(File file) throws Exception {
		FileInputStream is = new FileInputStream(file);
		try {
			MappedByteBuffer buf = is.getChannel().map(
					FileChannel.MapMode.READ_ONLY, 0, file.length());
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(buf);
			return toMd5Hex(md.digest(), DIGITS_LOWER);
		} finally {
			is.close();
		}
	}

	private static final char[] DIGITS_LOWER = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static String toMd5Hex(byte[] data, char[] digits) {
		int l = data.length;
		char[] out = new char[l << 1];
		// two characters form the hex value.
		for (int i = 0, j = 0; i < l; i++) {
			out[j++] = digits[(0xF0 & data[i]) >>> 4];
			out[j++] = digits[0x0F & data[i]];
		}
		return new String(out);
	}
}
