// Stand-in for the Qualcomm AllPlay controller SDK (AllPlay speakers; not served here).
package com.qualcomm.qce.allplay.controllersdk;

public enum LoopMode { NONE, ONE, ALL }
