/*
 * Exercises PowerShellClient against the PowerShell stub in stubs/, checking output, exit codes,
 * error messages, that a command past its wait is stopped, and that passwords stay off child
 * command lines. The remote tests depend on winrm-hosts accepting the users and passwords below,
 * and commandLinesWhile samples the client's child processes while a call runs so their command
 * lines can be inspected.
 */
package com.hp.ecs.tools.powershell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Runs PowerShellClient through the stand-in powershell.exe in stubs/.
 */
class PowerShellClientTest {
   //the users and passwords that stubs/winrm-hosts lists
   private static final String PASSWORD1 = "Pa\"ss$w`rd\\";

   /**
    * Unlike PASSWORD1, this password holds nothing that needs escaping, so it is searched for
    * unchanged in command lines.
    */
   private static final String PASSWORD2 = "Operator2Pass";

   //PASSWORD1 as it would stand on a command line
   private static final String QUOTED_PASSWORD1 = "Pa`\\\"ss";

   private final PowerShellClient client = new PowerShellClient();

   /** The command lines of the processes started by the call, read while it runs. */
   private static String commandLinesWhile(Callable<String> call) throws Exception {
      FutureTask<String> task = new FutureTask<>(call);
      new Thread(task).start();
      // The call must still be running after this second, so callers pass a command that sleeps
      // for three seconds.
      Thread.sleep(1000);
      String lines = ProcessHandle.current().children()
            .map(p -> p.info().commandLine().orElse("")).collect(Collectors.joining("\n"));
      // Waits for the call and rethrows its failure, so a call that throws also fails the test.
      task.get();
      return lines;
   }

   @Test
   void checksThatPowershellIsInstalled() throws PSCException {
      client.checkPowershellInstalled();
   }

   @Test
   void runsCommandsOnThisMachine() throws Exception {
      assertEquals("a b", client.invokePowershellCommand("Write-Output", "'a b'"));
      // The comma makes x and y two values, and each is written on its own line.
      assertEquals("x\ny", client.invokePowershellCommand(new String[] {"echo", "x,", "y"}, 30));
      // The semicolon ends the first statement, so "before" is written before exit sets code 3.
      PSCException exit = assertThrows(PSCException.class,
            () -> client.invokePowershellCommand("Write-Output", "before;", "exit", "3"));
      assertTrue(exit.getMessage().contains("exit code: 3"), exit.getMessage());
      assertTrue(exit.getMessage().endsWith("output: before"), exit.getMessage());
      PSCException unknown = assertThrows(PSCException.class,
            () -> client.invokePowershellCommand("Get-Nothing"));
      assertTrue(unknown.getMessage().contains("'Get-Nothing' is not recognized"), unknown.getMessage());
      //a command that outlasts the wait is stopped
      assertThrows(PSCException.class, () -> client.invokePowershellCommand("Start-Sleep", "200"));
      // In the stub, Start-Sleep 200 would last 200 seconds; this pause lets the stopped process
      // end, and afterwards no child process of the client may remain alive.
      Thread.sleep(2000);
      assertEquals(0, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());
   }

   @Test
   void runsCommandsOnFirstRemoteHost() throws Exception {
      assertEquals("winhost1\nadministrator", client.invokePowershellCommandOn1stRemote(
            "winhost1", "administrator", PASSWORD1, "hostname", "$env:USERNAME"));
      // A shortened password matches no entry in winrm-hosts, so the connection is refused.
      PSCException denied = assertThrows(PSCException.class,
            () -> client.invokePowershellCommandOn1stRemote("winhost1", "administrator", "Pa\"ss",
                  new String[] {"hostname"}, 30));
      assertTrue(denied.getMessage().contains("Access is denied"), denied.getMessage());
      String lines = commandLinesWhile(() -> client.invokePowershellCommandOn1stRemote(
            "winhost1", "administrator", PASSWORD1, "Start-Sleep 3"));
      assertTrue(lines.contains("winhost1"), lines);
      // The host may appear on the command line, but the password must reach PowerShell some other
      // way.
      assertFalse(lines.contains(QUOTED_PASSWORD1), lines);
   }

   @Test
   void runsCommandsOnSecondRemoteHostThroughFirst() throws Exception {
      assertEquals("winhost2", client.invokeRemotePowershellCommandOn2ndRemote("winhost1",
            "administrator", PASSWORD1, "winhost2", "operator", PASSWORD2, new String[] {"hostname"}, 30));
      assertThrows(PSCException.class, () -> client.invokeRemotePowershellCommandOn2ndRemote("winhost1",
            "administrator", PASSWORD1, "winhost2", "operator", "wrong", new String[] {"hostname"}, 30));
      String lines = commandLinesWhile(() -> client.invokeRemotePowershellCommandOn2ndRemote("winhost1",
            "administrator", PASSWORD1, "winhost2", "operator", PASSWORD2, new String[] {"Start-Sleep 3"}, 30));
      assertTrue(lines.contains("winhost2"), lines);
      assertFalse(lines.contains(QUOTED_PASSWORD1) || lines.contains(PASSWORD2), lines);
   }

   @Test
   void enablesWinRMWhenAlreadyOn() throws PSCException {
      client.enableWinRM();
      // The second call finds remoting already on and must still not throw.
      client.enableWinRM();
   }
}
