package com.meldevik.util;

import com.meldevik.data.ListManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Keeps a cache of all the symbol lists, so that components can share them
 * instead of downloading every symbol list each time one of them starts.
 * Changes made through this class are sent to the server and applied to the
 * cache.
 * <p>
 * 
 * A window can call {@link #refreshFromServer} to reload the whole cache. It
 * can then call {@link #addListener} to recieve a call back when the
 * information is ready. Before or after these steps, the window can call
 * {@link #getReady} to see if the information is already available. The
 * listener can use {@link #getSymbolLists} to get (from the cache) a fresh
 * list of all the symbol lists. Each time a notification is generated, the
 * old list should just be disposed and the new list should replace it.
 * <p>
 * 
 * Never make any changes to SymbolListInfo objects.
 */
public class SymbolListsCacheManager {
	
	private static final Logger logger = Logger.getLogger(SymbolListsCacheManager.class);
	
	// Listeners {{{1
	public static interface Listener {
		/**
		 * If this is the fist callback, then the information has been loaded.
		 * Otherwise, the information has changed. The existing lists may be
		 * thrown away. You can call {@link #getSymbolLists} to get each list.
		 * 
		 * @param cacheManager
		 *            a reference to the cache manager that called us.
		 */
		public void onChange(SymbolListsCacheManager cacheManager);
	}

	/**
	 * Listener sets are copied on every add and remove and are never changed in place. So
	 * readyUpdate can loop over them while a callback adds or removes listeners.
	 */
	private Set<Listener> listeners = Collections.emptySet();

	/**
	 * This will add a new listener for a symbol lists. You will be notified
	 * when the symbols are loaded, refreshed, or otherwise change.
	 * 
	 * @param listener
	 *            A reference to the listener you wish to add.
	 */
	public void addListener(Listener listener) {
		Set<Listener> newListeners = new HashSet<Listener>(this.listeners);
		newListeners.add(listener);
		this.listeners = Collections.unmodifiableSet(newListeners);
	}

	/**
	 * This will remove a listener, it that listener is found.
	 * 
	 * @param listener
	 *            A reference to the listener you wish to remove.
	 */
	public void removeListener(Listener listener) {
		Set<Listener> newListeners = new HashSet<Listener>(listeners);
		newListeners.remove(listener);
		listeners = Collections.unmodifiableSet(newListeners);
	}

	// The Cache {{{1
	/** The reference to the list manager. */
	private final ListManager listManager;

	/** The hightest list id in any lists we've seen. */
	private int maxId = 0;

	/**
	 * All the symbol lists.
	 */
	private final Map<ListManager.List, Set<String>> allSymbolLists = new HashMap<ListManager.List, Set<String>>();

	/**
	 * Is the information ready? The allSymbolLists is not being modified or
	 * about to be modified is this is true.
	 */
	private boolean ready;

	/**
	 * Is the cache currently in the ready state?
	 * 
	 * @return true if ready.
	 */
	public boolean getReady() {
		return ready;
	}

	// Constructor {{{1
	/**
	 * A default constructor.
	 * 
	 * @param listManager
	 *            the list manager used to talk to the server.
	 */
	public SymbolListsCacheManager(ListManager listManager) {
		this.listManager = listManager;
	}

	// Operations on lists {{{1
	/** The name of a fake symbol. */
	private static final String FAKE_SYMBOL = "~~~~~~";

	/**
	 * Create a new list. You should probably create a new list object, and
	 * rebuild the model and view. This has the same risk as any other mutator.
	 * If you change the symbol lists in any way, you need to be sure that all
	 * views of the symbol lists are instantly updated and that all other views
	 * of the symbol lists have been notified that a change occured.
	 * 
	 * @param listName
	 *            the name of the list to create
	 * @return the id the newly created list, or -1 if the cache is not ready
	 */
	public int createList(String listName){
		// New ids start above the highest id seen so far. The loop skips any id the cache already
		// holds.
		if(!ready) return -1;
		int i = maxId + 1;
		while (true) {
			ListManager.List list = listManager.find(i);
			if (!allSymbolLists.containsKey(list)) {
				if(null == listName || listName.isEmpty()){
					listName = "unnamed list #" + i;
				}
				list.setName(listName);
				// Deleting the placeholder symbol after the name is set is done here and in
				// renameList. The server-side effect is not visible from this class.
				list.deleteSymbol(FAKE_SYMBOL);
				
				allSymbolLists.put(list, new HashSet<String>());
				maxId = i;
				// Calling this while ready is already true still notifies every listener that the
				// lists changed.
				readyUpdate(true);

				return list.getId();
			}
			i++;
		}
	}

	public void renameList(int id, String listName) {
		if (!ready)
			return;
		ListManager.List list = listManager.find(id);
		// Lists are matched by looking up the ListManager.List object that find returns. The
		// lookup depends on find and List equality agreeing for the same id.
		if (allSymbolLists.containsKey(list)) {
			list.setName(listName);
			list.deleteSymbol(FAKE_SYMBOL);

			readyUpdate(true);
		} else {
			logger
			.warn("Trying to rename a list that doesn't exist id="
					+ id + ", listName=“" + listName + '”');
		}
	}
	
	/**
	 * Lookup the name of the specified symbol list. If the list is not found
	 * or the cache is not ready, the empty string "" is returned.
	 * 
	 * @param id
	 *            The list you are interested.
	 * @return the name or "" of the named symbol list.
	 */
	public String getListName(int id){
		return getListName(id, "");
	}
	/**
	 * Lookup the name of the specified symbol list. If the list is not found
	 * or the cache is not ready, the default name is returned.
	 * 
	 * @param id
	 *            The list you are interested.
	 * @param defaultName
	 *            A value to return in the event of any error or corner case.
	 * @return the name or the default name if the name isn't ready or there is
	 *         any error.
	 */
	public String getListName(int id,String defaultName){
		if (!ready)
			return defaultName;
		ListManager.List list = listManager.find(id);
		if (!allSymbolLists.containsKey(list)) {
			return defaultName;
		}
		return list.getName();
	}

	/**
	 * The user has requested this list be deleted. Find the list, delete that
	 * list on the server, and then remove it from the cache.
	 * 
	 * @param id
	 *            The id of the list to delete. If we didn't have any item with
	 *            this id, we just return.
	 */
	public void deleteList(int id) {
		if(!ready) return;
		ListManager.List list = listManager.find(id);
		if (allSymbolLists.containsKey(list)) {
			list.deleteList();
			allSymbolLists.remove(list);
			readyUpdate(true);
		}
	}
	
	/**
	 * The user has requested this symbol be added to this list.
	 * 
	 * @param id
	 *            The id of the list they wish to edit.
	 * @param symbol
	 *            The symbol to add.
	 */
	public void addSymbol(int id,String symbol){
		if(!ready) return;
		ListManager.List list = listManager.find(id);
		Set<String> symbols = allSymbolLists.get(list);
		if(null != symbols){
			list.addSymbol(symbol);
			symbols.add(symbol);
			readyUpdate(true);
		}
	}

	/**
	 * Delete a symbol from a list. Locate the list and symbol and send the
	 * deletion to the server. Then remove it from the list and trigger a
	 * notification.
	 * 
	 * @param id
	 *            The id of the list to modify.
	 * @param symbol
	 *            The symbol to delete from the list.
	 */
	public void deleteSymbol(int id,String symbol) {
		// Like the other mutators, this one and setAllSymbols do nothing unless the cache is ready.
		if(!ready) return;
		ListManager.List list = listManager.find(id);
		Set<String> symbols = allSymbolLists.get(list);
		if(null != symbols){
			list.deleteSymbol(symbol);
			symbols.remove(symbol);
			readyUpdate(true);
		}
	}
	
	/**
	 * <p>
	 * Get the symbols in a list. If the Id doesn't correspond to a requested
	 * list or if there is any other error or corner case, then we'll return an
	 * empty set.
	 * 
	 * <p>
	 * We'll clone the set first. Later, you can modify what we return, and your
	 * changes won't have any impact on our cache.
	 * 
	 * @param id
	 *            The id of the desired list.
	 * @return the symbols in the specified list.
	 */
	public Set<String> getSymbols(int id) {
		ListManager.List list = listManager.find(id);
		Set<String> symbols = allSymbolLists.get(list);
		// The empty set returned for an unknown id cannot be modified. A found set comes back as a
		// copy that the caller may change.
		if(null == symbols) return Collections.emptySet();
		return new HashSet<String>(symbols);
	}
	
	/**
	 * <p>
	 * Clear the set and reset it. Send the request to the server. Change what
	 * we cache. Notify the listeners.
	 * 
	 * <p>
	 * The contents are cloned. Any further change to the set passed in will not
	 * effect the cache.
	 * 
	 * @param id
	 *            The id of the list to change.
	 * @param allSymbols
	 *            The new set of symbols to replace the existing set in the
	 *            list. This will be cloned.
	 */
	public void setAllSymbols(int id, Set<String> allSymbols) {
		if(!ready) return;
		ListManager.List list = listManager.find(id);
		if (allSymbolLists.containsKey(list)) {
			list.setAllSymbols(allSymbols);
			// The map keeps its own copy, so later changes to allSymbols do not reach the cache.
			allSymbolLists.put(list, new HashSet<String>(allSymbols));
			readyUpdate(true);
		}
	}
	
	// SymbolListInfo {{{1
	/**
	 * Contains all the information about a single symbol list. We do not
	 * maintain a reference to the cache manager for the sake of operations on
	 * the symbol lists.
	 */
	public static class SymbolListInfo implements Comparable<SymbolListInfo> {

		/**
		 * the symbol list.
		 */
		private final ListManager.List list;
		
		public int getId(){
			return list.getId();
		}
		
		/**
		 * The symbols in the list. If we don't have the list information, this
		 * will be null. If the list is empty, this will be empty and not null.
		 */
		private final Set<String> symbols;

		/**
		 * Get the symbols in the list.
		 * 
		 * @return the symbols, or null of the symbols are not ready.
		 */
		public Set<String> getSymbols() {
			return symbols;
		}

		// compareTo {{{2
		@Override
		public int compareTo(SymbolListInfo o) {
			int myId = getId();
			int otherId = o.getId();
			// Subtraction orders by id. It assumes the ids are small enough that the difference
			// does not overflow an int.
			return myId - otherId;
		}
		
		// equals{{{2
		@Override
		public boolean equals(Object o) {
			if(null == o) return false;
			if(!(o instanceof SymbolListInfo)) return false;
			return getId() == ((SymbolListInfo)o).getId();
		}

		// hashCode {{{2
		@Override
		public int hashCode() {
			// equals and hashCode both depend on the id alone, so two infos for the same id are
			// treated as equal.
			int hash = SymbolListInfo.class.hashCode();
			hash = 17 * hash + getId();
			return hash;
		}

		// Constructor {{{2
		/**
		 * Initialize all the information.
		 * 
		 * @param list
		 *            the symbol list that we're holding.
		 * @param symbols
		 *            the symbols in the list, or null if they are not loaded.
		 */
		public SymbolListInfo(ListManager.List list, 
				Set<String> symbols) {
			this.list = list;
			this.symbols = symbols;
		}

		// getName {{{2
		/**
		 * Return the name of the symbol list.
		 * 
		 * @return the name of the symbol list.
		 */
		public String getName() {
			return list.getName();
		}

		// sizeSuffix {{{2
		/**
		 * A small string specifying the size information (such as "[12]") or the
		 * empty string "". The string includes a leading space, if needed.
		 * 
		 * @return the string or the empty string "".
		 */
		public String sizeSuffix() {
			if (null == symbols)
				return "";
			if (symbols.isEmpty())
				return " [Empty]";
			return " [" + symbols.size() + "]";
		}

		// toString {{{2
		/**
		 * A decent implementation of {@link Object#toString}. Return the name
		 * of the list followed by the size suffix.
		 * 
		 * @return something readable and convienent.
		 */
		@Override
		public String toString() {
			return getName() + sizeSuffix();
		}

		// }}}2

	}

	/**
	 * Get all the cached lists, sorted by id. A new list of SymbolListInfo
	 * objects is built on each call.
	 * 
	 * @return the lists in the cache. This may be empty, but never null.
	 */
	public List<SymbolListInfo> getSymbolLists() {
		ArrayList<SymbolListInfo> result = new ArrayList<SymbolListInfo>();
		for(ListManager.List list : allSymbolLists.keySet()){
			result.add(new SymbolListInfo(list, allSymbolLists.get(list)));
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * Fetch all the symbol lists from the server. Clear the cache. Reload the
	 * information. Notify the listeners.
	 */
	public void refreshFromServer() {
		// The cache is cleared before the reload starts, and the ready flag turns false at the end
		// of this call. Until every list returns, readers see a partial cache.
		allSymbolLists.clear();
		final Object newEpoch = new Object();
		// Each refresh creates a new epoch token. Replies tagged with an older token are dropped,
		// so an earlier refresh that overlaps cannot mix in its results.
		currentEpoch = newEpoch;

		listManager.getListOfLists(new ListManager.ListOfListsListener() {
			public void data(final List<ListManager.List> lists) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						listOfListsCallback(lists, newEpoch);
					}
				});
			}
		});
		
		readyUpdate(false);
	}

	/**
	 * A token used to confirm the freshness of the information. Setting any of
	 * the variable in these classes is something that must only be done by the
	 * single thread assoicated with the AWT Event Dispatching Queue.
	 */
	private Object currentEpoch;

	/**
	 * Figure out which lists we're interested in. Request all of them from the
	 * server. Record the number of pending requests.
	 * 
	 * @param lists
	 *            the ListManager.List objects from the server.
	 * @param originalEpoch
	 *            a token used on the original request and expected to be
	 *            passed back,
	 */
	private void listOfListsCallback(List<ListManager.List> lists,
			final Object originalEpoch) {
		// The epoch is compared by identity. Only the reply to the most recent refreshFromServer
		// is used.
		if (originalEpoch != currentEpoch) {
			// Stale.
			return;
		}
		
		for (final ListManager.List list : lists) {
			// Every list is entered at once with an empty, unmodifiable placeholder set.
			// listReturned later replaces it with a copy of the real symbols.
			allSymbolLists.put(list, Collections.EMPTY_SET);
			list.requestFromServer(new ListManager.ListListener() {
				public void onListReturned(final ListManager.List list,
						final Set<String> symbols) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (originalEpoch == currentEpoch) {
								listReturned(list, symbols);
							}
						}
					});
				}
			});
		}
		
		waitingForLists = lists.size();
		// When the server returns no lists, the cache becomes ready immediately with nothing in
		// it.
		if (waitingForLists == 0) {
			readyUpdate(true);
		}
	}
	
	/**
	 * The number of lists that we're waiting for. Starts with the number of
	 * symbol lists. Decremented each time we get a returned list. If it's
	 * zero, the information is ready.
	 */
	private int waitingForLists;
	
	/** 
	 * Handle the various quirks and progress being made by getting one of the
	 * symbol lists.
	 * 
	 * @param list the symbol list returned
	 * @param symbols the symbols in that list.
	 */
	private void listReturned(ListManager.List list, Set<String> symbols) {
		if (list.getId() > maxId)
			maxId = list.getId();
		
		allSymbolLists.put(list, new HashSet<String>(symbols));
		
		// A reply beyond the expected count drives the counter below zero. That case only logs,
		// and does not notify listeners again.
		waitingForLists--;
		if(waitingForLists == 0){
			readyUpdate(true);
		} else if (waitingForLists < 0) {
			logger.warn("Unexpected response from server.");
		}
	}
	
	/**
	 * Mark the object as ready or not ready and notify all the listeners.
	 * 
	 * @param ready
	 *            the new ready state.
	 */
	private void readyUpdate(boolean ready){
		this.ready = ready;
		for(Listener listener : listeners){
			// If one listener throws, the exception is logged and the rest are still notified.
			try {
				listener.onChange(this);
			} catch (RuntimeException ex) {
				logger.warn("Exception in callback",ex);
			}
		}
	}
	
	// }}}1
	
}
