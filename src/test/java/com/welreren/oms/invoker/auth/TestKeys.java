package com.welreren.oms.invoker.auth;

import java.io.File;

/**
 * A server key pair for 127.0.0.1 (server.p12) and a trust store holding its certificate
 * (trust.p12), both PKCS12 with the password "secret", made by the JDK's keytool.
 */
public class TestKeys {
  public static final String PASSWORD = "secret";

  private static void keytool(String... aArguments) throws Exception {
    String[] command = new String[aArguments.length + 1];
    command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    System.arraycopy(aArguments, 0, command, 1, aArguments.length);
    Process process = new ProcessBuilder(command).inheritIO().start();
    if (process.waitFor() != 0) {
      throw new IllegalStateException("keytool failed");
    }
  }

  /** Makes server.p12 and trust.p12 in aFolder. */
  public static void make(File aFolder) throws Exception {
    File keys = new File(aFolder, "server.p12");
    File certificate = new File(aFolder, "server.cer");
    keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
        "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    keytool("-exportcert", "-alias", "server", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-file", certificate.getPath());
    keytool("-importcert", "-noprompt", "-alias", "server", "-file", certificate.getPath(), "-keystore",
        new File(aFolder, "trust.p12").getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
  }
}
