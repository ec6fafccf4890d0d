package new_build.client;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.text.Text;

import new_build.client.controller.ClientController;
import new_build.client.view.sepboard.GUIview.Main;
import new_build.server.ServerProcess;

/**
 * Screen tests: a real server on the tests' database, and the client as Main starts it.
 */
public abstract class ScreenTest extends FxRobot {

    protected static ServerProcess server;

    @BeforeAll
    static void startServer() throws Exception {
        // Each test class starts with an empty database and a newly started server.
        ServerProcess.emptyDatabase();
        // stopped when this JVM ends: a client whose connection breaks ends the JVM
        server = new ServerProcess();
        // Must run before FxToolkit.setupApplication.
        FxToolkit.registerPrimaryStage();
    }

    /** Each test gets a new client on the login screen. */
    @BeforeEach
    void startClient() throws Exception {
        // Clearing the static controller makes Main build a new one. Tests also call this to
        // switch users mid-test.
        ClientController.controller = null;
        FxToolkit.setupApplication(Main.class);
        waitFor(() -> lookup("#loginButton").tryQuery().isPresent());
    }

    /** A condition that finds the screen in the middle of a rebuild (it throws) is not met yet. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Times out with an exception after 15 seconds.
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> onFx(() -> {
            try {
                return condition.call();
            } catch (Exception rebuilding) {
                return false;
            }
        }));
        // Pending FX events run before the test goes on.
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Asks the screen on the JavaFX thread, between its rebuilds, never during one. */
    protected static <T> T onFx(Callable<T> question) throws Exception {
        // Already on the FX thread, waiting on asyncFx would block the thread it needs, so the
        // question is answered directly.
        return Platform.isFxApplicationThread() ? question.call() : WaitForAsyncUtils.asyncFx(question).get();
    }

    /** The hub's box of a group, looked up between the hub's rebuilds. */
    protected Node groupBox(String groupName) throws Exception {
        return onFx(() -> lookup("#groupNameLabel").queryAll().stream()
                .filter(l -> ((Label) l).getText().equals(groupName)).findFirst().get().getParent());
    }

    protected void login(String userName, String password) throws Exception {
        clickOn("#usernameField").write(userName);
        clickOn("#passwordField").write(password);
        clickOn("#loginButton");
        waitFor(() -> lookup("#groupList").tryQuery().isPresent());
    }

    /** The text a message or poll shows in the chat. */
    protected static String shown(Node pane) {
        // A message shows its text in contentField, a poll in pollText.
        Node text = pane.lookup("#contentField") != null ? pane.lookup("#contentField") : pane.lookup("#pollText");
        return ((Text) text).getText();
    }
}
