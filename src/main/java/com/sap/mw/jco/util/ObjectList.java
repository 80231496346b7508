/*
 * Stores non-null objects in order in a growable array, where the first m_size slots are used and
 * the rest are kept null. When the array is full, add grows it by m_capacityIncrement slots or, if
 * that is 0, doubles it, starting at 1 from an empty array. m_idxLastAccess records the index last
 * read, written or inserted. addAfter, addBefore, getNext, getPrevious, remove(Object) and
 * removeAll start their search there and wrap around, so with duplicates the outcome depends on
 * earlier calls. Methods that shrink the list reset that index so it stays below m_size or is 0,
 * which indexOf requires of a non-zero start.
 */
package com.sap.mw.jco.util;

import java.io.Serializable;

//=================================================================================================
//  class ObjectList
//=================================================================================================

/**
 * The <code>ObjectList</code> class provides a growable array of non-null objects, similar to
 * the class Vector, that remembers the index of the last access for relative lookups.
 */
public class ObjectList implements Cloneable, Serializable {

//--- Attributes
//------------------------------------
  protected Object[]        m_list              = null;
  /**
   * Count of used slots at the front of m_list.
   */
  protected int             m_size              = 0;
  /**
   * Number of slots added on each growth; 0 selects doubling.
   */
  protected int             m_capacityIncrement = 0;
  /**
   * Transient, so it is 0 after deserialization, a start that indexOf accepts even for an empty
   * list.
   */
  protected transient int   m_idxLastAccess     = 0;

//--- Methods
//------------------------------------
  public ObjectList() {
	this(10, 0);
  }
  public ObjectList(final int initialCapacity) {
	this(initialCapacity, 0);
  }
  public ObjectList(final int initialCapacity, final int capacityIncrement) {
	if (initialCapacity < 0) throw new IllegalArgumentException("initialCapacity < 0 [" + initialCapacity + "<0]");
	if (capacityIncrement < 0) throw new IllegalArgumentException("capacityIncrement < 0 [" + capacityIncrement + "<0]");

	m_list = new Object[initialCapacity];
	m_capacityIncrement = capacityIncrement;
  }
  public ObjectList(final Object object) {
	this(object, 0);
  }
  public ObjectList(final Object object, final int capacityIncrement) {
	if (object == null) throw new IllegalArgumentException("object == null");
	if (capacityIncrement < 0) throw new IllegalArgumentException("capacityIncrement < 0 [" + capacityIncrement + "<0]");

	m_list = new Object[] { object };
	m_size = 1;
	m_capacityIncrement = capacityIncrement;
  }
  public ObjectList(final Object[] objectArray) throws CloneNotSupportedException {
	this(objectArray, 0);
  }
  public ObjectList(final Object[] objectArray, int capacityIncrement) throws CloneNotSupportedException {
	if (objectArray == null) throw new IllegalArgumentException("objectArray == null");
	for (int i = 0; i < objectArray.length; i++) {
	  if (objectArray[i] == null) throw new IllegalArgumentException("objectArray[" + i + "] == null");
	}
	if (capacityIncrement < 0) throw new IllegalArgumentException("capacityIncrement < 0 [" + capacityIncrement + "<0]");

	m_list = objectArray.clone();
	m_size = objectArray.length;
	m_capacityIncrement = capacityIncrement;
  }
  final public boolean add(final Object object) {
	if (object == null) throw new IllegalArgumentException("object == null");

	if (m_size == m_list.length) {
	  final Object[] oldList = m_list;

	  if (m_capacityIncrement <= 0) {
		if (m_size > 0) {
		  // Doubling: a full capacity of 4 grows to 8; capacity 0 goes to 1, since doubling 0
		  // would not make room.
		  m_list = new Object[m_size * 2];
		}
		else {
		  m_list = new Object[1];
		}
	  }
	  else {
		m_list = new Object[m_size + m_capacityIncrement];
	  }
	  System.arraycopy(oldList, 0, m_list, 0, m_size);
	}
	// The appended element becomes the start position for later relative lookups.
	m_idxLastAccess = m_size;
	m_list[m_size++] = object;
	return true;
  }
  final public void add(final int index, final Object object) {
	if (index < 0) throw new IndexOutOfBoundsException("index < 0 [" + index + "<0]");
	if (index > m_size) throw new IndexOutOfBoundsException("index > size() [" + index + ">" + m_size + "]");
	if (object == null) throw new IllegalArgumentException("object == null");

	final Object[] oldList = m_list;

	if (m_size == m_list.length) {
	  if (m_capacityIncrement <= 0) {
		if (m_size > 0) {
		  m_list = new Object[m_size * 2];
		}
		else {
		  m_list = new Object[1];
		}
	  }
	  else {
		m_list = new Object[m_size + m_capacityIncrement];
	  }
	  // On growth only the prefix before index is copied here; the next copy moves the tail into
	  // the new array, shifted one place right.
	  System.arraycopy(oldList, 0, m_list, 0, index);
	}
	// Without growth, oldList is m_list and this is an overlapping copy, which System.arraycopy
	// performs as if through a temporary array, shifting index to m_size-1 right by one to free
	// slot index.
	System.arraycopy(oldList, index, m_list, index + 1, m_size - index);
	m_idxLastAccess = index;
	m_list[index] = object;
	m_size++;
  }
  final public int addAfter(final Object previousObject, final Object newObject) {
	if (newObject == null) throw new IllegalArgumentException("newObject == null");

	// Searches forward from the last access and wraps to the front, so with duplicates the first
	// match at or after the last access wins; the result is the new element's index, or -1 with
	// nothing inserted.
	int index = indexOf(previousObject, m_idxLastAccess, true, true);
	if (index >= 0) {
	  add(++index, newObject);
	}
	return index;
  }
  final public boolean addAll(final Object[] objectArray) {
	if (objectArray == null) throw new IllegalArgumentException("objectArray == null");
	// An empty array is rejected with an exception rather than treated as a no-op.
	if (objectArray.length == 0) throw new IllegalArgumentException("objectArray.length == 0");
	for (int i = 0; i < objectArray.length; i++) {
	  if (objectArray[i] == null) throw new IllegalArgumentException("objectArray[" + i + "] == null");
	}
	if ((m_size + objectArray.length) > m_list.length) {
	  final Object[] oldList = m_list;
	  int nLoops;
	  int nCapacity;

	  if (m_capacityIncrement <= 0) {
		final int nRequired = m_size + objectArray.length;
		// Doubles until everything fits: capacity 4 with 4 used and 5 added needs 9, so it grows
		// to 8 and then 16.
		nCapacity = (m_list.length > 0) ? m_list.length * 2 : 1;
		while (nCapacity < nRequired) {
		  nCapacity *= 2;
		}
	  }
	  else {
		nCapacity = m_size + objectArray.length - m_list.length;

		// Rounds the shortfall up to whole increments: 10 used of 10, 7 added and increment 5 give
		// a shortfall of 7, two increments and capacity 20.
		nLoops = nCapacity / m_capacityIncrement + ((nCapacity % m_capacityIncrement > 0) ? 1 : 0);
		nCapacity = m_list.length + (nLoops * m_capacityIncrement);
	  }
	  m_list = new Object[nCapacity];
	  System.arraycopy(oldList, 0, m_list, 0, m_size);
	}
	System.arraycopy(objectArray, 0, m_list, m_size, objectArray.length);
	m_size += objectArray.length;
	m_idxLastAccess = m_size - 1;
	return true;
  }
  final public int addBefore(final Object nextObject, final Object newObject) {
	if (newObject == null) throw new IllegalArgumentException("newObject == null");

	// Searches backward from the last access, then wraps to the end; the new element takes the
	// found index and the found element moves one place right.
	int index = indexOf(nextObject, m_idxLastAccess, false, true);
	if (index >= 0) add(index, newObject);
	return index;
  }
  final public int capacity() {
	return m_list.length;
  }
  final public void clear() {
	for (int i = 0; i < m_size; i++) {
	  // Only the used prefix needs clearing, since slots past m_size are already null.
	  m_list[i] = null;
	}
	m_size = 0;
	m_idxLastAccess = 0;
  }
  final public Object clone() {
	try {
	  final ObjectList clone = (ObjectList)super.clone();
	  clone.m_list = m_list.clone();
	  return clone;
	}
	catch (CloneNotSupportedException ex) {//?forget about it?
	}
	return null;
  }
  final public boolean contains(final Object object) {
	return indexOf(object, 0, true, false) > -1;
  }
  final public void ensureCapacity(final int capacity) {
	// Only grows; a smaller or equal request leaves the array unchanged.
	if (capacity <= m_list.length) return;

	final Object[] oldList = m_list;

	m_list = new Object[capacity];
	System.arraycopy(oldList, 0, m_list, 0, m_size);
  }
  final public Object first() {
	if (m_size == 0) return null;
	m_idxLastAccess = 0;
	return m_list[0];
  }
  final public Object get(final int index) {
	if (index < 0) throw new IndexOutOfBoundsException("index < 0 [" + index + "<0]");
	if (index >= m_size) throw new IndexOutOfBoundsException("index >= size() [" + index + ">=" + m_size + "]");
	m_idxLastAccess = index;
	return m_list[index];
  }
  final public Object getNext(final Object object) {
	Object nextObject = null;
	// Returns null when the object is absent or is the last element, and in that case leaves
	// m_idxLastAccess unchanged.
	int index = indexOf(object, m_idxLastAccess, true, true);
	if (index >= 0 && ((index + 1) < m_size)) {
	  nextObject = m_list[index + 1];
	  m_idxLastAccess = index + 1;
	}
	return nextObject;
  }
  final public Object getPrevious(final Object object) {
	Object previousObject = null;
	int index = indexOf(object, m_idxLastAccess, false, true);
	// Index 0 has no predecessor, so a match there also yields null.
	if (index > 0) {
	  previousObject = m_list[index - 1];
	  m_idxLastAccess = index - 1;
	}
	return previousObject;
  }
  final public int indexOf(final Object object) {
	return indexOf(object, 0, true, false);
  }
  final public int indexOf(final Object object, final int startIndex) {
	return indexOf(object, startIndex, true, false);
  }
  final public int indexOf(final Object object, final int startIndex, final boolean forward) {
	return indexOf(object, startIndex, forward, false);
  }
  final public int indexOf(final Object object, final int startIndex, final boolean forward, final boolean wrap) {
	if (startIndex < 0) throw new IndexOutOfBoundsException("startIndex < 0 [" + startIndex + "<0]");
	if (startIndex > 0) {
	  if (startIndex >= m_size) throw new IndexOutOfBoundsException("startIndex >= size() [" + startIndex + ">=" + m_size + "]");
	}
	if (object != null) {
	  if (forward) {
		for (int i = startIndex; i < m_size; i++) {
		  if (object.equals(m_list[i])) return i;
		}
	  }
	  else {
		// Math.min turns a start of 0 on an empty list into -1, so the loop is skipped instead of
		// reading slot 0.
		for (int i = Math.min(startIndex, m_size - 1); i >= 0; i--) {
		  if (object.equals(m_list[i])) return i;
		}
	  }
	  // Wrapping scans only the part the first pass skipped: forward it covers 0 to startIndex-1,
	  // backward it covers m_size-1 down to startIndex+1, so each slot is checked once.
	  if (wrap) {
		if (forward) {
		  for (int i = 0; i < startIndex; i++) {
			if (object.equals(m_list[i])) return i;
		  }
		}
		else {
		  for (int i = m_size - 1; i > startIndex; i--) {
			if (object.equals(m_list[i])) return i;
		  }
		}
	  }
	}
	return -1;
  }
  final public boolean isEmpty() {
	return m_size == 0;
  }
  final public Object last() {
	if (m_size == 0) return null;
	m_idxLastAccess = m_size - 1;
	return m_list[m_idxLastAccess];
  }
  final public int lastIndexOf(final Object object) {
	if (m_size == 0) return -1;
	return indexOf(object, m_size - 1, false, false);
  }
  final public Object peek() {
	return last();
  }
  final public Object pop() {
	if (m_size == 0) return null;

	// Clearing the freed slot keeps the slots past m_size null.
	final Object object = m_list[--m_size];
	m_list[m_size] = null;
	if (m_size > 0) {
	  m_idxLastAccess = m_size - 1;
	}
	else {
	  m_idxLastAccess = 0;
	}
	return object;
  }
  final public Object push(final Object object) {
	add(object);
	return object;
  }
  final public Object remove(final int index) {
	if (index < 0) throw new IndexOutOfBoundsException("index < 0 [" + index + "<0]");
	if (index >= m_size) throw new IndexOutOfBoundsException("index >= size() [" + index + ">=" + m_size + "]");

	final Object object = m_list[index];
	final int n = (m_size - index - 1);

	if (n > 0) {
	  // Shifts the tail left by one over the removed slot.
	  System.arraycopy(m_list, index + 1, m_list, index, n);
	}
	m_list[--m_size] = null;
	// The access position moves to the element that slid into the removed slot, otherwise to the
	// new last element, or to 0 when the list is empty.
	if (index < m_size) {
	  m_idxLastAccess = index;
	}
	else if (m_size > 0) {
	  m_idxLastAccess = m_size - 1;
	}
	else {
	  m_idxLastAccess = 0;
	}
	return object;
  }
  final public boolean remove(final Object object) {
	// Starts at the last access with wrap-around, so with [A, B, A] and last access 1, remove(A)
	// removes index 2, not 0.
	final int index = indexOf(object, m_idxLastAccess, true, true);
	if (index >= 0) remove(index);
	return index >= 0;
  }
  final public boolean removeAll(final Object[] objects) {
	boolean modified = false;
	if (objects != null) {
	  for (int i = 0, index; i < objects.length; i++) {
		// Each removal resets m_idxLastAccess, so the next search starts where the previous one
		// removed; each entry removes at most one occurrence, and null or absent entries are
		// skipped because indexOf returns -1.
		index = indexOf(objects[i], m_idxLastAccess, true, true);
		if (index >= 0) {
		  remove(index);
		  modified = true;
		}
	  }
	}
	return modified;
  }
  final public Object set(final int index, final Object object) {
	if (index < 0) throw new IndexOutOfBoundsException("index < 0 [" + index + "<0]");
	if (index >= m_size) throw new IndexOutOfBoundsException("index >= size() [" + index + ">=" + m_size + "]");
	if (object == null) throw new IllegalArgumentException("object == null");

	final Object oldObject = m_list[index];
	m_list[index] = object;
	m_idxLastAccess = index;
	return oldObject;
  }
  final public int size() {
	return m_size;
  }
  final public Object[] toArray() {
	final Object[] objectArray = new Object[m_size];
	System.arraycopy(m_list, 0, objectArray, 0, m_size);
	return objectArray;
  }
  final public void trimToSize() {
	// Shrinks the array to exactly m_size; a later add grows it again by the increment or by
	// doubling.
	if (m_size == m_list.length) return;

	final Object[] oldList = m_list;

	m_list = new Object[m_size];
	System.arraycopy(oldList, 0, m_list, 0, m_size);
  }
}
