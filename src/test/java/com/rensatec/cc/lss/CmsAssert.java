package com.rensatec.cc.lss;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * Checks detached CMS signatures with Bouncy Castle's verifier.
 */
public class CmsAssert {

	public static final String ALIAS = "firma1";

	/**
	 * The certificate of the stand-in Windows-MY store.
	 */
	public static X509Certificate storeCertificate() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream file = new FileInputStream(System.getProperty("stubs.windowsMy.file"))) {
			store.load(file, System.getProperty("stubs.windowsMy.password").toCharArray());
		}
		return (X509Certificate) store.getCertificate(ALIAS);
	}

	/**
	 * Reads the first object of signature, so the zero padding of a PDF's /Contents is left aside.
	 */
	public static void assertVerifies(byte[] signature, byte[] content, X509Certificate certificate) throws Exception {
		CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(content), new ByteArrayInputStream(signature));
		SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
	}
}
