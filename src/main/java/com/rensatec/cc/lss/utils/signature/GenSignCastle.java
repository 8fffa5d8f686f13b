/*
 * Registers one BouncyCastle provider instance per JVM, replacing any provider already installed
 * under its name; synchronization ensures concurrent first calls create only one.
 */
package com.rensatec.cc.lss.utils.signature;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class GenSignCastle {

	static BouncyCastleProvider bcProvider = null;

	private GenSignCastle() {

	}

	public synchronized static void generateBouncyProvider() {

		if (bcProvider == null) {
			bcProvider = new BouncyCastleProvider();

			String name = bcProvider.getName();

			Security.removeProvider(name);
			Security.addProvider(bcProvider);
		}
	}
}
