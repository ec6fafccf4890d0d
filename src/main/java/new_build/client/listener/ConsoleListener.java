/*
 * Reads console lines of the form "<group> <command> [args...]", turns each into a Message and
 * sends it through the ClientController until the controller stops running. run splits each line
 * on single spaces and resolves the group by name and the command from its text. A REGISTER with
 * exactly four arguments carries a UserLogin built from them; any other line becomes a message
 * whose content is the arguments joined by spaces. packMessageContent builds messages per command
 * and returns null for commands it does not build.
 */
package new_build.client.listener;

import java.util.Scanner;

import new_build.client.controller.ClientController;
import new_build.models.client_interfaces.ClientInputListener;
import new_build.models.client_interfaces.ClientView;
import new_build.models.common.messages.Command;
import new_build.models.common.messages.Message;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.UserLogin;

public class ConsoleListener implements ClientInputListener {

    private ClientController controller;
    private ClientView assignedView;
    private Scanner scanner;

    public ConsoleListener(ClientController controller) {
        this.controller = controller;
        // The scanner wraps System.in and is read from run.
        scanner = new Scanner(System.in);
    }

    /**
     * Needs at least three tokens and returns null otherwise; ADDUSER, ADDGROUP, CHANGEROLE,
     * LOGOUT, REMOVEUSER and UNKNOWN also yield null.
     */
    private Message packMessageContent(String[] messageInfo) {
        if (messageInfo.length < 3) return null;

        //initialize fields that are needed independently from the command
        Group groupSendTo = controller.getGroupByName(messageInfo[0]);
        Command command = Command.getCommandFromString(messageInfo[1]);
        StringBuilder builder = new StringBuilder();

        //based on the command decide which constructor of message needs to be used
        switch (command) {
            case ADDUSER:
                return null;

            case ADDGROUP:
                return null;

            case CHANGEROLE:
                return null;

            case LOGIN:
                // The assert only runs with -ea; with fewer tokens the next line throws
                // ArrayIndexOutOfBoundsException. For "g LOGIN alice pw" the content is "alice
                // pw", sent to DEFAULT_GROUP with no sender.
                assert messageInfo.length == 4;
                builder.append(messageInfo[2] + " " + messageInfo[3]);
                return new Message(Group.DEFAULT_GROUP,
                        command,
                        null,
                        builder.toString(),
                        null);

            case LOGOUT:
                return null;

            case REGISTER:
                assert messageInfo.length == 6;
                // ID 0 and a null last field; the four strings come from token positions 2 to 5 in
                // order.
                UserLogin loginTry = new UserLogin(0,
                        messageInfo[2],
                        messageInfo[3],
                        messageInfo[4],
                        messageInfo[5],
                        null);
                return new Message(Group.DEFAULT_GROUP,
                        command,
                        null,
                        null,
                        loginTry);

            case REMOVEUSER:
                return null;

            case SENDMESSAGE:
                // Unlike run, this joins all tokens, so "team SENDMESSAGE hi there" yields the
                // content "team SENDMESSAGE hi there".
                for (int i = 0; i < messageInfo.length; i++) {
                    builder.append(messageInfo[i]);
                    if (i < messageInfo.length - 1) builder.append(" ");
                }
                return new Message(groupSendTo,
                        command,
                        controller.getSendingUser(),
                        builder.toString(),
                        null);

            case CHANGEUSER:
                assert messageInfo.length == 6;
                loginTry = new UserLogin(0,
                        messageInfo[2],
                        messageInfo[3],
                        messageInfo[4],
                        messageInfo[5],
                        null);
                return new Message(Group.DEFAULT_GROUP,
                        command, null,
                        null,
                        loginTry);
            case UNKNOWN:
                return null;

            default:
                return null;
        }
    }

    @Override
    public void run() {
        UserLogin loginTry;
        StringBuilder builder;
        String groupName;
        StringBuilder content = new StringBuilder();
        while (controller.keepRunning()) {
            // nextLine blocks until a line arrives and throws NoSuchElementException once input
            // ends. Splitting on one space turns double spaces into empty tokens.
            String[] messageInfo = scanner.nextLine().split(" ");
            if (messageInfo.length < 2) {
                System.out.println("not enough message-information - syntax is: <group> <command> [<additional information>]");
                continue;
            }
            if (messageInfo.length > 2)
                for (int i = 2; i < messageInfo.length; i++) {
                    content.append(messageInfo[i]);
                    content.append(" ");
                }

            groupName = messageInfo[0];
            Command command = Command.getCommandFromString(messageInfo[1]);
            builder = new StringBuilder();
            // Joins tokens from index 2 with single spaces: "team SENDMESSAGE hi there" gives "hi
            // there", and two tokens give "".
            for (int i = 2; i < messageInfo.length; i++) {
                builder.append(messageInfo[i]);
                if (i < messageInfo.length - 1) builder.append(" ");
            }

            // Only REGISTER with exactly six tokens carries a UserLogin; a REGISTER of any other
            // length falls through to the generic send with no extension.
            if (messageInfo.length == 6 && command.equals(Command.REGISTER)) {
                loginTry = new UserLogin(0,
                        messageInfo[2],
                        messageInfo[3],
                        messageInfo[4],
                        messageInfo[5],
                        null);
                controller.sendMessage(new Message(controller.getGroupByName(groupName),
                        command,
                        controller.getSendingUser(),
                        builder.toString(),
                        loginTry));
                continue;
            }

            if (controller.getSendingUser() != null) System.out.println("SENDING USER EXISTS");
            // The sender is null before login, and an unknown group name resolves to
            // Group.DEFAULT_GROUP.
            controller.sendMessage(new Message(controller.getGroupByName(groupName),
                    command,
                    controller.getSendingUser(),
                    builder.toString(),
                    null));
        }
    }

    /**
     * Passes a prepared message straight to the controller, which reports send errors itself.
     */
    public void sendInput(Message msg) {
        controller.sendMessage(msg);
    }

}
