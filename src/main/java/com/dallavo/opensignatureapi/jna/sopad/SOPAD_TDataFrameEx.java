package com.dallavo.opensignatureapi.jna.sopad;

/**
 * One pen sample of a signature: position, pressure (z, 0 = pen lifted), stroke (line) number,
 * frame number and time code.
 */
public class SOPAD_TDataFrameEx {
  public int x;
  public int y;
  public int z;
  public int LineNumber;
  public int FrameNumber;
  public int timecode;
}
