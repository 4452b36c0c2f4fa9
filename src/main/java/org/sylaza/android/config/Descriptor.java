package org.sylaza.android.config;

/**
 * The level is one process-wide static, shared by every user of this class.
 */
public class Descriptor {
 /**
  * Trace level, 0 means no trace.
  */
 public static int trace = 0;
}
