/*
 * Runs CheckApplicationPreferences.install outside an installer. It copies the product name and
 * install directory from the first two arguments into a fresh InstallerProxy, prints the action's
 * status message, then prints magic folder variables 1 to 9.
 */
import com.api.applications.boxer.customcode.CheckApplicationPreferences;
import com.zerog.ia.api.pub.InstallerProxy;

// Plays the installer's part: run with
//   java -cp target/classes example/RunInstall.java "IN Cell Analyzer" /opt/incell
public class RunInstall {
   public static void main(String[] args) throws Exception {
      InstallerProxy ip = new InstallerProxy();
      ip.setVariable("$PRODUCT_NAME$", args[0]);
      ip.setVariable("$USER_INSTALL_DIR$", args[1]);
      CheckApplicationPreferences action = new CheckApplicationPreferences();
      System.out.println(action.getInstallStatusMessage());
      action.install(ip);
      for (int i = 1; i <= 9; i++) {
         String name = "$USER_MAGIC_FOLDER_" + i + "$";
         System.out.println(name + " = " + ip.getVariable(name));
      }
   }
}
