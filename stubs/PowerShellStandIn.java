/*
 * Stand-in for Windows PowerShell (powershell.exe) and the remote Windows
 * hosts it reaches over WinRM, for this library's tests and example. It runs
 * the small part of the PowerShell language that PowerShellClient sends; the
 * remote hosts, their users and passwords are listed in winrm-hosts.
 * Usage: java PowerShellStandIn.java <folder of winrm-hosts> <powershell.exe arguments>
 */
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowerShellStandIn {
   private static final PrintStream OUT = new PrintStream(
         new FileOutputStream(FileDescriptor.out), true, java.nio.charset.Charset.forName("GBK"));

   private static Path folder;

   record Tok(char kind, String text) {
   }

   record Block(String text) {
      public String toString() {
         return text;
      }
   }

   record Secure(String text) {
      public String toString() {
         return "System.Security.SecureString";
      }
   }

   record Credential(String user, String password) {
      public String toString() {
         return "System.Management.Automation.PSCredential";
      }
   }

   record Session(String host, String user) {
      public String toString() {
         return "[PSSession]" + host;
      }
   }

   /** A failed statement; its message is already written when null. */
   static class Failure extends RuntimeException {
      Failure(String msg) {
         super(msg);
      }
   }

   static class Exit extends RuntimeException {
      final int code;

      Exit(int code) {
         this.code = code;
      }
   }

   public static void main(String[] args) throws Exception {
      folder = Paths.get(args[0]);
      int i = 1;
      if (i + 1 < args.length && args[i].equalsIgnoreCase("-inputformat")) {
         i += 2;
      }
      if (i < args.length && args[i].equals("-?")) {
         // -? prints only this short usage, unlike powershell.exe, which prints its full help
         // text.
         OUT.println("Stand-in for Windows PowerShell.\n");
         OUT.println("PowerShell[.exe] [-InputFormat {Text | None}] [-Command] <script>");
         OUT.println("PowerShell[.exe] -Help | -? | /?");
         System.exit(0);
      }
      StringBuilder script = new StringBuilder();
      for (; i < args.length; i++) {
         script.append(script.length() > 0 ? " " : "").append(unquote(args[i]));
      }
      Shell shell = new Shell(null, System.getProperty("user.name"), null);
      System.exit(shell.run(script.toString()));
   }

   /** Reads an argument as the Windows command line hands it on. */
   static String unquote(String arg) {
      StringBuilder sb = new StringBuilder();
      int j = 0;
      while (j < arg.length()) {
         int backslashes = 0;
         while (j < arg.length() && arg.charAt(j) == '\\') {
            backslashes++;
            j++;
         }
         if (j < arg.length() && arg.charAt(j) == '"') {
            sb.append("\\".repeat(backslashes / 2)).append(backslashes % 2 == 1 ? "\"" : "");
            j++;
         } else {
            sb.append("\\".repeat(backslashes));
            if (j < arg.length()) {
               sb.append(arg.charAt(j++));
            }
         }
      }
      return sb.toString();
   }

   /** Runs scripts as one user on one host (null: this machine). */
   static class Shell {
      final String host;
      final String user;
      final List<Object> sink;
      final Map<String, Object> vars = new HashMap<>();
      boolean wroteError;
      String text;
      int pos;

      Shell(String host, String user, List<Object> sink) {
         this.host = host;
         this.user = user;
         this.sink = sink;
      }

      int run(String script) {
         text = script;
         pos = 0;
         boolean failed = false;
         while (pos < text.length()) {
            List<Tok> toks = List.of();
            try {
               toks = statement();
               if (toks.isEmpty()) {
                  continue;
               }
               execute(toks);
               failed = false;
            } catch (Failure f) {
               failed = true;
               if (stops(toks)) {
                  return 1;
               }
            } catch (Exit e) {
               return e.code;
            }
         }
         return failed ? 1 : 0;
      }

      Failure error(String msg) {
         wroteError = true;
         if (msg != null) {
            System.err.println(msg);
            System.err.flush();
         }
         return new Failure(msg);
      }

      void write(Object value) {
         if (value instanceof List<?> list) {
            list.forEach(this::write);
         } else if (value != null && sink != null) {
            sink.add(value);
         } else if (value != null) {
            OUT.println(value);
         }
      }

      static boolean stops(List<Tok> toks) {
         for (int i = 0; i + 1 < toks.size(); i++) {
            if (toks.get(i).kind() == '-' && toks.get(i).text().equalsIgnoreCase("ErrorAction")
                  && toks.get(i + 1).text().equalsIgnoreCase("Stop")) {
               return true;
            }
         }
         return false;
      }

      /** Reads the tokens of the next statement. */
      List<Tok> statement() {
         List<Tok> toks = new ArrayList<>();
         while (pos < text.length()) {
            char c = text.charAt(pos);
            int start = pos;
            if (c == '\n' || c == ';') {
               pos++;
               break;
            } else if (Character.isWhitespace(c)) {
               pos++;
            } else if (c == '"' || c == '\'' || c == '{' || c == '(') {
               pos = groupEnd(pos);
               toks.add(new Tok(c, text.substring(start + 1, pos - 1)));
            } else if (c == ',' || c == '=') {
               toks.add(new Tok(c, String.valueOf(c)));
               pos++;
            } else {
               do {
                  pos++;
               } while (pos < text.length() && " \t\r\n;,=(){}\"'".indexOf(text.charAt(pos)) < 0);
               String word = text.substring(start, pos);
               boolean param = c == '-' && word.length() > 1 && Character.isLetter(word.charAt(1));
               toks.add(param ? new Tok('-', word.substring(1)) : new Tok(c == '$' ? '$' : 'w', word));
            }
         }
         return toks;
      }

      /** The index after the quoted string or bracketed group that starts at i. */
      int groupEnd(int i) {
         String s = text;
         char open = s.charAt(i);
         char close = open == '{' ? '}' : open == '(' ? ')' : open;
         for (i++; i < s.length(); i++) {
            char c = s.charAt(i);
            if (open == '"' && c == '`') {
               i++;
            } else if (open == '\'' && c == '\'' && i + 1 < s.length() && s.charAt(i + 1) == '\'') {
               i++;
            } else if (c == close) {
               return i + 1;
            } else if (open != '"' && open != '\'' && (c == '"' || c == '\'' || c == '{' || c == '(')) {
               i = groupEnd(i) - 1;
            }
         }
         pos = s.length();
         throw error("Missing closing '" + close + "'.");
      }

      void execute(List<Tok> toks) {
         Tok first = toks.get(0);
         if (toks.size() > 1 && first.kind() == '$' && toks.get(1).kind() == '=') {
            List<Tok> rest = toks.subList(2, toks.size());
            Object value = isCommand(rest.get(0)) ? command(rest) : values(rest);
            vars.put(first.text().substring(1).toLowerCase(), value);
         } else if (first.kind() == 'w' && first.text().equalsIgnoreCase("exit")) {
            throw new Exit(toks.size() > 1 ? Integer.parseInt(text(value(toks.get(1)))) : 0);
         } else {
            write(isCommand(first) ? command(toks) : values(toks));
         }
      }

      static boolean isCommand(Tok tok) {
         return tok.kind() == 'w' && Character.isLetter(tok.text().charAt(0));
      }

      /** Values joined by commas into a list. */
      Object values(List<Tok> toks) {
         List<Object> list = new ArrayList<>();
         for (Tok tok : toks) {
            if (tok.kind() != ',') {
               list.add(value(tok));
            }
         }
         return list.size() == 1 && toks.size() == 1 ? list.get(0) : list;
      }

      Object value(Tok tok) {
         switch (tok.kind()) {
            case '"':
               return expand(tok.text());
            case '\'':
               return tok.text().replace("''", "'");
            case '{':
               return new Block(tok.text());
            case '(':
               return values(new Shell(host, user, null).tokens(tok.text()));
            case '$':
               return variable(tok.text().substring(1));
            default:
               return tok.text();
         }
      }

      List<Tok> tokens(String s) {
         text = s;
         pos = 0;
         return statement();
      }

      Object variable(String name) {
         if (name.endsWith("]")) {
            int open = name.indexOf('[');
            Object list = variable(name.substring(0, open));
            int index = Integer.parseInt(name.substring(open + 1, name.length() - 1));
            return list instanceof List<?> l && index < l.size() ? l.get(index) : null;
         }
         if (!name.regionMatches(true, 0, "env:", 0, 4)) {
            return vars.get(name.toLowerCase());
         }
         String env = name.substring(4);
         if (env.equalsIgnoreCase("COMPUTERNAME")) {
            return hostname();
         } else if (env.equalsIgnoreCase("USERNAME")) {
            return user;
         }
         // Apart from COMPUTERNAME and USERNAME, environment variables are empty on a remote host
         // here, while a real remote session has its own environment.
         return host == null ? System.getenv(env) : null;
      }

      String hostname() {
         try {
            return host != null ? host : InetAddress.getLocalHost().getHostName();
         } catch (Exception e) {
            throw error(e.toString());
         }
      }

      /** A double-quoted string with its backtick escapes and variables. */
      String expand(String s) {
         StringBuilder sb = new StringBuilder();
         for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '`' && i + 1 < s.length()) {
               char e = s.charAt(++i);
               // Only `n, `t and `0 are translated; any other escaped character stands for itself
               // here, so `r gives r where PowerShell gives a carriage return.
               sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == '0' ? '\0' : e);
            } else if (c == '$' && i + 1 < s.length() && isNameChar(s.charAt(i + 1))) {
               int end = i + 1;
               while (end < s.length() && (isNameChar(s.charAt(end))
                     || s.charAt(end) == ':' && s.substring(i + 1, end).equalsIgnoreCase("env"))) {
                  end++;
               }
               sb.append(text(variable(s.substring(i + 1, end))));
               i = end - 1;
            } else {
               sb.append(c);
            }
         }
         return sb.toString();
      }

      static boolean isNameChar(char c) {
         return Character.isLetterOrDigit(c) || c == '_';
      }

      static String text(Object value) {
         return value == null ? "" : value instanceof Secure secure ? secure.text() : value.toString();
      }

      /** Runs a command and returns what it writes. */
      Object command(List<Tok> toks) {
         String name = toks.get(0).text().toLowerCase();
         Map<String, Object> params = new HashMap<>();
         List<Tok> positional = new ArrayList<>();
         for (int i = 1; i < toks.size(); i++) {
            Tok tok = toks.get(i);
            String param = tok.text().toLowerCase();
            if (tok.kind() != '-') {
               positional.add(tok);
            } else if (param.equals("force") || param.equals("asplaintext")) {
               params.put(param, Boolean.TRUE);
            } else if (i + 1 < toks.size()) {
               params.put(param, value(toks.get(++i)));
            }
         }
         List<Object> args = new ArrayList<>();
         for (int i = 0; i < positional.size(); i++) {
            int end = i + 1;
            while (end + 1 < positional.size() && positional.get(end).kind() == ',') {
               end += 2;
            }
            args.add(end == i + 1 ? value(positional.get(i)) : values(positional.subList(i, end)));
            i = end - 1;
         }
         switch (name) {
            case "write-output":
            case "echo":
               return args;
            case "hostname":
               return hostname();
            case "set-item":
            case "restart-service":
               // Set-Item and Restart-Service change nothing in this stub, unlike PowerShell,
               // which sets the item or restarts the service.
               return null;
            case "convertto-securestring":
               // The string is wrapped as given and -AsPlainText and -Force are not checked,
               // whereas Windows PowerShell refuses a plain string unless both are given.
               return new Secure(text(args.get(0)));
            case "new-object":
               return newObject(text(args.get(0)), args.size() > 1 ? args.get(1) : null);
            case "new-pssession":
               return connect(text(params.get("computername")), params.get("credential"));
            case "invoke-command":
               return invoke(params, args);
            case "enable-psremoting":
               return enableRemoting();
            case "start-sleep":
               try {
                  Thread.sleep(1000 * Long.parseLong(text(args.get(0))));
               } catch (InterruptedException e) {
                  throw error(e.toString());
               }
               return null;
            default:
               throw error("The term '" + toks.get(0).text() + "' is not recognized as the name of a "
                     + "cmdlet, function, script file, or operable program.");
         }
      }

      /**
       * New-Object builds only a PSCredential from a user and password pair here, while PowerShell
       * creates any .NET type it can load.
       */
      Object newObject(String type, Object arguments) {
         if (!type.equalsIgnoreCase("System.Management.Automation.PSCredential")
               || !(arguments instanceof List<?> list) || list.size() != 2) {
            throw error("New-Object : Cannot create an object of type [" + type + "] with these arguments.");
         }
         return new Credential(text(list.get(0)), text(list.get(1)));
      }

      Session connect(String target, Object credential) {
         try {
            // Instead of a WinRM connection, the target, user and password are looked up in
            // winrm-hosts, one "host user password" line each, with the user matched in any case
            // and the password only exactly; a missing credential is refused here, whereas
            // PowerShell would connect as the current user.
            if (credential instanceof Credential cred) {
               for (String line : Files.readAllLines(folder.resolve("winrm-hosts"))) {
                  String[] host = line.split(" ", 3);
                  if (host.length == 3 && host[0].equalsIgnoreCase(target)
                        && host[1].equalsIgnoreCase(cred.user()) && host[2].equals(cred.password())) {
                     return new Session(host[0], host[1]);
                  }
               }
            }
         } catch (java.io.IOException e) {
            throw error(e.toString());
         }
         throw error("Connecting to remote server " + target + " failed: Access is denied.");
      }

      Object invoke(Map<String, Object> params, List<Object> args) {
         Object session = params.get("session");
         if (session == null && params.containsKey("computername")) {
            session = connect(text(params.get("computername")), params.get("credential"));
         }
         Object block = params.getOrDefault("scriptblock", params.getOrDefault("command",
               args.isEmpty() ? null : args.get(0)));
         if (!(block instanceof Block)) {
            throw error("Invoke-Command : A script block is required.");
         }
         List<Object> output = new ArrayList<>();
         Shell remote = session instanceof Session s ? new Shell(s.host(), s.user(), output)
               : new Shell(host, user, output);
         remote.vars.put("args", Arrays.asList(params.get("argumentlist")));
         remote.run(block.toString());
         if (remote.wroteError) {
            write(output);
            throw error(null);
         }
         return output;
      }

      String enableRemoting() {
         Path done = Paths.get(System.getProperty("java.io.tmpdir"), "powershell-stand-in-winrm-enabled");
         if (Files.exists(done)) {
            throw error("WinRM already is set up to receive requests on this machine.");
         }
         try {
            Files.createFile(done);
         } catch (java.io.IOException e) {
            throw error(e.toString());
         }
         return "WinRM has been updated to receive requests.";
      }
   }
}
