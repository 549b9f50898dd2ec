package org.sytavik.wbpalmstar.plugin.uexim;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example host: plays the engine for one user under Robolectric. It reads
 * examples/NAME.txt (NAME from the system property "calls"), one "methodName {json}",
 * "wait SECONDS" or "await CALLBACK [TEXT]" (until that callback comes, with TEXT in its payload
 * if given; three minutes at most) a line,
 * calls EUExIM and prints every callback script, and a call's return value ("< true") where
 * it has one. Run only by the example
 * profile (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	@Test
	public void run() throws Exception {
		ImHost host = new ImHost();
		for (String line : Files.readAllLines(Paths.get("examples", System.getProperty("calls") + ".txt"), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int space = line.indexOf(' ');
			String method = space < 0 ? line : line.substring(0, space);
			String arg = space < 0 ? "{}" : line.substring(space + 1).trim();
			System.out.println("> " + line);
			if ("wait".equals(method)) {
				host.idle((long) (Double.parseDouble(arg) * 1000));
			} else if ("await".equals(method)) {
				String name = arg.split(" ", 2)[0];
				String text = arg.contains(" ") ? arg.split(" ", 2)[1] : "";
				while (!host.await(name, 180000).toString().contains(text)) {
					// an earlier callback of that name
				}
			} else {
				Object value = host.call(method, arg);
				if (value != null) {
					System.out.println("< " + value);
				}
				host.idle(500);
			}
		}
	}
}
