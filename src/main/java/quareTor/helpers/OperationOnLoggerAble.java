/*
 * Callback that runs one operation on a MyLoggerNFC, returning a boolean.
 */
package quareTor.helpers;

import quareTor.MyLoggerNFC;

public interface OperationOnLoggerAble {
  boolean doOperationOnLogger(MyLoggerNFC loggerNFC);
}
