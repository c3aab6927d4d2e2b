package com.telvoto.malayalamradionews;

/** The state of a dashboard item's shared-element transition, reset once its screen launches. */
public final class ItemTransition {
  public static boolean inProgress;
  public static int pendingPosition;

  private ItemTransition() {
  }
}
