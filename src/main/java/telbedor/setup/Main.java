/*
 * Prepares the working directory and then passes control to a startup jar. Unless ./lib/no_mvn.txt
 * exists, main clears ./lib/mvn/ and ./lib_rap/, makes sure ./pom.xml exists by asking on standard
 * input which bundled template to copy, and runs a Maven "package" build. That build uses mvn from
 * PATH or from an extracted apache-maven folder, and downloads a Maven zip when neither is found.
 * Main then unpacks a bundled resource zip into the working directory and calls
 * telbedor.startup.Startup.main from a jar in ./lib/mvn/. Every path is relative to the process
 * working directory.
 */
package telbedor.setup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.maven.shared.invoker.DefaultInvocationRequest;
import org.apache.maven.shared.invoker.DefaultInvoker;
import org.apache.maven.shared.invoker.InvocationRequest;
import org.apache.maven.shared.invoker.Invoker;
import org.apache.maven.shared.utils.Os;

public class Main {
	public static void downloadMaven() throws IOException {
		// The system property telbedor.maven.url overrides the URL; the default version matches
		// the fallback path returned by getMavenExecutable.
		String zipUrl = System.getProperty("telbedor.maven.url", "https://dlcdn.apache.org/maven/maven-3/3.8.8/binaries/apache-maven-3.8.8-bin.zip");
		System.out.println("download and unzip maven，" + zipUrl);
		System.out.println("If an error occurs, you can also download Maven yourself and extract it to the current directory.");
		URL url = new URL(zipUrl);
		try(ZipInputStream zin = new ZipInputStream(url.openConnection().getInputStream())) {
			Path baseDir = Paths.get("").toAbsolutePath().normalize();
			ZipEntry entry = null;
			while ( (entry = zin.getNextEntry() ) != null ) {
				if(entry.isDirectory()) {
					continue;
				}
				System.out.println("unzip " + entry.getName());
				Path file = Paths.get("./" + entry.getName());
				// Normalizing first makes an entry such as "../x" resolve outside baseDir, so it
				// is rejected instead of written.
				if(!file.toAbsolutePath().normalize().startsWith(baseDir)) {
					throw new IOException("Entry is outside of the target directory: " + entry.getName());
				}
				Files.createDirectories(file.getParent());
				Files.copy(zin, file, StandardCopyOption.REPLACE_EXISTING);
			
				// The copy gives the file the current time, so the entry's own timestamp is set
				// afterwards.
				Files.setLastModifiedTime(file, FileTime.fromMillis(entry.getTime()));
			}
		}
		System.out.println("maven download completed");
	}
	
    public static void runMavenPackage() throws Exception {
    	InvocationRequest request = new DefaultInvocationRequest();
    	request.setPomFile(new File("./pom.xml"));
    	request.setGoals(Collections.singletonList("package"));
    	// Java home is set only when the JAVA_HOME variable is absent: the running JVM's
    	// java.home, or ./jre when that path does not exist.
    	if(System.getenv("JAVA_HOME") == null) {
    		//没有设置JAVA_HOME，手动设置JAVA_HOME
    		File javaHome = new File(System.getProperty("java.home"));
    		if(!javaHome.exists() && !javaHome.isDirectory()) {
    			javaHome =  new File("./jre");
    		}
    		request.setJavaHome(javaHome);
    	}
    	Invoker invoker = new DefaultInvoker();
    	
    	File maven = getMavenExecutable();
    	if(!maven.exists()) {
    		downloadMaven();
    		//重新赋权
    		maven.setExecutable(true);
    	}
    	invoker.setMavenExecutable(maven);
    	// A non-zero exit becomes an IOException that main catches and prints, so extractPatch and
    	// setup do not run after a failed build.
    	int exitCode = invoker.execute(request).getExitCode();
    	if(exitCode != 0) {
    		throw new IOException("maven package failed, exit code " + exitCode);
    	}
    }
    
    public static void createPomFile(String name) throws IOException {
    	// For example, name "web" reads the classpath resource "/web_pom.xml".
    	String path = "/" + name + "_pom.xml";
    	try (InputStream in = Main.class.getResourceAsStream(path);) {
    		// A missing resource leaves pom.xml uncreated without any error.
    		if(in != null) {
            	Path pomXML = Paths.get("./pom.xml");
            	// Without REPLACE_EXISTING this throws if pom.xml already exists; main only calls
            	// it when the file is absent.
            	Files.copy(in, pomXML);
            }
    	}
    }
    
    /**
     * Deletes depth-first, because File.delete cannot remove a directory that still has children;
     * failed deletes are ignored.
     */
    public static void deleteFile(File file) {
    	if(!file.exists()) {
    		return;
    	}
    	if(file.isDirectory()){
    		for(File childFile : file.listFiles()) {
    			deleteFile(childFile);
    		}
    	}
    	
    	file.delete();
    }
    
    /**
     * Any exception here is printed and swallowed, so setup still runs after a failed extraction.
     */
    public static void extractPatch() {
    	try {
			InputStream inputStream = Main.class.getResourceAsStream("/telbedor_resources.zip");
			if(inputStream != null){
				ZipInputStream zin = new ZipInputStream(inputStream);
				String webroot = "./";
				// The trailing separator keeps the prefix check exact: with base "/work/", an
				// entry resolving to "/work2/x" does not match.
				String basePath = new File(webroot).getCanonicalPath() + File.separator;
		        ZipEntry entry;
		        while((entry = zin.getNextEntry())!=null){
		            if(entry.isDirectory()){
		                continue;
		            }
		            File outFile = new File(webroot + entry.getName());
		            if(!outFile.getCanonicalPath().startsWith(basePath)) {
		            	zin.close();
		            	throw new IOException("Entry is outside of the target directory: " + entry.getName());
		            }
		        	if(!outFile.getParentFile().exists()){
		    			if (!outFile.getParentFile().mkdirs()) {
		    				throw new IOException("Can not create directory "
		    						+ outFile.getParentFile());
		    			}
		    		}
		        	
		        	// FileOutputStream truncates an existing file, so bundled files overwrite
		        	// local copies.
		        	try(FileOutputStream fout = new FileOutputStream(outFile)){
		        		byte[] bytes = new byte[4096];
			        	int length = -1;
		                while((length = zin.read(bytes))!=-1){
		                    fout.write(bytes, 0, length);
		                }
		        	}
		            zin.closeEntry();
		        }
		        
		        zin.close();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    public static void setup() throws Exception {
    	File libDir = new File("./lib/mvn/");
    	if(!libDir.exists()) {
    		System.out.println("Can not setup. Lib directory(./lib/mvn/) not found. ");
    	}else {
    		File startupLib = null;
    		// Takes the first telbedor_startup-*.jar in listFiles order, which is not sorted.
    		for(File lib : libDir.listFiles()) {
    			String name = lib.getName();
    			if(name.startsWith("telbedor_startup-") && name.endsWith(".jar")) {
    				startupLib = lib;
    				break;
    			}
    		}
    		
    		if(startupLib == null) {
    			System.out.println("telbedor_startup lib not found, can not setup");
    		}else {
    			// The loader holds only this jar; any other classes resolve through its parent
    			// loader.
    			URLClassLoader urlClassLoader = new URLClassLoader(new URL[] {startupLib.toURI().toURL()});
    			Class<?> cls = urlClassLoader.loadClass("telbedor.startup.Startup");
    			Method main = cls.getMethod("main", String[].class);
    			// The cast to Object makes invoke pass the array as the single String[] argument
    			// rather than spreading it as varargs.
    			main.invoke(null, (Object)(new String[] {"./", "telbedor.lang.thingeditor.Setup", "run"}));
    		}
    	}
    }
    
    /**
     * Search order: each PATH directory, then bin/ under any ./apache-maven* folder, then a fixed
     * path. That path may not exist, and runMavenPackage downloads Maven in that case.
     */
    public static File getMavenExecutable() {
    	String path = System.getenv("PATH");
    	// Windows uses the mvn.cmd script.
    	String mvn = Os.isFamily("windows") ? "mvn.cmd" : "mvn";
    	if(path != null) {
    		for(String p : path.split(File.pathSeparator)) {
    			Path filePath = Paths.get(p, mvn);
    			if(Files.exists(filePath)) {
    				return filePath.toFile();
    			}
    		}
    	}
    	
    	mvn = "bin/" + mvn;
    	//遍历一次当前文件夹
		for(File file : new File("./").listFiles()) {
			if(file.isDirectory() && file.getName().startsWith("apache-maven")) {
				File mvnFile = new File(file, mvn);
				if(mvnFile.exists()) {
					return mvnFile;
				}
			}
		}
    	
    	return Os.isFamily("windows") ? new File("./apache-maven-3.8.8/bin/mvn.cmd") : new File("./apache-maven-3.8.8/bin/mvn");
    }
	
	public static void main(String[] args) {
		try {
			// The marker file skips the cleanup, the pom check and the build, but extraction and
			// setup still run.
			File noMvnFile = new File("./lib/no_mvn.txt");
			boolean skipMaven = noMvnFile.exists();
			if(!skipMaven) {
				System.out.println("Delete ./lib/mvn/");
				deleteFile(new File("./lib/mvn/"));
				System.out.println("Delete ./lib_rap/");
				deleteFile(new File("./lib_rap/"));
				
				System.out.println("Check pom.xml");
				File pomFile = new File("./pom.xml");
				if(!pomFile.exists()) {
	    			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
	    			// Any input other than 1 to 5 prints the menu again.
	    			while(true) {
	    				System.out.println("pom.xml not exists, create pom.xml:");
	    				System.out.println("1: swt_java11");
	    				System.out.println("2: swt_java17");
	    				System.out.println("3: explorer");
	    				System.out.println("4: web");
	    				System.out.println("5: exit");
	    				System.out.print("input your choice(1,2,3,4,5): ");
	    				// At end of input readLine returns null, so trim throws, and the exception
	    				// ends main through the catch below.
	    				String line = br.readLine().trim();
	    				if("5".equals(line)) {
	    					System.exit(0);
	    				}else if("1".equals(line)) {
	    					createPomFile("swt_java11");
	    					break;
	    				}else if("2".equals(line)) {
	    					// Choice 2 uses the "swt" template, so it reads /swt_pom.xml.
	    					createPomFile("swt");
	    					break;
	    				}else if("3".equals(line)) {
	    					createPomFile("explorer");
	    					break;
	    				}else if("4".equals(line)) {
	    					createPomFile("web");
	    					break;
	    				}
	    			}
	    		}
				
				System.out.println("Run maven package");
				runMavenPackage();
			}else {
				System.out.println("Skip maven package...");
			}
			
			extractPatch();
			setup();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
