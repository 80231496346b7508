/*
 * Keeps at most a fixed number of non-null elements in a ring buffer over m_list. push writes at
 * m_end and, once every slot is taken, overwrites and returns the oldest element at m_first.
 * Logical index i maps to slot (m_first + i) % length, and get, set, indexOf, remove and toArray
 * all use that mapping. m_first == m_end holds for both an empty and a full ring, so size and
 * isEmpty tell the two apart by whether the slot at m_first is null; every slot outside the live
 * range therefore has to stay null.
 */
package com.sap.mw.jco.util;

import java.io.Serializable;

//=================================================================================================
//  class LimitedList
//=================================================================================================

/**
 * The <code>LimitedList</code> class holds a limited number of elements. The limit can be
 * changed with {@link #setLimit setLimit()}. If the limit is exceeded, the oldest element in the
 * list is dropped.
 */
public class LimitedList implements Cloneable, Serializable{

//--- Attributes
//------------------------------------
  protected Object[] m_list  = null;
  /**
   * Slot of the oldest element, which is logical index 0.
   */
  protected int      m_first = 0;
  /**
   * Slot the next push writes to; it equals m_first when the ring is empty and also when it is
   * full.
   */
  protected int      m_end   = 0;

//--- Methods
//------------------------------------
  public LimitedList() {
	// A limit of zero makes every push return its argument at once, because there is no slot to
	// store it in.
	this(0);
  }
  public LimitedList(final int limit) {
	if (limit < 0) throw new IllegalArgumentException("limit < 0 [" + limit + "<0]");
	m_list = new Object[limit];
  }
  public LimitedList(final Object[] objectArray) throws CloneNotSupportedException {
	if (objectArray == null) throw new IllegalArgumentException("objectArray == null");
	for (int i = 0; i < objectArray.length; i++) {
	  if (objectArray[i] == null) throw new IllegalArgumentException("objectArray[" + i + "] == null");
	}
	// The copy fills every slot, so m_first and m_end both stay 0 and size reports the whole array
	// length as a full ring.
	m_list = objectArray.clone();
  }
  final public void clear() {
	for (int i = 0; i < m_list.length; i++) {
	  // Nulling every slot, not just the live range, is what lets isEmpty and size see an empty
	  // ring afterwards.
	  m_list[i] = null;
	}
	m_end = 0;
	m_first = 0;
  }
  final public void setLimit(final int limit) {
	final int size = size();
	if (limit < size) {
	  throw new IllegalArgumentException("limit is less than current size");
	}
	final Object[] tmp = m_list;
	m_list = new Object[limit];

	if (size == 0) {
	  m_first = 0;
	  m_end = 0;
	  return;
	}
	if (m_end > m_first) {
	  // A contiguous live range is copied in one piece to slot 0.
	  System.arraycopy(tmp, m_first, m_list, 0, m_end - m_first);
	}
	else if (m_end <= m_first) {
	  // When the ring wraps or is full, the tail from m_first to the array end is copied first and
	  // the head up to m_end after it, so the new array holds the elements in logical order from
	  // slot 0.
	  System.arraycopy(tmp, m_first, m_list, 0, tmp.length - m_first);
	  System.arraycopy(tmp, 0, m_list, tmp.length - m_first, m_end);
	}
	m_first = 0;
	// When the new limit equals size the ring is full, so m_end wraps to 0 to equal m_first; for
	// example 3 elements with limit 3 give m_end 0, and with limit 5 give 3.
	m_end = size % limit;
  }
  final public int getLimit() {
	return m_list.length;
  }
  final public int size() {
	int size;
	if (m_end >= m_first) {
	  size = m_end - m_first;
	  // equal positions with an occupied slot means the ring is full
	  if (size == 0 && m_list.length > 0 && m_list[m_first] != null) {
		size = m_list.length;
	  }
	}
	else {
	  // Wrapped range: length 5, m_first 3 and m_end 1 give 5 - 3 + 1 = 3 elements, in slots 3, 4
	  // and 0.
	  size = m_list.length - m_first + m_end;
	}
	return size;
  }
  final public Object clone() {
	try {
	  final LimitedList clone = (LimitedList)super.clone();
	  // The array is copied so pushes on the clone do not change this list; the elements
	  // themselves are shared.
	  clone.m_list = m_list.clone();
	  return clone;
	}
	catch (CloneNotSupportedException ex) {//?forget about it?
	}
	return null;
  }
  final public boolean contains(final Object object) {
	return indexOf(object, 0, true) > -1;
  }
  final public Object get(final int index) {
	if (index < 0) throw new IndexOutOfBoundsException("index < 0 [" + index + "<0]");
	if (index >= size()) throw new IndexOutOfBoundsException("index >= size() [" + index + ">=" + size() + "]");
	return m_list[(index + m_first) % m_list.length];
  }
  final public int indexOf(final Object object) {
	return indexOf(object, 0, true);
  }
  final public int indexOf(final Object object, final int startIndex) {
	return indexOf(object, startIndex, true);
  }
  final public int indexOf(final Object object, final int startIndex, final boolean forward) {
	if (startIndex < 0) throw new IndexOutOfBoundsException("startIndex < 0 [" + startIndex + "<0]");
	if (startIndex > 0) {
	  if (startIndex >= size()) throw new IndexOutOfBoundsException("startIndex >= size() [" + startIndex + ">=" + size() + "]");
	}
	if (object != null) {
	  if (forward) {
		final int size = size();
		for (int i = startIndex; i < size; i++) {
		  // equals is called on the stored element, which is never null inside the live range.
		  if (m_list[(i + m_first) % m_list.length].equals(object)) return i;
		}
	  }
	  else {
		// The backward search runs only from startIndex down to 0, with no wrap.
		for (int i = startIndex; i >= 0; --i) {
		  if (object.equals(m_list[(i + m_first) % m_list.length])) return i;
		}
	  }
	}
	return -1;
  }
  final public boolean isEmpty() {
	return ((m_first == m_end) && (m_list.length == 0 || m_list[m_first] == null));
  }
  final public int lastIndexOf(final Object object) {
	if (isEmpty()) return -1;
	return indexOf(object, size() - 1, false);
  }
  final public Object pop() {
	if (isEmpty()) return null;
	// Steps m_end back with wrap-around, so pop removes the newest element, not the oldest.
	if (--m_end < 0) m_end = m_list.length - 1;
	final Object object = m_list[m_end];
	m_list[m_end] = null;
	return object;
  }
  final public Object push(final Object object) {
	if (object == null) throw new IllegalArgumentException("object == null");
	if (m_list.length == 0) return object; // no room: the new element is the one dropped
	// A non-null slot at m_end means the ring is full and m_end equals m_first, so this slot holds
	// the oldest element.
	final Object droppedObject = m_list[m_end];

	m_list[m_end] = object;
	if (++m_end == m_list.length) m_end = 0;

	if (droppedObject != null) {
	  // Advancing m_first keeps it equal to m_end, since the ring stays full.
	  if (++m_first == m_list.length) m_first = 0;
	  return droppedObject;
	}
	return null;
  }
  final public Object remove(final int index) {
	if (index < 0) throw new IndexOutOfBoundsException("index < 0 [" + index + "<0]");
	if (index >= size()) throw new IndexOutOfBoundsException("index >= size() [" + index + ">=" + size() + "]");

	final int slot = (m_first + index) % m_list.length;
	final Object object = m_list[slot];
	// the elements before the removed one move up by one, keeping their order
	for (int i = index; i > 0; i--) {
	  // Closes the gap toward the front: with A B C D at indexes 0 to 3, remove(2) copies B into
	  // C's slot and A into B's slot, then clears the old front slot, leaving A B D.
	  m_list[(m_first + i) % m_list.length] = m_list[(m_first + i - 1) % m_list.length];
	}
	m_list[m_first] = null;
	if (++m_first == m_list.length) m_first = 0;
	return object;
  }
  final public boolean remove(final Object object) {
	final int index = indexOf(object, 0, true);
	if (index >= 0) remove(index);
	return index >= 0;
  }
  final public Object set(final int index, final Object object) {
	if (index < 0) throw new IndexOutOfBoundsException("index < 0 [" + index + "<0]");
	if (index >= size()) throw new IndexOutOfBoundsException("index >= size() [" + index + ">=" + size() + "]");
	if (object == null) throw new IllegalArgumentException("object == null");

	final int slot = (m_first + index) % m_list.length;
	final Object oldObject = m_list[slot];
	m_list[slot] = object;
	return oldObject;
  }
  final public Object[] toArray() {
	final Object[] result = new Object[size()];
	for (int i = 0; i < result.length; i++) {
	  result[i] = m_list[(i + m_first) % m_list.length];
	}
	return result;
  }

  public static void main(String argv[]) {
	final LimitedList list = new LimitedList(10);
	while (list.push(new Integer(10)) == null) ;
	list.size();
	list.pop();
  }
}
