/*
 * Collects the operating system's certificates that have a private key into a map. Each map key is
 * the key-store type, a '|' and the alias. Every call reads the JVM default key store first. It
 * then reads the Windows store on Windows, or on macOS the Apple keychain plus one SunPKCS11
 * provider for each library listed in a file under the user's home. On any other system it tries
 * both the Windows and Apple stores. PIN-protected stores open through a Swing password dialog.
 * Passing an alias narrows each store to that one entry and also loads its private key.
 */
package com.rensatec.cc.lss.utils;

import com.rensatec.cc.lss.utils.signature.RelecCertificate;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class CertificateService {
	private static final Logger logger = Logger.getLogger(CertificateService.class.getName());

	/**
	 * Reads every repository narrowed to the alias after the '|', then picks the entry whose key
	 * equals the full argument. For example, "Windows-MY|key1" searches for alias "key1"
	 * everywhere and returns only the Windows-MY entry, or null if that store has no such key
	 * entry.
	 */
	public static RelecCertificate getCertificateFromSORepositories(String typeAndAlias) {
		Map<String, RelecCertificate> certificates = getCertificatesFromSORepositories(typeAndAlias);
		return certificates.get(typeAndAlias);
	}

	/**
	 * A null alias lists every key entry of every store and loads no private keys.
	 */
	public static Map<String, RelecCertificate> getCertificatesFromSORepositories() {
		return getCertificatesFromSORepositories(null);
	}

	public static Map<String, RelecCertificate> getCertificatesFromSORepositories(String typeAndAlias) {
		String alias = null;
		if (typeAndAlias != null) {
			// With no '|', indexOf gives -1, so the whole string becomes the alias.
			alias = typeAndAlias.substring(typeAndAlias.indexOf('|') + 1); //retorna el alias del certificado
		}

		Map<String, RelecCertificate> certificates = new HashMap<String, RelecCertificate>();

		// The null type is resolved to the default key-store type inside the reader, and that
		// resolved name becomes the key prefix.
		certificates.putAll(getCertificatesFromRepository(null, (String) null, alias));

		String osNombre = System.getProperty("os.name");
		if (osNombre.contains("Windows")) {
			certificates.putAll(getCertificatesFromRepository("Windows-MY", "SunMSCAPI", alias));
		} else if (osNombre.contains("Mac")) {
			certificates.putAll(getCertificatesFromRepository("KEYCHAINSTORE", "Apple", alias));

			int pNumber = 1;
			for (String providerLibrary : getMacOSLibrariesPaths()) {
				// Each library gets its own provider name, OpenSC1, OpenSC2 and so on, in file
				// order.
				String providerConfig = "name = " + "OpenSC" + pNumber + "\n" + "library = " + providerLibrary + "\n";
				logger.info("Buscando con providerConfig:\n" + providerConfig);

				try {
					// The leading "--" makes SunPKCS11 read the argument as inline configuration
					// instead of a file path. Catching Throwable keeps one missing or broken
					// library from stopping the rest.
					Provider pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + providerConfig);
					Security.addProvider(pkcs11Provider);
					// Entries with an equal key replace earlier ones, so two libraries exposing
					// the same alias keep only the one read last.
					certificates.putAll(getCertificatesFromRepository("PKCS11", pkcs11Provider, alias));
				} catch (Throwable e) {
					logger.severe("Error al leer certificados. \n" + ExceptionUtils.getStackTrace(e));
				}

				pNumber++;
			}

		} else {
			logger.info("No se detectÃ³ el SO.");
			// Both stores are attempted. A store that cannot be opened is logged by the reader and
			// adds nothing.
			certificates.putAll(getCertificatesFromRepository("Windows-MY", "SunMSCAPI", alias));
			certificates.putAll(getCertificatesFromRepository("KEYCHAINSTORE", "Apple", alias));
		}

		return certificates;
	}

	private static Map<String, RelecCertificate> getCertificatesFromRepository(String type, Provider provider, String alias) {
		return getCertificatesFromRepository(type, null, provider, alias);
	}

	private static Map<String, RelecCertificate> getCertificatesFromRepository(String type, String provider, String alias) {
		return getCertificatesFromRepository(type, provider, null, alias);
	}

	/**
	 * Opens the store through KeyStore.Builder so the provider asks for the PIN via
	 * PinInputHandler, with msg shown above the prompt. It returns null on cancel or a locked
	 * token. On an incorrect PIN it calls itself again with a warning, repeating until success,
	 * cancel, lock or another error, which is rethrown.
	 */
	private static KeyStore loadKeyStore(String type, Provider provider, String msg) throws KeyStoreException {
		KeyStore.CallbackHandlerProtection cbhp = new KeyStore.CallbackHandlerProtection(
				(new CertificateService()).new PinInputHandler(msg));
		KeyStore.Builder builder = KeyStore.Builder.newInstance(type, provider, cbhp);
		try {
			return builder.getKeyStore(); // si pasa esta linea el PIN es correcto.
		} catch (KeyStoreException e) {
			Throwable cause;
			// Walks to the innermost cause, whose message holds either the PKCS#11 error code or
			// the cancel marker thrown by PinInputHandler.
			for (cause = e; cause.getCause() != null; cause = cause.getCause()) {
			}
			switch (cause.getMessage()) {
			case "PIN_INPUT_CANCELED":
				logger.severe("Ingreso de pin cancelado.");
				return null;
			case "CKR_PIN_LOCKED":
				logger.severe("Dispositivo bloqueado.");
				JPanel panel = new JPanel();
				JLabel label = new JLabel("El dispositivo se encuentra bloqueado. Contacte con el proveedor del dispositivo para desbloquearlo.");
				panel.add(label);
				String[] options = {"Aceptar"};
				JOptionPane.showOptionDialog(null, panel, "Dispositivo bloqueado", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
				return null;
			case "CKR_PIN_INCORRECT":
				logger.severe("Ingreso de pin incorrecto.");
				return loadKeyStore(type, provider, "La clave ingresada es incorrecta. Ingresar reiteradamente una clave incorrecta puede resultar en el bloqueo de su dispositivo.");
			}
			throw e;
		}
	}

	/**
	 * Reads one store into a map keyed by type|alias, keeping only key entries. Any exception is
	 * logged and the entries gathered so far are returned, so a failing store yields an empty or
	 * partial map instead of an error.
	 */
	private static Map<String, RelecCertificate> getCertificatesFromRepository(String type, String providerName,
			Provider provider, String alias) {
		Map<String, RelecCertificate> certificates = new HashMap<String, RelecCertificate>();

		try {
			// With an alias the caller intends to sign, so the private key is read too; when
			// listing all entries pk stays null.
			boolean forSigning = (alias != null);
			KeyStore ks = null;

			if (provider == null) {

				if (type == null) {
					type = KeyStore.getDefaultType();
				}

				if (providerName == null) {
					ks = KeyStore.getInstance(type);
				} else {
					ks = KeyStore.getInstance(type, providerName);
				}
				// Loaded with no stream and no password, so a file-based type starts empty.
				ks.load(null, null);
			} else {
				logger.info("Se utiliza el provider " + provider);
				ks = loadKeyStore(type, provider, null);
			}

			// Null here means the PIN dialog was cancelled or the device is locked.
			if (ks != null) {
				logger.info("Repositorio leÃ­do: " + type + "|" + (provider == null ? providerName : provider));

				List<String> aliases;
				if (alias == null) {
					aliases = Collections.list(ks.aliases());
				} else {
					aliases = new ArrayList<String>();
					aliases.add(alias);
				}

				for (String certAlias : aliases) {

					if (ks.isKeyEntry(certAlias)) {
						logger.info("Leyendo certificado con alias: " + certAlias);
						RelecCertificate certificate = new RelecCertificate();
						certificate.setKeyStoreType(type);
						certificate.setProviderName(provider == null ? providerName : provider.getName());
						certificate.setProvider(provider);
						certificate.setCrt((X509Certificate) ks.getCertificate(certAlias));
						// Stores the certificate's own signature algorithm name, for example
						// SHA256withRSA.
						certificate.setHashAlgorithm(certificate.getCrt().getSigAlgName());
						if (forSigning) {
							certificate.setPk((PrivateKey) ks.getKey(certAlias, null));
						}

						certificate.setTypeAndAlias(type + "|" + certAlias);

						certificates.put(certificate.getTypeAndAlias(), certificate);
					}
				}
				logger.info("Se leyeron " + certificates.size() + " certificados de: " + type + "|"
						+ (provider == null ? providerName : provider));
			}
		} catch (Exception e) {
			logger.severe("Error al leer certificados de: " + type + "|"
					+ (provider == null ? providerName : provider) + " \n" + ExceptionUtils.getStackTrace(e));
		}

		return certificates;
	}

	/**
	 * Returns the PKCS#11 library paths, one per line of a text file. If the file is missing, it
	 * is created with two default paths. If reading or writing fails, those same two defaults are
	 * returned. Blank lines also come back as entries, and each one fails separately in the
	 * caller's loop.
	 */
	private static String[] getMacOSLibrariesPaths() {
		String[] providerLibraries = {};
		try {
			String configFolder = System.getProperty("user.home") + "/Servicio de Firma Local/";
			String configFileName = "Bibliotecas PKCS11.txt";

			File configFile = new File(configFolder + configFileName);

			if (!configFile.exists()) {
				logger.info("Se crearÃ¡ el archivo de configuraciÃ³n.");
				File configFolderFile = new File(configFolder);
				if (!configFolderFile.exists()) {
					configFolderFile.mkdirs();
				}
				configFile = new File(configFolder + configFileName);

				List<String> lines = Arrays.asList("/Applications/CryptoID Tools.app/Contents/MacOS/libcryptoide_pkcs11.dylib", "/Library/Frameworks/eToken.framework/Versions/Current/libeToken.dylib");
				Files.write(configFile.toPath(), lines, StandardCharsets.UTF_8);
			}

			providerLibraries = Files.readAllLines(configFile.toPath()).toArray(providerLibraries);

			logger.info("Se utilizarÃ¡n las bibliotecas:\n" + String.join(", ", providerLibraries));
		} catch (Exception e) {
			logger.severe("No se pudo utilizar el archivo de configuraciÃ³n de bibliotecas. \n"
					+ ExceptionUtils.getStackTrace(e));
			providerLibraries = new String[] { "/Applications/CryptoID Tools.app/Contents/MacOS/libcryptoide_pkcs11.dylib",
					"/Library/Frameworks/eToken.framework/Versions/Current/libeToken.dylib" };
		}
		return providerLibraries;
	}

	/**
	 * Shows a modal PIN dialog for each PasswordCallback and ignores other callback kinds.
	 */
	public class PinInputHandler implements CallbackHandler {
		private String msg = null;

		public PinInputHandler(String msg) {
			this.msg = msg;
		}

		@Override
		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
			for (Callback cb : callbacks) {
				if (cb instanceof PasswordCallback) {
					PasswordCallback pcb = (PasswordCallback) cb;
					JPanel panel = new JPanel();
					panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
					panel.add(new JLabel(" "));
					if (msg != null) {
						JLabel text = new JLabel(msg);
						panel.add(text);
						panel.add(new JLabel(" "));
					}
					JLabel label = new JLabel("Ingrese la clave del repositorio de certificados:");
					panel.add(label);
					panel.add(new JLabel(" "));
					JPasswordField pass = new JPasswordField(16);
					pass.setMaximumSize(new Dimension(300, pass.getMinimumSize().height));
					panel.add(pass);

					String[] options = { "Cancelar", "Aceptar" };
					int option = JOptionPane.showOptionDialog(null, panel, "Servicio de Firma",
							JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[1]);

					// Index 1 is "Aceptar". "Cancelar" gives 0 and closing the window gives -1,
					// and both raise the marker that loadKeyStore treats as a cancel.
					if (option != 1) {
						throw new IOException("PIN_INPUT_CANCELED");
					}
					pcb.setPassword(pass.getPassword());
				}
			}
		}
	}
}
