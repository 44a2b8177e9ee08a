/*
 * Runs as an installer custom action that first stops the install while either of two adjacent TCP
 * ports is bound, then works out a per-product application data folder and its subfolders. An
 * existing preferences ini file there can replace three of those folder paths. When the file is
 * absent, it is written with the default paths instead. The resolved paths are then published as
 * installer variables for later steps. The fields are filled only inside install, and
 * _getProfileDir reads the install directory field, so that field must be set before the call.
 */
package com.api.applications.boxer.customcode;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

public class CheckApplicationPreferences extends CustomCodeAction {
   /**
    * Absolute path of the product folder under the vendor folder in the profile directory; the
    * other folder fields default to subfolders of it.
    */
   private String m_InCellAppDataDir = null;
   private String m_PreferenceIniFilePath = null;
   private String m_ProductName = null;
   private String m_UserInstallDir = null;
   /**
    * This field, the analysis field and the user plate field may be replaced by values from the
    * preferences file; the rest always keep their defaults.
    */
   private String m_AcquisitionProtocolDir = null;
   private String m_AnalysisProtocolDir = null;
   private String m_ReviewScanAnalysisDir = null;
   private String m_ApplicationPlateDefinitionDir = null;
   private String m_UserPlateDefinitionDir = null;
   private String m_OpticalTransformFunctionDir = null;
   private String m_CustomReportTypesDir = null;
   private String m_SystemReportTypesDir = null;
   private String m_LookAndFeelDir = null;
   
   public CheckApplicationPreferences() {
   }

   /**
    * Non-Windows systems always get the Desktop under the user's home. On Windows, if the install
    * directory does not contain "desktop" (case-insensitive), the shared folder comes from
    * CommonProgramFiles on XP and from ALLUSERSPROFILE otherwise.
    */
   private String _getProfileDir() {
	  String profileDir = System.getProperty("user.home") + File.separator + "Desktop";
	  String os = System.getProperty("os.name");
	  if (os != null && os.toLowerCase().startsWith("windows")) {
		  // Reads m_UserInstallDir, so install sets it first; on non-Windows systems it is never
		  // read.
		  if (!m_UserInstallDir.toLowerCase().contains("desktop")) {
			  // The XP test sits inside the Windows branch because "windows xp" also starts with
			  // "windows".
			  if (os.toLowerCase().startsWith("windows xp")) {
				  profileDir = System.getenv("CommonProgramFiles");
			  } else {
				  profileDir = System.getenv("ALLUSERSPROFILE");
			  }
			  // A missing environment variable falls back to the home Desktop, so the result is
			  // not null here.
			  if (profileDir == null) {
				  profileDir = System.getProperty("user.home") + File.separator + "Desktop";
			  }
		  }
	  }
	  return profileDir;
   }
   
   /**
    * Probes the port by binding a server socket and closing it at once. Any exception, whether the
    * port is taken or binding is refused, yields false.
    */
   private boolean _allocateSocket(int port) {
	   boolean portIsAvailable = false;
	   try {
	       ServerSocket socket = new ServerSocket(port);
	       if (socket != null) {
	    	   portIsAvailable = true;       
	    	   socket.close();
	       }
	   } catch(Exception e) {
	   }
	   return portIsAvailable;
   }

	public void install(InstallerProxy ip)	throws InstallException {
		
		int defaultPort = 51684;
		boolean acquisitionPortInUse = !_allocateSocket(defaultPort);
		// The second probe uses the next port up, 51685.
		boolean simulatorPortInUse = !_allocateSocket(defaultPort + 1);
		
		// When both ports are busy, only the first port's message is shown because the branches
		// are else-if.
		if (acquisitionPortInUse || simulatorPortInUse) {
			if (acquisitionPortInUse) {
			    JOptionPane.showMessageDialog(null, "<HTML>The INCell acquisition software appears to be running.<BR>TCPIP port " + defaultPort + " is currently in use.<BR><BR>To install new software, port " + defaultPort + " must be available.", "Unable to install new software while INCell is running.", JOptionPane.WARNING_MESSAGE);
			} else if (simulatorPortInUse) {
				JOptionPane.showMessageDialog(null, "<HTML>The INCell Simulator appears to be running.<BR>TCPIP port " + (defaultPort+1) + " is currently in use.<BR><BR>To install new software, port " + (defaultPort+1) + " must be available.", "Unable to install new software while the Simulator is running.", JOptionPane.WARNING_MESSAGE);
			}
			// In order to allow INCell to install, this variable must have a value.
			if (System.getenv("allow_incell_install") != null) {
				// With the variable set the user still decides: NO exits, while YES or closing the
				// dialog (which returns CLOSED_OPTION) carries on.
				int result = JOptionPane.showConfirmDialog(null, 
						"<HTML>The installation is being allowed to continue, because an environment variable called<BR> \"allow_incell_install\" has been set.<BR><BR>Continue with the installation?", 
						"Installation Allowed - Port Check Disabled.", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (result == JOptionPane.NO_OPTION) {
					// System.exit ends the whole installer process, not just this action.
					System.exit(0);
				}
			} else {
				System.exit(0);
			}
		}

		// These two assignments must come before _getProfileDir, which reads the install
		// directory.
		m_ProductName = (String)ip.getVariable("$PRODUCT_NAME$");
		m_UserInstallDir = ip.substitute("$USER_INSTALL_DIR$");
                
         String profileDir = _getProfileDir();
         File profileDirFile = new File(profileDir);
         // With profile directory P and product name N, the data folder is P/<vendor folder>/N and
         // the ini file is that folder plus "N Preferences.ini".
         File inCellDir = new File(profileDirFile.getAbsolutePath(), "GE Healthcare");
         File inCellAppDataFile = new File(inCellDir, m_ProductName);
         m_InCellAppDataDir = inCellAppDataFile.getAbsolutePath();
         File preferenceIniFile = new File(inCellAppDataFile, m_ProductName + " Preferences.ini");
         m_PreferenceIniFilePath = preferenceIniFile.getAbsolutePath();
         
         m_AcquisitionProtocolDir = new File(inCellAppDataFile, "AQP").getAbsolutePath();
         m_AnalysisProtocolDir = new File(inCellAppDataFile, "ANP").getAbsolutePath();
         m_ReviewScanAnalysisDir = new File(inCellAppDataFile, "ReviewScanAnalysis").getAbsolutePath();
         m_SystemReportTypesDir = new File(inCellAppDataFile, "SystemReportTypes").getAbsolutePath();
         m_CustomReportTypesDir = new File(inCellAppDataFile, "CustomReportTypes").getAbsolutePath();
         m_LookAndFeelDir = new File(inCellAppDataFile, "LookAndFeel").getAbsolutePath();
         
         m_UserPlateDefinitionDir = new File(inCellAppDataFile, "PLT").getAbsolutePath();
         m_ApplicationPlateDefinitionDir = new File(inCellAppDataFile, "PLT_FactoryDefaults").getAbsolutePath();
         m_OpticalTransformFunctionDir = new File(inCellAppDataFile, "OTF").getAbsolutePath();
         
         // For the excluded product name both reading and writing are skipped, so every folder
         // keeps its default.
         if (preferenceIniFile.exists() && !m_ProductName.equalsIgnoreCase("Cell DIVE")) {
             //read the preference file
             try {
                FileInputStream fis = new FileInputStream(preferenceIniFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line = null;
                String key = null;
                String value = null;
                while ((line = reader.readLine()) != null) {
				   // Only lines that split into exactly two tokens count. A value containing '='
				   // gives three tokens and is ignored. Empty tokens are skipped, so "key=" gives
				   // one token and is ignored too. A repeated key keeps its last value, and
				   // unknown keys do nothing.
				   StringTokenizer st = new StringTokenizer(line,"=");
				   if (st.countTokens() == 2) {
					   key = st.nextToken().trim();
					   value = st.nextToken().trim();
					   if( key.equals("AcquisitionProtocols")) {
						   m_AcquisitionProtocolDir = value;
					   } else if ( key.equals("AnalysisProtocols")) {
						   m_AnalysisProtocolDir = value;
					   } else if( key.equals("PlateSlideDefinitions")) {
						   m_UserPlateDefinitionDir = value;
					   } 
				   }
                }				
			} catch (Exception e) {
			}
         } else if (!m_ProductName.equalsIgnoreCase("Cell DIVE")){
             //create the preference file with default values
            try {
			  // Missing parent folders are created first so the output stream can open the file.
			  _createFolder(preferenceIniFile.getParentFile());
              FileOutputStream fos = new FileOutputStream(preferenceIniFile);
              PrintStream out = new PrintStream(fos);
              // The same three keys the reader recognizes are written, so a later run reads these
              // defaults back.
              out.println("AcquisitionProtocols="+m_AcquisitionProtocolDir);
              out.println("AnalysisProtocols="+m_AnalysisProtocolDir);
              out.println("PlateSlideDefinitions="+m_UserPlateDefinitionDir);
              out.close();
              fos.close();
			} catch (Exception e) {
		      // A write failure is only logged, and the install continues with the default paths.
		      System.out.println("Failed to create application preference file: "+e.getMessage());
			}
         }
	 
         //individual directories 
         ip.setVariable("$USER_MAGIC_FOLDER_1$", m_ApplicationPlateDefinitionDir);  // plate definition factory default dir
         // These variables are set whether the paths came from defaults or from the ini file.
         ip.setVariable("$USER_MAGIC_FOLDER_2$", m_InCellAppDataDir);  // INCell App Data dir
         ip.setVariable("$USER_MAGIC_FOLDER_3$", m_OpticalTransformFunctionDir);  // Optical Transform Functions dir
         ip.setVariable("$USER_MAGIC_FOLDER_4$", m_AnalysisProtocolDir);  // Analysis Protocols dir
         ip.setVariable("$USER_MAGIC_FOLDER_5$", m_AcquisitionProtocolDir);  // Acquisition Protocols dir
         ip.setVariable("$USER_MAGIC_FOLDER_6$", m_ReviewScanAnalysisDir);  // Review Scan Analysis Protocols dir
         ip.setVariable("$USER_MAGIC_FOLDER_7$", m_CustomReportTypesDir);  // Custom report types dir
         ip.setVariable("$USER_MAGIC_FOLDER_8$", m_SystemReportTypesDir);  // System Report types dir
         ip.setVariable("$USER_MAGIC_FOLDER_9$", m_LookAndFeelDir);  // Look And Feel dir
   }

   /**
    * Does nothing, so the data folders and ini file are left as they are.
    */
   public void uninstall(UninstallerProxy ip) throws InstallException	 { 
   }

   public String getInstallStatusMessage() {
      return "checking preferences...";
   }
   public String getUninstallStatusMessage() {
      return "checking preferences...";
   }
   
   /**
    * Recursion creates missing ancestors from the top down before this folder. An existing folder
    * stops the recursion, and the mkdir result is not checked.
    */
   private void _createFolder(File incellAppDataDirFile){
	File parent = incellAppDataDirFile.getParentFile();
	if (!incellAppDataDirFile.exists()) {
		_createFolder(parent);
		incellAppDataDirFile.mkdir();
	}
  }
  
  /**
   * Copies in chunks of up to 64000 bytes, writing only the count returned by each read. Both
   * streams are closed in finally, input first, and any exception is rethrown unchanged.
   */
  public static void  _copyFile(File fromFile, File toFile) throws Exception{
	InputStream ins=null;
	OutputStream  outs=null;
	try {
        	ins=new FileInputStream(fromFile);
        	outs=new FileOutputStream(toFile);
        	byte[] buffer=new byte[64000];
        	int i=0;
        	while((i=ins.read(buffer))!=-1) {
                	outs.write(buffer, 0, i);
        	}
	} catch (Exception e){	
		throw e;	
	}
	finally {
		if (null!=ins) ins.close();
		if (null!=outs) outs.close();
	}
}
  
}
