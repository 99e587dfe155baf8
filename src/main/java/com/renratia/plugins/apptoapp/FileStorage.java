/*
 * Stores string values per key as text files in a folder on external storage, copies files from
 * the APK assets or the expansion zip into the app's files directory, and keeps a small JSON file
 * that records a pending scene jump. Callers share one object through getInstance, and the
 * expansion zip is opened on first use and cached in expFile. save, load and delete all map a key
 * to the same path, PLAYSET_DATA + key + EXTENSION. JumpTo writes the jump entry and
 * ShouldTransitionToScene reads and clears it. Both call createFileIfNotExisted first, so the JSON
 * read always finds a file.
 */
package com.renratia.plugins.apptoapp;

import android.os.Environment;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class FileStorage
{
	/**
	 * Key in the version JSON file for the scene name that JumpTo sets and ShouldTransitionToScene
	 * reads once and removes.
	 */
	private static final String KEY_JUMPTO = "jumpto";
	private static final String EXTENSION = ".txt";
	
	private static FileStorage instance;
	private static final String TAG = FileStorage.class.getSimpleName();

	/**
	 * Built from the external storage root when the class loads. The trailing slash lets the
	 * constants below append file names directly.
	 */
	private static final String RENRATIA_PATH = Environment.getExternalStorageDirectory().toString() + "/renratia/";
	private static final String APPS_VERSION = RENRATIA_PATH + "version" + EXTENSION;
	/**
	 * Only a prefix: the key and EXTENSION complete it, so key "a" gives RENRATIA_PATH +
	 * "playset_va.txt".
	 */
	private static final String PLAYSET_DATA = RENRATIA_PATH + "playset_v";
	/**
	 * Scratch file that save writes and then renames to the key's file. It has no extension.
	 */
	private static final String TEMP = RENRATIA_PATH + "temp";
	
	/**
	 * Stays null until getExpansionFile opens the zip. While opening keeps failing, each call
	 * tries again.
	 */
	private ZipResourceFile expFile = null;
	
	/**
	 * Creates the object on the first call and returns that same object on every later call.
	 */
	public static FileStorage getInstance()
	{
		if (instance == null) instance = new FileStorage();
		return instance;
	}

	/**
	 * Decodes the key file with the platform default charset. A null or blank key gives an empty
	 * string, but a missing file or a read error gives null, so callers can get two different
	 * empty results.
	 */
	String load(String key)
	{
		if (key == null || key.trim().length() == 0)
			return ("");
		
		Logging.log(TAG, "Loading data for key: " + key );
		
		File playsetFile = new File(PLAYSET_DATA + key + EXTENSION);
		
		if (playsetFile.exists() == false) {
			Logging.logError(TAG, String.format("file doesnt exist for key: %s, FAILED to load data", key));
			return null;
		} else {
			// The buffer is sized from the file length and filled by a single read call.
			byte[] data = new byte[(int) playsetFile.length()];
			
			InputStream is = null;
			try {
		        is = new FileInputStream(playsetFile);
		        is.read(data);
		    } catch(IOException e) {
		    	Logging.logError(TAG, "playsetData file FAILED to load");
		    	return null;
		    } finally {
				if(is!=null) {
					try {
						is.close();
					} catch (IOException e) {
						Logging.logError(TAG, "BufferedInputStream FAILED to close when load playsetData");
					}
				}
			}
		    String ret =  new String(data); 
		    Logging.log(TAG, "Load  returns " + ret);
		    return new String(data);
		}
	}
	
	/**
	 * Reads a whole APK asset into memory in 1024-byte chunks through the current activity's
	 * AssetManager. It returns null on any IOException, such as an asset name that is not in the
	 * APK.
	 */
	byte[] readFileFromApk(String path)
	{
		InputStream is = null;
		ByteArrayOutputStream out = null;
		try {
			is = new BufferedInputStream(UnityPlayer.currentActivity.getAssets().open(path));
	        byte[] buf = new byte[1024];
	        int len;
	        out = new ByteArrayOutputStream();
	        while((len = is.read(buf)) != -1) {
	            out.write(buf, 0, len);
	        }
	        out.flush();
	        return out.toByteArray();
	    } catch(IOException e) {
	    	Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", e);
	    } finally {
			if(is!=null) {
				try { is.close(); } catch (Exception e) {}
			}
			if (out!=null) {
				try { out.close(); } catch (IOException e) {
					Logging.logError(TAG, "OutputStream of tempfile FAILED to close", e);
				}
			}
		}
		
		return null;
	}
	
	Boolean copyFileFromExpansionFileToExternalStorage(String sourcePath, String destinationFolderPath)
	{
		// The name runs from the last slash, slash included, so "bundles/x.bin" with folder
		// "cache" gives filesDir/cache/x.bin. With no slash, lastIndexOf is -1, Math.max raises it
		// to 0, and the whole path is used.
		String outputFileName = getAssetBundlePath(destinationFolderPath, sourcePath.substring(Math.max(0, sourcePath.lastIndexOf("/"))));
		
		File outputFile = new File(outputFileName);
		
		// An old output is deleted before the source is read. If the read or write then fails, no
		// file is left at that name.
		if (outputFile.exists()) {
			Logging.log(TAG, "Output file existed: " + sourcePath + ". Deleting it....");
			outputFile.delete();
		}
		
		Logging.log(TAG, String.format("copyFileFromExpansionFileToExternalStorage(%s) -> method called. Output name: %s", sourcePath, outputFileName));
		
		InputStream is = null;
		OutputStream os = null;
		try {
			// The whole entry is loaded into memory before the output is opened. A null result
			// means it is missing or unreadable, and the method returns false without creating the
			// file.
			byte[] data = readFileFromExpansionFile(sourcePath);
			if (data == null) return false;
			is = new ByteArrayInputStream(data);
	        byte[] buf = new byte[1024];
	        int len;
            // Parent folders are created first because FileOutputStream does not create missing
            // directories.
            outputFile.getParentFile().mkdirs();
            os = new FileOutputStream(outputFileName);
	        while((len = is.read(buf)) != -1) {
	        	os.write(buf, 0, len);
	        }
	        os.flush();
	        
	        Logging.log(TAG, "File copied ok.");
	        return true;
	    } catch(IOException e) {
	    	Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", e);
	    } finally {
			if(is!=null) {
				try { is.close(); } catch (Exception e) {	}
			}
			if (os!=null) {
				try { os.close(); } catch (IOException e) {
					Logging.logError(TAG, "OutputStream of tempfile FAILED to close", e);
				}
			}
		}
		
		return false;
	}
	
	Boolean copyFileFromApkToExternalStorage(String sourcePath, String destinationFolderPath)
	{
		String outputFileName = "";
		// Same naming rule as the expansion copy, except a path with no slash is trimmed and used
		// as the whole name. The asset itself is still opened with the untrimmed sourcePath.
		if (sourcePath.contains("/")) {	outputFileName = getAssetBundlePath(destinationFolderPath, sourcePath.substring(sourcePath.lastIndexOf("/"))); }
		else { outputFileName = getAssetBundlePath(destinationFolderPath, sourcePath.trim()); }
		
		File outputFile = new File(outputFileName);
		Logging.log(TAG, "Outputname: " + outputFileName);
		
		if (outputFile.exists()) {
			Logging.log(TAG, "Output file existed: " + outputFileName + ". Deleting it....");
			outputFile.delete();
		}
		
		Logging.log(TAG, String.format("copyFileFromApkToExternalStorage(%s) -> method called.", sourcePath));
		
    	InputStream is = null;
		OutputStream os = null;
		try {
			is = UnityPlayer.currentActivity.getAssets().open(sourcePath);
	        byte[] buf = new byte[1024];
	        int len;
            outputFile.getParentFile().mkdirs();
            os = new FileOutputStream(outputFileName);
	        while((len = is.read(buf)) != -1) {
	            os.write(buf, 0, len);
	        }
	        os.flush();
	        
	        return true;
	    } catch(IOException e) {
	    	Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", e);
	    } finally {
			if(is!=null) {
				try { is.close(); } catch (Exception e) {	}
			}
			if (os!=null) {
				try { os.close(); } catch (IOException e) {
					Logging.logError(TAG, "OutputStream of tempfile FAILED to close", e);
				}
			}
		}
		
		return false;
	}
	
	Boolean fileExistsInExpansionFile(String filePath) {
		// Entries are looked up under the "assets/" prefix. Returns false when the expansion zip
		// cannot be opened.
		return getExpansionFile() != null && getExpansionFile().getAssetFileDescriptor("assets/" + filePath) != null;
	}
	
	byte[] readFileFromExpansionFile(String pathRelativeToExpansionFile) {
		// Callers pass paths relative to the zip's assets folder, and the prefix is added here.
		String fullPath = "assets/" + pathRelativeToExpansionFile;
		
		if (getExpansionFile() != null )
		{
			InputStream is = null;
			ByteArrayOutputStream out = null;
			
			byte[] outputBytes = null;
			try {
				is = getExpansionFile().getInputStream(fullPath);
				// A missing entry is turned into an IOException. That way both a missing entry and
				// a read failure are logged and end at the null return below.
				if (is == null) throw new IOException(fullPath + " is not in the expansion file");
				
		        byte[] buf = new byte[1024];
		        int len;
		        out = new ByteArrayOutputStream();
		        
		        while((len = is.read(buf)) != -1) {
		            out.write(buf, 0, len);
		        }
		        out.flush();
		        outputBytes = out.toByteArray();
		        Logging.log(TAG, "File read: " + (outputBytes != null ? outputBytes.length : "null")  + " bytes.");
		        return outputBytes;
		    } catch(IOException e) {
		    	Logging.logError(TAG, "Exception while trying to read " + fullPath + " from expansion file.", e);
		    } finally {
				if(is!=null) {
					try { is.close(); } catch (Exception e) {	}
				}
				if (out!=null) {
					try { out.close(); } catch (Exception e) {	}
				}
			}
		}
		
		Logging.log(TAG, "readFileFromExpansionFile(" + fullPath + ") -> Returning null ");
		return null;
	}
	
	/**
	 * Takes a full filesystem path, not a key, and returns the raw bytes. It returns null if the
	 * file is missing or the read fails.
	 */
	byte[] readBytes(String path)
	{
		File playsetFile = new File(path);
		
		if (playsetFile.exists() == false) {
			Logging.logError(TAG, String.format("Failed to read file at: %s. File doesnt exist", path));
			return null;
		} else {
			byte[] data = new byte[(int) playsetFile.length()];
			
			InputStream is = null;
			try {
		        is = new FileInputStream(playsetFile);
		        is.read(data);
		    } catch(IOException e) {
		    	Logging.logError(TAG, "playsetData file FAILED to load", e);
		    	return null;
		    } finally {
				if(is!=null) {
					try {
						is.close();
					} catch (IOException e) {
						Logging.logError(TAG, "BufferedInputStream FAILED to close when load playsetData");
					}
				}
			}

		    return data;
		}
	}
	
	/**
	 * A null key or value only logs a warning. An empty value is allowed and produces an empty
	 * file. The text is encoded with the default charset, matching how load decodes it.
	 */
	void save(String key, String value)
	{
		if (key == null || value == null)
		{
			Logging.logWarning(TAG, "Failed to save value from Unity. Key or value was null");
			return;
		}
		
		Logging.log(TAG, String.format("Saving %s chars to playset file for key: %s. (%s)", value.length(), key, value) );
		
		boolean success = false;
		
    	File playsetFile = new File(PLAYSET_DATA + key + EXTENSION);
        
        File dir = new File(RENRATIA_PATH);
       // Creates the folder so the temp file can be made inside it.
       if (!dir.exists()){
    	   dir.mkdir();
       }

        File tempFile = new File(TEMP);

        if (tempFile.exists()) {
            Logging.log(TAG, "TempFile already exists. Deleting old file.");
        	tempFile.delete();
        }
        
        // Any earlier temp file was deleted just above, so creation starts from an empty file. If
        // creation fails, the method returns and the key's current file stays as it was.
        try {
			tempFile.createNewFile();
		} catch (IOException e1) {
			Logging.logError(TAG, "FAILED to create empty temp-file", e1);
			return;
		}
		
	    OutputStream os = null;
	    
	    try {
	    	Logging.logError(TAG, "Writing to temp file: " + tempFile.getAbsolutePath());
            os = new FileOutputStream(tempFile);
            os.write(value.getBytes());
            os.flush();
            
            Logging.log(TAG, "Temp file written");
            success = true;
        } catch(IOException e) {
        	Logging.logError(TAG, "value for PlaysetData FAILED to be written into temp-file", e);
        } finally {
	        if(os!=null) { 
	        	try { os.close(); } catch(IOException e) {
	        		Logging.logError(TAG, "OutputStream of tempfile FAILED to close", e);
	        	}
	        }
		}
	    
	    // If writing the temp file failed, the existing key file is left untouched.
	    if(!success) {
	    	Logging.log(TAG, "tempfile is NOT created successfuly");
	    } else {
        	// File.renameTo's behaviour when the target already exists depends on the platform, so
        	// the old file is removed first. If the rename then fails, the key has no file and
        	// load returns null.
        	if (playsetFile.exists()) {
	            Logging.log(TAG, "playsetFile existed. Deleting old file.");
        		playsetFile.delete();
        	}

        	success = tempFile.renameTo(playsetFile);
	       
	        if (success) {
	            Logging.log(TAG, "Moved tempfile to playsetFIle. Save playsetData executed successfully.");
	        } else {
	            Logging.log(TAG,"tempfile failed to rename playsetData, FAILED to move file to " + playsetFile.getAbsolutePath() );
	        }
	    }
	}
	
	//delete the playsetdata with a specific key
	void delete(String key)
	{
		// A blank key only logs and returns. A missing file is also only logged and is not treated
		// as an error.
		if (key == null || key.trim().isEmpty()) {
			Logging.log(TAG, "No key supplied for delete.");
			return;
		}
		
		String path = PLAYSET_DATA + key + EXTENSION;
		File file = new File(path);
        
        if(file.exists()) {
        	boolean deleted = file.delete();
        	if(deleted)		Logging.log(TAG, "playset_v" + path + EXTENSION +" is Deleted successfully");
        	else	    	Logging.log(TAG, "playset_v" + path + EXTENSION +" is NOT Deleted successfully!");
        } else {
        	Logging.log(TAG, "playset_v" + path + EXTENSION +" is NOT existed, no need to delete");
        }
	}
	
	/**
	 * Reads the whole version object, sets the jump entry and writes the object back, so other
	 * keys in the file are kept. If put throws, the file is rewritten with its old content.
	 */
	void JumpTo(String sceneName)
	{
		createFileIfNotExisted(APPS_VERSION);
		JSONObject version = getFileInJSONFromStorage(APPS_VERSION);
		try {
			version.put(KEY_JUMPTO, sceneName);
		} catch (JSONException e) {
			Logging.logError(TAG, "FAILED to save jumpto value into JSON");
		}
		saveFileInJSONToStorage(version, APPS_VERSION);
	}
	
    /**
     * Returns the stored scene name and removes it, so a second call returns null. It also returns
     * null when no entry is present. If reading the value throws, it returns at once and the entry
     * is neither removed nor saved.
     */
    String ShouldTransitionToScene()
    {
    	createFileIfNotExisted(APPS_VERSION);
    	JSONObject version = getFileInJSONFromStorage(APPS_VERSION);
		String sceneName = null;
    	if (version.has(KEY_JUMPTO)) {
    		try {
				sceneName = version.get(KEY_JUMPTO).toString();
			} catch (JSONException e) {
				Logging.logError(TAG, "FAILED to get jumpto value - TransitionToScene");
				return sceneName;
			}
    	}
    	version.remove(KEY_JUMPTO);
		saveFileInJSONToStorage(version, APPS_VERSION);
    	return sceneName;
    }

    public static String getAssetBundlePath(String directory, String bundleFileName) {
        // directory and bundleFileName are joined with no separator. ("bundles", "/a") gives
        // filesDir/bundles/a, but ("bundles", "a") gives filesDir/bundlesa.
        return new File(UnityPlayer.currentActivity.getFilesDir(), directory + bundleFileName).getAbsolutePath();
    }

    private ZipResourceFile getExpansionFile(){
    	if (expFile == null) {
    		try {
    			// Opens the main expansion zip for the installed version code. The patch version
    			// passed is 0.
    			expFile = APKExpansionSupport.getAPKExpansionZipFile( UnityPlayer.currentActivity, getVersionCode(), 0);
    		} catch (IOException ex) {
            	Logging.logError(TAG, "Exception while getting Expansion file for version: " + getVersionCode(), ex);
            } 
    	}
    	return expFile;
    }
    
    private int getVersionCode() {
    	try {
    		// Any exception, such as a package that is not found, gives 0. That 0 is then used as
    		// the expansion version above.
    		return UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionCode;
    	} catch (Exception ex) {
    		return 0;
    	}
    }
    
	/**
	 * Creates the folder if needed. Only when the file is missing does it write "{}" so it parses
	 * as an empty JSON object. An existing file is left as it is, even if it is empty.
	 */
	static void createFileIfNotExisted(String path)
	{
		File dir = new File(RENRATIA_PATH);
        if (!dir.exists()) {
        	dir.mkdirs();
        }
        
		File f = new File(path);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				Logging.logError(TAG, path + " is NOT existed, and FAILED to create");
			}
			
			OutputStream os = null;
			try {
				os = new FileOutputStream(f);
				os.write("{}".getBytes());	// {} so that we can output as JSON
				os.flush();
			} catch (IOException e) {
				Logging.logError(TAG, "FAILED to create empty jsonfile in Storage");
			} finally {
				if (os != null) {
					try { os.close(); } catch (IOException e) {
						Logging.logError(TAG, "OutputStream FAILED to close when create file in Storage");
					}
				}
			}
			
		}
	}
	
	private void saveFileInJSONToStorage(JSONObject content, String path) {
		File f = new File(path);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				Logging.logError(TAG, "FAILED to create file when save a non-existent file to Storage");
			}
		}
		
		// The whole object is serialized up front. FileOutputStream truncates the file, so each
		// save replaces the previous content completely.
		byte[] buffer = content.toString().getBytes();
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new ByteArrayInputStream(buffer);
	        int len;
	        os = new FileOutputStream(path);
	        // The input stream is backed by buffer and reads back into that same array at the same
	        // offsets. The first read copies the array over itself, the loop writes it once, and
	        // the next read returns -1.
	        while((len = is.read(buffer)) != -1) {
	            os.write(buffer, 0, len);
	        }
	        os.flush();
	    } catch(Exception e) {
	    	Logging.logError(TAG, "FAILED to save file to Storage");
	    } finally {
			if (os != null) {
				try { os.close(); } catch (IOException e) {
					Logging.logError(TAG, "OutputStream FAILED to close when save file in Storage");
				}
			}
			if (is != null) {
				try { is.close(); } catch (IOException e) {
					Logging.logError(TAG, "InputStream FAILED to close when save file in Storage");
				}
			}
		}
	}
	
	/**
	 * Make sure that the File exists before looking for it!
	 */
	private JSONObject getFileInJSONFromStorage(String path) {
		File f = new File(path);
			String content = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				FileChannel fc = fis.getChannel(); 
				// Maps the whole file read-only and decodes it with the default charset. A missing
				// file throws FileNotFoundException, which is an IOException, so content stays
				// null.
				MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
				content = Charset.defaultCharset().decode(bb).toString();
			} catch (IOException e) {
				Logging.logError(TAG, "FAILED to read file from Storage"); 
			} finally {
				if (fis != null) {
					try { fis.close(); } catch (IOException e) {
						Logging.logError(TAG, "FileInputStream FAILED to close when read file from Storeage");
					}
				}
			}
			// Starts as an empty object, which is returned when the read failed and content is
			// null.
			JSONObject output = new JSONObject();
			try {
				if (content != null) output = new JSONObject(content);
			} catch (JSONException e1) {
				// Non-JSON content deletes the file and returns an empty object, so any stored keys
				// are lost; a failed read returns an empty object and leaves the file.
				f.delete();
				Logging.logError(TAG, "file fetched from Storage is NOT in JSON format, file deleted");
			}
			
			return output;
	}
}
