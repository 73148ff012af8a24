package com.velbetor.InstantResult2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Runs the scanner device's stand-in (stubs/scanner/scanner.py, needs root) for a test. The ports
 * are fixed, so a handle also holds a machine-wide lock: test runs that meet the device take turns.
 * none() holds the lock with no device, for tests of a missing scanner.
 */
public final class ScannerStandIn implements AutoCloseable {

	private static final File SCRIPT = new File("stubs/scanner/scanner.py");

	private final Process process;
	private final RandomAccessFile lockFile;
	private final FileLock lock;
	private final File state;

	private ScannerStandIn(Process process, RandomAccessFile lockFile, FileLock lock, File state) {
		this.process = process;
		this.lockFile = lockFile;
		this.lock = lock;
		this.state = state;
	}

	/** Starts the stand-in serving these folders and returns once its ports listen. */
	public static ScannerStandIn start(File storage, File scans, File aps, File state) throws IOException {
		RandomAccessFile lockFile = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), "scanner-standin.lock"), "rw");
		FileLock lock = lockFile.getChannel().lock();
		File log = new File(state.getAbsolutePath() + ".log");
		Process process = new ProcessBuilder("python3", SCRIPT.getAbsolutePath(),
				"--storage", storage.getAbsolutePath(), "--scans", scans.getAbsolutePath(),
				"--aps", aps.getAbsolutePath(), "--state", state.getAbsolutePath())
				.redirectErrorStream(true).redirectOutput(log).start();
		ScannerStandIn standIn = new ScannerStandIn(process, lockFile, lock, state);
		long deadline = System.currentTimeMillis() + 15000;
		while (!log.isFile() || !new String(Files.readAllBytes(log.toPath())).contains("ready")) {
			if (!process.isAlive() || System.currentTimeMillis() > deadline) {
				standIn.stop();
				throw new IOException("scanner stand-in did not start: " + new String(Files.readAllBytes(log.toPath())));
			}
			sleep(50);
		}
		return standIn;
	}

	/** Holds the lock with no device running, so no other run's stand-in answers. */
	public static ScannerStandIn none() throws IOException {
		RandomAccessFile lockFile = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), "scanner-standin.lock"), "rw");
		return new ScannerStandIn(null, lockFile, lockFile.getChannel().lock(), null);
	}

	/** The values the device keeps: color, dpi, ap_index, ap_ssid, ap_password, pings. */
	public Properties state() throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(state)) {
			properties.load(in);
		}
		return properties;
	}

	/** Ends the device (SIGTERM) and releases the lock. */
	public void stop() {
		try {
			if (process != null) {
				process.destroy();
				if (!process.waitFor(5, TimeUnit.SECONDS)) {
					process.destroyForcibly().waitFor();
				}
			}
		} catch (InterruptedException e) {
			process.destroyForcibly();
		}
		try {
			lock.release();
			lockFile.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void close() {
		stop();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
