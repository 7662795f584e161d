// Stand-in for the maker's com.daltevex.common.properties library: observable values, and sets
// of them under keys that tell their listeners which property changed.
package com.daltevex.common.properties

import java.util.concurrent.CopyOnWriteArrayList

class PropertyEvent<T>(val oldValue: T, val newValue: T)

interface PropertyListener<T> {
    fun propertyChanged(event: PropertyEvent<T>)
}

interface PropertiesListener<K> {
    fun propertyChanged(name: K, event: PropertyEvent<Any>)
}

/**
 * A value whose listeners hear of every change.
 */
interface MutableProperty<T> {
    var value: T

    fun addPropertyListener(listener: PropertyListener<T>)

    fun removePropertyListener(listener: PropertyListener<T>)
}

class SimpleProperty<T>(value: T) : MutableProperty<T> {
    private val listeners = CopyOnWriteArrayList<PropertyListener<T>>()

    override var value: T = value
        set(value) {
            val old = field
            if (old != value) {
                field = value
                val event = PropertyEvent(old, value)
                listeners.forEach { it.propertyChanged(event) }
            }
        }

    override fun addPropertyListener(listener: PropertyListener<T>) {
        listeners.add(listener)
    }

    override fun removePropertyListener(listener: PropertyListener<T>) {
        listeners.remove(listener)
    }
}

/**
 * Properties under keys. A change of any property's value is passed on to the
 * PropertiesListeners with the property's key.
 */
interface MutableProperties<K> {
    fun <T> createProperty(key: K, value: T): MutableProperty<T>

    /**
     * Puts the property under the key in place of the one there, and listens to it instead. The
     * listeners hear of it when the value differs from the replaced property's.
     */
    fun <T> replaceProperty(key: K, property: MutableProperty<T>)

    fun addPropertiesListener(listener: PropertiesListener<K>)
}

open class SimpleProperties<K> : MutableProperties<K> {
    private val properties = LinkedHashMap<K, Entry<*>>()
    private val listeners = CopyOnWriteArrayList<PropertiesListener<K>>()

    /**
     * A property with the listener that forwards its changes under the key.
     */
    private inner class Entry<T>(val key: K, val property: MutableProperty<T>) : PropertyListener<T> {
        override fun propertyChanged(event: PropertyEvent<T>) {
            fire(key, event)
        }
    }

    override fun <T> createProperty(key: K, value: T): MutableProperty<T> {
        val property = SimpleProperty(value)
        replaceProperty(key, property)
        return property
    }

    override fun <T> replaceProperty(key: K, property: MutableProperty<T>) {
        val old = properties[key]
        if (old?.property === property) {
            return
        }
        old?.detach()
        val entry = Entry(key, property)
        property.addPropertyListener(entry)
        properties[key] = entry
        if (old != null && old.property.value != property.value) {
            fire(key, PropertyEvent(old.property.value, property.value))
        }
    }

    override fun addPropertiesListener(listener: PropertiesListener<K>) {
        listeners.add(listener)
    }

    private fun <T> Entry<T>.detach() = property.removePropertyListener(this)

    @Suppress("UNCHECKED_CAST")
    private fun fire(key: K, event: PropertyEvent<*>) {
        listeners.forEach { it.propertyChanged(key, event as PropertyEvent<Any>) }
    }
}

/**
 * Properties under the constants of an enum.
 */
class EnumProperties<E : Enum<E>>(keys: Array<E>) : SimpleProperties<E>()
