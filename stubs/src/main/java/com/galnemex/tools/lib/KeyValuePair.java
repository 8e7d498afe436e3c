// Replaces the absent library com.galnemex.tools.lib; written from the project's callers.
package com.galnemex.tools.lib;

/**
 * An immutable key/value pair.
 */
public class KeyValuePair<K, V>
{
    private final K key;
    private final V value;

    public KeyValuePair(K key, V value)
    {
        this.key = key;
        this.value = value;
    }

    public K getKey()
    {
        return key;
    }

    public V getValue()
    {
        return value;
    }
}
