// Stand-in for the telbedor engine's startup class: the engine is no part of this project and on
// no registry. It only reports the home directory, the thing and the action it was started with.
package telbedor.startup;

import java.nio.file.Paths;

public class Startup {
	public static void main(String[] args) {
		System.out.println("telbedor startup: home " + Paths.get(args[0]).toAbsolutePath().normalize() + ", run " + args[1] + " " + args[2]);
	}
}
