/*
 * Checked exception thrown when a PowerShell process cannot be started, read, waited on, or exits
 * with an error.
 */
package com.hp.ecs.tools.powershell;

public class PSCException extends Exception {
   
   private static final long serialVersionUID = 5759386457960031168L;

   public PSCException() {
      super();
   }

   public PSCException(String msg) {
      super(msg);
   }

   /**
    * Keeps the underlying failure as the cause.
    */
   public PSCException(String msg, Throwable cause) {
      super(msg, cause);
   }

   public PSCException(Throwable cause) {
      super(cause);
   }
}
