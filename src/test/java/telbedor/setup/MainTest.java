/*
 * These tests start Main as a child JVM in a fresh temporary folder, type menu choices on its
 * stdin, and check its console output and the files it leaves behind. run builds and waits for
 * that process. homeWithoutMaven prepares a lib folder that has no mvn subfolder. serve publishes
 * zip archives on a loopback HttpServer, which lets the Maven download path run against local test
 * data.
 */
package telbedor.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Runs the program as a user does: a child java process in dir, with input typed on stdin.
	// With a Maven address, PATH holds no mvn and Maven is downloaded from that address.
	private String run(File dir, String input, String mavenUrl) throws Exception {
		File in = tmp.newFile(), out = tmp.newFile();
		Files.write(in.toPath(), input.getBytes());
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "telbedor.setup.Main");
		pb.directory(dir).redirectErrorStream(true).redirectInput(in).redirectOutput(out);
		if(mavenUrl != null) {
			// Index 1 puts the property right after the java executable. JVM options must come
			// before the main class to take effect.
			pb.command().add(1, "-Dtelbedor.maven.url=" + mavenUrl);
			pb.environment().put("PATH", tmp.newFolder().getPath());
		}
		Process process = pb.start();
		// waitFor returns false on timeout, so a hung child fails the test instead of blocking it
		// forever.
		assertTrue(process.waitFor(5, TimeUnit.MINUTES));
		// The file is read only after the process has exited, so the output is complete.
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	private File homeWithoutMaven() throws Exception {
		File dir = tmp.newFolder();
		new File(dir, "lib").mkdirs();
		new File(dir, "lib/no_mvn.txt").createNewFile();
		return dir;
	}

	@Test
	public void setupReportsMissingLibs() throws Exception {
		File dir = homeWithoutMaven();
		assertTrue(run(dir, "", null).contains("Can not setup. Lib directory(./lib/mvn/) not found."));
		new File(dir, "lib/mvn").mkdirs();
		// Creating lib/mvn gets the first check to pass, so this second run reports the next
		// missing piece.
		assertTrue(run(dir, "", null).contains("telbedor_startup lib not found, can not setup"));
	}

	@Test
	public void bundledResourcesOverwriteLocalCopies() throws Exception {
		File dir = homeWithoutMaven();
		File readme = new File(dir, "resources/README.txt");
		readme.getParentFile().mkdirs();
		Files.write(readme.toPath(), "local".getBytes());
		run(dir, "", null);
		// Only the prefix is compared, so the test still holds if the bundled README's later text
		// changes.
		assertTrue(new String(Files.readAllBytes(readme.toPath())).startsWith("Placeholder for the resources"));
	}

	@Test
	public void menuWritesPomAndMavenBuildStartsTelbedor() throws Exception {
		File dir = tmp.newFolder();
		new File(dir, "lib/mvn").mkdirs();
		new File(dir, "lib/mvn/old.jar").createNewFile();
		new File(dir, "lib_rap").mkdirs();
		new File(dir, "lib_rap/old.txt").createNewFile();
		String out = run(dir, "9\n1\n", null);
		// Three pieces from split means the message appears exactly twice, for example "a X b X c"
		// splits into 3.
		assertEquals(3, out.split("pom.xml not exists").length);
		assertArrayEquals(Files.readAllBytes(Paths.get(getClass().getResource("/swt_java11_pom.xml").toURI())),
				Files.readAllBytes(new File(dir, "pom.xml").toPath()));
		// old.jar is gone and only the built jar remains.
		assertArrayEquals(new String[] {"telbedor_startup-1.0.jar"}, new File(dir, "lib/mvn").list());
		assertFalse(new File(dir, "lib_rap").exists());
		assertTrue(out, out.contains("telbedor startup: home " + dir + ", run telbedor.lang.thingeditor.Setup run"));
	}

	@Test
	public void exitChoiceWritesNoPom() throws Exception {
		File dir = tmp.newFolder();
		assertFalse(run(dir, "5\n", null).contains("Run maven package"));
		assertFalse(new File(dir, "pom.xml").exists());
	}

	/**
	 * Arguments alternate entry name and text. The zip is built once, so every request gets the
	 * same bytes and the length is known before headers are sent.
	 */
	private static void serve(HttpServer server, String path, String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for(int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes());
			}
		}
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, bytes.size());
			try(OutputStream body = exchange.getResponseBody()) {
				bytes.writeTo(body);
			}
		});
	}

	@Test
	public void downloadedMavenIsUnzippedOverPartialCopyAndRun() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		serve(server, "/maven.zip", "apache-maven-3.8.8/README.txt", "readme",
				"apache-maven-3.8.8/bin/mvn", "#!/bin/sh\necho \"$@\" > ran.txt\n");
		serve(server, "/outside.zip", "../outside.txt", "outside");
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			File dir = tmp.newFolder();
			new File(dir, "pom.xml").createNewFile();
			new File(dir, "apache-maven-3.8.8").mkdirs();
			Files.write(new File(dir, "apache-maven-3.8.8/README.txt").toPath(), "partial".getBytes());
			run(dir, "", url + "/maven.zip");
			assertEquals("readme", new String(Files.readAllBytes(new File(dir, "apache-maven-3.8.8/README.txt").toPath())));
			// The fake mvn script writes its arguments to ran.txt, so "package" there shows it was
			// invoked.
			assertTrue(new String(Files.readAllBytes(new File(dir, "ran.txt").toPath())).contains("package"));

			dir = tmp.newFolder();
			new File(dir, "pom.xml").createNewFile();
			assertTrue(run(dir, "", url + "/outside.zip").contains("Entry is outside of the target directory: ../outside.txt"));
			assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
		}finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
