/*
 * Keeps the table of cached audio items, keyed by source URI, and answers every CacheStore call by
 * passing it to the current map, with a neutral default when there is none. It starts three helper
 * services with intents: AudioCacheLoader reads a map from a file, AudioCacheSaver writes it, and
 * FileDownloader fetches an item. It hears their results through three receivers registered in
 * onCreate and sends them on under its own AudioCache actions. The shared state is the map, the
 * loading and saving flags with their file names, and pendingFileName, which holds back a load
 * until a running save ends. onDestroy unregisters the receivers, starts saving the file that was
 * last loaded, and then drops the map.
 */
package com.lorsatra.piano.rohani;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/*
	Intents: AudioCache.broadcast.LOADED               Obtained from the receiver on successful load completion
	         AudioCache.broadcast.SAVED                Obtained from the receiver on successful save completion
	         AudioCache.broadcast.DELETED              Obtained from the receiver on successful delete
	         AudioCache.broadcast.STATUS_CHANGE        Obtained from the receiver on status change
	         AudioCache.broadcast.ALREADY_IN_CACHE     Obtained if the item is already in cache
	         AudioCache.broadcast.DOWNLOADING          Obtained when an item is being downloaded
	         AudioCache.broadcast.CANCELLED            Obtained when a job is cancelled
	         AudioCache.broadcast.DOWNLOADED           Obtained on successful download of an item
	         AudioCache.broadcast.ERROR                Obtained in case of an error
*/

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Android creates services through this public no-argument constructor; setup happens in
	 * onCreate instead.
	 */
	public AudioCacheService() { }
	/**
	 * Handles AudioCacheLoader results. Each branch acts only when FILENAME equals
	 * loadingFileName, so a result for a load that is no longer wanted is ignored. On success the
	 * whole map is replaced by the one that was read.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the three loader actions added to the filter in onCreate reach this receiver.
			final String action = intent.getAction();

			// Cache address map was successfully loaded from file
			if ("com.lorsatra.piano.rohani.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.lorsatra.piano.rohani.extra.FILENAME");
				
				// Is it the same file we actually wanted?
				if(fileName != null && fileName.equals(loadingFileName)) {
					// onDestroy saves back to this name, so the map is written to the file it came
					// from.
					loadedFileName = fileName;
					
					// The old map is discarded along with any statuses set on it since the service
					// started.
					cache = (AudioCacheMap)intent.getParcelableExtra ("com.lorsatra.piano.rohani.extra.AUDIO_CACHE");
					// The load that was wanted has now finished, so a deferred request for the
					// same file must not start it again from the saver receiver.
					if(fileName.equals(pendingFileName)) pendingFileName = "";

					// The new map arrives without a listener, so the forwarding set up in onCreate
					// is attached again; without it, status changes would stop producing
					// STATUS_CHANGE broadcasts and would not reach the external listener.
					cache.setListener(new StatusListener(){
						public final void setStatus(final String uri, final CacheItem.Status status) {
							broadcastStatus(uri, status);
							if(listener != null) listener.setStatus(uri, status);
						}
					});

					// Broadcast the loaded intent
					{
						// The success is sent again under the service's own action, so clients
						// only need to listen for AudioCache broadcasts.
						final Intent sIntent = new Intent();
						sIntent.setAction("com.lorsatra.piano.rohani.AudioCache.broadcast.LOADED");
						sIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sIntent.putExtra("com.lorsatra.piano.rohani.extra.FILENAME", fileName);
						sendBroadcast(sIntent);
					}

					// Clearing loadingFileName lifts the startLoading guard, so the same file can
					// be loaded again later.
					loading = false;
					loadingFileName = "";
				}
			}
			
			// File loading was cancelled
			else if ("com.lorsatra.piano.rohani.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.lorsatra.piano.rohani.extra.FILENAME");
				
				// Is it the same file we actually wanted?
				if(fileName != null && fileName.equals(loadingFileName)) {
					// Broadcast the cancelled intent
					broadcastCancelled(fileName);
					// Cancellation resets the same state as success but leaves the current map in
					// place.
					loading = false;
					loadingFileName = "";
				}
			}

			// There was an error loading the file
			else if ("com.lorsatra.piano.rohani.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.lorsatra.piano.rohani.extra.FILENAME");
				
				// Is it the same file we actually wanted?
				if(fileName != null && fileName.equals(loadingFileName)) {
					// Broadcast the error
					broadcastError();
					// As with a cancel, the map in memory stays as it was and only the loading
					// state is cleared.
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
	/**
	 * Handles AudioCacheSaver results for the file named in savingFileName. Saved, cancelled and
	 * error all end the save, and each one then starts any load that was deferred while the save
	 * was running.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// Cache address map was successfully saved to file
			if ("com.lorsatra.piano.rohani.AudioCacheSaver.broadcast.SAVED".equals(action))	{
				final String fileName = intent.getStringExtra("com.lorsatra.piano.rohani.extra.FILENAME");
				
				// Is it the same file we actually wanted?
				if(fileName != null && fileName.equals(savingFileName)) {
					// Broadcast the save event
					{
						final Intent sIntent = new Intent();
						sIntent.setAction("com.lorsatra.piano.rohani.AudioCache.broadcast.SAVED");
						sIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sIntent.putExtra("com.lorsatra.piano.rohani.extra.FILENAME", fileName);
						sendBroadcast(sIntent);
					}
					// saving must be false before the deferred load starts, so that a further
					// LOAD_CACHE request goes straight to startLoading.
					saving = false;
					savingFileName = "";
					// onStartCommand puts a load into pendingFileName while saving is true.
					// Starting it here, only after the save has ended, keeps the loader from
					// running at the same time as the writer.
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						pendingFileName = "";
					} 
				}
			}
			
			// File saving was cancelled
			else if ("com.lorsatra.piano.rohani.AudioCacheSaver.broadcast.CANCELLED".equals(action))	{
				final String fileName = intent.getStringExtra("com.lorsatra.piano.rohani.extra.FILENAME");
				
				// Is it the same file we actually wanted?
				if(fileName != null && fileName.equals(savingFileName)) {
					// Broadcast the cancelled intent
					broadcastCancelled(fileName);
					// A cancelled save still releases the deferred load, so it is never left
					// waiting.
					saving = false;
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						pendingFileName = "";
					} 
				}
			}
			
			// There was an error saving the file
			else if ("com.lorsatra.piano.rohani.AudioCacheSaver.broadcast.ERROR".equals(action))	{
				final String fileName = intent.getStringExtra("com.lorsatra.piano.rohani.extra.FILENAME");
				
				// Is it the same file we actually wanted?
				if(fileName != null && fileName.equals(savingFileName)) {
					// Broadcast the error
					broadcastError();
					saving = false;
					savingFileName = "";
					// The error path releases the deferred load in the same way.
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						pendingFileName = "";
					} 
				}
			}
		}
	}
	/**
	 * Handles FileDownloader progress. URIs that are empty or not in the map are ignored. Status
	 * changes go through the map, whose listener also broadcasts STATUS_CHANGE.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String broadcastAction = intent.getAction();
			
			if ("com.lorsatra.piano.rohani.FileDownloader.broadcast.DOWNLOADING".equals(broadcastAction)) {
				final String fromUri = intent.getStringExtra("com.lorsatra.piano.rohani.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(cache.contains(fromUri)) {
						final String toPath = intent.getStringExtra("com.lorsatra.piano.rohani.extra.TO_PATH");
						// This fires STATUS_CHANGE through the map's listener, in addition to the
						// DOWNLOADING broadcast below.
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						final Intent sIntent = new Intent();
						sIntent.setAction("com.lorsatra.piano.rohani.AudioCache.broadcast.DOWNLOADING");
						sIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sIntent.putExtra("com.lorsatra.piano.rohani.extra.FROM_URI", fromUri);
						sIntent.putExtra("com.lorsatra.piano.rohani.extra.TO_PATH", toPath);
						sendBroadcast(sIntent);
					}
				}
			}
			
			if ("com.lorsatra.piano.rohani.FileDownloader.broadcast.DOWNLOADED".equals(broadcastAction)) {
				final String fromUri = intent.getStringExtra("com.lorsatra.piano.rohani.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(cache.contains(fromUri)) {
						final String toPath = intent.getStringExtra("com.lorsatra.piano.rohani.extra.TO_PATH");
						// The downloaded flag is set before the status changes to DOWNLOADED.
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						// Carries back the autoplay value that download() put into the request; it
						// is false when absent.
						final boolean autoplay = intent.getBooleanExtra("com.lorsatra.piano.rohani.extra.AUTOPLAY", false);
						// Broadcast the downloaded event
						final Intent sIntent = new Intent();
						sIntent.setAction("com.lorsatra.piano.rohani.AudioCache.broadcast.DOWNLOADED");
						sIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sIntent.putExtra("com.lorsatra.piano.rohani.extra.FROM_URI", fromUri);
						sIntent.putExtra("com.lorsatra.piano.rohani.extra.TO_PATH", toPath);
						sIntent.putExtra("com.lorsatra.piano.rohani.extra.AUTOPLAY", autoplay);
						sendBroadcast(sIntent);
					}
				}
			}
			
			else if ("com.lorsatra.piano.rohani.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
				final String fromUri = intent.getStringExtra("com.lorsatra.piano.rohani.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
					}
				}
			}
			
			else if ("com.lorsatra.piano.rohani.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
				final String fromUri = intent.getStringExtra("com.lorsatra.piano.rohani.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0) {
					if(cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheItem.Status.ERROR);
						// Was there an error message?
						final String message = intent.getStringExtra("com.lorsatra.piano.rohani.extra.ERROR_MESSAGE");
						// A non-empty message travels in the FILE extra of ERROR. Otherwise
						// broadcastError sends FILE as an empty string.
						if(message != null && message.length() > 0) {
							final Intent sIntent = new Intent();
							sIntent.setAction("com.lorsatra.piano.rohani.AudioCache.broadcast.ERROR");
							sIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sIntent.putExtra("com.lorsatra.piano.rohani.extra.FILE", message);
							sendBroadcast(sIntent);
						}
						// Broadcast the error
						else broadcastError();
					}
				}
			}
		}
	}

	/*
		                                                        START PRIVATE DATA	
	                                                                                                          */
	String loadedFileName = "";
	/**
	 * A cache file whose load waits for a running save to end; it is empty when no load is
	 * waiting.
	 */
	String pendingFileName = "";
    /**
     * The map behind every CacheStore call. Loading replaces it and onDestroy sets it to null,
     * which is why each delegating method checks for null.
     */
    CacheStore cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
	
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * The name of the file being saved; results whose FILENAME differs are ignored.
	 */
	private String savingFileName;
	private boolean saving;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * The name of the file being loaded; startLoading refuses to start a second load for the same
	 * name.
	 */
	private String loadingFileName;
	private boolean loading;
	
    /**
     * The external listener; it gets each status change right after the STATUS_CHANGE broadcast.
     */
    private StatusListener listener;
    private final Handler handler = new Handler();
	/*	                                                                                                        
		                                                            END PRIVATE DATA
		                                                                                                	  */
	
	/*	                                                                                                        
		                                                          START CACHE STORE
		                                                                                                	  */
    @Override
    public final CacheItem getItem(final String fromUrl) {
    	// Without a map, callers get CacheItem.empty() instead of null.
    	if(cache != null) return cache.getItem(fromUrl);
    	return CacheItem.empty();
    }

	@Override
	public final String getCacheDirPath() {
		if(cache != null) return cache.getCacheDirPath();
		return "";
	}
    
    /**
     * The listener is stored here rather than on the map, because the map's own listener is the
     * forwarding one that broadcasts; replacing that one would silence STATUS_CHANGE.
     */
    @Override
	public final void setListener(final StatusListener listener) {
		this.listener = listener;
	}

	@Override
    public final void setProgress(final String fromUrl, final int progress) {
    	if(cache != null) cache.setProgress(fromUrl, progress);
    }

    @Override
    public final void updateItem(final String fromUrl, final int progress, final CacheItem.Status status) {
    	if(cache != null) cache.updateItem(fromUrl, progress, status);
    }
    
    @Override
    public final void setStatus(final String fromUrl, final CacheItem.Status status) {
    	if(cache != null) cache.setStatus(fromUrl, status);
    }
    
    @Override
    public final void setPath(final String fromUrl, final String toPath) {
    	if(cache != null) cache.setPath(fromUrl, toPath);
    }
    
    @Override
    public final void setDownloaded(final String fromUrl, boolean value) {
    	if(cache != null) cache.setDownloaded(fromUrl, value);
    }
	
	@Override
	public final boolean contains(final String fromUrl) {
		if(cache != null) return cache.contains(fromUrl);
		return false;
	}

	@Override
	public final boolean hasItem(final String fromUrl) {
		if(cache != null) return cache.hasItem(fromUrl);
		return false;
	}

	@Override
	public final CacheItem.Status getStatus(final String fromUrl) {
		if(cache != null) return cache.getStatus(fromUrl);
		return CacheItem.Status.NONE;
	}

	@Override
	public final String getFilePath(final String fromUrl) {
		if(cache != null) return cache.getFilePath(fromUrl);
		return "";
	}
	
	@Override
	public final String getFileName(final String fromUrl) {
		if(cache != null) return cache.getFileName(fromUrl);
		return "";	
	}
	@Override
	public final String getTempPath(final String fromUrl) {
		if(cache != null) return cache.getTempPath(fromUrl);
		return "";
	}
    /**
     * Returns true when a delete was started or there was nothing to remove. It returns false when
     * there is no map, the URI is empty, there is no network connection, or the item is unknown. A
     * file that exists is deleted asynchronously, and the outcome arrives later as DELETED or
     * ERROR.
     */
    public final boolean deleteItem(final String fromUrl) {
    	if(cache == null) return false;
    	if(fromUrl == null || fromUrl.length() == 0) return false;
		
    	if(!NetworkChecker.isConnected()) return false;
    	
    	if(!cache.hasItem(fromUrl)) return false;
    	
    	final String filePath = cache.getFilePath(fromUrl);
    	// The item is known but has no path, so nothing is deleted and nothing is changed, yet the
    	// call counts as a success.
    	if(filePath == null || filePath.length() == 0) return true;
    	
    	final File file = new File(filePath);
    	if(file.exists()) {
	        // Delete the file asynchronously here
	        final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
	        	public final void onResult(final boolean result) {
		        	if(result) {	// Successful operation
		        		// The service's own methods, as the map may be gone after onDestroy
		        		setDownloaded(fromUrl, false);
		        		setStatus(fromUrl, CacheItem.Status.READY);
		        		broadcastDeleted(fromUrl, filePath);
		        	}
		        	else {	// Error handling
		        		// On failure, ERROR carries a localized message naming the path, and the
		        		// item's URI in FILE.
		        		broadcastDeleteFailed(fromUrl, getString(R.string.unable_to_delete_file, filePath));
		        	}
		        }
	        });
	        // Returning true here only means the deletion has started; the listener above reports
	        // the result.
	        deleteTask.execute(filePath);
    	}
    	else {
    		// The file is already gone, so the item is reset directly and no DELETED broadcast is
    		// sent.
    		cache.setDownloaded(fromUrl, false);
    		cache.setStatus(fromUrl, CacheItem.Status.READY);
    	}
        return true;
    }
    
	/**
	 * Does not check saving. Callers handle that: onStartCommand defers the load, and the saver
	 * receiver starts it afterwards. For example, a second LOAD_CACHE for a.dat while a.dat is
	 * still loading is ignored by the equality test.
	 */
	final void startLoading(final String filename) {
		// Load the cache map from the given file unless it is already being loaded
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
	        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
	        loaderIntent.putExtra("com.lorsatra.piano.rohani.extra.FILENAME", filename);
					
	    	// Now load the cache file
			loading = true;
			loadingFileName = filename;
	        startService(loaderIntent);
	        // A deferred request for this same file is now being served, so it is cleared.
	        if(filename.equals(pendingFileName)) pendingFileName = "";
		}	
	}
	/**
	 * The guard skips a second save of a name that is still being saved. The map is attached to
	 * the intent as a Parcelable, and the cast requires cache to be an AudioCacheMap.
	 */
	final void startSaving(final String filename) {
		// Save the cache map to the given file unless it is already being saved
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
	        final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
	        saverIntent.putExtra("com.lorsatra.piano.rohani.extra.AUDIO_CACHE", (AudioCacheMap)cache);
	        saverIntent.putExtra("com.lorsatra.piano.rohani.extra.FILENAME", filename);
					
	        // Now save the cache file
			saving = true;
			savingFileName = filename;
			startService(saverIntent);
		}	
	}
	/*	                                                                                                        
		                                                           END CACHE STORE
		                                                                                                	  */
	
	/*	                                                                                                        
		                                                            START SERVICE
		                                                                                                	  */
	@Override
    public IBinder onBind(final Intent intent) {
		// Bound clients receive a ServiceBinder built around this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	/* 
	 * Sets up the cache map and registers the broadcast receivers
	 */
	@Override
	public void onCreate() {
		// After onDestroy the map is null; it is also replaced when it is the EMPTY placeholder,
		// so that items can be stored.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Set here, before any request can reach download or deleteItem, both of which call
		// NetworkChecker.isConnected.
		NetworkChecker.setContext(this);
		// Every status change on the map is broadcast as STATUS_CHANGE and then handed to the
		// external listener, if one is set.
		cache.setListener(new StatusListener(){
			public final void setStatus(final String uri, final CacheItem.Status status) {
				broadcastStatus(uri, status);
				if(listener != null) listener.setStatus(uri, status);
			}
		});

		// Define and register the downloader receiver
		if(downloaderReceiver == null) {
	        final IntentFilter downloaderFilter = new IntentFilter("com.lorsatra.piano.rohani.FileDownloader.broadcast.DOWNLOADED");
	        downloaderFilter.addAction("com.lorsatra.piano.rohani.FileDownloader.broadcast.DOWNLOADING");
	        downloaderFilter.addAction("com.lorsatra.piano.rohani.FileDownloader.broadcast.CANCELLED");
	        downloaderFilter.addAction("com.lorsatra.piano.rohani.FileDownloader.broadcast.ERROR");
	        downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        if(downloaderReceiver != null) registerAppReceiver(downloaderReceiver, downloaderFilter);
		}
		
		if(saverReceiver == null) {
			// Define and register the saver receiver
	        final IntentFilter cacheFilter = new IntentFilter("com.lorsatra.piano.rohani.AudioCacheSaver.broadcast.SAVED");
	        cacheFilter.addAction("com.lorsatra.piano.rohani.AudioCacheSaver.broadcast.CANCELLED");
	        cacheFilter.addAction("com.lorsatra.piano.rohani.AudioCacheSaver.broadcast.ERROR");	        
	        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver();
	        if(saverReceiver != null) {
	        	registerAppReceiver(saverReceiver, cacheFilter);
	    		// Registration starts with the saving state cleared, so no stale name blocks
	    		// startSaving.
	    		saving = false;
	    		savingFileName = "";
	        }
		}

		if(loaderReceiver == null) {
			// Define and register the loader receiver
	        final IntentFilter cacheFilter = new IntentFilter("com.lorsatra.piano.rohani.AudioCacheLoader.broadcast.LOADED");
	        cacheFilter.addAction("com.lorsatra.piano.rohani.AudioCacheLoader.broadcast.CANCELLED");
	        cacheFilter.addAction("com.lorsatra.piano.rohani.AudioCacheLoader.broadcast.ERROR");	        
	        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        loaderReceiver = new AudioCacheLoaderReceiver();	        
	        if(loaderReceiver != null) {
	        	registerAppReceiver(loaderReceiver, cacheFilter);
	    		loading = false;
	    		loadingFileName = "";
	        }
		}
	}
	
	/**
	 * From API level TIRAMISU on, the receiver is registered with RECEIVER_NOT_EXPORTED, so it
	 * does not receive broadcasts sent by other apps; older levels use the plain call.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Savings and loading names are cleared before startSaving runs, so its equality guard cannot
	 * skip the final save. That save must also run before cache is set to null, because
	 * startSaving needs the map. If no file was ever loaded, loadedFileName is empty and nothing
	 * is saved.
	 */
	@Override
	public void onDestroy() {
		// Detach the downloader receiver
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		startSaving(loadedFileName);
		
		// Detaching the listener stops the map from calling back into this service once it is
		// destroyed.
		if(cache != null) cache.setListener(null);
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each branch returns START_NOT_STICKY, so the system does not restart the service on its
		// own after killing it.
		String action = intent.getAction();
		if(action.equals("com.lorsatra.piano.rohani.AudioCache.action.START")) return START_NOT_STICKY;
		
		// Saving and/or loading cache?
		else if(action.equals("com.lorsatra.piano.rohani.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.lorsatra.piano.rohani.extra.FILENAME");
			// When FILENAME is missing or empty, save and load both use the same default file.
			if(filename == null || filename.length() == 0) filename = "com.lorsatra.piano.rohani_cache.dat";
			startSaving(filename);
			return START_NOT_STICKY;
		}
		else if(action.equals("com.lorsatra.piano.rohani.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.lorsatra.piano.rohani.extra.FILENAME");
			if(filename == null || filename.length() == 0) filename = "com.lorsatra.piano.rohani_cache.dat";
			// A load asked for while a save runs waits for the save to end.
			if(saving) pendingFileName = filename;
			else startLoading(filename);
			return START_NOT_STICKY;
		}

        else if(action.equals("com.lorsatra.piano.rohani.AudioCache.action.SET_ITEM")) {
        	
        }
		// Caching and deleting files?
        else if(action.equals("com.lorsatra.piano.rohani.AudioCache.action.DOWNLOAD")) {
			// Missing OVERWRITE and AUTOPLAY extras count as false.
			download(intent.getStringExtra("com.lorsatra.piano.rohani.extra.FROM_URI"), intent.getBooleanExtra("com.lorsatra.piano.rohani.extra.OVERWRITE", false), intent.getBooleanExtra("com.lorsatra.piano.rohani.extra.AUTOPLAY", false));
        }
        else if(action.equals("com.lorsatra.piano.rohani.AudioCache.action.DELETE")) {
			// The boolean result is dropped; clients learn the outcome from the broadcasts.
			deleteItem(intent.getStringExtra("com.lorsatra.piano.rohani.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}
	/*	                                                                                                        
		                                                             END SERVICE
		                                                                                                	  */
	
	/*	                                                                                                        
		                                                               START FS
		                                                                                                	  */
	 public final boolean download(final String fromUri, boolean overwrite, boolean autoplay) {
		 	if(cache == null) return false;
		 	
			if(fromUri == null || fromUri.length() == 0) return false;
			
			if(!overwrite && cache.hasItem(fromUri)) {
				// Does the file actually exist if overwriting is disabled?
				final String toPath = cache.getFilePath(fromUri);
				final File file = new File(toPath);
				// A known item counts as cached only if its file is actually present; otherwise it
				// is downloaded again.
				if(file.exists()) {
					// Already in cache
			        cache.setStatus(fromUri, CacheItem.Status.READY);
			        
					final Intent sIntent = new Intent();
					sIntent.setAction("com.lorsatra.piano.rohani.AudioCache.broadcast.ALREADY_IN_CACHE");
					sIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sIntent.putExtra("com.lorsatra.piano.rohani.extra.FROM_URI", fromUri);
					sIntent.putExtra("com.lorsatra.piano.rohani.extra.TO_PATH", toPath);
					sIntent.putExtra("com.lorsatra.piano.rohani.extra.AUTOPLAY", autoplay);
					sendBroadcast(sIntent);
					return true;
				}
			}
			
			// If there's no network connection, skip downloading
		    if(!NetworkChecker.isConnected()) return false;

		    // Mark the item as queued
	        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
	        
	        final File dir = new File(cache.getCacheDirPath());
	        // The cache directory is created if missing; if it already exists nothing changes.
	        dir.mkdirs();

	        // Create temporary path for downloading
	        final String tempPath = cache.getTempPath(fromUri);
	        // The temporary path is stored on the item before the request is built.
	        cache.setPath(fromUri, tempPath);
	        
	        
	        // Start the file downloader intent
	        final Intent dlIntent = new Intent(this, FileDownloader.class);
	        dlIntent.putExtra("com.lorsatra.piano.rohani.extra.FROM_URI", fromUri);
	        // TO_PATH is read from the map after setPath has stored tempPath for this URI.
	        dlIntent.putExtra("com.lorsatra.piano.rohani.extra.TO_PATH", cache.getFilePath(fromUri));
	        dlIntent.putExtra("com.lorsatra.piano.rohani.extra.ACCEPT_HEADER", "audio/*");
	        dlIntent.putExtra("com.lorsatra.piano.rohani.extra.AUTOPLAY", autoplay);
	        dlIntent.putExtra("com.lorsatra.piano.rohani.extra.OVERWRITE", false);
	        ArrayList<String> unacceptableTypes = new ArrayList<String>();
	        unacceptableTypes.add("text/html");
	        dlIntent.putStringArrayListExtra("com.lorsatra.piano.rohani.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
	        // Start the service
	        startService(dlIntent);
	        
	        // True means the download was queued; FileDownloaderReceiver records the outcome
	        // later.
	        return true;
	 }
	 
	/*	                                                                                                        
		                                                                END FS
		                                                                                                	  */
	 
	/*	                                                                                                        
		                                                          START BROADCASTERS
		                                                                                                	  */

	final void broadcastError() {
		// FILE is an empty string here, whereas a downloader error puts its message in FILE and a
		// delete failure puts the URI there. Listeners for ERROR therefore have to inspect both
		// FILE and ERROR_MESSAGE.
		final Intent sIntent = new Intent();
		sIntent.setAction("com.lorsatra.piano.rohani.AudioCache.broadcast.ERROR");
		sIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sIntent.putExtra("com.lorsatra.piano.rohani.extra.FILE", "");
		sendBroadcast(sIntent);
	}
	
	/**
	 * Used only for cache file loads and saves; FILENAME names that file, not an audio URI.
	 */
	final void broadcastCancelled(final String fileName) {
		final Intent sIntent = new Intent();
		sIntent.setAction("com.lorsatra.piano.rohani.AudioCache.broadcast.CANCELLED");
		sIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sIntent.putExtra("com.lorsatra.piano.rohani.extra.FILENAME", fileName);
		sendBroadcast(sIntent);
	}

	
	/**
	 * Sent only after an existing file was removed, with the source URI and the path that was
	 * deleted.
	 */
	final void broadcastDeleted(final String fromUri, final String toPath) {
		final Intent sIntent = new Intent();
		sIntent.setAction("com.lorsatra.piano.rohani.AudioCache.broadcast.DELETED");
		sIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras
		sIntent.putExtra("com.lorsatra.piano.rohani.extra.FROM_URI", fromUri);
		sIntent.putExtra("com.lorsatra.piano.rohani.extra.TO_PATH", toPath);
		
		sendBroadcast(sIntent);
	}
	 final void broadcastDeleteFailed(final String fromUri, final String message) {
		final Intent sIntent = new Intent();
		sIntent.setAction("com.lorsatra.piano.rohani.AudioCache.broadcast.ERROR");
		sIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras
		sIntent.putExtra("com.lorsatra.piano.rohani.extra.ERROR_MESSAGE", message);
		sIntent.putExtra("com.lorsatra.piano.rohani.extra.FILE", fromUri);
		sendBroadcast(sIntent);
	 }

	 /**
	  * Called with the item's URI as fileName. The status goes out as its enum name, so receivers
	  * can turn it back with CacheItem.Status.valueOf.
	  */
	 final void broadcastStatus(final String fileName, final CacheItem.Status status) {
		final Intent sIntent = new Intent();
		sIntent.setAction("com.lorsatra.piano.rohani.AudioCache.broadcast.STATUS_CHANGE");
		sIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras
		sIntent.putExtra("com.lorsatra.piano.rohani.extra.STATUS", status.name());
		sIntent.putExtra("com.lorsatra.piano.rohani.extra.FILE", fileName);
	
		sendBroadcast(sIntent);
	 }
	 /*	                                                                                                        
		                                                         END BROADCASTERS
		                                                                                                	  */
}
