/*
 * Loads URL images into ImageViews through three tiers: a soft-reference memory cache keyed by URL
 * and sample size, a file cache, then an HTTP download. DisplayImage starts AsyncPhotoTask, which
 * tags the view and checks memory. On a miss it shows the placeholder and starts AsyncPhotoLoad,
 * which gets the bitmap via getBitmap, caches it and fades it in over 300 ms. All caches and
 * decode options are static, so a constructor must run before any load or clearCache.
 */
package com.soltaza.clockwurkx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ImageLoader {

	/**
	 * Shared by every ImageLoader and both tasks; entries persist until clearCache or clearMemory.
	 */
	private static MemoryCacheNew memoryCache = new MemoryCacheNew();
	private static FileCache fileCache;
	private static BitmapFactory.Options bitmapOptions;
	private static int mInSampleSize;
	
	final static int PLACEHOLDER_IMAGE = R.drawable.xx;

	/**
	 * Replaces the static file cache and decode options for all callers; the sample size also keys
	 * the memory cache, so bitmaps cached under another size miss afterwards.
	 */
	public ImageLoader(Context context, int inSampleSize){
		fileCache = new FileCache(context);
		
		bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inSampleSize = (mInSampleSize = inSampleSize);
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bitmapOptions.inInputShareable = true;
		bitmapOptions.inDither=false;
	}

	/**
	 * Display a thumbnail image from a remote source
	 * @param url			the Url to the image
	 * @param imageView		the ImageView
	 * @param checkTags		verify the URL tag doesn't change before image is loaded
	 */
	public void DisplayImage(String url, ImageView imageView, boolean checkTags) {
		try {
			new AsyncPhotoTask(imageView, url, checkTags).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Display a thumbnail image from a remote source
	 * @param url			the Url to the image
	 * @param imageView		the ImageView
	 */
	public void DisplayImage(String url, ImageView imageView) {
		DisplayImage(url, imageView, true);
	}

	/**
	 * Tries the file cache first and downloads only when no decodable cached file exists; the
	 * download is written to the cache file and decoded from there, so each fetch also fills the
	 * disk cache.
	 */
	private static Bitmap getBitmap(String url) {
	    File f = fileCache.getFile(url);

	    //from SD cache
	    Bitmap bitmap = null;
	    if(f != null)
	    {
	        // decodeFile returns null for a missing or undecodable file, so either case falls
	        // through to the download.
	        bitmap = decodeFile(f);
	        if(bitmap != null)
	            return bitmap;
	    }
	   
	    //from web
	    HttpURLConnection conn = null;
	    try {
	        URL imageUrl = new URL(url);
	        conn = (HttpURLConnection) imageUrl.openConnection();
	        conn.setConnectTimeout(30000);
	        conn.setReadTimeout(30000);
	        InputStream is = conn.getInputStream();
	        OutputStream os = new FileOutputStream(f);
	        copy(is, os);
	        is.close();
	        os.close();
	        bitmap = decodeFile(f);
	        
	    } catch (Exception ex){
	       ex.printStackTrace();
	       bitmap = null;
	       // Releases the connection and its stream, which copy has not closed if it never ran.
	       if (conn != null) {
	           conn.disconnect();
	       }
	    }
	    
	    return bitmap;
	}
	
	/**
	 * Copies in 2048-byte chunks until read returns -1 and returns the byte count; both streams
	 * are closed in the finally block even if a read or write throws, and close errors are
	 * ignored.
	 */
	public static int copy(InputStream input, OutputStream output) throws Exception, IOException
	{
		byte[] buffer = new byte[2048];
        BufferedInputStream in = new BufferedInputStream(input, 2048);
        BufferedOutputStream out = new BufferedOutputStream(output, 2048);
        int count = 0, n = 0;
        try {
            while ((n = in.read(buffer, 0, 2048)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
            out.flush();
        } finally {
            try {
                out.close();
            } catch (IOException e) {}
            try {
                in.close();
            } catch (IOException e) {}
        }
        return count;
	}


	
	//decodes image with the shared sample options to reduce memory consumption
	private static Bitmap decodeFile(File f){
	    Bitmap bitmap = null;
	    try {
	        // decodeFile opens and closes the file itself.
	        bitmap = BitmapFactory.decodeFile(f.getPath(), bitmapOptions);
	    } catch (OutOfMemoryError e) {
	        // An out-of-memory decode returns null after requesting garbage collection, so the
	        // caller treats it like an unreadable file.
	        System.gc();
	    }
	    
	    return bitmap;
	}

	public static void clearCache() {
		memoryCache.clear();
		fileCache.clear();
	}
	
	public static void clearMemory() {
		memoryCache.clear();
	}

    /**
     * Maps a URL to a soft-referenced bitmap plus the sample size it was decoded with; the garbage
     * collector may clear bitmaps under memory pressure.
     */
    public static class MemoryCacheNew {

        private static class CachedBitmap {
            public SoftReference<Bitmap> softBitmap;
            public int sampleSize;
            public CachedBitmap(Bitmap bitmap, int sampleSizeIn) {
                softBitmap = new SoftReference<Bitmap>(bitmap);
                sampleSize = sampleSizeIn;
            }
        }

        private HashMap<String, CachedBitmap> cache = new HashMap<String, CachedBitmap>();

        /**
         * Get the bitmap from cache
         *
         * @param id The string corresponding with the bitmap.
         * @return The bitmap, null if none is saved with those parameters
         */
        public Bitmap get(String id, int sampleSize) {
            // Returns null when the ID is absent, maps to null, was stored with another sample
            // size (stored at 2 and asked at 4 gives null), or its bitmap was already collected.
            if (!cache.containsKey(id)) {
                return null;
            }

            if (cache.get(id) == null) {
                return null;
            }

            if (cache.get(id).sampleSize != sampleSize) {
                return null;
            }

            SoftReference<Bitmap> ref = cache.get(id).softBitmap;
            return ref.get();
        }

        /**
         * Put the bitmap into cache
         *
         * @param id The string corresponding with the bitmap.
         * @param bitmap The bitmap
         * @param sampleSize The sampling factor
         */
        public void put(String id, Bitmap bitmap, int sampleSize) {
            cache.put(id, new CachedBitmap(bitmap,sampleSize));
        }

        public void clear() {
            cache.clear();
        }
    }
	
	private static class AsyncPhotoLoad extends AsyncTask<Void, Void, TransitionDrawable> {		
		private Bitmap bmp;
		private ImageView imageView;
		private String url;
		private boolean checkTags;

		public AsyncPhotoLoad(ImageView imageView, String url, boolean checkTags){			
			this.imageView = imageView;
			this.url = url;
			this.checkTags = checkTags;
		}
		
		@Override
		protected TransitionDrawable doInBackground(Void... params) {
			TransitionDrawable transition = null;
			try{
				// Skips the load when a later AsyncPhotoTask has retagged the view with another
				// URL.
				if(checkTags){
					String tag = (String) imageView.getTag();
					if(!tag.equals(url))
						return null;
				}
				
				bmp = getBitmap(url);
				if(bmp!=null){		        	
		        	memoryCache.put(url, bmp ,mInSampleSize);
		        	Drawable oldDrawable = imageView.getDrawable();
					// A transition is built only when the current drawable is not already one, so
					// its first layer is the placeholder or previous image; otherwise null is
					// returned and the view is left unchanged.
					if(!(oldDrawable instanceof TransitionDrawable)){
						Drawable[] layers = {imageView.getDrawable(), new BitmapDrawable(bmp)};
						transition = new TransitionDrawable(layers);							
					}
				}
			} catch(Exception e){
				e.printStackTrace();
			}
			return transition;
		}		

			
		@Override
		protected void onPostExecute(TransitionDrawable result) {
			// Re-checks the tag on the UI thread because the view may have been retagged during
			// the download.
			if(result != null)
			try{
				if(checkTags){
					String tag = (String) imageView.getTag();
					if(!tag.equals(url))
						return;
				}
				imageView.setImageDrawable(result);
				result.startTransition(300);
				imageView.setBackgroundDrawable(null);
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private static class AsyncPhotoTask extends AsyncTask<Void, Void, Bitmap> {		
		private ImageView imageView;
		private String url;
		private boolean checkTags;

		public AsyncPhotoTask(ImageView imageView, String url, boolean checkTags){			
			this.imageView = imageView;
			this.url = url;
			this.checkTags = checkTags;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			try{
				if(checkTags){
					// Tagging here lets the later load task detect that a newer request took over
					// this view.
					imageView.setTag(url);
				}
			} catch(Exception e){
				e.printStackTrace();
			}
			// Looks only in the memory cache; the disk and network are left to AsyncPhotoLoad.
			return memoryCache.get(url, mInSampleSize);
		}
			
		@Override
		protected void onPostExecute(Bitmap bmp) {
			try{
				if(bmp!=null && !bmp.isRecycled()){				
					imageView.setImageBitmap(bmp);
					imageView.setBackgroundDrawable(null);
				} else {
					imageView.setImageResource(PLACEHOLDER_IMAGE);
					new AsyncPhotoLoad(imageView, url, checkTags).execute();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public class FileCache {
	    
	    private File cacheDir;
	    
	    /**
	     * Uses the external cache directory when external storage is mounted, otherwise the
	     * internal cache, creating it if absent.
	     */
	    public FileCache(Context context){
	        //Find the dir to save cached images
	        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
	            cacheDir=new File(context.getExternalCacheDir().toString());
	        else
	            cacheDir=context.getCacheDir();
	        if(!cacheDir.exists())
	            cacheDir.mkdirs();
	    }
	    
	    public File getFile(String url){
	        //Identify images by hashcode
	        String filename=String.valueOf(url.hashCode());
	        File f = new File(cacheDir, filename);
	        return f;
	        
	    }
	    
	    public void clear(){
	        File[] files=cacheDir.listFiles();
	        for(File f:files)
	            f.delete();
	    }

	}

}
