/*
 * Stand-in for the Windows certificate store, which these machines lack: a JCA provider named
 * "SunMSCAPI" serving KeyStore type "Windows-MY" from a PKCS#12 file. The file's path and password
 * come from the system properties stubs.windowsMy.file and stubs.windowsMy.password. It has no
 * Signature service. It is registered by stubs/windows-my.security.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class WindowsMyProvider extends Provider {

	public WindowsMyProvider() {
		super("SunMSCAPI", "1.0", "Stand-in for the Windows-MY certificate store");
		put("KeyStore.Windows-MY", WindowsMyKeyStore.class.getName());
	}

	public static class WindowsMyKeyStore extends KeyStoreSpi {
		private KeyStore store;

		/**
		 * Like the real store, opens on load(null, null).
		 */
		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException {
			// Always reads the file named by the system properties and ignores both arguments,
			// while the real Windows-MY store reads the Windows certificate store and loads no
			// file.
			try (InputStream file = new FileInputStream(System.getProperty("stubs.windowsMy.file"))) {
				store = KeyStore.getInstance("PKCS12");
				store.load(file, System.getProperty("stubs.windowsMy.password").toCharArray());
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		/**
		 * The real store asks for no password here.
		 */
		@Override
		public Key engineGetKey(String alias, char[] password) {
			return call(() -> store.getKey(alias, System.getProperty("stubs.windowsMy.password").toCharArray()));
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return call(() -> store.getCertificate(alias));
		}

		@Override
		public Enumeration<String> engineAliases() {
			return call(() -> store.aliases());
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return call(() -> store.isKeyEntry(alias));
		}

		private interface StoreCall<T> {
			T call() throws Exception;
		}

		private static <T> T call(StoreCall<T> storeCall) {
			try {
				return storeCall.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		// Members the service never calls.

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			// The real SunMSCAPI Windows-MY store returns chains and answers containsAlias and
			// size, but in this stub every method from here down throws
			// UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int engineSize() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
