/*
 * Exercises ObjectUtils' dotted-path lookup across objects and maps, its check for an id key or
 * property, and its conversion of dotted map keys into nested maps.
 */
package lorlatia.commons.utils

import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class ObjectUtilsTest {

    static class Address { String city; Map extra }
    static class Person { Long id; String name; Address address }

    @Test
    void getValueWalksDottedPathsThroughObjectsAndMaps() {
        Person person = new Person(id: 1, name: 'Ana', address: new Address(city: 'Lugo', extra: [zip: '27001']))

        assertEquals('Ana', ObjectUtils.getValue(person, 'name'))
        assertEquals('Lugo', ObjectUtils.getValue(person, 'address.city'))
        assertEquals('27001', ObjectUtils.getValue(person, 'address.extra.zip'))
        // A map at the root is walked like an object, its key taking the place of a property name.
        assertEquals('Lugo', ObjectUtils.getValue([person: person], 'person.address.city'))
        // A property the object lacks yields null rather than an exception.
        assertNull(ObjectUtils.getValue(person, 'address.street'))
        // A null step midway through the path also yields null.
        assertNull(ObjectUtils.getValue(new Person(), 'address.city'))
    }

    @Test
    void hasIdLooksAtMapKeysAndObjectProperties() {
        // A key that is present counts even when its value is null.
        assertTrue(ObjectUtils.hasId([id: null, a: 1]))
        assertFalse(ObjectUtils.hasId([a: 1]))
        // An object counts when it declares an id property, whatever that property's value.
        assertTrue(ObjectUtils.hasId(new Person()))
        assertFalse(ObjectUtils.hasId(new Address()))
        assertFalse(ObjectUtils.hasId(null))
    }

    @Test
    void dottedKeysBecomeNestedMaps() {
        Map flat = ['a.b': 1, 'a.c': 2, d: 3]

        assertEquals([a: [b: 1, c: 2], d: 3], ObjectUtils.nestMap(flat))
        // Unlike nestMap, expandDotKeysMap keeps the original dotted keys next to the nested map.
        assertEquals([a: [b: 1, c: 2], 'a.b': 1, 'a.c': 2, d: 3], ObjectUtils.expandDotKeysMap(flat))
    }
}
