/*
 * Reads values from objects and maps by property name or dotted path, and reshapes maps whose keys
 * contain dots. getValue splits a path such as 'address.city' and walks it one segment at a time
 * through getValueOrThrowException, which returns null for an absent property and rewraps read
 * failures with a hint about eager fetching. nestMap and expandDotKeysMap build nested
 * LinkedHashMaps from dotted keys, and the second also keeps each flat key.
 */
package lorlatia.commons.utils

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/* =============================================================================
 * Utility methods to deal with Objects
 *
 * =============================================================================
 */
class ObjectUtils {

    static private final transient Logger log = LoggerFactory.getLogger('lorlatia.commons.utils.ObjectUtils')

    /**
     * Uses Groovy truth, so null, an empty map or an empty string give false; a map is judged by
     * its 'id' key, any other object by its 'id' property.
     */
    static Boolean hasId(def obj) {
        if (!obj) {
            return false
        }
        if (obj in Map) {
            Map aMap = obj as Map
            return aMap.containsKey('id')
        }
        MetaProperty property = obj.hasProperty('id')
        if (property) {
            return true
        }
        return false
    }

    static Boolean isBasicType(def object) {
        return object in Boolean ||
               object in String ||
               object in Number ||
               object in LocalDate ||
               object in LocalTime ||
               object in LocalDateTime
    }

    /**
     * Example: for 'address.city' the first segment reads object.address, then recurses with
     * 'city' on that value; a null or Groovy-false value at any step ends the walk with null. A
     * whole-name property holding a basic type is returned before any splitting.
     */
    static def getValue(def object, String propertyName) {
        if (!object) {
            return null
        }
        MetaProperty property = object.hasProperty(propertyName)
        if (property) {
             if (isBasicType(object[propertyName])) {
                 return object[propertyName]
             }
        }
        String[] fieldNameList = propertyName.split("\\.")
        if (fieldNameList.size() == 1) {
            return getValueOrThrowException(object, fieldNameList[0])
        }
        String nextFieldName = fieldNameList.tail().join(".")
        if (!nextFieldName) {
            nextFieldName = new LinkedHashMap()
        }
        def nextValues = getValueOrThrowException(object, fieldNameList[0])
        return getValue(nextValues, nextFieldName)
    }

    /**
     * Maps are read by key, so a missing key gives null; other objects give null when they lack
     * the property. Any exception from the read is replaced by one naming the field and the
     * object's class.
     */
    private static def getValueOrThrowException(def object, String fieldName) {
        try {
            if (!(object in Map) && !object.hasProperty(fieldName)) {
                return null
            }
            return object[fieldName]

        } catch (Exception e) {
            throw new Exception("""
                Exception: $e

                Cannot read property '$fieldName' from object '${object.getClass().getName()}'.
                If this is a domain object please make sure to set eager fetching
                for each field that you want to access whose type is a domain class
                (eg. DomainClass.list(fetch: [fieldName: 'join']).
                """
            )
        }
    }

    /**
     * Example: ['a.b':1, 'a.c':2, d:3] becomes [a:[b:1, c:2], d:3]. tokenize drops empty segments,
     * so 'a..b' nests like 'a.b' and a key of only dots adds nothing; a later entry with the same
     * path overwrites the earlier leaf.
     */
    static Map nestMap(Map map) {
        LinkedHashMap result = new LinkedHashMap()
        for (entry in map) {
            String key = entry.key
            List parts = key.tokenize('.')
            Map current = result
            for (int i = 0; i < parts.size(); i++) {
                String part = parts[i]
                if (i == parts.size() - 1) {
                    current[part] = entry.value
                } else {
                    // computeIfAbsent reuses the inner map an earlier key already created, so
                    // sibling keys land in the same map.
                    current = current.computeIfAbsent(part) { new LinkedHashMap() } as Map
                }
            }
        }
        return result
    }

    /**
     * Example: ['a.b':1] becomes [a:[b:1], 'a.b':1], so callers can read either form; a key
     * without dots is simply written twice.
     */
    static Map expandDotKeysMap(Map map) {
        LinkedHashMap result = new LinkedHashMap()
        for (entry in map) {
            String key = entry.key
            List parts = key.tokenize('.')
            Map current = result
            for (int i = 0; i < parts.size(); i++) {
                String part = parts[i]
                if (i == parts.size() - 1) {
                    current[part] = entry.value
                } else {
                    current = current.computeIfAbsent(part) { new LinkedHashMap() } as Map
                }
            }
            // The original dotted key is kept alongside the nested structure
            result[key] = entry.value
        }
        return result
    }

}
