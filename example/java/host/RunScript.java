package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The start: runs the script named by -Dscript under Robolectric, one action a line. */
@RunWith(RobolectricTestRunner.class)
public class RunScript {
    @Test
    public void run() throws Exception {
        Engine engine = new Engine();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            engine.run(line);
        }
    }
}
