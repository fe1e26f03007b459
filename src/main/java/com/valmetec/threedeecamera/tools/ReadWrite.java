/*
 * Static file store for project images, rooted at a 3DPictures folder on external storage, or in
 * internal app files when external storage is unavailable. startUp must run first: it sets
 * rootDir, the asset manager and the activity that the other methods rely on. Until then, most
 * calls give null, "", false or 0. Names are paths relative to rootDir. The prefix/suffix
 * overloads use a prefix subfolder when it exists, and otherwise the two joined as one flat name.
 * Reads fall back from .jpg to the .png twin and then to the assets.
 */
package com.valmetec.threedeecamera.tools;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.Toast;

import com.valmetec.genericcode.BitmapResize;
import com.valmetec.genericcode.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReadWrite {
    public static String sdCardDirName = "3DPictures";
    public static File rootDir;
    static AssetManager assetManager;
    static File internalFiles;
    private static Activity activity;
    private static int thumbnailSize = 100; // thumbnail size in dp

    /**
     * Returns a root only when storage is mounted writable; a read-only or missing card gives
     * null, so startUp switches to internal storage.
     */
    public static File getDir() {
    	File rootDir = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	// We can read and write the media
        	File externalPath = Environment.getExternalStorageDirectory();
        	rootDir = makeRootDir(externalPath);
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
        	// Media storage can't be written to
        	Log.e("READ", "Media storage is read-only");
        } else {
        	// Media storage is not connected or unavailable
        	Log.e("READ", "Media storage is not ready:" + state);
        }
        return rootDir;
    }
    
    static File getInternalDir() {
    	if (internalFiles == null) {
    		return null;
    	}
        return makeRootDir(internalFiles);
    }

	static File makeRootDir(File externalPath) {
		// A ".nomedia" entry is made inside the root to keep these images out of the gallery.
		// Because mkdirs also creates parent folders, the root usually exists after this step.
		File root_dir = new File(externalPath.getAbsolutePath() + File.separator + sdCardDirName + File.separator);
		
		// avoid having images in gallery
		File dir_nomedia = new File(String.format("%s%s.nomedia%s", root_dir.getAbsolutePath(), File.separator, File.separator));
        if (! dir_nomedia.exists()) {
       		dir_nomedia.mkdirs();
        }
        
		if (! root_dir.exists()) {
			root_dir.mkdirs();
		}
		// Checked again because mkdirs reports failure only through its return value. The path is
		// returned even when creation failed.
		if (! root_dir.exists()) {
			Log.e("READWRITE", "couldn't create " + root_dir + " despite my mkdirs() effort");
		}
		return root_dir;
	}

    static public Bitmap readImageFile(String name, BitmapFactory.Options bfo) {
    	Bitmap bm = null;
    	if (rootDir == null) {
    		return null;
    	}
        // The path may already point to the png twin, and an asset lookup with the same relative
        // name follows if decoding fails.
        String imagePath = getImageFilePath(name);
        bm = readAbsoluteImageFile(imagePath, bfo);
        if (bm == null) {
            Log.v("READWRITE", imagePath + " missing, trying assets");
        	// try to open from assets
        	bm = readImageFileAssets(name, bfo);
        } else {
    		Log.v("READWRITE", "loaded " + imagePath);
    	}
    	
        return bm;
    }
    
    static public Bitmap readAbsoluteImageFile(String imagePath, BitmapFactory.Options bfo) {
        Bitmap bm = BitmapFactory.decodeFile(imagePath, bfo);
        if (bm == null) {
        	Log.v("READWRITE", "absolute image file: " + imagePath + " is missing");
        } else {
    		Log.v("READWRITE", "loaded " + imagePath);        	
        }
		return bm;
	}

	static public Bitmap readImageFile(String name) {
    	return readImageFile(name, (BitmapFactory.Options) null);
    }
    
    static public String writeImageFile(String name, Bitmap bitmap) {
    	// true keeps the exact extension, so a .jpg name is never redirected to an existing png.
    	String imagePath = getImageFilePath(name, true);
    	Log.v("READWRITE", "starting to write image" + imagePath);
        if (bitmap == null) {
        	Log.e("READWRITE", "can't write " + imagePath + "; bitmap is null");
        	imagePath = null;
        } else {
	        try {
	            FileOutputStream out = new FileOutputStream(imagePath);
	            // The extension picks the format: names ending in .png are saved as PNG, anything
	            // else as JPEG, both at quality 100.
	            if (name.endsWith(".png")) {
	            	bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	            } else {
	            	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	            }
	            out.close();
		        Log.v("READWRITE", "written " + imagePath);
	        } catch (Exception e) {
	        	Log.e("READWRITE", "can't write non-null bitmap " + imagePath);
	            e.printStackTrace();
	            // a failed write returns no path
	            imagePath = null;
	        }
        }
		// Returns null when the bitmap is null or the write fails. When rootDir is null the path
		// is "", opening it throws, and the result is also null.
		return imagePath;    	
    }

    public static Bitmap getThumbnail(String filePath) {
    	return getThumbnail(filePath, "left.jpg");
    }
    
	public static Bitmap getThumbnail(String filePath, String whichImage) {
		return getThumbnail(filePath, whichImage, false);
	}
	
    public static Bitmap getThumbnail(String filePath, String whichImage, boolean is_assets) {
    	// read image from storage
    	int guessed_left_image_size = is_assets?1000:Constants.storedSize;
    	BitmapFactory.Options bfo = new BitmapFactory.Options();
    	bfo.inSampleSize = BitmapResize.getBestInSampleSize(guessed_left_image_size, guessed_left_image_size, thumbnailSize * 2);
    	bfo.outWidth = BitmapResize.dpToPixels(thumbnailSize);
    	bfo.outHeight = BitmapResize.dpToPixels(thumbnailSize);
        Bitmap photo = ReadWrite.readImageFile(filePath, whichImage, bfo);
        Bitmap resized_photo = null;
        if (photo != null) {
        	// resize image
        	resized_photo = BitmapResize.normalizeBitmapSize(photo, thumbnailSize, thumbnailSize, true, true);
        }
        return resized_photo;
    }
    
    /** Look in the assets folder, optionally decoding with the given options **/
    public static Bitmap readImageFileAssets(String fileName, BitmapFactory.Options bfo) {
    	Bitmap bitmap = null;
    	Log.i("READWRITE", "Chargement par ASSETS");
		InputStream stream;
        try {
			if (bfo != null) {
				Log.v("READWRITE", "bfo width is set to: " + bfo.outWidth);
			}
			String newFileName = fileName;
			// Foreground and depth images are stored in the assets as png. For example,
			// "beachdepth.jpg" is opened as "beachdepth.png".
			if (fileName.contains("FG") || fileName.contains("depth")) {
				newFileName = fileName.replace(".jpg", ".png");
			}
        	if (activity == null) {
        		Log.e("READWRITE", "null activity when reading assets:" + fileName);
        	} else  {
				// Opening goes through assetManager, which startUp sets along with activity; a
				// missing asset throws IOException and yields null.
				stream = assetManager.open(newFileName);
	        	if (stream == null) {
	        		Log.e("READWRITE", "null stream when reading assets:" + newFileName);        		
	        	} else {
			        bitmap = BitmapFactory.decodeStream(stream, null, bfo);
			        stream.close();
	        	}        		
        	}
	    } catch (IOException e) {
	        Log.i("READWRITE", fileName + " really missing");
	    }
	    return bitmap;
	}

    public static Bitmap readImageFileAssets(String fileName) {
    	return readImageFileAssets(fileName, null);
    }
    
    static public boolean delImageFile(String name) {
    	boolean deleted = false;
    	if (rootDir == null) {
    		return false;
    	}

    	// When the .jpg is missing, this path is already the png. In that case the twin check
    	// below finds nothing left to delete.
    	String imagePath = getImageFilePath(name);
        File toDel = new File(imagePath);
        deleted = toDel.delete();
        if (deleted) {
        	Log.v("READWRITE", "deleted " + imagePath);
        }

        // also delete .png version
        String pngImagePath = imagePath.replace(".jpg", ".png");
    	File file = new File(pngImagePath);
    	// The png twin is deleted when it exists; the result is true if either file was deleted.
    	if (file.exists() && file.delete()) {
    		deleted = true;
            Log.v("READWRITE", "also deleted " + pngImagePath);
    	}		
        return deleted;
    }

	static public long getImageFileDate(String name) {
    	if (rootDir == null) {
    		return 0;
    	}

    	String imagePath = getImageFilePath(name);
        File image = new File(imagePath);
        // File.lastModified returns 0 for a missing file, the same value as the null-rootDir case.
        return image.lastModified();
	}

	static public String getImageFilePath(String name) {
		return getImageFilePath(name, false);
	}
	
	static public String getImageFilePath(String name, boolean enforceFileExtension) {
    	if (rootDir == null) {
    		return "";
    	}
        String imagePath = rootDir.getPath() + File.separator + name;
        if (! enforceFileExtension) {
        	// try .png if no .jpg is found
        	File file = new File(imagePath);
        	// A missing or zero-length .jpg makes the path switch to the .png name even if that
        	// file does not exist either. Names without ".jpg" are unchanged.
        	if (!file.exists() || file.length() <= 0) {
        		String nameOld = name.replace(".jpg", ".png");
        		imagePath = rootDir.getPath() + File.separator + nameOld;
        	}
        }
        return imagePath;
	}

    public static boolean imageFileExists(String name) {
    	boolean result = false;
    	String path = getImageFilePath(name);
    	// "" is the value getImageFilePath returns when rootDir is null.
    	if (path != "") {
        	File file = new File(path);
        	// A zero-length file does not count, matching the png fallback rule in
        	// getImageFilePath.
        	if (file.exists() && file.length() > 0) {
        		result = true;
        	}    		
    	}
		return result;
	}

	public static void startUp(Activity activity) {
		ReadWrite.activity = activity;
		rootDir = getDir();
		// internalFiles must be set before the fallback below, because getInternalDir returns null
		// without it.
		internalFiles = activity.getFilesDir();
		if (internalFiles == null) {
			Log.e("READWRITE", "null internalFiles");
		}
		assetManager = activity.getAssets();
		if (assetManager == null) {
			Log.e("READWRITE", "null assetManager");
		}

		if (rootDir == null) {
			Toast.makeText(
					activity, 
					"External storage (i.e. SD card) not available, storing pictures in internal shorage.",
					Toast.LENGTH_SHORT).show();
			
			// The internal fallback is tried only after external storage failed, and the user is
			// told which store is in use.
			rootDir = getInternalDir();
			if (rootDir == null) {
				new Alert(
						activity, "Error", "Can't retrieve either internal or external storage dir, application will not work properly. Please write us to support@app.example, we will get it to work on your phone.");
			}
		}
	}
	
	public static boolean checkPrefixDirExists(String prefix) {
		boolean result = false;
    	if (rootDir == null) {
    		Log.e("READWRITE", "null rootDir in checkPrefixDirExists");
    	} else if (prefix == null) {
    		Log.e("READWRITE", "null prefix in checkPrefixDirExists");
    	}
		else {
	    	File prefixDir = new File(rootDir.getPath() + File.separator + prefix);
	        result = prefixDir.exists();
    	}
    	return result;
	}
    
	/**
	 * Does not check rootDir for null; the private callers below do that check before using it.
	 */
	public static String getPrefixDirString(String prefix) {
    	return String.format(
				"%s%s%s", 
				rootDir.getAbsolutePath(),
				File.separator,
				prefix);
	}
	
	private static File getPrefixDir(String prefix) {
    	return new File(getPrefixDirString(prefix));
    }
	
	private static void createPrefixDir(String prefix) {
    	if (rootDir == null) {
    		Log.e("READWRITE", "null rootDir in createPrefixDir");
    	} else {
	    	File prefixDir = getPrefixDir(prefix);
	    	if (! prefixDir.exists()) {
	    		prefixDir.mkdirs();
	    	}
		}
	}
	
	public static void removePrefixDir(String prefix) {
    	if (rootDir == null) {
    		Log.e("READWRITE", "null rootDir in removePrefixDir");
    	} else {
	    	File prefixDir = getPrefixDir(prefix);
	    	boolean success = false;
	    	if (prefixDir.exists()) {
	    		// File.delete removes only an empty folder, so any remaining file makes this fail
	    		// and log.
	    		success = prefixDir.delete();
	    	}
	    	if (!success) {
	    		Log.i("READWRITE", "Was supposed to rmdir " + prefixDir.getPath() + " but it's already gone.");
	    	}
		}
	}
		
	public static void renamePrefixDir(String old_prefix, String new_prefix) {
    	if (rootDir == null) {
    		Log.e("READWRITE", "null rootDir in removePrefixDir");
    	} else {
	    	File old_prefixDir = getPrefixDir(old_prefix);
	    	File new_prefixDir = getPrefixDir(new_prefix);
	    	// renameTo reports failure only through its boolean result, for example when the old
	    	// folder is missing or the new name is taken.
	    	boolean success = old_prefixDir.renameTo(new_prefixDir);
	    	if (!success) {
	    		Log.e("READWRITE", "Was supposed to rename " + old_prefixDir.getPath() + " to " + new_prefixDir.getPath() + " but it's already gone.");
	    	}
		}
	}

	public static boolean imageFileExists(String prefix, String rest) {
		if (checkPrefixDirExists(prefix)) {
			return imageFileExists(prefix + File.separator + rest);
		}
		// no prefix dir: look for the prefix and rest joined as one name
		return imageFileExists(prefix + rest);
	}

	public static String writeImageFile(String projectName, String suffix, Bitmap bmap) {
		// The folder is created first because FileOutputStream does not create missing parent
		// folders.
		createPrefixDir(projectName);
		return writeImageFile(projectName + File.separator + suffix, bmap);
	}

	public static String getImageFilePath(String prefix, String rest, boolean enforceFileExtension) {
		if (checkPrefixDirExists(prefix)) {
			return getImageFilePath(prefix + File.separator + rest, enforceFileExtension);
		}
		// no prefix dir: use the prefix and rest joined as one name
		return getImageFilePath(prefix + rest, enforceFileExtension);
	}

	public static boolean delImageFile(String takenpictureprefix, String depthmapsuffix) {
		// Always builds prefix/suffix, even when the project has no folder.
		return delImageFile(takenpictureprefix + File.separator + depthmapsuffix);
	}

	public static Bitmap readImageFile(String prefix, String suffix,
			BitmapFactory.Options bfo) {
		if (checkPrefixDirExists(prefix)) {
			return readImageFile(prefix+ File.separator + suffix, bfo);
		}
		// Fallback to assets if there is no local file with this prefix
		return readImageFileAssets(prefix + suffix, bfo);
	}

	public static Bitmap readImageFile(String prefix, String suffix) {
		return readImageFile(prefix, suffix, null);
	}

	public static long getImageFileDate(String prefix, String suffix) {
		// Always builds prefix/suffix, so a flat asset-style name gets date 0.
		return ReadWrite.getImageFileDate(prefix + File.separator + suffix);
	}
	
}
