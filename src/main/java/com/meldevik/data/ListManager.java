package com.meldevik.data;

import com.meldevik.serverconnection.TalkWithServer;
import com.meldevik.util.XmlHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Manages a set of symbol lists on the server.
 * <ul>
 *     <li>Optimized for large changes: deleting all,
 *          or setting all.</li>
 *     <li>Updates the server only as fast as the server
 *          can respond.</li>
 * </ul>
 * <p />
 *
 * Items on the server have a numeric id, and a text name.
 * This program must know both in order to manipulate a list.
 * <p />
 *
 * Changes made through a {@link ListManager.List} are saved up and
 * sent to the server once it has answered the previous request for
 * that list.  If a request fails, the changes are merged back and
 * retried later.
 * <p />
 *
 * To see what the server currently holds, call
 * {@link ListManager.List#requestFromServer(ListManager.ListListener)}.
 */
public class ListManager {

	private static final Logger logger = Logger.getLogger(ListManager.class.getName());

    
    private enum OldDisposition {
        /**
         * Leave the old list of symbols how we found it.
         * Add or delete some symbols, but don't delete them all.
         */
        Keep,
        /**
         * Delete all symbols either now or just before any be added.
         */
        DeleteSymbols,
        /**
         * Delete the list itself.
         */
        DeleteList;
    }
    
    private static class ListDelta {
        private final Set <String> toAdd = new HashSet <String> ();
        private final Set <String> toDelete = new HashSet <String> ();
        private OldDisposition oldDisposition = OldDisposition.Keep;
        private boolean listRequested;

		/**
		 * Adding a symbol to a list marked for deletion turns that into clearing its symbols, so
		 * the list survives to hold the new symbol.
		 */
		public void addSymbol(String symbol) {
            toAdd.add(symbol);
            toDelete.remove(symbol);
            if (oldDisposition == OldDisposition.DeleteList){
                oldDisposition = OldDisposition.DeleteSymbols;
            }
        }
		
		/**
		 * Once the old symbols are being cleared, a delete needs no entry of its own. Any non-Keep
		 * disposition, DeleteList included, becomes DeleteSymbols.
		 */
		public void deleteSymbol(String symbol) {
            toAdd.remove(symbol);
            if (oldDisposition == OldDisposition.Keep){
                toDelete.add(symbol);
            } else {
                oldDisposition = OldDisposition.DeleteSymbols;
            }
        }
		
		public void setAllSymbols(Set<String> symbols) {
            oldDisposition = OldDisposition.DeleteSymbols;
            toDelete.clear();
            toAdd.clear();
            toAdd.addAll(symbols);
        }
		
		public void deleteList() {
            oldDisposition = OldDisposition.DeleteList;
            toDelete.clear();
            toAdd.clear();
        }
		
		public void requestFromServer(){
		    listRequested = true;
		}
        
        public OldDisposition getOldDisposition() {
            return oldDisposition;
        }
        
        public boolean getListRequested() {
            return listRequested;
        }

        public Set<String> getToAdd() {
            return Collections.unmodifiableSet(toAdd);
        }

        public Set<String> getToDelete() {
            return Collections.unmodifiableSet(toDelete);
        }
        
        /**
         * Join two sets of requests together.
         * The {@code moreRecent} are joined in a way that
         * makes them appaer to have occured after that
         * of {@code lessRecent}.
         *
         * @param moreRecent One set of list changes,
         * may be null.
         * @param lessRecent The oldest changes to list X,
         * also may be null.
         * @return null if both parameters are null
         * or {@code moreRecent} then {@code lessRecent}
         * or an object containing both requests, with the
         * resulting requests appearing to have occured
         * sequentially.
         */
        public static ListDelta join (ListDelta moreRecent, ListDelta lessRecent){
            // Returns one of the two deltas and changes it in place. Callers must not reuse either
            // argument afterward.
            if (moreRecent == null) return lessRecent;
            if (lessRecent == null) return moreRecent;
            // A newer delta that clears symbols or deletes the list makes the older adds and
            // deletes irrelevant. Only a pending list request is carried forward, so its listeners
            // still get a reply.
            if (moreRecent.oldDisposition != OldDisposition.Keep){
                if (lessRecent.listRequested){
                    moreRecent.listRequested = true;
                }
                return moreRecent;
            }
            if (moreRecent.listRequested){
                lessRecent.listRequested = true;
            }
            // The newer changes are replayed onto the older delta in order, so a later add beats
            // an earlier delete and the reverse.
            for (final String symbol: moreRecent.toAdd){
                lessRecent.addSymbol(symbol);
            }
            for (final String symbol: moreRecent.toDelete){
                lessRecent.deleteSymbol(symbol);
            }
            return lessRecent;
        }
    }
    
    private final Object mutex = new Object();
    
    /**
	 * Lazy evaluation when sending requests to the server.
	 * If the program is making modifications very quickly,
	 * we don't send up every little change right away.  We save
	 * them up.  Then as soon as the server responds to the current
	 * change, we send the saved up changes.  It's a pretty good
	 * algorithm for keeping things in sync while using a minimal
	 * amount of network traffic and not overflowing anyone.
	 */
	private class ListInternals implements List, TalkWithServer.IResponseListener {
		private final int id;
		private String name;
		private ArrayList<ListListener> listeners;
		private ListDelta heldRequests;
		private ListDelta sentRequests;
        /**
         * See {@link #heldRequests} and {@link #sentRequests}.
         * If we've got something to send but haven't yet,
         * add it as an event to be taken care of.
         *
         * This <em>should</em> be called while not in a synchronized
         * context.
         */
        public void sendRequestIfReady(){
            synchronized (mutex){
                // Each list has at most one request in flight. New changes wait in heldRequests
                // until the reply to sentRequests arrives.
                if (null != heldRequests && null == sentRequests) {
                    needsAttention (this);
                }
                checkForWork();
            }
        }
        /**
         * If there's something to send and we haven't already
         * sent it, send it.  Tie the very next message received
         * from the server to this command.
         */
        public void sendRequestNow() {
            synchronized (mutex){
                assert (heldRequests != null && sentRequests == null) : "List is not ready to be sent.";
                final ArrayList<Object> message = new ArrayList<Object>();
                message.add("id");
                message.add (id);
                message.add("name");
                message.add (name);
                ListDelta remainder = null;
                // Deleting the list sends nothing else. Adds, deletes and a list request that came
                // before it in the same delta are dropped.
                if (heldRequests.getOldDisposition() == OldDisposition.DeleteList) {
                    message.add("delete_list");
                    message.add("1");
                } else {
                    if (heldRequests.getOldDisposition() == OldDisposition.DeleteSymbols) {
                        message.add("delete_all");
                        message.add("1");
                    }
                    if (heldRequests.getToAdd().size() > 0) {
                        message.add("add");
                        String joinedSymbols = join (heldRequests.getToAdd());
                        // Symbols past the first 20000 characters are held back for a later
                        // request, and the warning is logged.
                        if (joinedSymbols.length() > 20000){
                            logger.warn("Symbol list is too long.  Length="+joinedSymbols.length()+", symbol count = "+heldRequests.getToAdd().size() + ".");
                            final StringBuilder part = new StringBuilder();
                            for (final String symbol: heldRequests.getToAdd()){
                                if (part.length() > 0 && part.length() + symbol.length() + 1 > 20000){
                                    if (remainder == null){
                                        remainder = new ListDelta();
                                    }
                                    remainder.addSymbol(symbol);
                                } else {
                                    part.append(symbol);
                                    part.append('\n');
                                }
                            }
                            joinedSymbols = part.toString();
                        }
                        message.add(joinedSymbols);
                    }
                    if (heldRequests.getToDelete().size() > 0) {
                        message.add("delete");
                        message.add(join (heldRequests.getToDelete()));
                    }
                    if (heldRequests.getListRequested()){
                        if (remainder != null){
                            remainder.requestFromServer();
                            heldRequests.listRequested = false;
                        } else {
                            message.add("request_list");
                            message.add("1");
                        }
                    }
                }
                message.add("command");
                message.add("update_list");
                // The delta moves to sentRequests before the send. A failed reply can then merge
                // it back under any newer held changes.
                sentRequests = heldRequests;
                heldRequests = remainder;
                final TalkWithServer serverConnection = connectionLifeCycle.getServerConnection();
                serverConnection.sendMessage(TalkWithServer.createMessageFromArray(message.toArray()), this);
            }
        }
		private String join(final Set<String> symbolsToAdd) {
            final StringBuilder result = new StringBuilder();
            for (final String item: symbolsToAdd){
                result.append(item);
                result.append('\n');
            }
            return result.toString();
		}
		public void onResponse(byte[] body, @SuppressWarnings("unused") Object clientIdentifier) {
		    ArrayList <ListListener> sendCurrentResultsTo = null;
		    HashSet<String> copyOfList = null;
		    Element message = XmlHelper.get(body);
		    synchronized (mutex){
		        // A null or unparsable reply means failure. The sent changes are joined under the
		        // held ones, and recentError stops all sending until the next timer tick.
		        if (message == null){
		            recentError = true;
		            heldRequests = ListDelta.join(heldRequests, sentRequests);
		            sentRequests = null;
		        } else {
		            // Listeners are taken only on a good reply to a request that asked for the
		            // list. Until then they stay registered, and the held delta still asks for it.
		            if (listeners != null && sentRequests.getListRequested()){
		                sendCurrentResultsTo = listeners;
		                listeners = null;
		                copyOfList = new HashSet<String> ();
		                for (final Element element: XmlHelper.getChildElements(message, "SYMBOLS")){
                            // Symbols are trimmed and upper-cased, and blank names are dropped,
                            // before going to listeners.
                            final String symbol = XmlHelper.getStringAttribute(element, "NAME", "").trim().toUpperCase();
                            if (! "".equals(symbol)){
                                copyOfList.add (symbol);
                            }
		                }
		            }
		            sentRequests = null;
		        }
		    }
		    // Called after leaving the mutex so the next held delta goes out before the listener
		    // callbacks run.
		    sendRequestIfReady();
            if (sendCurrentResultsTo != null){
                for (final ListListener listener: sendCurrentResultsTo){
                    try {
                        listener.onListReturned (this, copyOfList);
                    } catch (final RuntimeException ex){
                        logger.warn("Exception in callback.", ex);
                    }
                }
            }
		}
        /**
         * Only lists with changes held or in flight are marked. An idle list has nothing to undo
         * after the server-wide delete.
         */
        public void dealWithDeleteAll() {
            synchronized(mutex){
                if (heldRequests != null || sentRequests != null){
                    if (heldRequests == null){
                        heldRequests = new ListDelta();
                    }
                    heldRequests.deleteList();
                }
            }
        }
		public ListInternals(int id) {
			super();
			if (id <= 0){
				throw new IllegalArgumentException("A list id must be a positive number, found "+id);
			}
			this.id=id;
		}
		@Override
		public String toString(){
		    return "List #" + id + ": \u201C" + name + "\u201D";
		}
		public void addSymbol(String symbol){
		    synchronized(mutex){
		        if (heldRequests == null){
		            heldRequests = new ListDelta();
		        }
		        heldRequests.addSymbol (symbol);
		    }
		    sendRequestIfReady();
		}
		public void deleteSymbol(String symbol) {
            synchronized(mutex){
                if (heldRequests == null){
                    heldRequests = new ListDelta();
                }
                heldRequests.deleteSymbol (symbol);
            }
            sendRequestIfReady();
        }
		public void setAllSymbols(Set<String> symbols) {
	        synchronized(mutex){
                if (heldRequests == null){
                    heldRequests = new ListDelta();
                }
                heldRequests.setAllSymbols (symbols);
            }
            sendRequestIfReady();
	    }
		public void deleteList() {
            synchronized(mutex){
                if (heldRequests == null){
                    heldRequests = new ListDelta();
                }
                heldRequests.deleteList();
            }
            sendRequestIfReady();
	    }
		/**
		 * @see ListManager.List#getId()
		 */
		public int getId() {
			return id;
		}

		/**
		 * @see ListManager.List#getName()
		 */
		public String getName() {
			return name;
		}
		/**
		 * @see ListManager.List#setName(String name)
		 */
		public void setName (String name){
			this.name = name;
		}
		
		public void requestFromServer (ListListener listener){
		    synchronized (mutex){
		        // Only the first listener in a batch asks for the list. Later ones share the same
		        // reply until it arrives.
		        if (listeners==null){
                    listeners = new ArrayList <ListListener> ();
                    if (heldRequests == null){
                        heldRequests = new ListDelta();
                    }
                    heldRequests.requestFromServer();
		        }
		        listeners.add (listener);
		    }
		    sendRequestIfReady();
		}
	}
	private final Map <Integer, ListInternals> lists = new HashMap <Integer,ListInternals>();
	
	/**
	 * Find a list using the given list id.
	 * @param listId The numeric id of the list on the server.
	 * @return The existing list object for this id, or a new
	 * one if this id has not been seen before.
	 */
	public List find(final int listId) {
		synchronized (mutex){
			ListInternals result = lists.get(listId);
			if (null == result) {
				result = new ListInternals(listId);
				lists.put (listId, result);
			}
			return result;
		}
	}

	private Set<ListInternals> needsAttentionSoon = new HashSet<ListInternals>();
    private boolean needToSendDeleteAll;
    private boolean sentDeleteAll;
    private boolean recentError;
    private boolean checkForWorkInProgress;
    
    private final ConnectionLifeCycle connectionLifeCycle;
    private final SendManager sendManager;

    private void needsAttention (ListInternals list){
        synchronized (mutex){
            needsAttentionSoon.add(list);
        }
        checkForWork();
    }
    
    private void sendDeleteAllNow () {
        // The flag is cleared before sending. A failed reply in deleteAllResponse sets it again so
        // the delete-all is retried.
        needToSendDeleteAll = false;
        sentDeleteAll = true;
        TalkWithServer serverConnection = connectionLifeCycle.getServerConnection();
        serverConnection.sendMessage(TalkWithServer.createMessage("command", "delete_all_lists"), new TalkWithServer.IResponseListener(){
            @Override
            public void onResponse(byte[] body, @SuppressWarnings("unused") Object clientIdentifier) {
                deleteAllResponse(body);
            }});
    }

	/**
	 * Deletes all lists on the server.
	 */
	public void deleteAll() {
		synchronized(mutex){
		    for (final ListInternals list: lists.values()){
		        list.dealWithDeleteAll();
		    }
		    needToSendDeleteAll = true;
		}
		checkForWork();
	}
	private void deleteAllResponse(byte[] body) {
	    Element message = XmlHelper.get(body);
        synchronized(mutex){
            sentDeleteAll = false;
            if (null == message){
                recentError = true;
                needToSendDeleteAll = true;
            }
        }
        checkForWork();
    }
	/**
	 * Requests the lists and their names from the server,
	 * retrying until a valid reply arrives.
	 * @param listener Called with the lists once the server responds.
	 * Each list is a new or existing object from {@link #find(int)}.
	 */
	public void getListOfLists(final ListOfListsListener listener) {
		// The anonymous listener sends its own request from its initializer. It sends again after
		// every failed reply, with no limit.
		new TalkWithServer.IResponseListener(){
		    {
		        sendRequest();
		    }
		    private void sendRequest(){
		        sendManager.sendMessage(TalkWithServer.createMessage("command", "get_list_of_lists"), this);
		    }
			@Override
			public void onResponse(byte [] body, Object clientIdentifier) {
			    boolean success = false;
			    try {
    				final java.util.List<List> result = new ArrayList<List>();
    				Element message = XmlHelper.get(body);
					if (null != message) {
						for (final Element currentElement : XmlHelper.getChildElements(message, "LISTS")) {
							final int id = XmlHelper.getIntAttribute(currentElement, "ID", -1);
							// An entry without a usable ID names no list; asking again would bring it back.
							if (id <= 0)
								continue;
							final List current = find (id);
							current.setName(XmlHelper.getStringAttribute(currentElement, "NAME", ""));
							result.add(current);
						}
						success = true;
						try {
                            listener.data(result);
                        } catch (final RuntimeException ex){
                            logger.warn("Exception in list of lists callback.", ex);
                        }
					}
                } catch (final RuntimeException ex){
                    logger.warn("Error parsing list of symbol lists.", ex);
                }
                // success is set only after the lists are parsed. A parse exception causes a
                // retry, but an exception thrown by the listener does not.
                if (!success){
                    sendRequest();
                }
			}
		};
	}
	
    private void checkForWork() {
        synchronized (mutex){
            // Guards against reentry. sendRequestNow and needsAttention call back into
            // checkForWork while the mutex is already held.
            if (checkForWorkInProgress) return;
            checkForWorkInProgress = true;
            checkForWorkImpl();
            checkForWorkInProgress = false;
        }
    }
    
    private void checkForWorkImpl() {
        // Order matters. After an error nothing is sent until the timer clears it. A delete-all in
        // flight blocks every list. A pending delete-all goes out alone, before any list update.
        if (recentError) return;
        if (sentDeleteAll) return;
        if (needToSendDeleteAll) {
            sendDeleteAllNow();
            return;
        }
        Set<ListInternals> needsAttentionNow = null;
        synchronized (mutex){
            if (!needsAttentionSoon.isEmpty()){
                // The set is swapped for a new one. Lists that need attention during the sends
                // then go into the new set and are not lost.
                needsAttentionNow = needsAttentionSoon;
                needsAttentionSoon = new HashSet<ListInternals>();
            }
        }
        if (null != needsAttentionNow){
            for (final ListInternals list: needsAttentionNow){
                list.sendRequestNow();
            }
        }
    }

    
	ListManager(final ConnectionLifeCycle connectionLifeCycle, final SendManager sendManager) {
	    this.connectionLifeCycle = connectionLifeCycle;
	    this.sendManager = sendManager;
	    connectionLifeCycle.addTimerCallback(new ConnectionLifeCycle.TimerCallback() {
            public void onTimer (ConnectionLifeCycle source){
                // Each timer tick lifts the pause set by an error, and the next check resends
                // merged changes or a pending delete-all.
                recentError = false;
                checkForWork();
            }
        });
	}

	/**
	 * One symbol list on the server.
	 */
	public static interface List {

		void addSymbol(String symbol);

		void deleteSymbol(String symbol);

		void setAllSymbols(Set<String> symbols);

		void deleteList();

		/**
		 * @return The number from the server that uniquely
		 * identifies this list among all lists.
		 */
		int getId();

		/**
		 * @return The name known to the user.
		 * Humans can distinguish between lists
		 * by looking at this more easily than by
		 * looking at {@link #getId()}.
		 */
		String getName();

		/**
		 * Sets the name known to the user.
		 * Humans can distinguish between lists
		 * by looking at this more easily than by
		 * looking at {@link #getId()}.
		 *
		 * This is <em>not</em> saved anywhere.
		 *
		 * @param name The new name
		 */
		void setName(String name);
		
		void requestFromServer (ListManager.ListListener listener);
	}
	
	public interface ListOfListsListener {
		void data (java.util.List<List> list);
	}
	
	public interface ListListener {
		void onListReturned (List list, Set<String> contents);
	}
}
