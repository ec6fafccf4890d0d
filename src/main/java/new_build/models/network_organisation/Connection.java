package new_build.models.network_organisation;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;

import new_build.models.common.messages.Message;

/**
 * Sends and receives Message objects over one socket.
 */
public class Connection {

    private final ObjectOutputStream out;
    private final ObjectInputStream in;

    public Connection(Socket socket) throws IOException {
        // the output stream goes first on both sides, or each would wait for the other's header
        out = new ObjectOutputStream(socket.getOutputStream());
        // Sends the stream header at once so the other side's ObjectInputStream constructor can
        // return.
        out.flush();
        in = new ObjectInputStream(socket.getInputStream());
    }

    /**
     * Several threads may send on one connection; the stream is reset after each message so that
     * an object changed since it was last sent goes out anew.
     */
    public synchronized void sendMessage(Message message) throws IOException {
        out.writeObject(message);
        out.flush();
        out.reset();
    }

    /**
     * @return the next message, or null once the other side is gone
     */
    public Message getNextMessage() throws IOException, ClassNotFoundException {
        try {
            // Blocks until a whole message has arrived.
            return (Message) in.readObject();
        } catch (EOFException | SocketException e) {
            return null;
        }
    }
}
