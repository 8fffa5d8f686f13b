/*
 * Builds a one-page PDF in memory, reloads it and signs it incrementally with DocumentSigner,
 * using the Windows-MY certificate that SIGN reads. It then reloads the signed bytes and checks
 * that the embedded detached CMS verifies over the bytes named by the signature's byte range. The
 * document is saved and loaded again so that saveIncremental can append the signature to existing
 * bytes.
 */
package com.rensatec.cc.lss.utils.signature;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.junit.jupiter.api.Test;

import com.rensatec.cc.lss.CmsAssert;
import com.rensatec.cc.lss.utils.CertificateService;

/**
 * DocumentSigner as PDFBox's signing backend, with the certificate that SIGN reads.
 */
class DocumentSignerTest {

	@Test
	void signsAPdfOverItsByteRange() throws Exception {
		RelecCertificate certificate = CertificateService.getCertificateFromSORepositories("Windows-MY|" + CmsAssert.ALIAS);

		ByteArrayOutputStream unsigned = new ByteArrayOutputStream();
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			document.save(unsigned);
		}
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		try (PDDocument document = Loader.loadPDF(unsigned.toByteArray())) {
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			signature.setSignDate(Calendar.getInstance());
			document.addSignature(signature, new DocumentSigner(certificate));
			document.saveIncremental(signed);
		}

		byte[] pdf = signed.toByteArray();
		try (PDDocument document = Loader.loadPDF(pdf)) {
			PDSignature signature = document.getLastSignatureDictionary();
			// getContents gives the /Contents bytes with their trailing zero padding, which
			// assertVerifies handles by reading only the first CMS object.
			CmsAssert.assertVerifies(signature.getContents(pdf), signature.getSignedContent(pdf), certificate.getCrt());
		}
	}
}
