/*
 * Walks through PowerShellClient's calls in order and prints each result; the first call that
 * throws a PSCException ends main, so later steps, enableWinRM among them, run only when every
 * earlier one succeeded.
 */
import com.hp.ecs.tools.powershell.PSCException;
import com.hp.ecs.tools.powershell.PowerShellClient;

/**
 * Checks PowerShell, runs a command on this machine, on winhost1 and on winhost2 through winhost1.
 */
public class PowerShellClientExample {
   public static void main(String[] args) throws PSCException {
      PowerShellClient client = new PowerShellClient();
      client.checkPowershellInstalled();
      System.out.println("PowerShell is installed");
      System.out.println("this machine: " + client.invokePowershellCommand("Write-Output", "$env:USERNAME"));
      System.out.println("winhost1: " + client.invokePowershellCommandOn1stRemote(
            "winhost1", "administrator", "Pa\"ss$w`rd\\", "hostname"));
      // The first three credential values log in to winhost1 and the next three reach winhost2
      // from there.
      System.out.println("winhost2: " + client.invokeRemotePowershellCommandOn2ndRemote(
            "winhost1", "administrator", "Pa\"ss$w`rd\\", "winhost2", "operator", "Operator2Pass",
            new String[] {"hostname"}, 60));
      client.enableWinRM();
      System.out.println("WinRM remoting is on");
   }
}
