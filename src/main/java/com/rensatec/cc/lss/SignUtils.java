package com.rensatec.cc.lss;

import com.rensatec.cc.lss.utils.signature.DocumentSigner;
import com.rensatec.cc.lss.utils.signature.RelecCertificate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.Calendar;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Holds a single signer and the timing totals as static state shared across all requests.
 */
public class SignUtils {

	private static final Logger logger = Logger.getLogger(SignUtils.class.getName());

	// Variables para comprobar el promedio del tiempo de firmado
	private static long signProcessTimeSum = 0;
	private static int signProcessQuantity = 0;

	private static DocumentSigner signer;

	public static long getSignProcessAvgMillis() {
		// Whole milliseconds over successful signatures, and 0 before the first one. For example,
		// 10, 20 and 31 ms give 61 / 3 = 20.
		return (signProcessQuantity == 0 ? 0 : signProcessTimeSum / signProcessQuantity);
	}

	/**
	 * Establece el certificado del firmador. Solo se crea un nuevo firmador si
	 * cambia el certificado.
	 */
	public static void initSigner(RelecCertificate certificate) throws CertificateEncodingException,
			OperatorCreationException, IOException {
		// The signer is reused while the type-and-alias matches.
		if (signer == null || !signer.getCertificateTypeAndAlias().equals(certificate.getTypeAndAlias()))
			signer = new DocumentSigner(certificate);
	}

	/**
	 * Firma el hash ingresado y lo retorna en Base64.
	 */
	public static String signHash(String contentDigestB64) {
		// Only signDigest is timed. Invalid Base64 throws before timing, and every failure is
		// logged and rethrown, and drops the signer so the next initSigner builds a new one.
		try {
			// Se decodifica el digest en Base64
			byte[] decodedDigest = Base64.getDecoder().decode(contentDigestB64.getBytes());

			// Se inicia la captura del tiempo de firmado
			long start = Calendar.getInstance().getTimeInMillis();

			// Finalmente se firma el hash
			byte[] signedHash = signer.signDigest(decodedDigest);

			// Se acumula la sumatoria de tiempos
			signProcessTimeSum += Calendar.getInstance().getTimeInMillis() - start;

			// Se aumenta la cantidad de procesos
			signProcessQuantity++;

			return new String(Base64.getEncoder().encode(signedHash), StandardCharsets.US_ASCII);
		} catch (Exception e) {
			logger.warning("No se pudo firmar el hash \n" + ExceptionUtils.getStackTrace(e));
			signer = null;

			throw e;
		}
	}

}
