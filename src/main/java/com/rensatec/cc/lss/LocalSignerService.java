package com.rensatec.cc.lss;

import com.rensatec.cc.lss.utils.CertificateService;
import com.rensatec.cc.lss.utils.signature.RelecCertificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;

/*
 * Este servicio local recibe los mensajes por StdIn (System.in) y envía el resultado por StdOut (System.out).
 * ES IMPORTANTE NO ESCRIBIR NADA MÁS EN STDOUT (SYSTEM.OUT) YA QUE SERÁ INTERPRETADO COMO MENSAJE.
 */
public class LocalSignerService {

	private static final Logger logger = Logger.getLogger(LocalSignerService.class.getName());

	public static final String VERSION = "1.1.1";

	/**
	 * Set from the reader and worker threads and polled by the main loop.
	 */
	private static final AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * Counts messages being processed, so the inactivity check does not end the process during a
	 * long signing run.
	 */
	private static volatile int workingTasks = 0;
	private static volatile long lastActivityTime;
	// Tiempo de inactividad en milisegundos hasta ser cerrado (5 minutos)
	private static final long inactivityTimeBeforeClose = 300 * 1000;
	/**
	 * Kept between SIGN requests and looked up again only when the requested type-and-alias
	 * differs or the last SIGN with it failed.
	 */
	private static RelecCertificate signingCertificate;

	static {
		// Configuración del logging
		try {
			// Only a FileHandler is configured, so no log line reaches stdout and gets read as a
			// message. A single log file is capped at 50000 bytes.
			String initialString = ".level=ALL\r\n" + "confLogger.level=ALL\r\n"
					+ "java.util.logging.FileHandler.pattern=%h/Servicio de Firma Local/lss.log\r\n"
					+ "java.util.logging.FileHandler.limit = 50000\r\n" + "java.util.logging.FileHandler.count = 1\r\n"
					+ "java.util.logging.FileHandler.formatter = java.util.logging.SimpleFormatter\r\n"
					+ "handlers=java.util.logging.FileHandler";
			// The FileHandler does not create the log folder itself.
			new File(System.getProperty("user.home"), "Servicio de Firma Local").mkdirs();
			InputStream targetStream = new ByteArrayInputStream(initialString.getBytes());
			LogManager.getLogManager().readConfiguration(targetStream);
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Procesa el mensaje.
	 */
	public static void processMessage(String message) throws IOException {

		// Se decodifica el mensaje recibido
		JSONObject data = new JSONObject(message);
		// A body that is not JSON throws before this point, so no reply is sent and the caller
		// only logs the error.
		JSONObject result = new JSONObject();

		LSSAction action;
		try {
			// A missing key, a non-string value or an unknown name all fall to INVALID. The name
			// is matched case-insensitively.
			String actionString = (String) data.get("action");

			action = LSSAction.valueOf(actionString.toUpperCase());
		} catch (Exception e) {
			action = LSSAction.INVALID;
		}

		logger.info("ACTION: " + action);

		// Every reply echoes the resolved action and starts as a success. The branches below set
		// success to false on errors.
		result.put("action", action.name());
		result.put("success", true);

		// customData is copied unchanged so the client can match replies and notifications to its
		// request.
		if (data.has("customData"))
			result.put("customData", data.get("customData"));

		switch (action) {
		case STOP:
			// Only raises the flag. The main loop ends the process on its next one-second poll.
			stopApplication();
			result.put("message", "Aplicaci\u00c3\u00b3n detenida.");

			break;
		case VERSION:
			result.put("version", VERSION);

			break;
		case SIGNAVG:
			result.put("avg", SignUtils.getSignProcessAvgMillis());

			break;
		case REPOSITORY:
			Map<String, RelecCertificate> certificates = CertificateService.getCertificatesFromSORepositories();
			Map<String, Object> crtData = new HashMap<>();

			for (String key : certificates.keySet())
				crtData.put(key, certificates.get(key).getCrtInfo());

			result.put("certificates", crtData);

			break;
		case SIGN:
			logger.info("Inicia proceso de firmado...");

			Collection<Map<String, Object>> signRequests = new ArrayList<>();

			// Se toma el alias del certificado
			String typeAndAlias = (String) data.get("certificateAlias");
			// Se obtiene el certificado
			if (signingCertificate == null || !signingCertificate.getTypeAndAlias().equals(typeAndAlias)) {
				logger.info("Se buscar\u00c3\u00a1 el certificado para la firma.");
				// The lookup may return null, which also clears the cache, so the next request
				// searches again.
				signingCertificate = CertificateService.getCertificateFromSORepositories(typeAndAlias);
			}
			// Si el certificado se encontró...
			if (signingCertificate != null) {
				try {
					// Se inicia el firmador con el certificado ingresado
					SignUtils.initSigner(signingCertificate);

					// Any exception in this block, including a missing or malformed signRequests,
					// is answered with the same key error below.
					JSONArray requestsData = (JSONArray) data.get("signRequests");

					for (Object obj : requestsData.toList())
						signRequests.add((Map<String, Object>) obj);

					// Arreglo de resultados
					JSONArray results = new JSONArray();

					logger.info("Firmando hashes...");
					// One NOTIFY_SIGN message is sent per signed hash, before the final reply. The
					// same object is reused, so only hashCustomData changes between notifications.
					JSONObject signedHashSignal = new JSONObject();
					signedHashSignal.put("action", "NOTIFY_SIGN");
					signedHashSignal.put("success", true);
					if (data.has("customData"))
						signedHashSignal.put("customData", data.get("customData"));

					// Se firman cada uno de los hashes
					for (Map<String, Object> signRequest : signRequests) {
						String contentDigestB64 = (String) signRequest.get("contentDigestB64");
						Object hashCustomData = signRequest.get("hashCustomData");

						// Se firma el hash
						String encodedSignatureB64 = SignUtils.signHash(contentDigestB64);

						JSONObject r = new JSONObject();

						r.put("hashCustomData", hashCustomData);
						r.put("encodedSignatureB64", encodedSignatureB64);

						// Se agrega el resultado y se notifica cada que se firma un hash
						results.put(r);

						signedHashSignal.put("hashCustomData", hashCustomData);
						dispatchMessage(signedHashSignal);
					}

					// Results keep request order, and each one pairs hashCustomData with its
					// signature.
					result.put("encodedSignaturesB64", results);
				} catch (Exception e) {
					// Si ocurre una excepción (por ejemplo, una clave incorrecta) se retorna un error
					signingCertificate = null;
					// Notifications already sent for earlier hashes stand, but this reply carries
					// only the error and no signatures.
					logger.warning("No se pudo utilizar el certificado. La clave del repositorio puede ser incorrecta: "
							+ typeAndAlias + " \n" + ExceptionUtils.getStackTrace(e));
					result.put("error", "La clave puede ser incorrecta.");
					result.put("success", false);
				}
			} else {
				// Si no existe el certificado, se retorna un error
				logger.warning("No se encontr\u00c3\u00b3 el certificado solicitado: " + typeAndAlias);
				result.put("error", "No se encontr\u00c3\u00b3 el certificado");
				result.put("success", false);
			}

			break;
		case PING:
			result.put("message", "PONG");

			break;
		case INVALID:
			result.put("message", "Acci\u00c3\u00b3n no especificada.");
			result.put("success", false);

			break;
		}
		logger.info("Enviando mensaje: " + result);
		dispatchMessage(result);
	}

	/**
	 * The process ends on STOP, a zero-length message, end of stdin, a read error, an interrupt,
	 * or 5 minutes idle with no task running.
	 */
	public static void main(String[] args) throws Exception {
		/*
		 * Imprime el encabezado en el log
		 */
		printStart();

		/*
		 * Imprime info en el log sobre el entorno de ejecución
		 */
		printRuntimeInfo();

		/*
		 * Se muestra en el log todos los parámetros de entrada
		 */
		for (int i = 0; i < args.length; i++)
			logger.info("Parameter " + (i + 1) + ": " + args[i]);

		/*
		 * Se inicia la lectura de mensajes desde stdin
		 */
		LocalSignerService app = new LocalSignerService();
		ConnectableObservable<String> obs = app.getObservable();

		// Se suscribe el observador
		obs.observeOn(Schedulers.computation()).subscribe(new Observer<String>() {
			@Override
			public void onCompleted() {
			}

			// End of stream and errors are handled by the observer added in getObservable.
			@Override
			public void onError(Throwable throwable) {
			}

			@Override
			public void onNext(String s) {
				try {
					// Messages arrive one at a time on the computation scheduler, in the order
					// they were read.
					workingTasks++;
					processMessage(s);
				} catch (Throwable e) {
					logger.severe("Ocurri\u00c3\u00b3 un error al procesar el mensaje. \n" + ExceptionUtils.getStackTrace(e));
				} finally {
					// Idle time counts from the end of the last message, whether it succeeded or
					// failed.
					updateLastActivity();
					workingTasks--;
				}
			}
		});

		// Actualiza el tiempo de actividad
		updateLastActivity();
		// Se conecta el observable
		obs.connect();

		// Polls once a second. An interrupt also ends the process.
		while (applicationIsRunning() && inactivityTimeNotExceeded())
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}

		logger.info("Finaliza el proceso.");
		// Exits even while the reader thread is still blocked on stdin.
		System.exit(0);
	}

	private static boolean applicationIsRunning() {
		return !stopped.get();
	}

	private static void stopApplication() {
		stopped.set(true);
	}

	private static void updateLastActivity() {
		lastActivityTime = Calendar.getInstance().getTimeInMillis();
	}

	private static boolean inactivityTimeNotExceeded() {
		// With no task running and last activity 300000 ms or more ago, this returns false and
		// main exits.
		return (workingTasks > 0 || Calendar.getInstance().getTimeInMillis() - lastActivityTime < inactivityTimeBeforeClose);
	}

	private ConnectableObservable<String> getObservable() {
		// Se crea el observable
		ConnectableObservable<String> observable = Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> subscriber) {
				subscriber.onStart();
				try {
					while (true) {
						logger.info("Esperando mensaje...");
						String message = readMessage(System.in);

						logger.info("Mensaje recibido: " + message);

						// Empty bodies, including the one returned for a zero-length frame, are
						// skipped.
						if (message != null && message.length() != 0)
							subscriber.onNext(message);
					}
				} catch (InterruptedIOException ioe) {
					// A blocked read is logged and then treated as end of input, which stops the
					// application.
					logger.severe("Blocked communication. \n" + ExceptionUtils.getStackTrace(ioe));
				} catch (Exception e) {
					subscriber.onError(e);
				}

				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io()).publish();

		// Se agrega el observer
		observable.subscribe(new Observer<String>() {

			@Override
			public void onCompleted() {
				logger.info("Aplicaci\u00c3\u00b3n cerrada.");

				stopApplication();
			}

			@Override
			public void onError(Throwable e) {
				logger.severe("Error inesperado! \n" + ExceptionUtils.getStackTrace(e));

				stopApplication();
			}

			@Override
			public void onNext(String s) {

			}
		});

		return observable;
	}

	/**
	 * Lee un mensaje desde el System.in
	 */
	private String readMessage(InputStream in) throws IOException {
		// Se lee el largo en los primeros 4 bytes.
		byte[] b = new byte[4];
		// Each frame is a 4-byte length followed by that many bytes of UTF-8 text. A negative
		// length throws, which stops the application through onError.
		in.read(b);
		int size = Utils.getInt(b);
		logger.info(String.format("El tama\u00c3\u00b1o del mensaje es %d.", size));
		if (size < 0)
			throw new IOException("Largo de mensaje invalido: " + size);
		// A zero length is the shutdown signal. The flag is set and an empty string is returned.
		if (size == 0) {
			logger.warning("Se recibi\u00c3\u00b3 un mensaje vac\u00c3\u00ado. Deteniendo aplicaci\u00c3\u00b3n...");
			stopApplication();
		}

		// Se toman los siguientes (size) bytes del stdin donde viene el mensaje
		ByteArrayOutputStream message = new ByteArrayOutputStream(Math.min(size, 8192));
		// Reads at most 8192 bytes per call. The initial capacity is capped so that a large
		// declared size is not allocated up front.
		byte[] buffer = new byte[8192];
		int remaining = size;
		while (remaining > 0) {
			int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
			// If input ends before size bytes arrive, the bytes read so far are returned.
			if (read < 0)
				break;
			message.write(buffer, 0, read);
			remaining -= read;
		}

		// Se retorna el mensaje decodificando cada byte a UTF8
		return new String(message.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Envía un mensaje por StdOut.
	 */
	public static void dispatchMessage(JSONObject obj) throws IOException {
		dispatchMessage(obj.toString());
	}

	/**
	 * The length prefix is the character count. It equals the byte count only while the escaped
	 * text is pure ASCII.
	 */
	private static void dispatchMessage(String message) throws IOException {
		// Se escapan los caracteres especiales
		message = Utils.unicodeSpecialCharacters(message);

		// Se obtienen los bytes del mensaje
		byte[] bytes = message.getBytes(StandardCharsets.US_ASCII);

		// Se escribe un bloque de 32bits (4bytes) con el tamaño del mensaje
		System.out.write(Utils.getBytes(message.length()));

		// Se escribe el mensaje
		System.out.write(bytes);

		// Flushed so the reader receives each frame immediately.
		System.out.flush();

		logger.info("Enviado: " + message);
	}

	public static void printStart() {
		StringBuilder startMessage = new StringBuilder();
		startMessage.append("\n\n");
		startMessage.append("######################################################################\n");
		startMessage.append("#O------------------------------------------------------------------O#\n");
		startMessage.append("#|   #     ##    ##   ##   #       ###  #   ##   #  #  ####  ###    |#\n");
		startMessage.append("#|   #    #  #  #    #  #  #      #     #  #     ## #  #     #  #   |#\n");
		startMessage.append("#|   #    #  #  #    ####  #       ##   #  # ##  # ##  ###   ###    |#\n");
		startMessage.append("#|   #    #  #  #    #  #  #         #  #  #  #  #  #  #     # #    |#\n");
		startMessage.append("#|   ###   ##    ##  #  #  ###    ###   #   ##   #  #  ####  #  #   |#\n");
		startMessage.append("#O------------------------------------------------------------------O#\n");
		startMessage.append("######################################################################");

		logger.info(startMessage.toString());
	}

	public static void printRuntimeInfo() {
		Runtime runtime = Runtime.getRuntime();

		StringBuilder runtimeMessage = new StringBuilder();
		runtimeMessage.append("\nRUNTIME INFO:");
		runtimeMessage.append("\nHome Path : " + System.getProperty("user.home"));
		runtimeMessage.append("\nOp.System : " + System.getProperty("os.name"));
		runtimeMessage.append("\nJava Vers.: " + System.getProperty("java.version"));
		runtimeMessage.append("\nProcessors: " + runtime.availableProcessors());
		runtimeMessage.append("\nMax.Memory: " + (runtime.maxMemory() / (1024 * 1024)) + "MB");
		runtimeMessage.append("\nTotal Mem.: " + (runtime.totalMemory() / (1024 * 1024)) + "MB");
		runtimeMessage.append("\n######################################################################\n");

		logger.info(runtimeMessage.toString());
	}

	public static String getCopyright() {
		return "2012-" + new SimpleDateFormat("yyyy").format(new Date()) + " \u00c2\u00a9 Ejemplo Corp.";
	}

}
