package com.vallazo.superwomen.utils;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Walks a list from its last element to its first, for use in a for-each loop.
 */
public class Reversed<T> implements Iterable<T> {
  private final List<T> mOriginal;

  public Reversed(List<T> original) {
    mOriginal = original;
  }

  public static <T> Reversed<T> reversed(List<T> original) {
    return new Reversed<T>(original);
  }

  @Override
  public Iterator<T> iterator() {
    final ListIterator<T> i = mOriginal.listIterator(mOriginal.size());
    return new Iterator<T>() {
      public boolean hasNext() { return i.hasPrevious(); }
      public T next() { return i.previous(); }
      public void remove() { i.remove(); }
    };
  }
}
