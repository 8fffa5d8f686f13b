/*
 * Holds one key-store entry found by CertificateService: its certificate, optional private key,
 * store type, provider and type|alias key. getCrtInfo turns the certificate into plain maps.
 */
package com.rensatec.cc.lss.utils.signature;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class RelecCertificate {
	private String typeAndAlias;
	private String providerName;
	private String keyStoreType;
	private String hashAlgorithm;
	private X509Certificate crt;
	private PrivateKey pk;
	private Provider provider;

	public Provider getProvider() {
		return provider;
	}

	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	public String getTypeAndAlias() {
		return typeAndAlias;
	}

	public void setTypeAndAlias(String typeAndAlias) {
		this.typeAndAlias = typeAndAlias;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public X509Certificate getCrt() {
		return crt;
	}

	public void setCrt(X509Certificate crt) {
		this.crt = crt;
	}

	public PrivateKey getPk() {
		return pk;
	}

	public void setPk(PrivateKey pk) {
		this.pk = pk;
	}

	/**
	 * Splits the subject and issuer names at commas and '=' into key/value maps, and adds the
	 * validity dates both as Date and as epoch milliseconds. For example, "CN=Test, O=Org" gives
	 * {CN=Test, O=Org}. A part without '=' maps to an empty string, a value holding a comma or '='
	 * is cut there, and a repeated key such as OU keeps its last value.
	 */
	public Map<String,Object> getCrtInfo() {
		Map<String, Object> data = new HashMap<>();

		Map<String, Object> subject = new HashMap<>();
		for (String attribute : crt.getSubjectDN().toString().split(",")) {
			String[] keyValue = attribute.split("=");
			// Keys are trimmed, values are not.
			subject.put(keyValue[0].trim(), (keyValue.length >= 2) ? (keyValue[1]) : (""));
		}
		data.put("subject", subject);

		Map<String, Object> issuer = new HashMap<>();
		for (String attribute : crt.getIssuerDN().toString().split(",")) {
			String[] keyValue = attribute.split("=");
			issuer.put(keyValue[0].trim(), (keyValue.length >= 2) ? (keyValue[1]) : (""));
		}
		data.put("issuer", issuer);

		data.put("validFrom", crt.getNotBefore());
		data.put("validFromMills", crt.getNotBefore().getTime());
		data.put("validTo", crt.getNotAfter());
		data.put("validToMills", crt.getNotAfter().getTime());

		return data;
	}
}
