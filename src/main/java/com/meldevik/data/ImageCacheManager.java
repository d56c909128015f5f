package com.meldevik.data;

import com.meldevik.serverconnection.TalkWithServer;

import java.awt.Image;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class ImageCacheManager {
	
	private static final Logger logger = Logger.getLogger(ImageCacheManager.class.getName());
	
	/**
	 * Listeners registered with {@link ImageCacheManager#addCachedImageAvailableCallback(CachedImageAvailable)}
	 * and removed with {@link ImageCacheManager#removeCachedImageAvaialbleCallback(CachedImageAvailable)}.
	 */
	private final Set<CachedImageAvailable> callbacks = new HashSet<CachedImageAvailable>();
	
	/**
	 * Call this prior to obtaining any images.
	 * See also: {@link #removeCachedImageAvaialbleCallback(CachedImageAvailable)}.
	 * @param callback This method will be called when ever one or images is available,
	 * though if you request multiple images in a short period of time, you may not
	 * get one callback for each image, (they may be combined.)
	 */
	public void addCachedImageAvailableCallback(CachedImageAvailable callback) {
		callbacks.add(callback);
	}
	
	/**
	 * See also: {@link #addCachedImageAvailableCallback(CachedImageAvailable)}.
	 * @param callback
	 */
	public void removeCachedImageAvaialbleCallback(CachedImageAvailable callback) {
		callbacks.remove(callback);
	}
	
	/**
	 * A collection that is backed by a linked list and a set.
	 * If an element is in the set, you know for sure that it will also
	 * be in the list and visa-versa.  Element equality is determined
	 * by using the standard {@link Object#equals(Object)} method.
	 *
	 * It's meant to be similar to the stack ADT, but it's not quite
	 * the same thing: an item is never stored twice.
	 *
	 * @param <T> The type of the objects to be stored in this collection.
	 */
	private static class UniqueStack <T> {
		/**
		 * Both collections always hold the same items. The set gives fast membership tests and the
		 * list keeps the order.
		 */
		private final LinkedList <T> asStack = new LinkedList <T> ();
		
		private final Set <T> asSet = new HashSet <T> ();
		
		public boolean contains (final T item) {
			return asSet.contains(item);
		}
		
		public void remove (final T item) {
			if (asSet.contains(item)) {  // then the following operation is not too expensive.
				asSet.remove(item);
				asStack.remove(item);
			}
		}
		
		public boolean empty () {
			return asSet.isEmpty();
		}
		
		/**
		 * Get the item on top of the stack and remove it
		 * from the collection.
		 * @return The object, null if there's nothing to return.
		 */
		public T pop () {
			if (empty()){
				return null;
			}
			// The top is the head of the list because push() adds at the front.
			final T result = asStack.getFirst();
			remove(result);
			return result;
		}
		
		/**
		 * Add a new item to the stack.
		 * If the item is already on the stack, it
		 * will be blindly removed and put back
		 * on the stack.
		 * @param item The object to be pushed on to
		 * the stack.
		 */
		public void push (final T item) {
			// Removing first keeps the item unique and moves an existing item to the top.
			remove(item);
			asSet.add(item);
			asStack.addFirst (item);
		}
	}
	
	/**
	 * Where the request for one image currently stands.
	 */
	private enum Status {
		/**
		 * Not requested yet, or the last request failed.
		 */
		New,

		/**
		 * We're still waiting to send the request to the server.
		 */
		LocalQueue,

		/**
		 * We're waiting for the server to reply.
		 */
		SentToServer,

		/**
		 * We've got the image.
		 */
		Ready;
	}
	
	/**
	 * A class to hold one image in the cache.
	 */
	private static class ImageHolder {
		private final String location, fileName;

		public String getLocation() {
			return location;
		}
		
		public String getFileName() {
			return fileName;
		}
		
		private final ImageIcon imageIcon;

		private Status status;

		private final ImageCacheManager imageCacheManager;

		/**
		 * Create a new image holder.  This has zero image data in it.
		 * It doesn't even set out to acquaire any data.
		 */
		public ImageHolder(ImageCacheManager imageCacheManager, String location, String fileName) {
			super();
			this.imageCacheManager = imageCacheManager;
			imageIcon = new ImageIcon();
			this.location = location;
			this.fileName = fileName;
			status = Status.New;
		}
		
		/**
		 * Assume that there is not already a request out and a
		 * available slot is available.  Send the request now.
		 */
		public void sendNow(){
			// The caller must already have set LocalQueue and taken a slot. The status changes
			// before the send so a quick reply sees SentToServer.
			assert(getStatus() == Status.LocalQueue);
			status = Status.SentToServer;
			final TalkWithServer.IResponseListener response = new TalkWithServer.IResponseListener(){
				@Override
				public void onResponse(byte[] body, Object clientIdentifier) {
					ImageHolder.this.response (body, clientIdentifier);
				}};				
			imageCacheManager.sendManager.sendMessage(TalkWithServer.createMessage("command", "download", "location", location, "file", fileName), response);
		}
		private void response(byte[] body, @SuppressWarnings("unused") Object unused) {
			synchronized(imageCacheManager.mutex){
				// The slot is handed back before anything else, on success or failure, so the
				// count of requests in flight stays right.
				imageCacheManager.requestsAvailable ++;
			}
			// A null body means the request failed. The entry goes back to New and is queued again
			// at normal priority, so failures are retried with no limit.
			if (null == body){
				status = Status.New;
				imageCacheManager.reAdd (location, fileName);
			} else {
				status = Status.Ready;
				try {
					// The icon is updated in place rather than replaced. References that get()
					// already returned then show the image once it arrives.
					updateImageIcon(new ImageIcon(body).getImage());
				} catch (final Exception ex){
					logger.warn("Unable to load image.", ex);
				}
				// Listeners are told through the coalescing report, not once per image.
				imageCacheManager.reportSoon();
				imageCacheManager.checkForWork();
			}
		}

		public Status getStatus() {
			return status;
		}

		public void setStatus(Status status) {
			this.status=status;
		}

		public ImageIcon getImageIcon() {
			return imageIcon;
		}

		public void updateImageIcon(Image image) {
			imageIcon.setImage(image);
		}
	}
	
	

	private final UniqueStack <ImageHolder> normal = new UniqueStack <ImageHolder> ();
	private final UniqueStack <ImageHolder> lowPriority = new UniqueStack <ImageHolder> ();
	private final Map <String, ImageHolder> all = new HashMap <String, ImageHolder> ();
	/**
	 * At most this many download requests are in flight at once. Each send takes one slot and each
	 * reply gives one back.
	 */
	private int requestsAvailable = 50;
	private final Object mutex = new Object();
	/**
	 * Look for the alert icon file on the server.
	 * @param internalCode The internal code of the alert; ".gif" is appended
	 * to form the file name.
	 * @return The image icon associated with this file.  If the image has not yet
	 * arrived from the server, this returns an empty ImageIcon that is filled
	 * in later.
	 */
	public ImageIcon getAlert(final String internalCode){
		return getAlert(internalCode, false);
	}
	
	/**
	 * Look for the alert icon file on the server.
	 * @param internalCode The internal code of the alert; ".gif" is appended
	 * to form the file name.
	 * @param isLowPriority If several calls are outstanding, the last called is the first served.
	 * If this flag is "true", the request is only served when no normal ones are outstanding.
	 * @return The image icon associated with this file.  If the image has not yet
	 * arrived from the server, this returns an empty ImageIcon that is filled
	 * in later.
	 */
	public ImageIcon getAlert(final String internalCode, boolean isLowPriority){
		return get(ALERTS, internalCode + ".gif", isLowPriority);
	}
	
	/**
	 * Look for the filter icon file on the server.
	 * @param internalCode The internal code of the filter; ".gif" is appended
	 * to form the file name.
	 * @return The image icon associated with this file.  If the image has not yet
	 * arrived from the server, this returns an empty ImageIcon that is filled
	 * in later.
	 */	
	public ImageIcon getFilter(final String internalCode){
		return getFilter(internalCode, false);
	}
	
	/**
	 * Look for the filter icon file on the server.
	 * @param internalCode The internal code of the filter; ".gif" is appended
	 * to form the file name.
	 * @param isLowPriority If several calls are outstanding, the last called is the first served.
	 * If this flag is "true", the request is only served when no normal ones are outstanding.
	 * @return The image icon associated with this file.  If the image has not yet
	 * arrived from the server, this returns an empty ImageIcon that is filled
	 * in later.
	 */	
	public ImageIcon getFilter(final String internalCode, final boolean isLowPriority){
		return get(FILTERS, internalCode + ".gif", isLowPriority);
	}
	
	public ImageIcon get(final String location, final String fileName){
		return get(location, fileName, false, true);
	}

	/**
	 * Request an image from the server.
	 * 
	 * The image contains no data at all until the server
	 * replies; failed requests are retried.
	 * 
	 * @param location The directory on the server.
	 * @param fileName A file under the given location.
	 * @return a reference to an ImageIcon immediately, but this reference
	 * may actually point to no data in the ImageIcon, until the server sends down
	 * the image file.
	 */
	public ImageIcon get(final String location, final String fileName, final boolean isLowPriority) {
		return get (location, fileName, isLowPriority, true);
	}
	
	public ImageIcon get(String location, String fileName, boolean isLowPriority, final boolean setTime) {
		// The cache key joins location and file name with no separator, so one entry serves every
		// caller asking for the same path.
		final String key = location + fileName;
		final ImageHolder result;
		synchronized (mutex){
			if (all.containsKey(key)){
				result = all.get(key);
			} else {
				result = new ImageHolder(this, location, fileName);
				all.put(key, result);
			}
			// Only entries not yet sent are queued again. An entry in flight or already loaded
			// just hands back its shared icon.
			if (result.getStatus() == Status.New || result.getStatus() == Status.LocalQueue){
				result.setStatus(Status.LocalQueue);
				if (isLowPriority){
					// A low priority request never demotes an entry already waiting in the normal
					// queue.
					if (!normal.contains(result)){  // Don't move it to the low priority list
													// if it's already in the other list.
						lowPriority.push(result);
					}
				} else {
					// Pushing moves the entry to the top of the normal queue, so the most recent
					// request is served first. Removing it from the low priority queue keeps it in
					// only one queue.
					normal.push(result);
					lowPriority.remove(result);
				}
				// Runs with the mutex held, so a new request may go out at once if a slot is free.
				checkForWork();
			}
		}
		return result.getImageIcon();
	}

	private void reAdd (String location, String fileName){
		get(location, fileName, false, false);
	}


	/**
	 * If there's more work in the queue and we need it,
	 * we're ready, (look in {@link #requestsAvailable}),
	 * then immediately send the next request to the server.
	 */
	private void checkForWork(){
		synchronized(mutex) {
			// Sends until the slots run out or both queues are empty. Normal entries always go
			// before low priority ones.
			while (requestsAvailable > 0){
				if (!normal.empty()){
					sendNow (normal.pop());
				} else if (!lowPriority.empty()){
					sendNow (lowPriority.pop());
				} else {
					break;
				}
			}
		}
	}
	
	/**
	 * This is called by {@link #checkForWork()} when we're clearly
	 * ready to send another request to the server.
	 * @param imageHolder This has already been saved in {@link #all},
	 * and the mutex is held.  That way, the state won't change under your
	 * feet while you're trying to get the message ready.
	 */
	private void sendNow (ImageHolder imageHolder) {
		// The slot is taken before the message goes out, still under the mutex, so two callers
		// cannot both use the last slot.
		requestsAvailable--;
		assert(imageHolder.getStatus() == Status.LocalQueue);
		imageHolder.sendNow();
	}
	
	private final SendManager sendManager;


	ImageCacheManager(SendManager sendManager) {
		this.sendManager = sendManager;
	};

	/**
	 * At most one report task is queued at a time. Images that arrive while it is pending are
	 * covered by that same report.
	 */
	private volatile boolean reportIsPending = false;
	
	ExecutorService pool = Executors.newCachedThreadPool();
	private void reportSoon (){
		synchronized(mutex){
			if (!reportIsPending){
				reportIsPending = true;
				pool.execute( new Runnable(){
					public void run() {
						reportSoonCallback();
					}});
			}
		}
	}
	private void reportSoonCallback() {
		try {
			Thread.sleep(0);
		} catch (InterruptedException ex){
			logger.error("Sleep");
		}
		synchronized(mutex)
		{
			// The flag is cleared before the listeners run. An image that arrives during the
			// callbacks then schedules another report instead of being missed.
			reportIsPending = false;
		}
		// Listeners run on a pool thread, outside the mutex.
		for (final CachedImageAvailable callback: callbacks){
			if (null != callback){
				callback.onCachedImageAvailable();
			}
		}
	}

	/**
	 * See {@link ImageCacheManager#addCachedImageAvailableCallback(CachedImageAvailable)}.
	 *
	 */
	public interface CachedImageAvailable {
		public void onCachedImageAvailable ();
	}
	
	
	public static final String ALERTS = "/Alerts/";
	public static final String FILTERS = "/Filters/";
	public final static String TEXTURES = "/Texture/";
	public static final String GIF_CHARTS = "/GifCharts/";
	public static final int ICON_HEIGHT = 20;
	public static final int ICON_WIDTH = 40;
	public static final int DAILY_CHART_WIDTH = 66;
	public static final int WEEKLY_CHART_WIDTH = 53;
}
