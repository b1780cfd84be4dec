/*
 * Stand-in for the host agent's statistics collector, which is not part of this repository. It
 * keeps the registered listeners and hands each added item to every listener of the item's type.
 */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatisticsCollector {

  public interface ItemAddedListener {
    void itemAdded(String key, String value);

    String getType();
  }

  private final List<ItemAddedListener> listeners = new CopyOnWriteArrayList<ItemAddedListener>();

  public void addItemAddedListener(ItemAddedListener listener) {
    listeners.add(listener);
  }

  public void addItem(String type, String key, String value) {
    for (ItemAddedListener listener : listeners) {
      if (type.equals(listener.getType())) {
        listener.itemAdded(key, value);
      }
    }
  }
}
