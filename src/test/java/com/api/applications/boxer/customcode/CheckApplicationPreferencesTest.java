/*
 * Tests CheckApplicationPreferences.install against a temporary home directory. Each test points
 * user.home at a fresh TemporaryFolder and runs install with a product name and install directory.
 * It then checks the preferences file under Desktop/GE Healthcare/IN Cell Analyzer and the magic
 * folder variables left in the InstallerProxy. AWT is forced headless, so any dialog the action
 * opens throws HeadlessException instead of showing a window, and the port test relies on that. A
 * separate test covers the static _copyFile helper.
 */
package com.api.applications.boxer.customcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.zerog.ia.api.pub.InstallerProxy;

import java.awt.HeadlessException;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckApplicationPreferencesTest {
   /**
    * Gives every test its own folder, created before it and deleted after it, so preferences
    * written by one test never reach the next.
    */
   @Rule
   public TemporaryFolder m_Temp = new TemporaryFolder();

   /**
    * Where install is expected to put the IN Cell Analyzer preferences file; set again for each
    * test in setUserHome.
    */
   private File m_AppDataDir;

   @BeforeClass
   public static void setHeadless() {
      // Set once, before any test runs; without it the port test would not get a
      // HeadlessException.
      System.setProperty("java.awt.headless", "true");
   }

   @Before
   public void setUserHome() {
      // Must happen before install, since the expected paths all sit under user.home; the rule's
      // folder already exists when @Before methods run.
      System.setProperty("user.home", m_Temp.getRoot().getAbsolutePath());
      m_AppDataDir = new File(m_Temp.getRoot(), "Desktop" + File.separator + "GE Healthcare" + File.separator + "IN Cell Analyzer");
   }

   private InstallerProxy _install(String productName) throws Exception {
      InstallerProxy ip = new InstallerProxy();
      ip.setVariable("$PRODUCT_NAME$", productName);
      ip.setVariable("$USER_INSTALL_DIR$", "/opt/incell");
      new CheckApplicationPreferences().install(ip);
      return ip;
   }

   /**
    * Absolute path of an entry in the app data directory, which is the form install writes into
    * the ini file and the magic folders.
    */
   private String _path(String name) {
      return new File(m_AppDataDir, name).getAbsolutePath();
   }

   @Test
   public void writesDefaultPreferencesAndSetsMagicFolders() throws Exception {
      InstallerProxy ip = _install("IN Cell Analyzer");

      File ini = new File(m_AppDataDir, "IN Cell Analyzer Preferences.ini");
      // Expects exactly these three lines in this order, each an absolute path under the app data
      // directory.
      assertEquals(Arrays.asList("AcquisitionProtocols=" + _path("AQP"), "AnalysisProtocols=" + _path("ANP"),
            "PlateSlideDefinitions=" + _path("PLT")), Files.readAllLines(ini.toPath()));
      // Magic folders 3, 6, 7 and 8 are not checked.
      assertEquals(_path("PLT_FactoryDefaults"), ip.getVariable("$USER_MAGIC_FOLDER_1$"));
      assertEquals(m_AppDataDir.getAbsolutePath(), ip.getVariable("$USER_MAGIC_FOLDER_2$"));
      assertEquals(_path("ANP"), ip.getVariable("$USER_MAGIC_FOLDER_4$"));
      assertEquals(_path("AQP"), ip.getVariable("$USER_MAGIC_FOLDER_5$"));
      assertEquals(_path("LookAndFeel"), ip.getVariable("$USER_MAGIC_FOLDER_9$"));
   }

   @Test
   public void readsFoldersFromExistingPreferencesAndIgnoresBadLines() throws Exception {
      m_AppDataDir.mkdirs();
      // The middle line has no '=', and the last has spaces around it; the expected values show
      // the first is skipped and the second is trimmed to "/data/ana".
      Files.write(new File(m_AppDataDir, "IN Cell Analyzer Preferences.ini").toPath(),
            Arrays.asList("AcquisitionProtocols=/data/acq", "not a setting", "AnalysisProtocols = /data/ana"));

      InstallerProxy ip = _install("IN Cell Analyzer");

      assertEquals("/data/ana", ip.getVariable("$USER_MAGIC_FOLDER_4$"));
      assertEquals("/data/acq", ip.getVariable("$USER_MAGIC_FOLDER_5$"));
   }

   @Test
   public void writesNoPreferencesForCellDive() throws Exception {
      _install("Cell DIVE");

      // Checking that no Desktop folder exists shows that nothing at all was created, not just
      // that the ini file is absent.
      assertFalse(new File(m_Temp.getRoot(), "Desktop").exists());
   }

   @Test
   public void warnsBeforeWritingPreferencesWhileAcquisitionPortIsHeld() throws Exception {
      // Holding this port makes install find it in use, so it shows a warning that throws here; if
      // another process already holds the port, this constructor throws and the test errors.
      ServerSocket held = new ServerSocket(51684);
      try {
         _install("IN Cell Analyzer");
         fail("expected the warning dialog");
      } catch (HeadlessException e) {
         // The warning must come before any preference file or folder is written.
         assertFalse(new File(m_Temp.getRoot(), "Desktop").exists());
      } finally {
         // Closed in finally so the port is freed even when fail or the assertion throws.
         held.close();
      }
   }

   @Test
   public void copiesFileLargerThanItsBuffer() throws Exception {
      // 150000 bytes forces the copy through several buffer fills; the fixed seed 7 makes the
      // content the same on every run.
      byte[] content = new byte[150000];
      new Random(7).nextBytes(content);
      File from = m_Temp.newFile("from.bin");
      // Not created beforehand, so _copyFile must create the target itself.
      File to = new File(m_Temp.getRoot(), "to.bin");
      Files.write(from.toPath(), content);

      CheckApplicationPreferences._copyFile(from, to);

      assertArrayEquals(content, Files.readAllBytes(to.toPath()));
   }
}
