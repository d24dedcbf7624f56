/*
 * Callback that shows a message with a colour and button flag.
 */
package quareTor.helpers;

public interface MessageSet {
  void setMessage(String message, String color, boolean isBtn);
}
