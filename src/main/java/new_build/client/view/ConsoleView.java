package new_build.client.view;

import java.util.HashMap;
import java.util.LinkedList;

import new_build.client.controller.ClientController;
import new_build.models.client_interfaces.ClientInputListener;
import new_build.models.client_interfaces.ClientView;
import new_build.models.common.messages.Message;
import new_build.models.common.messages.ServerStatus;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.User;

/**
 * Console implementation of ClientView
 * prints messages to stdOut.
 */
public class ConsoleView implements ClientView {
    private ClientInputListener inputListener;
    private ClientController controller;

    /**
     * The input listener begins running on a new thread as soon as the view is built, before init
     * is called.
     */
    public ConsoleView(ClientInputListener inputListener, ClientController controller){
        this.inputListener=inputListener;
        this.controller=controller;
        (new Thread(inputListener)).start();
    }

    @Override
    public void init() {
        System.out.println("Welcome to Console View - you can enter new Messages to console");
    }
    

    @Override
    public void displayMessage(Message message) {
        reactToMessage(message);
    }

    @Override
    public void reactToMessage(Message message) {
        // Null messages are ignored, and messages with any other header type produce no output; a
        // printed line reads |;timestamp|-header-|content|.
        if (message!=null){
            if(message.getControlHeaderType().equals(ServerStatus.class)){
                StringBuilder b = new StringBuilder();
                b.append("|");
                b.append(";");
                b.append(message.getTimeStamp());
                b.append("|-");
                b.append(message.getControlHeader());
                b.append("-|");
                b.append(message.getContent());
                b.append("|");
                System.out.println(b);
            }
        }
    }

    @Override
    public void close() {
        // NOP
    }

    @Override
    public void loadMessages(HashMap<Group,LinkedList<Message>> messageMap) {
        // HashMap key order is unspecified, so groups print in no fixed order; each group header
        // is followed by that group's messages in list order.
        for (Group g : messageMap.keySet()){
            System.out.println("----Messages in Group " + g.getName() +
                ": ----");
            for (Message nextMessage : messageMap.get(g)){
            displayMessage(nextMessage);
            }
        }
        // Printed even when the map is empty.
        System.out.println("loaded all messages");
    }

    @Override
    public void addGroup(Group groupInvitedTo) {

    }

    @Override
    public void addMessage(Group groupSendTo, Message message) {
        displayMessage(message);
    }

    @Override
    public void updateProfileInfo(User user) {}
}
