package com.hp.ecs.tools.powershell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A client for executing PowerShell commands on local or remote Windows machines.
 */
public class PowerShellClient {
   //cache the fact that we've run a check for powershell on this machine
   //no need for each instance to be checking - a simple volatile (not
   //synchronized) variable will do.
   private static volatile Boolean powerShellInstalled = null;

   /**
    * checkPowershellInstalled matches the output of this call against a line of the powershell.exe
    * help text.
    */
   private static final String[]
         POWERSHELL_INSTALLED_COMMAND = {"powershell.exe", "-inputformat",
         "none", "-?"};

   /**
    * Each "\n" element ends one statement of the joined command line, so both cmdlets run in one
    * PowerShell process.
    */
   private static final String[]
         POWERSHELL_ENABLERM_COMMAND = {"powershell.exe", "-inputformat",
         "none", "\n", "Enable-PSRemoting", "-Force", "\n", "Restart-Service",
         "WinRM", "-Force", "\n"};

   //--------------------------------------------------
   private class WaitProcesEndandReadOutputTask implements Runnable {
      private Process p;

      private int timeOutInSeconds;

      private boolean notifyOnOutput;

      /**
       * Holds {output, exit code as text}. A "-1" in slot 1 tells the polling caller the task is
       * still running.
       */
      private volatile String[] result = new String[2];

      public WaitProcesEndandReadOutputTask(Process p, int timeOutInSeconds,
                                            boolean notifyOnOutput) {
         this.p = p;
         this.timeOutInSeconds = timeOutInSeconds;
         this.notifyOnOutput = notifyOnOutput;
         result[0] = "";
         result[1] = "-1";

      }

      @Override
      public void run() {
         // The caller treats -2 as a timeout and -3 as a failure to read the output.
         int exitCode = -1;

         //wait at least 120 seconds for the process
         int timeout = 120;
         // The wait is never shorter than 120 seconds, e.g. 30 gives 120 and 300 gives 300.
         if (timeout < timeOutInSeconds) {
            timeout = timeOutInSeconds;
         }

         // conditional timeout
         Calendar calendar = Calendar.getInstance();
         Date current = new Date();
         calendar.setTime(current);
         // The deadline is the start time plus the timeout, e.g. start plus 300 seconds.
         calendar.add(Calendar.SECOND, timeout);
         Date conditionTimeOut = calendar.getTime();

         String output = "";
         BufferedReader reader = null;
         //read the output of the process as GBK
         try {
            // Output is decoded as GBK; the platform default charset is used only when GBK is
            // unsupported.
            reader = new BufferedReader(
                  new InputStreamReader(p.getInputStream(), "GBK"));
         } catch (UnsupportedEncodingException e1) {
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            e1.printStackTrace();
         }

         try {
            String line = "";
            // This loop checks no deadline and ends only at end of stream. A read that never ends
            // is stopped only when the caller destroys the process at its own deadline.
            while (true) {
               //wait forever to read the output of process
               //maybe process is dead or frozen
               Thread.sleep(1);
               line = reader.readLine();
               if (line == null) {
                  //read end of output of process
                  output = output
                        .substring(0, (output.length() - "\n".length()));
                  break;
               } else {
                  output = output + line + "\n";
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            //Result: read outPut failed
            exitCode = -3;
         } finally {
            try {
               reader.close();
            } catch (IOException e) {
               e.printStackTrace();
               exitCode = -3;
               p.destroy();
            }
         }

         //wait process end
         while (true) {
            try {
               Thread.sleep(1);
               exitCode = p.exitValue();
            } catch (IllegalThreadStateException e) {
               //the process is not end
               Date now = new Date();
               // Past the deadline the process is destroyed, and polling goes on until exitValue
               // succeeds after the kill.
               if (now.after(conditionTimeOut)) {
                  //process is time out and we have to destroy the process
                  p.destroy();
                  e.printStackTrace();
                  //result: process time out
                  exitCode = -2;
               }
               continue;
            } catch (InterruptedException e) {
               e.printStackTrace();
               continue;
            }
            break;
         }
         // The array is replaced in one write, so the polling thread never sees output and exit
         // code from different moments.
         result = new String[] {output, String.valueOf(exitCode)};
      }
   }
   //--------------------------------------------------

   private String[] waitProcesEndandReadOutput(Process p, int timeOutInSeconds,
                                               boolean notifyOnOutput)
         throws PSCException {
      // Returns {output, exit code as text}. Throws PSCException when the task reports -2 or -3.
      String[] result = new String[2];
      //this task reads the output and waits for the process in its own thread
      WaitProcesEndandReadOutputTask task =
            new WaitProcesEndandReadOutputTask(p, timeOutInSeconds,
                  notifyOnOutput);

      //start thread
      Thread taskTh = new Thread(task);
      // Daemon thread, so a reader blocked on a live process does not keep the JVM from exiting.
      taskTh.setDaemon(true);
      taskTh.start();

      // conditional timeout
      int timeout = 120;
      if (timeout < timeOutInSeconds) {
         timeout = timeOutInSeconds;
      }
      // This deadline falls 10 seconds after the task's, so the task normally reports first, e.g.
      // 120 gives 130.
      timeout += 10;
      Calendar calendar = Calendar.getInstance();
      Date current = new Date();
      calendar.setTime(current);
      calendar.add(Calendar.SECOND, timeout);
      Date conditionTimeOut = calendar.getTime();

      //wait task finished
      while (true) {
         if (task.result[1].equals("-1")) {
            //task not finished
            try {
               // Checks every 3 seconds, so a result is seen up to 3 seconds late and the deadline
               // can be overrun by as much.
               Thread.sleep(3000);
               Date now = new Date();
               if (now.after(conditionTimeOut)) {
                  // Destroying the process ends the task's blocking read; the interrupt only wakes
                  // its sleeps. After this break result[1] may still be "-1", which the public
                  // methods report as exit code -1.
                  p.destroy();
                  taskTh.interrupt();
                  break;
               }
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         } else {
            //task finished
            break;
         }
      }
      //wait process timeout ?
      if (task.result[1].equals("-2")) {
         throw new PSCException(
               "Powershell process may be die, the timeout for wait the process is " +
                     timeout + " seconds");
      } else if (task.result[1].equals("-3")) {
         throw new PSCException("Failed to read output of powershell process");
      }
      result[0] = task.result[0];
      result[1] = task.result[1];
      return result;
   }

   /**
    * Builds one powershell.exe call whose "\n" elements split the script into statements. It
    * trusts the target, builds a credential from $env:PSC_PASSWORD1, opens one session, then runs
    * each command in that session.
    */
   private List<String> getRemotePowershellCommandLine(String target,
                                                       String username,
                                                       String... commandLines) {
      ArrayList<String> commandlist = new ArrayList<String>();
      String[] powershellCommand =
            {"powershell.exe", "-inputformat", "none", "\n"};
      commandlist = putAtoB(powershellCommand, commandlist);

      String[] addTrustHostCommand =
            {"Set-Item", "wsman:\\localhost\\client\\trustedhosts",
                  quoteString(target), "-force", "\n"};
      commandlist = putAtoB(addTrustHostCommand, commandlist);

      String[] usernameCommand =
            {"$uname", "=", quoteString(username), "\n"};
      commandlist = putAtoB(usernameCommand, commandlist);

      String[] passwordCommand =
            {"$pwd", "=", "ConvertTo-SecureString", "-AsPlainText", "-Force",
                  "$env:PSC_PASSWORD1", "\n"};
      commandlist = putAtoB(passwordCommand, commandlist);

      String[] credCommand =
            {"$cred", "=", "New-Object System.Management.Automation.PSCredential",
                  "$uname", ",", "$pwd", "-ErrorAction Stop \n"};
      commandlist = putAtoB(credCommand, commandlist);

      String[] sessionCommand =
            {"$session", "=", "New-PSsession", "-ComputerName",
                  quoteString(target), "-credential", "$cred",
                  "-ErrorAction Stop \n"};
      commandlist = putAtoB(sessionCommand, commandlist);

      for (int i = 0; i < commandLines.length; i++) {
         String[] commandarray =
               {"Invoke-Command", "-Session", "$session", "-ScriptBlock",
                     "{" + commandLines[i] + "}", "-ErrorAction Continue \n"};
         commandlist = putAtoB(commandarray, commandlist);
      }

      return commandlist;
   }

   /**
    * Two hops: a session to target1 as above, then inside it each command is forwarded to target2
    * with a second credential. The second password is expanded locally from $env:PSC_PASSWORD2,
    * passed with -ArgumentList, and arrives on target1 as $args[0].
    */
   private List<String> getPowershellCommandLineFor2ndRemote(
         String target1, String username1, String target2, String username2,
         String... commandLines) {
      ArrayList<String> commandlist = new ArrayList<String>();
      String[] powershellCommand =
            {"powershell.exe", "-inputformat", "none", "\n"};
      commandlist = putAtoB(powershellCommand, commandlist);

      String[] addTrustHostCommand =
            {"Set-Item", "wsman:\\localhost\\client\\trustedhosts",
                  quoteString(target1), "-force", "-ErrorAction Stop \n"};
      commandlist = putAtoB(addTrustHostCommand, commandlist);

      String[] usernameCommand =
            {"$uname1", "=", quoteString(username1), "\n"};
      commandlist = putAtoB(usernameCommand, commandlist);

      String[] passwordCommand =
            {"$pwd1", "=", "ConvertTo-SecureString", "-AsPlainText", "-Force",
                  "$env:PSC_PASSWORD1", "\n"};
      commandlist = putAtoB(passwordCommand, commandlist);

      String[] credCommand =
            {"$cred1", "=", "New-Object System.Management.Automation.PSCredential",
                  "$uname1", ",", "$pwd1", "-ErrorAction Stop \n"};
      commandlist = putAtoB(credCommand, commandlist);

      String[] sessionCommand =
            {"$session1", "=", "New-PSsession", "-ComputerName",
                  quoteString(target1), "-credential", "$cred1",
                  "-ErrorAction Stop \n"};
      commandlist = putAtoB(sessionCommand, commandlist);

      for (int i = 0; i < commandLines.length; i++) {
         String[] commandarray =
               {"Invoke-Command", "-Session", "$session1", "-command",
                     "{$uname2", "=", quoteString(username2), "; ", //add uname2
                     "$pwd2", "=", "ConvertTo-SecureString", "-AsPlainText", "-Force", "$args[0]", "; ", //add $pwd2
                     "$cred2",
                     "=", "New-Object System.Management.Automation.PSCredential($uname2,$pwd2)",
                     "-ErrorAction Stop;",
                     "Invoke-Command", "-ComputerName", quoteString(target2), "-ScriptBlock",
                      "{" + commandLines[i] + "}",
                     "-credential" , "$cred2}", "-ArgumentList", "$env:PSC_PASSWORD2",
                     "-ErrorAction Continue \n"};
         commandlist = putAtoB(commandarray, commandlist);
      }
      return commandlist;
   }

   /**
    * Local variant: the commands follow the "\n" as raw arguments, with no quoting and no session.
    */
   private List<String> getPowershellCommandLine(String... commandLines) {
      ArrayList<String> commandlist = new ArrayList<String>();
      String[] powershellCommand =
            {"powershell.exe", "-Inputformat", "none", "\n"};
      commandlist = putAtoB(powershellCommand, commandlist);
      for (int i = 0; i < commandLines.length; i++) {
         String[] commandarray = {commandLines[i]};
         commandlist = putAtoB(commandarray, commandlist);
      }
      return commandlist;
   }

   /**
    * Appends source to target in order and returns the same list, so calls can be chained.
    */
   private ArrayList<String> putAtoB(String[] source, ArrayList<String> target) {
      for (int i = 0; i < source.length; i++) {
         target.add(source[i]);
      }
      return target;
   }

   /**
    * Quotes for two parsers at once. \" becomes a double quote on the Windows command line, and
    * the backtick keeps PowerShell from expanding the next character. E.g. a$b"c becomes
    * \"a`$b`\"c\". A null input becomes the text null.
    */
   private String quoteString(String input) {
      //quoted an input string with escape charactors
      String value = String.valueOf(input);
      StringBuilder sb = new StringBuilder();
      sb.append("\\\"");
      int trailingBackslashes = 0;
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         if (c == '\\') {
            // Backslashes are copied unchanged; only a run that ends the string needs doubling.
            trailingBackslashes++;
            sb.append(c);
            continue;
         }
         trailingBackslashes = 0;
         if (c == '"') {
            //backtick for PowerShell, backslash for the process command line
            sb.append("`\\\"");
         } else if (c == '`' || c == '$' || c == '\u201C' || c == '\u201D'
               || c == '\u201E') {
            sb.append('`').append(c);
         } else {
            sb.append(c);
         }
      }
      //backslashes right before the closing quote must be doubled
      for (int i = 0; i < trailingBackslashes; i++) {
         sb.append('\\');
      }
      sb.append("\\\"");
      return sb.toString();
   }

   /**
    * Invoke a PowerShell command on a remote host.
    *
    * @param targetHost the host to connect to
    * @param username   the username to connect as
    * @param password   the password to authenticate with.
    * @param command    the command line to issue
    * @return the output of PowerShell
    * @throws PSCException on any exception
    */
   public String invokePowershellCommandOn1stRemote(String targetHost,
                                                    String username,
                                                    String password,
                                                    String... command)
         throws PSCException {
      String output = "";
      List<String> fullCommand =
            getRemotePowershellCommandLine(targetHost, username,
                  command);
      ProcessBuilder pb = new ProcessBuilder(fullCommand);
      pb.redirectErrorStream(true);
      //the password reaches PowerShell through its environment, not its command line
      pb.environment().put("PSC_PASSWORD1", String.valueOf(password));
      Process p = null;
      try {
         p = pb.start();
      } catch (Throwable t) {
         t.printStackTrace();
         throw new PSCException(
               "Failed to invoke PowerShell command: " + t.getMessage());
      }
      // Fixed default; any value below 120 is raised to 120 by the task anyway.
      int timeOutInSeconds = 120;
      String[] result = waitProcesEndandReadOutput(p, timeOutInSeconds, true);
      output = result[0];
      // A "-1" here means the caller's deadline passed before the task finished, so that case also
      // throws.
      int exitCode = Integer.parseInt(result[1]);
      if (exitCode != 0) {
         throw new PSCException("PowerShell command failed with exit code: " +
               exitCode + ". Execution output: " + output);
      }
      p.destroy();
      return output;
   }

   /**
    * Invoke a PowerShell command on a remote host.
    *
    * @param targetHost the host to connect to
    * @param username   the username to connect as
    * @param password   the password to authenticate with.
    * @param command    the command line to issue
    * @param timeOutInSeconds time out seconds for wait this command
    * @return the output of PowerShell
    * @throws PSCException on any exception
    */
   public String invokePowershellCommandOn1stRemote(String targetHost,
                                                    String username,
                                                    String password,
                                                    String[] command,
                                                    int timeOutInSeconds)
         throws PSCException {
      String output = "";
      List<String> fullCommand =
            getRemotePowershellCommandLine(targetHost, username,
                  command);
      ProcessBuilder pb = new ProcessBuilder(fullCommand);
      pb.redirectErrorStream(true);
      //the password reaches PowerShell through its environment, not its command line
      pb.environment().put("PSC_PASSWORD1", String.valueOf(password));
      Process p = null;
      try {
         p = pb.start();
      } catch (Throwable t) {
         t.printStackTrace();
         throw new PSCException(
               "Failed to invoke PowerShell command: " + t.getMessage());
      }
      // A timeout below 120 still waits 120 seconds, because the task never waits less.
      String[] result = waitProcesEndandReadOutput(p, timeOutInSeconds, true);
      output = result[0];
      int exitCode = Integer.parseInt(result[1]);
      if (exitCode != 0) {
         throw new PSCException("PowerShell command failed with exit code: " +
               exitCode + ". Execution output: " + output);
      }
      p.destroy();
      return output;
   }

   public String invokeRemotePowershellCommandOn2ndRemote(String targetHost1,
                                                          String username1,
                                                          String password1,
                                                          String targetHost2,
                                                          String username2,
                                                          String password2,
                                                          String[] command,
                                                          int timeOutInSeconds)
         throws PSCException {
      String output = "";
      List<String> fullCommand =
            getPowershellCommandLineFor2ndRemote(targetHost1, username1, targetHost2, username2,
                  command);
      ProcessBuilder pb = new ProcessBuilder(fullCommand);
      pb.redirectErrorStream(true);
      //the passwords reach PowerShell through its environment, not its command line
      pb.environment().put("PSC_PASSWORD1", String.valueOf(password1));
      // Both names must match the $env references built by getPowershellCommandLineFor2ndRemote.
      pb.environment().put("PSC_PASSWORD2", String.valueOf(password2));
      Process p = null;
      try {
         p = pb.start();
      } catch (Throwable t) {
         t.printStackTrace();
         throw new PSCException(
               "Failed to invoke PowerShell command: " + t.getMessage());
      }
      String[] result = waitProcesEndandReadOutput(p, timeOutInSeconds, true);
      output = result[0];
      int exitCode = Integer.parseInt(result[1]);

      if (exitCode != 0) {
         throw new PSCException("PowerShell command failed with exit code: " +
               exitCode + ". Execution output: " + output);
      }
      p.destroy();
      return output;
   }


   /**
    * Invoke a PowerShell command localy
    *
    * @param command the command line to issue
    * @return the output of PowerShell
    * @throws PSCException on any exception
    */
   public String invokePowershellCommand(String... command)
         throws PSCException {
      String output = "";
      List<String> fullCommand = getPowershellCommandLine(command);
      ProcessBuilder pb = new ProcessBuilder(fullCommand);
      pb.redirectErrorStream(true);
      Process p = null;
      try {
         p = pb.start();
      } catch (Throwable e) {
         e.printStackTrace();
         throw new PSCException(
               "Failed to invoke PowerShell command: " + e.getMessage());
      }

      String[] result = waitProcesEndandReadOutput(p, 120, true);
      output = result[0];
      int exitCode = Integer.parseInt(result[1]);
      if (exitCode != 0) {
         throw new PSCException("PowerShell command failed with exit code: " +
               exitCode + ". Execution output: " + output);
      }
      p.destroy();
      return output;
   }

   /**
    * Invoke a PowerShell command localy
    *
    * @param timeOutInseconds time out in seconds for wait the command end
    * @param command          the command line to issue
    * @return the output of PowerShell
    * @throws PSCException on any exception
    */
   public String invokePowershellCommand(String[] command, int timeOutInseconds)
         throws PSCException {
      String output = "";
      List<String> fullCommand = getPowershellCommandLine(command);
      ProcessBuilder pb = new ProcessBuilder(fullCommand);
      pb.redirectErrorStream(true);
      Process p = null;
      try {
         p = pb.start();
      } catch (Throwable e) {
         e.printStackTrace();
         throw new PSCException(
               "Failed to invoke PowerShell command: " + e.getMessage());
      }

      String[] result = waitProcesEndandReadOutput(p, timeOutInseconds, true);
      output = result[0];
      int exitCode = Integer.parseInt(result[1]);
      if (exitCode != 0) {
         throw new PSCException("PowerShell command failed with exit code: " +
               exitCode + ". Execution output: " + output);
      }

      p.destroy();
      return output;
   }

   /**
    * Check whether PowerShell is installed or not
    *
    * @throws PSCException on any exception
    */
   public void checkPowershellInstalled() throws PSCException {
      Process p = null;

      //if we've already run it on the system, then just return...
      if (powerShellInstalled != null) {
         if (powerShellInstalled) {
            return;
         } else {
            throw new PSCException(
                  "powershell.exe is not on installed, or is not available on the system path.\nPowershell is required on both client and server. ");
         }
      }

      //otherwise - run it - once.
      ProcessBuilder pb =
            new ProcessBuilder(Arrays.asList(POWERSHELL_INSTALLED_COMMAND));
      pb.redirectErrorStream(true);
      try {
         p = pb.start();
      } catch (Throwable e) {
         //if there is an exception, then assume it did not work!
         powerShellInstalled = Boolean.FALSE;
         throw new PSCException(
               "Failed to start powershell - it may not be installed:" +
                     e.getMessage());
      }

      // Allows 180 seconds, longer than the 120 used by the other calls.
      String[] result = waitProcesEndandReadOutput(p, 180, true);
      String output = result[0];
      int retval = Integer.parseInt(result[1]);

      if (retval != 0) {
         //if the return value is not 0 - that probably is a failure exit code
         //signaling that powershell.exe could not be found on the path.
         powerShellInstalled = Boolean.FALSE;
         throw new PSCException(
               "powershell.exe is not on installed, or is not available on the system path. \nPowershell is required on both client and server." +
                     "\n Execution result: " + output);
      }

      //the output must be the help text of the real powershell.exe
      if (!output.contains("PowerShell[.exe] -Help | -? | /?")) {
         // This mismatch is not cached, so the next call probes again.
         throw new PSCException(
               "powershell.exe is not on installed, or is not available on the system path. \nPowershell is required on both client and server." +
                     "\n Execution result: " + output);
      }
      powerShellInstalled = Boolean.TRUE;
      p.destroy();
   }


   public void enableWinRM() throws PSCException {
      Process p = null;
      String output = "";
      ProcessBuilder pb =
            new ProcessBuilder(Arrays.asList(POWERSHELL_ENABLERM_COMMAND));
      pb.redirectErrorStream(true);
      try {
         p = pb.start();
      } catch (Throwable e) {
         e.printStackTrace();
         throw new PSCException(
               "Failed to invoke PowerShell command: " + e.getMessage());
      }

      String[] result = waitProcesEndandReadOutput(p, 120, true);
      output = result[0];
      int exitCode = Integer.parseInt(result[1]);
      // Either the Chinese or the English message is accepted; the non-short-circuit | evaluates
      // both contains calls.
      if (exitCode != 0) {
         //a failure is accepted if WinRM is already set up
         if (!(output.contains("在此计算机上，WinRM 已设置为接收请求")
               | output.contains(
               "WinRM already is set up to receive requests on this machine"))) {
            throw new PSCException(
                  "PowerShell command \"enble RM and restart RM\" failed with exit code: " +
                        exitCode + ". Execution output: " + output);
         }

      }
      p.destroy();
   }

}
