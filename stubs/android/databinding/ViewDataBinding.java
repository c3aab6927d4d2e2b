/*
 * Stand-in for the data-binding runtime's android.databinding.ViewDataBinding, which no package
 * registry serves. It holds only what this app's bindings use: the root view of the bound layout.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
  private final View root;

  protected ViewDataBinding(View root) {
    this.root = root;
  }

  public View getRoot() {
    return root;
  }
}
