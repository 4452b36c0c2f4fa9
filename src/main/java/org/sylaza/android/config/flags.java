/*
 * Declares trace categories as int constants, each a distinct single bit from 0x0001 to 0x8000, so
 * several can be joined with bitwise OR and one tested with AND.
 */
package org.sylaza.android.config;

public interface flags
{
  final public static int TRACE_EVENT           = 0x0001;

  final public static int TRACE_FSM             = 0x0002;

  final public static int TRACE_ACTION          = 0x0004;

  final public static int TRACE_CONFIGURATION   = 0x0008;

  final public static int TRACE_SOCKET          = 0x0010;

  final public static int TRACE_TOP             = 0x0020;

  final public static int TRACE_PACKET           = 0x0040;

  final public static int TRACE_FSM_STATES      = 0x0080;

  final public static int TRACE_ARCHITECTURE	= 0x0100;
  
  final public static int TRACE_PROTOCOL	    = 0x0200; 

  final public static int TRACE_DATA		    = 0x0400; 

  final public static int TRACE_FE				= 0x0800; 
  
  final public static int TRACE_AUDIO			= 0x1000; 
  
  final public static int TRACE_ASR			    = 0x2000; 

  /**
   * TTS takes 0x8000 while MT below takes 0x4000, so the bits are not in declaration order.
   */
  final public static int TRACE_TTS			    = 0x8000; 

  final public static int TRACE_MT			    = 0x4000; 
  
}
