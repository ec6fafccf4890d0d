/*
 * Replaces System.in with a pipe and copies everything printed to System.out into a buffer. This
 * happens in a @BeforeAll that JUnit runs after ScreenTest's, and before the client starts. The
 * test can then type console lines and check the client's printed replies. A separate ChatClient
 * confirms that a typed message reaches the server, and the window is checked to follow a login
 * typed on the console.
 */
package new_build.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import new_build.models.common.messages.ServerStatus;
import new_build.server.ChatClient;

/**
 * Lines typed into the client's terminal reach the server, and its replies are printed there.
 */
class ConsoleTest extends ScreenTest {

    /**
     * Flushes on every println, so each typed line reaches the pipe at once.
     */
    private static PrintWriter terminal;
    /**
     * Written from whichever thread prints and read by the test, so both sides lock on it.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeAll
    static void connectTerminal() throws Exception {
        PipedOutputStream keys = new PipedOutputStream();
        System.setIn(new PipedInputStream(keys));
        terminal = new PrintWriter(keys, true);
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // The original stream still gets every byte, so output stays visible.
                out.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
    }

    private boolean printed(String text) {
        synchronized (printed) {
            return printed.toString().contains(text);
        }
    }

    @Test
    void consoleLinesReachTheServerBesideTheWindow() throws Exception {
        try (ChatClient listener = ChatClient.loggedIn("zoe")) {
            // Register and login are typed with the first token x.
            terminal.println("x register yannick Yan Nick pw");
            waitFor(() -> printed("-REGISTRATION_SUCCESSFUL-"));
            terminal.println("x login yannick pw");
            // the window follows the login typed on the console
            waitFor(() -> lookup("#groupList").tryQuery().isPresent());
            terminal.println("default send hallo Welt");
            assertEquals("hallo Welt", listener.await(ServerStatus.NEW_MESSAGE).getContent());
            // The client prints the status between dashes and the content between bars.
            waitFor(() -> printed("-NEW_MESSAGE-|hallo Welt|"));
            terminal.println("x logout");
            waitFor(() -> printed("-LOGOUT_SUCCESSFUL-"));
        }
    }
}
