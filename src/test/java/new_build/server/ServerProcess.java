package new_build.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import new_build.server.database.SQLConnection;

/**
 * The server started as main starts it, in a JVM of its own on the tests' database, with its
 * console at hand.
 */
public class ServerProcess implements AutoCloseable {

    private final Process process;
    private final PrintWriter console;
    private final LinkedBlockingQueue<String> output = new LinkedBlockingQueue<>();

    public ServerProcess() throws IOException, InterruptedException {
        this("Server initialized");
    }

    /** A server that has printed the line. */
    public ServerProcess(String startLine) throws IOException, InterruptedException {
        // Starts the child with this JVM's own java binary and classpath, so it runs the same
        // compiled classes as the tests.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "new_build.server.control.ServerController").redirectErrorStream(true).start();
        // Kills the child if the test JVM exits without close() being called.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Autoflush is on, so each println reaches the server's console at once.
        console = new PrintWriter(process.getOutputStream(), true);
        // Drains the merged output for as long as the server runs, so the server never blocks on a
        // full pipe, and queues each line for awaitOutput.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("server> " + line);
                    output.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread does not keep the test JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        // The constructor returns only once the line has appeared, or throws after the 30 s of
        // awaitOutput.
        awaitOutput(startLine);
    }

    /** Empties every table of the tests' database. */
    public static void emptyDatabase() throws Exception {
        SQLConnection sql = new SQLConnection();
        try (Connection connection = sql.getConnection(); Statement statement = connection.createStatement()) {
            for (String table : new String[]{"user", "chatgroups", "roles", "messages", "polls", "votes", "tasks"}) {
                statement.executeUpdate("TRUNCATE TABLE " + table);
            }
        }
    }

    /** @return the lines printed since the last call, up to the one with the text */
    public List<String> awaitOutput(String text) throws InterruptedException {
        List<String> lines = new ArrayList<>();
        // The deadline is 30 s for the whole wait. Polling with a 1 s timeout rechecks the
        // deadline at least once a second.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            String line = output.poll(1, TimeUnit.SECONDS);
            if (line != null) lines.add(line);
            // The matching line is included in the result. Lines after it stay queued for the next
            // call.
            if (line != null && line.contains(text)) return lines;
        }
        throw new AssertionError("server did not print: " + text);
    }

    /** Types a command on the server's console; commit and shutdown return once written. */
    public void command(String command) throws InterruptedException {
        console.println(command);
        // Returns only after the server prints that it has disconnected, so the commit has ended.
        if (command.equals("commit")) awaitOutput("Disconnected from all db");
        if (command.equals("shutdown")) {
            if (!process.waitFor(30, TimeUnit.SECONDS)) throw new AssertionError("server did not stop");
        }
        if (command.equals("update")) {
            // the console runs one command after the other: the commit ends after the update
            command("commit");
        }
    }

    public boolean stopped() throws InterruptedException {
        // Returns false if the server is still running after 30 s.
        return process.waitFor(30, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Returns once the server has exited or 30 s have passed. A server still running at that
        // point is not reported.
        process.waitFor(30, TimeUnit.SECONDS);
    }
}
