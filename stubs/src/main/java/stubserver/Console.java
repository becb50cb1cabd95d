// Stand-in for a server's console (stubs/): starts a StubServer in the working folder, enables the
// built-in stand-in plugins and the plugin jar (first argument, default target/ParaBanking.jar),
// then runs standard-input lines on the main thread until "stop" or end of input.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Console {
    private Console() {}

    public static void main(String[] args) throws Exception {
        File jar = new File(args.length > 0 ? args[0] : "target/ParaBanking.jar");
        StubServer server = new StubServer(new File("."));
        server.start();
        try {
            server.call(() -> { server.addBuiltins(); server.load(jar); return null; });
        } catch (RuntimeException e) {
            server.print("Could not load " + jar + ": " + e);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String text = line.trim();
            if (text.isEmpty()) continue;
            server.print("> " + line);
            if (text.startsWith("#")) continue;
            if (text.equals("stop")) break;
            try {
                if (text.startsWith("wait ")) Thread.sleep((long) (Double.parseDouble(text.substring(5).trim()) * 1000));
                else server.line(line.stripLeading());
            } catch (RuntimeException e) {
                server.print("Error: " + e);
            }
        }
        server.shutdown();
        System.exit(0);
    }
}
