/*
 * Holds app-wide master data and manages item icon images through one lazily created shared
 * instance. Icons are downloaded over HTTP into a folder under the app's files directory. The
 * server's write time for each icon is recorded in a map, which is serialized to a cache file in
 * that folder so later checks can skip icons that are already current. Showing an icon checks a
 * two-level memory cache first: a bounded LRU hard cache whose evicted entries move to a
 * soft-reference cache. If both miss, the file on disk is decoded on a single background thread
 * and the result is posted back through a Handler the caller supplies.
 */
package com.weldevan.tickalook.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.widget.ImageView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.api.ApiManager;
import com.weldevan.tickalook.utils.DebugLogger;
import com.weldevan.tickalook.utils.FileAccessHelper;
import com.weldevan.tickalook.utils.GeneralUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MasterDataManager {
	
    //Default number of entries maintained in the hard (recent) bitmap cache
    private final static int HARD_CACHE_CAPACITY = 20;
    private final static int DELAY_BEFORE_PURGE = 10 * 1000;
    
    private final static String ITEM_ICON_FOLDER = "/IconImages";
    /**
     * Icons and the write-time cache file share one folder, giving
     * <filesDir>/IconImages/<iconName> for icons and <filesDir>/IconImages/item_icon.cache for the
     * map.
     */
    private final static String ITEM_ICON_CACHE = "item_icon.cache";
    
    private final static String TAG = "MasterDataManager";
       
    // Hard cache, with a fixed maximum capacity
    private final HashMap<String, Bitmap> sHardBitmapCache = new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		// The map is created in access order (third constructor argument true), so each get or put
		// moves a key to the tail and the head is the least recently used. After each put, once
		// the size passes HARD_CACHE_CAPACITY (the 21st entry), the head is copied into the soft
		// cache as a SoftReference and dropped here. Every access must hold this map's monitor,
		// because LinkedHashMap is not thread-safe and even get reorders it.
		@Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            if (size() > HARD_CACHE_CAPACITY) {
                // Entries push-out of hard reference cache are transferred to soft reference cache
                sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                return true;
            } else
                return false;
        }
    };
    
    // Soft cache for bitmaps kicked out of hard cache
    private final static ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache =
        new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);

    // Hashmap that maps item keywords to icon images path
    private HashMap<String, String> itemNameToPathMapping;
    
    private ArrayList<MasterItem> defaultIconsList;
    
    private ArrayList<MasterItem> completeIconsList;
    
    private ArrayList<String> brandKeywords;
    
    private ArrayList<MasterItem> zodiacKeywords;
    
    private ArrayList<MasterItem> colorKeywords;
    
    private ArrayList<MasterItem> countryKeywords;
    
    /**
     * Maps an icon file name to the LastWriteTime string of the copy on disk. It is loaded in the
     * constructor, updated after each successful download while holding its own monitor, and
     * written back by saveFileMappingCache.
     */
    private HashMap<String, String> fileWriteTimeMapping;
    
    /**
     * A single worker thread, so background icon decodes run one at a time in the order they were
     * submitted.
     */
    private ExecutorService executorService;
    
    /**
     * Owned by this class: replacing it through the setter recycles the previous bitmap.
     */
    private Bitmap capturedLookImage;
    
    private Context context;   
    
    /**
     * Set when a download records a write time, so saveFileMappingCache knows there is something
     * to write. It is only read or written while holding the fileWriteTimeMapping monitor.
     */
    private boolean isCacheChanged;
    
    public static MasterDataManager sharedInstance() {
    	return SingletonHolder.INSTANCE;
    }
    
    /**
     * INSTANCE is built when this holder class is first initialized, which happens on the first
     * sharedInstance call. JVM class initialization runs that construction exactly once, even with
     * concurrent callers.
     */
    private static class SingletonHolder {
    	public final static MasterDataManager INSTANCE = new MasterDataManager();
    }
	
	private MasterDataManager() {
		this.itemNameToPathMapping = new HashMap<String, String>();
		this.defaultIconsList = new ArrayList<MasterItem>();
		this.completeIconsList = new ArrayList<MasterItem>();
		
		this.brandKeywords = new ArrayList<String>();
		this.zodiacKeywords = new ArrayList<MasterItem>();
		this.colorKeywords = new ArrayList<MasterItem>();
		this.countryKeywords = new ArrayList<MasterItem>();
		
		this.executorService = Executors.newSingleThreadExecutor();
		
		// GeneralUtils.applicationContext must already be set before the first sharedInstance
		// call, because the files directory is read from it just below.
		this.context = GeneralUtils.applicationContext;
		
		//load icon files write time
		File iconMappingCache = new File(this.context.getFilesDir().getAbsoluteFile() + ITEM_ICON_FOLDER +
				File.separator + ITEM_ICON_CACHE);
		// When loadCache yields null, an empty write-time map is used, so every existing icon then
		// counts as having no recorded write time and is downloaded again by fetchItemImage.
		Object object = FileAccessHelper.loadCache(iconMappingCache);
		if(object != null)
			fileWriteTimeMapping = (HashMap<String, String>) object;
		else
			fileWriteTimeMapping = new HashMap<String, String>();
	}
	
	public void grabMasterData() {
		String token = ApiManager.sharedInstance().token;
	}

	/**
	 * The getters below return the live collections held here, so changes a caller makes to a
	 * returned list are seen by every other user of the shared instance.
	 */
	public HashMap<String, String> getItemNameToPathMapping() {
		return itemNameToPathMapping;
	}

	public void setItemNameToPathMapping(HashMap<String, String> itemNameToPathMapping) {
		this.itemNameToPathMapping = itemNameToPathMapping;
	}

	public ArrayList<MasterItem> getDefaultIconsList() {
		return defaultIconsList;
	}

	public void setDefaultIconsList(ArrayList<MasterItem> defaultIconsList) {
		this.defaultIconsList = defaultIconsList;
	}

	public ArrayList<MasterItem> getCompleteIconsList() {
		return completeIconsList;
	}

	public void setCompleteIconsList(ArrayList<MasterItem> completeIconsList) {
		this.completeIconsList = completeIconsList;
	}

	public ArrayList<String> getBrandKeywords() {
		return brandKeywords;
	}

	public void setBrandKeywords(ArrayList<String> brandKeywords) {
		this.brandKeywords = brandKeywords;
	}

	public ArrayList<MasterItem> getColorKeywords() {
		return colorKeywords;
	}

	public void setColorKeywords(ArrayList<MasterItem> colorKeywords) {
		this.colorKeywords = colorKeywords;
	}

	public ArrayList<MasterItem> getCountryKeywords() {
		return countryKeywords;
	}

	public void setCountryKeywords(ArrayList<MasterItem> countryKeywords) {
		this.countryKeywords = countryKeywords;
	}

	public ArrayList<MasterItem> getZodiacKeywords() {
		return zodiacKeywords;
	}

	public void setZodiacKeywords(ArrayList<MasterItem> zodiacKeywords) {
		this.zodiacKeywords = zodiacKeywords;
	}	
		
	/**
	 * Download item image from specified image path
	 * @param obj
	 * @param checkForUpdate whether to download the image even if it already exists
	 */
	public void fetchItemImage(MasterItem obj, boolean checkForUpdate) {
		// Downloads when forced or when no file exists. Otherwise it downloads only when no write
		// time is recorded or the recorded one sorts before the item's LastWriteTime. The
		// comparison is String.compareTo, which is lexicographic: recorded "0100" against item
		// "0200" is negative and triggers a download. The download runs on the calling thread and
		// blocks it for the whole network round trip.
		if(checkForUpdate == true || isIconExists(obj.dataMap.get("ImageName")) == false) {
			downloadIconImage(obj.dataMap.get("ImageName"), obj.dataMap.get("ImagePath"), obj.dataMap.get("LastWriteTime"));
		} else {
			String lastWriteTime = fileWriteTimeMapping.get(obj.dataMap.get("ImageName"));
			if(lastWriteTime == null || lastWriteTime.compareTo(obj.dataMap.get("LastWriteTime")) < 0)
				downloadIconImage(obj.dataMap.get("ImageName"), obj.dataMap.get("ImagePath"), obj.dataMap.get("LastWriteTime"));
		}
	}
	
	private void downloadIconImage(String iconName, String iconPath, String writeTime) {
		// Only spaces are percent-encoded. Any other character HttpGet rejects makes its
		// constructor throw IllegalArgumentException, which is logged and ends the download before
		// any client is created.
		iconPath = iconPath.replaceAll(" ", "%20");
		
		HttpGet getRequest;
		try {
			getRequest = new HttpGet(iconPath);
		} catch (IllegalArgumentException e) {
			DebugLogger.e("Error while constructing get request: " + e.getMessage());
			return;
		}
		
		HttpClient client = null; 
        // AndroidHttpClient is only available from API level 8, so older devices use
        // DefaultHttpClient. The finally block closes the AndroidHttpClient variant only.
        if (GeneralUtils.getMaxSupportedAPILevel() >= 8) 
        	client = AndroidHttpClient.newInstance("Tickalook - Android"); 
        else 
        	client = new DefaultHttpClient();
    
        try {     
        	HttpResponse response = client.execute(getRequest);
			int statusCode = response.getStatusLine().getStatusCode(); 
			
			// On a non-200 status neither the file nor the recorded write time is touched, so any
			// old copy stays in use.
			if (statusCode != HttpStatus.SC_OK) { 
				DebugLogger.w("Error " + statusCode + " while retrieving bitmap from " + iconPath); 
				return; 
			}         

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // The whole response body is read into memory before the file is opened, so a
                // failure during transfer never truncates the existing icon.
                byte[] respBytes = EntityUtils.toByteArray(entity);
                
                // getIconFile returns null for names that would resolve outside the icon folder,
                // and such responses are discarded.
                File cacheFile = getIconFile(iconName); 
                if (cacheFile == null) {
                	DebugLogger.w("Invalid icon name for bitmap cache: " + iconName);
                	return;
                }
                try {
                	// mkdirs creates the icon folder on first use. FileOutputStream truncates an
                	// existing file, so a re-download overwrites the old icon in place.
                	cacheFile.getParentFile().mkdirs();
                	cacheFile.createNewFile();
                	FileOutputStream fos = new FileOutputStream(cacheFile);
                	try {
                		fos.write(respBytes);
                	} finally {
                		fos.close();
                	}
                	
                	// The write time is recorded only after the bytes are written and the stream
                	// closed, so a failed write leaves the old entry and the icon is fetched again
                	// next time. The new entry stays in memory until saveFileMappingCache is
                	// called.
                	synchronized(fileWriteTimeMapping) {
                		fileWriteTimeMapping.put(iconName, writeTime);
                		isCacheChanged = true;
                	}
                } catch (FileNotFoundException e) { 
            		DebugLogger.w("Error writing to bitmap cache: " + cacheFile.toString(), e); 
                } catch (IOException e) { 
            		DebugLogger.w("Error writing to bitmap cache: " + cacheFile.toString(), e); 
                } 
            }
        } catch (IOException e) { 
            // Aborting the request releases its connection when reading fails partway.
            getRequest.abort(); 
            DebugLogger.w("I/O error while retrieving bitmap from " + iconPath, e); 
        } catch (IllegalStateException e) { 
            getRequest.abort(); 
            DebugLogger.w("Incorrect URL: " + iconPath); 
        } catch (Exception e) { 
            getRequest.abort(); 
            DebugLogger.w("Error while retrieving bitmap from " + iconPath, e); 
        } finally { 
            if (GeneralUtils.getMaxSupportedAPILevel() >= 8 && (client instanceof AndroidHttpClient)) { 
                ((AndroidHttpClient) client).close(); 
            } 
        } 
	}

	/**
	 * Serializes the write-time map only when a download has changed it since the last save, then
	 * clears the flag. Holding the map's monitor stops a concurrent download from modifying it
	 * during serialization.
	 */
	public void saveFileMappingCache() {
		synchronized(fileWriteTimeMapping) {
			if(isCacheChanged == true) {				
				File iconMappingCache = new File(this.context.getFilesDir().getAbsoluteFile() + ITEM_ICON_FOLDER +
						File.separator + ITEM_ICON_CACHE);
				iconMappingCache.getParentFile().mkdir();
				FileAccessHelper.saveCache(fileWriteTimeMapping, iconMappingCache);
				isCacheChanged = false;
			}
		}
	}
	
	/**
	 * Map specific item name to a specific icon image
	 * @param itemName
	 * @param iconName
	 */
	public void mapItemNameToFileName(String itemName, String iconName) {
		// Keys are lowercased with Locale.US so lookups ignore case and do not depend on the
		// device locale. itemName must be non-null here, unlike in getFileNameByItemName.
		itemNameToPathMapping.put(itemName.toLowerCase(Locale.US), iconName);
	}
	
	/**
	 * Get mapped icon name using specific item name
	 * @param itemName
	 * @return
	 */
	public String getFileNameByItemName(String itemName) {
		
		// A null name yields null; any other name is lowercased the same way as in
		// mapItemNameToFileName before lookup.
		if(itemName != null)
			return itemNameToPathMapping.get(itemName.toLowerCase(Locale.US));
		else
			return null;
	}	
	
	/**
	 * Load icon image, if exists, display otherwise display default image 
	 * @param iconName
	 * @param imageView
	 * @param callbackHandler
	 */
	public void loadIconImage(final String iconName,
			final ImageView imageView,
			final Handler callbackHandler) {
		// A memory hit is shown right away and the view's tag is cleared. Clearing the tag also
		// cancels any background load still pending for this view, because that load's callback
		// compares its token against the tag.
		Bitmap bitmap = getBitmapFromMemoryCache(iconName);
		if(bitmap != null) {
			imageView.setTag(null);
            imageView.setImageBitmap(bitmap);
		} else  {
			// The view is held weakly so a queued task does not keep a destroyed view alive.
			// tagObject is a fresh identity token for this one request.
			final WeakReference<ImageView> imgRef = new WeakReference<ImageView>(imageView);
			final Object tagObject = new Object();
			
			Runnable runnable = new Runnable() {
				public void run() {					
					// Runs on the executor thread and may decode the icon file from disk.
					final Bitmap bitmap = getBitmapFromCache(iconName);					
					callbackHandler.post(new Runnable() {
						public void run() {
							ImageView imgView = imgRef.get();
							// The result is applied only if the view still exists and still
							// carries this request's token. A later loadIconImage on the same
							// view, such as a reused list row, replaces the tag, so this stale
							// result is dropped. A missing icon falls back to R.drawable.icon2.
							if(imgView != null && tagObject == imgView.getTag()) {
								if(bitmap == null)
									imgView.setImageResource(R.drawable.icon2);
								else
									imgView.setImageBitmap(bitmap);
								imgView.setTag(null);
							}
						}
					});
				}
			};		
			// The tag is set before the task is queued, so the callback can never compare against
			// an older tag.
			imageView.setTag(tagObject);
			executorService.execute(runnable);
		}
	}
	
	public boolean isIconExists(String iconName) {
		File iconFile = getIconFile(iconName);
		return iconFile != null && FileAccessHelper.isFileExists(iconFile);
	}
	
	/**
	 * Builds <filesDir>/IconImages/<iconName> and returns null unless its canonical path lies
	 * inside the canonical folder path. For example, "a.png" passes, but "../b.png" resolves to
	 * <filesDir>/b.png and is rejected. The trailing separator also keeps a sibling folder such as
	 * IconImagesX from passing the prefix test. An IOException during canonicalization also yields
	 * null.
	 */
	public File getIconFile(String iconName) {
		File iconFolder = new File(context.getFilesDir().getAbsolutePath() + ITEM_ICON_FOLDER);
		File iconFile = new File(context.getFilesDir().getAbsolutePath() + ITEM_ICON_FOLDER + File.separator + iconName);
		try {
			String folderPath = iconFolder.getCanonicalPath() + File.separator;
			if (!iconFile.getCanonicalPath().startsWith(folderPath))
				return null;
		} catch (IOException e) {
			return null;
		}
		return iconFile;
	}
	
	public Bitmap getCapturedLookImage() {
		return capturedLookImage;
	}

	/**
	 * Recycling frees the previous bitmap's pixels immediately, so no view or caller may still
	 * draw the old bitmap after it is replaced.
	 */
	public void setCapturedLookImage(Bitmap capturedLookImage) {
		//recycle previous bitmap
		if(this.capturedLookImage != null)
			this.capturedLookImage.recycle();
		
		this.capturedLookImage = capturedLookImage;
	}
	
	/**
	 * The hard cache is cleared under its monitor. The soft cache is a ConcurrentHashMap and needs
	 * no lock.
	 */
	public void clearCache() {
		synchronized (sHardBitmapCache) {
			sHardBitmapCache.clear();
		}
		sSoftBitmapCache.clear();
	}
	
	/**
	 * The put can evict the least recently used entry into the soft cache through
	 * removeEldestEntry. A null bitmap is ignored.
	 */
	private void addBitmapToCache(String url, Bitmap bitmap) {		
		if (bitmap != null) {
			synchronized (sHardBitmapCache) {
				// Keep the bitmap as the most recently used item in the cache
				sHardBitmapCache.put(url, bitmap);
	        }
	    }
	}
	
	
	/**
	 * Checks memory only and never touches disk, which lets loadIconImage call it on the calling
	 * thread before deciding whether to queue a background load.
	 */
	private Bitmap getBitmapFromMemoryCache(String url) {
		if(url != null) {
			Bitmap bitmap = null;
		    // First try the hard reference cache
		    synchronized (sHardBitmapCache) {
		        bitmap = sHardBitmapCache.get(url);
		        if (bitmap != null) {
		            // Bitmap found in hard cache
		            // Move element to the most recently used position, so that it is removed last
		            sHardBitmapCache.remove(url);
		            sHardBitmapCache.put(url, bitmap);
		            return bitmap;
		        }
		    }
		    // Then try the soft reference cache
		    SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(url);
		    if (bitmapReference != null) {
		        bitmap = bitmapReference.get();
		        if (bitmap != null) {
		            // Bitmap found in soft cache
		            return bitmap;
		        } else {
		            // Soft reference has been Garbage Collected
		            sSoftBitmapCache.remove(url);
		        }
		    }
		}
	    return null;
	}
	
	/**
	 * Same memory lookup as getBitmapFromMemoryCache, then falls back to decoding the icon file. A
	 * successful decode is added to the hard cache, so the next request for it is served from
	 * memory.
	 */
	private Bitmap getBitmapFromCache(String iconName) {
		if(iconName != null) {
			Bitmap bitmap = null;
		    // First try the hard reference cache
		    synchronized (sHardBitmapCache) {
		        bitmap = sHardBitmapCache.get(iconName);
		        if (bitmap != null) {
		            // Bitmap found in hard cache
		            // Move element to the most recently used position, so that it is removed last
		            sHardBitmapCache.remove(iconName);
		            sHardBitmapCache.put(iconName, bitmap);
		            return bitmap;
		        }
		    }
		    // Then try the soft reference cache
		    SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(iconName);
		    if (bitmapReference != null) {
		        bitmap = bitmapReference.get();
		        if (bitmap != null) {
		            // Bitmap found in soft cache
		            return bitmap;
		        } else {
		            // Soft reference has been Garbage Collected
		            sSoftBitmapCache.remove(iconName);
		        }
		    }
		    
		    //if bitmap not in cache and list, retrieve bitmap from file cache
		    File fCache = getIconFile(iconName);
		    if(fCache != null && fCache.exists()) {
		    	// decodeFile returns null when the file cannot be decoded. That case falls through
		    	// to return null, which leads loadIconImage to show its default image.
		    	bitmap = BitmapFactory.decodeFile(fCache.toString());
				if (bitmap != null) {
					// add bitmap to cache
					addBitmapToCache(iconName, bitmap);
		            return bitmap;
		        }
		    }
		}
	    return null;
	}
}
