package com.minelia.univault.cache;

/**
 * Caches for Univault are maintained as singleton in memory caches which encapsulate
 * properties for its respective entity
 * This is an interface which should be implemented by each cache which incorporates
 * cache load and refresh behaviour
 */
public interface ICache {

    /**
     * Loads/refreshes data from underlying properties file
     */
    void load();
}
