// Stand-in for InstallAnywhere's API (com.zerog.ia.api.pub), not part of the product.
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {
   public abstract void install(InstallerProxy ip) throws InstallException;

   public abstract void uninstall(UninstallerProxy ip) throws InstallException;

   public abstract String getInstallStatusMessage();

   public abstract String getUninstallStatusMessage();
}
