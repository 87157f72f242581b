package jp.pellavo.ui;

import java.util.LinkedList;
import java.util.List;

// Keeps track of every resource object until it is released.
public abstract class NGLResourceObject {
  /**
   * Strong references keep each instance reachable until release() is called.
   */
  private static List<NGLResourceObject> instances = new LinkedList<>();

  protected NGLResourceObject() {
    instances.add(this);
  }

  public void release() {
    // Removing an object that is not in the list does nothing.
    instances.remove(this);
  }
}
