/*
 * Keeps an app-private cache of images, icons and serialized objects under a "valdalia" folder in
 * the app's files directory, and has two helpers that write to the root of external storage. init
 * must run first, because it sets the static baseDir that every cache path is built from and
 * creates the icon, image and "ff" subfolders. Writers store the raw bytes and, for mail images,
 * also a downscaled JPEG under the same name plus "_small". Readers rebuild the path by stripping
 * ".jpg" and shortening names that contain "http" with getNormName. Methods that touch a
 * caller-named cache file first check it with isInside, and I/O failures are printed and turned
 * into null, 0 or an early return.
 */
package com.valdalia.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import com.valdalia.client.beans.Contacter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtil {
	
	public static final int IMAGE_TYPE_MAIL = 1;
	public static final int IMAGE_TYPE_ICON = 2;
	
	/**
	 * Root of the cache, set only by init; until then it is null and each path built from it
	 * starts with "null/".
	 */
	private static String baseDir = null;
	
	private static String IMAGE = "image";
	private static String ICON = "icon";
	private static String FRIEND = "ff";
	
	/**
	 * Thumbnail edge in pixels; init replaces this 60 with 60 dp converted to pixels for the
	 * device.
	 */
	private static int SMALL_WIDTH = 60;
	private static int SMALL_HEIGHT = 60;
	
	
	
	public static void init(Context context) {
		baseDir = context.getFilesDir().getAbsolutePath();
		baseDir += "/valdalia";
		File file = null;
		
		// Each folder is made with mkdirs only when it is missing, so calling init again leaves
		// existing content in place.
		file = new File(baseDir + "/" + ICON);
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(baseDir + "/" + IMAGE);
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(baseDir + "/" + FRIEND);
		if (!file.exists()) {
			file.mkdirs();
		}
		file = new File(baseDir + "/" + FRIEND);
		if (!file.exists()) {
			file.mkdirs();
		}
		
		SMALL_WIDTH = FuncUtils.dip2px(context, 60);
		SMALL_HEIGHT = FuncUtils.dip2px(context, 60);
	}
	
	/**
	 * Returns null when external storage is not mounted. Otherwise every call returns the same
	 * fixed file at the storage root, created empty if absent; a failed createNewFile is only
	 * printed, so the returned File may not exist.
	 */
	public static File getTmpFile() {
		File file = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
			file = new File(baseDir + "/valdalia_icon.jpg");
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}
	
	/**
	 * Decodes the image behind the URI at full size, then stretches it to exactly targetWidth by
	 * targetHeight, so the aspect ratio is not kept, and encodes it as JPEG at the given quality
	 * (0 to 100). Returns null if the URI cannot be opened or the data does not decode.
	 */
	public static byte[]  getImageBytes(Context context, Uri uri, int targetWidth, int targetHeight, int quality) {
		byte[] bits = null;
		try {
			Bitmap icon = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, null);
			if (icon != null) {
				icon = Bitmap.createScaledBitmap(icon, targetWidth, targetHeight, true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				icon.compress(Bitmap.CompressFormat.JPEG, quality, baos);
				bits = baos.toByteArray();
				baos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bits;
	}
	
	public static void saveMailImage(Context context, byte[] photo, String name) {
		// The bytes are written unchanged, and a "_small" copy no larger than 200 dp on its longer
		// side is written next to them.
		int max = FuncUtils.dip2px(context, 200);
		try {
			name = name.replace(".jpg", "");
			String dir = IMAGE;
			File file = new File(baseDir + "/" + dir + "/" + name);
			if (!isInside(file, dir)) {
				return;
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(photo);
			fos.flush();
			
			// If the bytes are not a decodable image, the original stays saved but no small copy
			// is made.
			Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
			if (bitmap == null) {
				fos.close();
				return;
			}
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();
			
			// Scales by the longer side with integer math: with max at 300 px, an image 800 wide
			// by 400 high becomes 300 by 400*300/800 = 150. Images already within max are
			// re-encoded at their own size.
			if (height > max || width > max) {
				if (height > width) {
					height = max;
					width = bitmap.getWidth() * max / bitmap.getHeight();
				} else  {
					width = max;
					height = bitmap.getHeight() * max / bitmap.getWidth();
				}
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] smallPhoto = baos.toByteArray();
			baos.close();
			
			FileOutputStream smallPhotoFos = new FileOutputStream(new File(baseDir + "/" + dir + "/" + name + "_small"));
			smallPhotoFos.write(smallPhoto);
			smallPhotoFos.flush();
			smallPhotoFos.close();
			
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An existing file is never overwritten, and 0 means it already existed, fell outside the
	 * folder or the copy failed (the partial file is then removed). Closing bin also closes the
	 * caller's stream.
	 */
	public static int writeToFile(Context context, InputStream ins, String name, int type) {
		// type picks the folder: IMAGE_TYPE_ICON goes to the icon folder and any other value to
		// the image folder.
		int result = 0;
		name = name.replace(".jpg", "");
		String dir;
		if (type == IMAGE_TYPE_ICON) {
			dir = ICON;
		} else {
			dir = IMAGE;
		}
		String sname = baseDir + "/" + dir + "/" + name;
		
		File file = new File(sname);
		if (!isInside(file, dir)) {
			return result;
		}
		
		if (!file.exists()) {
			BufferedInputStream bin = null;
			BufferedOutputStream bos = null;
			boolean failed = false;
			try {
				bin = new BufferedInputStream(ins);
				
				bos = new BufferedOutputStream(new FileOutputStream(file));

				byte[] buffer = new byte[1024];
				int len = 0;
				
				// Copies in 1 KB chunks until end of stream; a read or write error sets failed and
				// stops the copy.
				while ((len = bin.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				// Both streams are closed even after an error, so the output file is released
				// before the delete below.
				try {
					if (bin != null) {
						bin.close();
					}
					if (bos != null) {
						bos.flush();
						bos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (failed) {
				file.delete();
				return result;
			}
			// reports 1 once the stream has been copied in full
			result = 1;
		} 
		return result;
	}
	
	/**
	 * Saves the image; for mail images a scaled-down "_small" copy is written as well.
	 * @return 1 on success, 0 on failure
	 */
	public static int saveImage(byte[] photo, String name, int type) {
		int result = 0;
		try {
			name = name.replace(".jpg", "");
			String dir = IMAGE;
			// Only IMAGE_TYPE_MAIL goes to the image folder; any other type, including unknown
			// values, is stored as an icon. The thumbnail below uses fixed pixel sizes, not dp as
			// in saveMailImage.
			if (type != IMAGE_TYPE_MAIL) {
				dir = ICON;
			}
			File file = new File(baseDir + "/" + dir + "/" + name);
			if (!isInside(file, dir)) {
				return result;
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(photo);
			fos.flush();
			
			if (type == IMAGE_TYPE_MAIL) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
				// An undecodable mail image leaves the full file written but returns 0.
				if (bitmap == null) {
					fos.close();
					return result;
				}
				// Runs when the height exceeds 260 or the width exceeds 200. A taller-than-wide
				// image is fitted to 260 high, so 500 wide by 1000 high gives 130 by 260. Any
				// other image gets width 180, so 400 by 300 gives 180 by 135.
				if (bitmap.getHeight() > 260 || bitmap.getWidth() > 200) {
					float Heightf = bitmap.getHeight();
					float Widthf = bitmap.getWidth();
					
					if (Heightf > Widthf) {
						bitmap = Bitmap.createScaledBitmap(bitmap, (int)(Widthf / Heightf * 260), 260, true);
					} else {
						bitmap = Bitmap.createScaledBitmap(bitmap, 180, (int)(Heightf / Widthf * 180), true);
					}
				}
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] smallPhoto = baos.toByteArray();
				baos.close();
				
				FileOutputStream smallPhotoFos = new FileOutputStream(new File(baseDir + "/" + dir + "/" + name + "_small"));
				smallPhotoFos.write(smallPhoto);
				smallPhotoFos.flush();
				smallPhotoFos.close();
			}
			fos.close();
			result = 1;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test. The appended separator lets only paths strictly below the folder pass: the folder
	 * itself and a sibling such as "image2" fail. With dir "" the base is baseDir itself, and an
	 * IOException while resolving counts as outside.
	 */
	private static boolean isInside(File file, String dir) {
		try {
			String base = new File(baseDir + "/" + dir).getCanonicalPath();
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Same sizing as the thumbnail step in saveImage, but with no size check, so small images are
	 * enlarged: 100 wide by 50 high becomes 180 by 90.
	 */
	private static Bitmap scaleLessen(Bitmap bmSrc) {
		Bitmap bmTarget = null;
		float Heightf = bmSrc.getHeight();
		float Widthf = bmSrc.getWidth();
		
		if (Heightf > Widthf) {
			bmTarget = Bitmap.createScaledBitmap(bmSrc, (int)(Widthf / Heightf * 260), 260, true);
		} else {
			bmTarget = Bitmap.createScaledBitmap(bmSrc, 180, (int)(Heightf / Widthf * 180), true);
		}
		return bmTarget;
	}
	
	/**
	 * Saves the bitmap as a JPEG on external storage.
	 * @return the file path, or null on failure
	 */
	public static String saveImageToSDCard(Bitmap bitmap) {
		// Each call writes a new file at the external storage root, named from
		// FuncUtils.getTime(). Any failure, such as an unavailable volume, ends in the catch and
		// returns null.
		String res = null;
		try {
			String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
			String name = "/image_"+FuncUtils.getTime()+".jpg";
			String fileName = dir + name;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] photo = baos.toByteArray();
			baos.close();
			FileOutputStream fos = new FileOutputStream(new File(fileName));
			fos.write(photo);
			fos.flush();
			fos.close();
			res = fileName;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static void saveContacts(Contacter contacter, String fileName) {
		ObjectOutputStream os = null;
		FileOutputStream fos = null;
		try {
			// Any earlier file of this name in the "ff" folder is deleted and recreated before
			// Java serialization writes the Contacter; getContacters reads it back from the same
			// path.
			File file = new File(baseDir + "/" + FRIEND + "/" + fileName);
			if (!isInside(file, FRIEND)) {
				return;
			}
			if (file.exists()) {
				file.delete();
				file.createNewFile();
			} else {
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			os = new ObjectOutputStream(fos);
			os.writeObject(contacter);
			os.flush();
			
			fos.close();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
			
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	public static void saveBuffer(Object obj, String fileName) {
		ObjectOutputStream os = null;
		FileOutputStream fos = null;
		try {
			// fileName is relative to baseDir and may hold subfolders, which createFile makes. If
			// createFile returns null, the FileOutputStream constructor throws and the catch
			// absorbs it, so nothing is written.
			File file = createFile(fileName);
			fos = new FileOutputStream(file);
			os = new ObjectOutputStream(fos);
			os.writeObject(obj);
			os.flush();
			
			fos.close();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
			
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	public static File createFile(String fileName) {
		File file = null;
		// Returns null without touching disk when the path leaves baseDir. Each segment before the
		// last "/" becomes a folder: "cache/list.dat" creates baseDir/cache, then the file.
		if (!isInside(new File(baseDir + "/" + fileName), "")) {
			return null;
		}
		String[] names = fileName.split("/");
		if (names.length > 1) {
			String mPath = baseDir;
			for (int i = 0; i < names.length - 1; i++) {
				mPath += "/" + names[i];
				file = new File(mPath);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
		}
		
		if (names.length > 0) {
			file = new File(baseDir + "/" + fileName);
			try {
				// An existing file is deleted and recreated, so the caller starts from an empty
				// file. A failed create is only printed and the File is still returned.
				if (file.exists()) {
					file.delete();
					file.createNewFile();
				} else {
					file.createNewFile();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return file;
	}
	
	public static Object getBuffer(String fileName) {
		File file = null;
		try  
		{
			// Reads back one object written by saveBuffer under the same relative name, and the
			// caller must cast it. On corrupt data, a class that cannot be loaded or any other
			// failure, the file is marked with deleteOnExit, so it is removed when the VM exits
			// normally, and null is returned.
			file = new File(baseDir + "/" + fileName);
			if (!file.exists() || !isInside(file, "")) {
				return null;
			}
			FileInputStream fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object obj = ois.readObject();
			fis.close();
			ois.close();
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			if (file != null) {
				try {
					file.deleteOnExit();
				} catch (Exception e1) {
				}
			}
		} catch (Error e) {
			e.printStackTrace();
			if (file != null) {
				try {
					file.deleteOnExit();
				} catch (Exception e1) {
				}
			}
		}
		return null;
	}
	
	public static Contacter getContacters(String fileName) {
		File file = null;
		try  
		{
			// Uses the "ff" path that saveContacts writes. A stored object of another class fails
			// the cast, which, like any other failure, marks the file for deletion on exit and
			// returns null.
			file = new File(baseDir + "/" + FRIEND + "/" + fileName);
			if (!file.exists() || !isInside(file, FRIEND)) {
				return null;
			}
			FileInputStream fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis);
			Contacter contacter = (Contacter) ois.readObject();
			fis.close();
			ois.close();
			return contacter;
		} catch (Exception e) {
			e.printStackTrace();
			if (file != null) {
				try {
					file.deleteOnExit();
				} catch (Exception e1) {
				}
			}
		} catch (Error e) {
			e.printStackTrace();
			if (file != null) {
				try {
					file.deleteOnExit();
				} catch (Exception e1) {
				}
			}
		}
		return null;
	}
	
	/**
	 * Loads a locally cached icon, falling back to the given resource.
	 * @return Drawable or null
	 */
	public static Drawable getIcon(Context context, String IconUrl, int resourceId) {
		Drawable drawable = null;
		// A cached icon is shrunk by 24 px on each axis, so 120 by 120 becomes 96 by 96. A
		// resource is copied at its own size and must be a bitmap, because of the BitmapDrawable
		// cast. With no cached icon and resourceId 0 the result is null.
		Bitmap bitmap = getImageFromLocal(IconUrl, IMAGE_TYPE_ICON, false);
		
		if (bitmap == null) {
			if (resourceId != 0) {
				drawable = context.getResources().getDrawable(resourceId);
				bitmap = ((BitmapDrawable)drawable).getBitmap();
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
				drawable = new BitmapDrawable(bitmap);
			}
		} else {
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() - 24, bitmap.getHeight() - 24, true);
			drawable = new BitmapDrawable(bitmap);
		}
		return drawable;
	}
	
	/**
	 * Loads an image from the image or icon folder, depending on type.
	 * Icons never have a small variant.
	 */
	public static Bitmap getImageFromLocal(String name, int type, boolean isSmall) {
		Bitmap bitmap = null;
		if (name != null
				&& !"".equals(name)) {
			name = name.replace(".jpg", "");
			String dir = IMAGE;
			if (type != IMAGE_TYPE_MAIL) {
				dir = ICON;
			}
			if (type == IMAGE_TYPE_ICON) {
				isSmall = false;
			}
			
			File file = null;
			// Names that contain "http" are treated as URLs and cut down by getNormName, after
			// ".jpg" has already been stripped.
			if (name.indexOf("http") > -1) {
				name = getNormName(name);
			}
			// The small path is the name plus "_small", the same name saveImage and saveMailImage
			// write the thumbnail under.
			if (isSmall) {
				file = new File(baseDir + "/" + dir + "/" + name + "_small");
			} else {
				file = new File(baseDir + "/" + dir + "/" + name);
			}
			if (file.exists() && file.isFile() && isInside(file, dir)) {
				try {
					bitmap = BitmapFactory.decodeStream(new FileInputStream(file));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Throwable e) { // also covers OutOfMemoryError
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
	
	public static String getNormName(String nameUrl) {
		// Keeps the text after the last "/", or the whole string if there is none. If that part is
		// under 10 chars and the input is over 16, the last 16 chars are used instead, with "/"
		// turned into "_". For example, "aaaa/bbbb/cccc/x1" first gives "x1", which is short, so
		// the result is "aaa_bbbb_cccc_x1".
		int ind = nameUrl.lastIndexOf("/");
		String NewName = nameUrl.substring(ind + 1, nameUrl.length());
		if (nameUrl.length() > 16 &&
				NewName.length() < 10) {
			NewName = nameUrl.substring(nameUrl.length() - 16, nameUrl.length()).replace("/", "_");
		}
		return NewName;
	}
	
	/**
	 * Uses the same path rules as getImageFromLocal but returns the raw stored bytes. The array is
	 * sized from file.length() and filled one byte per read() call.
	 */
	public static byte[] getImageByteFromLocal(String name, int type, boolean isSmall) {
		byte[] bits = null;
		if (name != null
				&& !"".equals(name)) {
			name = name.replace(".jpg", "");
			String dir = IMAGE;
			if (type != IMAGE_TYPE_MAIL) {
				dir = ICON;
			}
			if (type == IMAGE_TYPE_ICON) {
				isSmall = false;
			}
			
			File file = null;
			if (name.indexOf("http") > -1) {
				name = getNormName(name);
			}
			if (isSmall) {
				file = new File(baseDir + "/" + dir + "/" + name + "_small");
			} else {
				file = new File(baseDir + "/" + dir + "/" + name);
			}
			if (file.exists() && file.isFile() && isInside(file, dir)) {
				try {
					FileInputStream fis = new FileInputStream(file);
					bits = new byte[(int) file.length()];
					int index = 0;
					int temp = 0;
					while ((temp = fis.read()) != -1) {
						bits[index++] = (byte) temp;
					}
					fis.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bits;
	}
	
	/**
	 * Checks only the full-size file, never the "_small" one. Here getNormName runs before ".jpg"
	 * is stripped, the reverse of the loading methods.
	 */
	public static boolean isImageExit(String name, int type) {
		String dir = IMAGE;
		if (type != IMAGE_TYPE_MAIL) {
			dir = ICON;
		}
		if (name.indexOf("http") > -1) {
			name = getNormName(name);
		}
		name = name.replace(".jpg", "");
		File file = new File(baseDir + "/" + dir + "/" + name);
		return file.exists() && isInside(file, dir);
	}
	
	/**
	 * Builds the path without calling isInside; createFile and deleteFile below run that check
	 * before touching the file.
	 */
	public static File getFile(String name, int type) {
		String dir = IMAGE;
		if (type != IMAGE_TYPE_MAIL) {
			dir = ICON;
		}
		if (name.indexOf("http") > -1) {
			name = getNormName(name);
		}
		name = name.replace(".jpg", "");
		return new File(baseDir + "/" + dir + "/" + name);
	}
	
	/**
	 * Creates an empty placeholder only when none exists; an existing file is left as it is.
	 */
	public static void createFile(String name, int type) {
		File file = getFile(name, type);
		if (!isInside(file, type != IMAGE_TYPE_MAIL ? ICON : IMAGE)) {
			return;
		}
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void deleteFile(String name, int type) {
		File file = getFile(name, type);
		if (!isInside(file, type != IMAGE_TYPE_MAIL ? ICON : IMAGE)) {
			return;
		}
		if (file.exists()) {
			try {
				file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The small copy is removed only for mail images and only when the full file existed.
			// Its path goes through getFile, so "photo.jpg" becomes "photo.jpg_small", then
			// "photo_small" after the ".jpg" strip, which matches the name the save methods use.
			if (type == IMAGE_TYPE_MAIL) {
				File smallFile = getFile(name + "_small", type);
				if (smallFile.exists()) {
					try {
						smallFile.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
