/*
 * Checks LimitedList: push returns the element it pushes out at the limit, or null, remove keeps
 * the order of the rest, and setLimit works on full, emptied and default lists.
 */
package com.sap.mw.jco.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LimitedListTest {

  @Test
  public void mainRunsAndExits() {
    LimitedList.main(new String[0]);
  }

  @Test
  public void limitsCanBeSetOnFullEmptiedAndDefaultLists() {
    LimitedList full = new LimitedList(3);
    full.push("a");
    full.push("b");
    full.push("c");
    full.setLimit(3);
    // At its limit of 3, pushing d drops the oldest element, a, and returns it.
    assertEquals("a", full.push("d"));
    assertArrayEquals(new Object[] {"b", "c", "d"}, full.toArray());

    LimitedList emptied = new LimitedList(4);
    emptied.push("a");
    emptied.push("b");
    emptied.push("c");
    emptied.remove(0);
    emptied.remove(0);
    emptied.remove(0);
    // After three removals from the front the list is empty, so the next push drops nothing and
    // returns null.
    emptied.setLimit(2);
    assertTrue(emptied.isEmpty());
    assertNull(emptied.push("x"));
    assertArrayEquals(new Object[] {"x"}, emptied.toArray());

    LimitedList unlimited = new LimitedList();
    assertEquals(0, unlimited.size());
    assertTrue(unlimited.isEmpty());
    unlimited.setLimit(1);
    // A list made without a limit accepts one later, and with room left push returns null.
    assertNull(unlimited.push("y"));
    assertEquals(1, unlimited.size());
  }

  @Test
  public void removeKeepsTheOrderOfTheOthers() {
    LimitedList list = new LimitedList(4);
    list.push("a");
    list.push("b");
    list.push("c");
    list.push("d");
    assertEquals("c", list.remove(2));
    assertArrayEquals(new Object[] {"a", "b", "d"}, list.toArray());
    list.push("e");
    // After c is removed and e pushed the list holds four again, so f pushes out the oldest, a.
    assertEquals("a", list.push("f"));
    assertArrayEquals(new Object[] {"b", "d", "e", "f"}, list.toArray());
  }
}
