package com.telvoto.malayalamradionews;

/** The name some screens give PlayerType; PlayerType implements it, so either holds a play mode. */
public interface PlayMode {
  PlayMode STREAM = PlayerType.STREAM;
}
