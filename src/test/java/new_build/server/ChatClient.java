/*
 * A test-side chat client that connects to the server on localhost port 1337 and exchanges Message
 * objects through a Connection. A daemon thread reads every incoming message into a blocking
 * queue, and the test thread takes them out with next, await or quiet, so replies and group
 * broadcasts are consumed in arrival order. The user field is stamped as sender on every outgoing
 * message, so it stays null until login succeeds.
 */
package new_build.server;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import new_build.models.common.data.Sendable;
import new_build.models.common.messages.Command;
import new_build.models.common.messages.Message;
import new_build.models.common.messages.ServerStatus;
import new_build.models.network_organisation.Connection;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.LoginData;
import new_build.models.network_organisation.UserLogin;

/**
 * A client socket speaking Message objects through the project's Connection.
 */
public class ChatClient implements AutoCloseable {

    private final Socket socket;
    private final Connection connection;
    /**
     * Filled only by the listener thread; a message taken by any read method is gone for later
     * callers.
     */
    private final LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
    /**
     * Null before a successful login, so anything sent earlier goes out without a sending user.
     */
    public UserLogin user;
    public LoginData loginData;

    public ChatClient() throws IOException {
        socket = new Socket("localhost", 1337);
        connection = new Connection(socket);
        // Runs until getNextMessage returns null or throws, then ends and leaves the queue as it
        // is.
        Thread listener = new Thread(() -> {
            try {
                for (Message m; (m = connection.getNextMessage()) != null; ) inbox.add(m);
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive when a test forgets to close the client.
        listener.setDaemon(true);
        listener.start();
    }

    /** Registers a new user and logs it in. */
    public static ChatClient loggedIn(String userName) throws Exception {
        ChatClient client = new ChatClient();
        UserLogin user = new UserLogin(0, userName, "Vor" + userName, "Nach" + userName, "pw" + userName, null);
        // Sent before login, so the message carries a null user; the UserLogin in the extension
        // holds the new account.
        client.send(Group.DEFAULT_GROUP, Command.REGISTER, "", user);
        client.await(ServerStatus.REGISTRATION_SUCCESSFUL);
        client.login(userName, "pw" + userName);
        return client;
    }

    public Message login(String userName, String password) throws Exception {
        // Credentials travel as the content, with the name and password separated by one space.
        send(Group.DEFAULT_GROUP, Command.LOGIN, userName + " " + password, null);
        Message reply = next();
        // Broadcasts that arrive first are skipped and dropped until the server answers success or
        // failure.
        while (reply.getControlHeader() != ServerStatus.LOGIN_SUCCESSFUL && reply.getControlHeader() != ServerStatus.LOGIN_FAILED) {
            reply = next();
        }
        if (reply.getControlHeader() == ServerStatus.LOGIN_SUCCESSFUL) {
            loginData = (LoginData) reply.getExtension();
            user = loginData.getLoggedInUser();
        }
        return reply;
    }

    public void send(Group group, Command command, String content, Sendable extension) throws IOException {
        connection.sendMessage(new Message(group, command, user, content, extension));
    }

    /** Sends a command and returns the first reply. */
    public Message ask(Group group, Command command, String content, Sendable extension) throws Exception {
        send(group, command, content, extension);
        return next();
    }

    public Message next() throws InterruptedException {
        // Waits at most ten seconds, so a silent server fails the test instead of hanging it.
        Message m = inbox.poll(10, TimeUnit.SECONDS);
        if (m == null) throw new AssertionError("no reply from the server");
        return m;
    }

    /** Skips other messages until one with the status arrives. */
    public Message await(ServerStatus status) throws InterruptedException {
        while (true) {
            Message m = next();
            if (m.getControlHeader() == status) return m;
        }
    }

    /** Whether any message arrives within a second. */
    public boolean quiet() throws InterruptedException {
        // Returns true only if nothing arrives within one second; a message that does arrive is
        // consumed.
        return inbox.poll(1, TimeUnit.SECONDS) == null;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
