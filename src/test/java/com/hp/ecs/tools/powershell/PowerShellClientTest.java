package com.hp.ecs.tools.powershell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Runs PowerShellClient through the stand-in powershell.exe in stubs/.
 */
class PowerShellClientTest {
   //the users and passwords that stubs/winrm-hosts lists
   private static final String PASSWORD1 = "Pa\"ss$w`rd\\";

   private static final String PASSWORD2 = "Operator2Pass";

   private final PowerShellClient client = new PowerShellClient();

   @Test
   void checksThatPowershellIsInstalled() throws PSCException {
      client.checkPowershellInstalled();
   }

   @Test
   void runsCommandsOnThisMachine() throws PSCException {
      assertEquals("a b", client.invokePowershellCommand("Write-Output", "'a b'"));
      assertEquals("x\ny", client.invokePowershellCommand(new String[] {"echo", "x,", "y"}, 30));
      PSCException exit = assertThrows(PSCException.class,
            () -> client.invokePowershellCommand("Write-Output", "before;", "exit", "3"));
      assertTrue(exit.getMessage().contains("exit code: 3"), exit.getMessage());
      assertTrue(exit.getMessage().endsWith("output: before"), exit.getMessage());
      PSCException unknown = assertThrows(PSCException.class,
            () -> client.invokePowershellCommand("Get-Nothing"));
      assertTrue(unknown.getMessage().contains("'Get-Nothing' is not recognized"), unknown.getMessage());
   }

   @Test
   void runsCommandsOnFirstRemoteHost() throws PSCException {
      assertEquals("winhost1\nadministrator", client.invokePowershellCommandOn1stRemote(
            "winhost1", "administrator", PASSWORD1, "hostname", "$env:USERNAME"));
      PSCException denied = assertThrows(PSCException.class,
            () -> client.invokePowershellCommandOn1stRemote("winhost1", "administrator", "Pa\"ss",
                  new String[] {"hostname"}, 30));
      assertTrue(denied.getMessage().contains("Access is denied"), denied.getMessage());
   }

   @Test
   void runsCommandsOnSecondRemoteHostThroughFirst() throws PSCException {
      assertEquals("winhost2", client.invokeRemotePowershellCommandOn2ndRemote("winhost1",
            "administrator", PASSWORD1, "winhost2", "operator", PASSWORD2, new String[] {"hostname"}, 30));
      assertThrows(PSCException.class, () -> client.invokeRemotePowershellCommandOn2ndRemote("winhost1",
            "administrator", PASSWORD1, "winhost2", "operator", "wrong", new String[] {"hostname"}, 30));
   }

   @Test
   void enablesWinRMWhenAlreadyOn() throws PSCException {
      client.enableWinRM();
      client.enableWinRM();
   }
}
