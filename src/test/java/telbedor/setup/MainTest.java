package telbedor.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Runs the program as a user does: a child java process in dir, with input typed on stdin.
	private String run(File dir, String input, String path) throws Exception {
		File in = tmp.newFile(), out = tmp.newFile();
		Files.write(in.toPath(), input.getBytes());
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "telbedor.setup.Main");
		pb.directory(dir).redirectErrorStream(true).redirectInput(in).redirectOutput(out);
		if(path != null) {
			pb.environment().put("PATH", path);
		}
		Process process = pb.start();
		assertTrue(process.waitFor(5, TimeUnit.MINUTES));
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
		assertTrue(run(dir, "", null).contains("telbedor_startup lib not found, can not setup"));
	}

	@Test
	public void menuWritesPomAndMavenBuildStartsTelbedor() throws Exception {
		File dir = tmp.newFolder();
		new File(dir, "lib/mvn").mkdirs();
		new File(dir, "lib/mvn/old.jar").createNewFile();
		new File(dir, "lib_rap").mkdirs();
		new File(dir, "lib_rap/old.txt").createNewFile();
		String out = run(dir, "9\n1\n", null);
		assertEquals(3, out.split("pom.xml not exists").length);
		assertArrayEquals(Files.readAllBytes(Paths.get(getClass().getResource("/swt_java11_pom.xml").toURI())),
				Files.readAllBytes(new File(dir, "pom.xml").toPath()));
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
}
