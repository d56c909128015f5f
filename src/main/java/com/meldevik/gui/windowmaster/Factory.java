package com.meldevik.gui.windowmaster;

import com.meldevik.gui.AlertPair;
import com.meldevik.gui.CompareCountPair;
import com.meldevik.gui.MultiStrategyPair;
import com.meldevik.gui.TopListPair;
import com.meldevik.gui.WelcomePair;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A Factory is an object that produces instances of the objects used by WindowMaster to display the layouts.
 * All these objects must support the InternalPanelPair interface.
 */
abstract public class Factory {
    /**
     * The user-visible name of the form type. 
     * @return The user-visible name. 
     */
    abstract public String getUserFriendlyName ();
    /**
     * The un-translated name of the form type. 
     * @see com.meldevik.gui.windowmaster.InternalPanelPair#getFormType() 
     * @return The internal name. 
     */
    abstract public String getInternalName ();
    /**
     * Create a new panel pair of the given type.
     * @param windowMaster The one and only WindowMaster.
     * @return The new panel pair.
     */
    abstract public InternalPanelPair create (WindowMaster windowMaster);
    /**
     * Create a new panel pair of the given type and initialize it from 
     * its saved state. 
     * @param windowMaster The one and only WindowMaster.
     * @param state The desired starting state, as previously saved.
     * @return The new panel pair.
     */
    abstract public InternalPanelPair create (WindowMaster windowMaster, Element state);
    
    /**
     * All the factories, indexed by their internal names.  Since no one 
     * else manages this collection, the factories make sure that they
     * add themselves to this collection. 
     */
    private static final Map<String, Factory> all = new HashMap<>();
    
    // Register the known window types, then fall back to the alert window
    // if no default has been chosen yet.
    static {
        // Each pair's registerFactory is expected to end in a call to add, so these calls fill the
        // map that find and getAllFactories read.
        AlertPair.registerFactory();
        TopListPair.registerFactory();
        CompareCountPair.registerFactory();
        MultiStrategyPair.registerFactory();
        WelcomePair.registerFactory();
        // A default set before this class is initialized is kept; the alert factory is only a
        // fallback, and stays null if no factory registered under "ALERT_WINDOW".
        if (null == getDefault()) {
            defaultFactory = all.get("ALERT_WINDOW");
        }
    }
    
    /**
     * Find a factory by its internal name. 
     * @param last_form_type The internal name to find. 
     * @return The desired factory, or the default factory. 
     */
    static Factory find (String last_form_type) {
        // Unknown or null names fall back to the current default, which may itself be null.
        return find (last_form_type, defaultFactory);
    }
    
    /**
     * Find a factory by its internal name. 
     * @param last_form_type The internal name to find. 
     * @param defaultValue What to return if the desired factory is not found.
     * @return The desired factory, or the given default value.
     */
    static Factory find (String last_form_type, Factory defaultValue) {
        // HashMap accepts a null key, so a null name just misses and yields defaultValue.
        Factory result = all.get(last_form_type);
        if (null == result)
            return defaultValue;
        return result;
    }
    
    /**
     * Must be called once by each instance to register it under its 
     * internal name. 
     */
    public void add () {
        // Registering a second factory with the same internal name replaces the first one.
        Factory.all.put(getInternalName(), this);
    }
    
    /**
     * Get all the instances associated with the class.
     * @return All the factories.
     */
    static Collection<Factory> getAllFactories () {
        // This is a live view of the map, so its order is HashMap order, not registration order.
        return Factory.all.values();
    }
    
    /**
     * The default Factory.  This value is selected as follows:
     * <ul>
     * <li> On startup, before anything else happens,
     *      null is assigned to this variable.  NO other implicit values.
     * <li> When the static block is run, as described above,
     *      the alert window factory is assigned if and only if this 
     *      has not already gotten a value.
     * </ul>
     */
    private static Factory defaultFactory;
    
    /**
     * Set the default Factory.
     * @param newFactory What the user prefers.
     */
    public static void setDefault (Factory newFactory) {
        // No check is made here; a null value makes the WindowMaster() constructor and the
        // loadFromLayout fallback throw.
        defaultFactory = newFactory;
    }
    
    /**
     * Get the default Factory.
     * @return The default Factory.
     */
    public static Factory getDefault () {
        return defaultFactory;
    }
}
