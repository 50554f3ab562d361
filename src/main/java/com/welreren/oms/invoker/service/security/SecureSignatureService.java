package com.welreren.oms.invoker.service.security;

import de.welreren.rs.core.util.HashUtil;

import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the parameters of a spooler request with a shared secret: an HMAC over the parameters
 * sorted by name ("name=value" joined by "&amp;"). The receiver computes the same over what it got,
 * less the "signature" parameter, and compares.
 */
public class SecureSignatureService {
  private String algorithm = "HmacSHA256";
  private String secret;

  /**
   * The signature of one set of parameters.
   */
  public static class Token {
    private final String algorithm;
    private final String signature;

    Token(String aAlgorithm, String aSignature) {
      algorithm = aAlgorithm;
      signature = aSignature;
    }

    /**
     * The signature prefixed by its algorithm, e.g. "HmacSHA256:1f0c...".
     */
    public String getSignatureWithHeader() {
      return algorithm + ":" + signature;
    }
  }

  public Token getToken(Map<String, String> aParameters) throws Exception {
    if (secret == null) {
      throw new IllegalStateException("no secret set for the signature service");
    }
    StringBuilder data = new StringBuilder();
    for (Map.Entry<String, String> entry : new TreeMap<String, String>(aParameters).entrySet()) {
      data.append(data.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
    }
    Mac mac = Mac.getInstance(algorithm);
    mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), algorithm));
    return new Token(algorithm, HashUtil.hex(mac.doFinal(data.toString().getBytes("UTF-8"))));
  }

  public void setSecret(String aSecret) {
    secret = aSecret;
  }

  public void setAlgorithm(String aAlgorithm) {
    algorithm = aAlgorithm;
  }
}
