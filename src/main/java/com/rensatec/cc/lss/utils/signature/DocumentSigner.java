/*
 * Produces a detached CMS (PKCS#7) signature for PDFBox from a RelecCertificate. The constructor
 * registers the BouncyCastle provider, applies defaults and copies the certificate's key,
 * certificate and provider. It then calls build() to make the ContentSigner and certificate holder
 * that every later call reuses. sign hashes the content with the signer's digest. signDigest
 * places that digest in a signed messageDigest attribute and emits a SignedData holding only the
 * signer's certificate and no content.
 */
package com.rensatec.cc.lss.utils.signature;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.Store;

public class DocumentSigner implements SignatureInterface {
	private static final Logger logger = Logger.getLogger(DocumentSigner.class.getName());
	public static final String PROVIDER_BC = "BC";
	public static final String KEYSTORE_TYPE_PKCS12 = "PKCS12";
	public static final String HASH_ALGORITHM_SHA256 = "SHA256withRSA";
	private ContentSigner signer;
	private X509CertificateHolder certificateHolder;
	private PrivateKey privateKey;
	private X509Certificate crt;
	private Provider provider;
	private String certificateTypeAndAlias;
	private String providerName;
	private String keyStoreType;
	private String hashAlgorithm;

	/**
	 * Called while every field is still null, so it sets providerName to BC, keyStoreType to
	 * PKCS12 and hashAlgorithm to SHA256withRSA. The constructor then overwrites the first two
	 * from the certificate but not hashAlgorithm, so signing starts from SHA256withRSA.
	 */
	private void init(String provider, String keyStoreType, String hashAlgorithm) {
		if(provider == null || provider.isEmpty()) {
			providerName = PROVIDER_BC;
		}
		if(keyStoreType == null || keyStoreType.isEmpty()) {
			this.keyStoreType = KEYSTORE_TYPE_PKCS12;
		}
		if(hashAlgorithm == null || hashAlgorithm.isEmpty()) {
			this.hashAlgorithm = HASH_ALGORITHM_SHA256;
		}
	}

	/**
	 * Tries four signers in order. First, the provider object, or without one the provider name,
	 * with hashAlgorithm. Next, the provider name with SHA256withRSA. Then BC with hashAlgorithm,
	 * and finally BC with SHA256withRSA. Only a failure of the last attempt escapes to the
	 * constructor.
	 */
	private void build() throws OperatorCreationException, CertificateEncodingException, IOException {
		logger.info("ProviderName: " + getProviderName());
		logger.info("Provider: " + getProvider());
		logger.info("HashAlgorithm: " + getHashAlgorithm());

		try {
			if(getProvider() != null) {
				logger.info("Intentando firmar con " + getProvider() + " y " + getHashAlgorithm() + ".");
				signer = new JcaContentSignerBuilder(getHashAlgorithm()).setProvider(getProvider()).build(privateKey);
			} else {
				logger.info("Intentando firmar con " + getProviderName() + " y " + getHashAlgorithm() + ".");
				signer = new JcaContentSignerBuilder(getHashAlgorithm()).setProvider(getProviderName()).build(privateKey);
			}
		} catch(OperatorCreationException e) {
			logger.severe("No se pudo firmar en el primer intento. \n" + ExceptionUtils.getStackTrace(e));
			try {
				logger.info("Intentando firmar con " + getProviderName() + " y " + HASH_ALGORITHM_SHA256 + ".");
				signer = new JcaContentSignerBuilder(HASH_ALGORITHM_SHA256).setProvider(getProviderName()).build(privateKey);
			} catch (OperatorCreationException e2) {
				try {
					logger.info("Intentando firmar con " + PROVIDER_BC + " y " + getHashAlgorithm() + ".");
					signer = new JcaContentSignerBuilder(getHashAlgorithm()).setProvider(PROVIDER_BC).build(privateKey);
				} catch (OperatorCreationException e3) {
					logger.info("Intentando firmar con " + PROVIDER_BC + " y " + HASH_ALGORITHM_SHA256 + ".");
					signer = new JcaContentSignerBuilder(HASH_ALGORITHM_SHA256).setProvider(PROVIDER_BC).build(privateKey);
				}
			}
		}

		// The signer info needs the certificate in BouncyCastle's holder form, built from its DER
		// encoding.
		certificateHolder = new X509CertificateHolder(crt.getEncoded());
	}

	public Provider getProvider() {
		return provider;
	}

	private String getProviderName() {
		return providerName;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	private String getKeyStoreType() {
		return keyStoreType;
	}

	public String getCertificateTypeAndAlias() {
		return certificateTypeAndAlias;
	}

	public DocumentSigner(RelecCertificate certificate) throws CertificateEncodingException,
			OperatorCreationException, IOException {

		// BC must be registered first because the fallback signers and sign's MessageDigest ask
		// for it by name.
		GenSignCastle.generateBouncyProvider();
		init(getProviderName(), getKeyStoreType(), getHashAlgorithm());

		certificateTypeAndAlias = certificate.getTypeAndAlias();
		providerName = certificate.getProviderName();
		provider =  certificate.getProvider();
		keyStoreType = certificate.getKeyStoreType();
		privateKey = certificate.getPk();
		crt = certificate.getCrt();
		build();
	}

	/**
	 * Hashes with the digest of the signing algorithm (SHA-256 for SHA256withRSA), the one the
	 * SignerInfo declares, from BC, which the constructor registered.
	 */
	public byte[] sign(byte[] content) throws IOException, NoSuchAlgorithmException, NoSuchProviderException {
		MessageDigest md = MessageDigest.getInstance(
				new DefaultDigestAlgorithmIdentifierFinder().find(signer.getAlgorithmIdentifier()).getAlgorithm().getId(), PROVIDER_BC);
		byte[] digest = md.digest(content);

		return signDigest(digest);
	}

	/**
	 * Reads the whole stream into memory; PDFBox passes the signed byte ranges of the PDF here.
	 * Digest lookup errors become an unchecked exception, since this interface method declares
	 * only IOException.
	 */
	@Override
	public byte[] sign(InputStream content) throws IOException {
		byte[] contentBytes = IOUtils.toByteArray(content);
		try {
			return this.sign(contentBytes);
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			String message = "Error while creating pkcs7 signature.";
			System.err.println(message);
			logger.severe(ExceptionUtils.getStackTrace(e));
			e.printStackTrace();
			throw new RuntimeException("Problem while preparing signature");
		}
	}

	/**
	 * Expects already computed digest bytes, not the document itself.
	 */
	public byte[] signDigest(InputStream digest) throws IOException {
		byte[] digestBytes = IOUtils.toByteArray(digest);
		return this.signDigest(digestBytes);
	}

	/**
	 * The digest must come from the algorithm the signer declares, because it goes unchanged into
	 * the signed messageDigest attribute. Any failure is logged and rethrown unchecked.
	 */
	public byte[] signDigest(byte[] digest) {
		try {
			logger.info("--------");
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			logger.info("[" + Calendar.getInstance().getTimeInMillis() + "] SigAlg:");
			logger.info(crt.getSigAlgName());

			// generate receives absent content, so the real digest has to be supplied here. The
			// default table generator adds its own messageDigest only when the table lacks one.
			Attribute attr = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest)));
			ASN1EncodableVector attributes = new ASN1EncodableVector();
			attributes.add(attr);

			logger.info("[" + Calendar.getInstance().getTimeInMillis() + "] Creating builder...");
			SignerInfoGeneratorBuilder builder = new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider())
					.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)));

			logger.info("[" + Calendar.getInstance().getTimeInMillis() + "] Building...");
			gen.addSignerInfoGenerator(builder.build(signer, certificateHolder));

			// Only the signer's certificate is embedded, with no chain.
			Store<?> certs = new JcaCertStore(Arrays.asList(crt));
			gen.addCertificates(certs);

			logger.info("[" + Calendar.getInstance().getTimeInMillis() + "] Signing...");
			// Passing false keeps the content out, which makes the signature detached as PDF
			// signatures require.
			CMSSignedData signedData = gen.generate(new CMSAbsentContent(), false);
			logger.info("[" + Calendar.getInstance().getTimeInMillis() + "] Done");

			return signedData.getEncoded();
		} catch (Exception e) {
			logger.severe("Error while creating signature \n" + ExceptionUtils.getStackTrace(e));
			e.printStackTrace();
			throw new RuntimeException("Problem while preparing signature");
		}
	}
}
