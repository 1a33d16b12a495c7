/*
 * Maps Thread.toString() values to short names for logging, falling back to a trimmed form for
 * unnamed threads.
 */
package evdalio;

import java.util.Hashtable;

public class QPThreadsStack {

  private static Hashtable stack = new Hashtable();

  public static void setThreadName(String serial, String name) {
    stack.put(serial, name);
    // The substring drops the first seven characters and the last; a string under eight characters
    // throws.
    U.log("QPThreadsStack", "Thread "+serial.substring(7, serial.length()-1)+" got name "+name);
  }

  public static void removeThreadName(String serial) {
    stack.remove(serial);
  }

  public static String getThreadName(String serial) {
    String r = (String)stack.get(serial);

    if (r == null)
      r = serial.substring(7, serial.length()-1);
    return r;
  }


}
