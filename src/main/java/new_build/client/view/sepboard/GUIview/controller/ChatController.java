package new_build.client.view.sepboard.GUIview.controller;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import new_build.client.controller.ClientController;
import new_build.models.common.data.SepFile;
import new_build.models.common.messages.Command;
import new_build.models.common.messages.Message;
import new_build.models.common.messages.ServerStatus;
import new_build.models.common.polls.Poll;
import new_build.models.common.polls.Vote;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.GroupInformation;
import new_build.models.network_organisation.User;
import new_build.models.taskboard.Task;
import new_build.server.constants.PermissionRole;
import new_build.server.control.ServerController;

/**
 * Diese Klasse dient dem Austausch von Nachrichten zwischen einzelnen oder
 * mehrereren Nutzern in einem Kanal. Über den FXMLLoader wird das Layout der
 * GUI mit der Controller Datei verknüpft. Anschließend kann an die
 * jeweiligen UI-Elemente der benötigte Inhalt hinzugefügt und bearbeitet werden.
 * Mit diesem Controller interagiert der Nutzer mit verfügbaren Buttons und
 * Elementen. Besteht eine Interaktion wird die entsprechende Funktion
 * ausgelöst, welche über den ClientController eine Nachricht an den Server sendet.
 */


public class ChatController implements ViewController {

    /**
     * Statische verfügbare Filteroptionen als Strings
     **/
    public static final String KEIN_FILTER = "Kein Filter ausgewählt";
    public static final String LAUFENDE_ABSTIMMUNGEN = "Laufende Abstimmungen";
    public static final String ABGESCHLOSSENE_ABSTIMMUNGEN = "Abgeschlossene Abstimmungen";
    public static final String NACHRICHTEN_MIT_DATEIANHANG = "Nachrichten mit Dateianhang";
    public static final String NACHRICHT_MIT_BILDANHANG = "Nachricht mit Bildanhang";
    public static final String BENUTZER = "Benutzer";
    public static final String SYSTEMNACHRICHTEN = "Systemnachrichten";
    public static final String DATUM = "Datum";
    /** Gruppe für den der Kanal assoziiert ist*/
    private Group assignedGroup;

    /** Der lokal ausgewählte File-Anhang*/
    SepFile chosenFile;

    @FXML private DatePicker datePicker;
    @FXML private ChoiceBox<Integer> hours;
    @FXML private ChoiceBox<Integer> minutes;
    @FXML private Button sendButton;
    @FXML private ImageView appendixButton;
    @FXML private Button backToUserHubButton;
    @FXML private ListView<Label> userRoleList;
    private ObservableList<Label> userRoles = FXCollections.observableArrayList();
    @FXML private TextArea messageField;
    @FXML private ListView<MessagePane> listView;
    ObservableList<MessagePane> chatBoxList = FXCollections.observableArrayList();
    ObservableList<MessagePane> orderedList = FXCollections.observableArrayList();
    private List<PollBox> pollBoxList;

    @FXML private ChoiceBox filterSelector;
    @FXML private Label groupIDLabel;
    @FXML private HBox chatLabelBox;

    /** Currently active filter on the list*/
    private Filter currentFilter;

    /** Stage of a window to search in the chat*/
    private Stage dialogStage;


    public ChatController() {
        System.out.println("constr");
        pollBoxList = new ArrayList<PollBox>();
    }

    /** Initialisierungsfunktion des Kanals
     * ClientController erhält den Kanal als registrierten Viewcontroller um Nachrichten erhalten zu können
     * 1) Erlaubte Filteroptionen werden hinzugefügt (statische Strings, welche einer Filter-impl. assoziiert werden)
     * 2) Die aktive Gruppe und ihre Gruppeninformationen werden vom ClientController geholt
     * 3) Von der gruppeninformation erhält der Controller die Nachrichten und Abstimmungen und setzt diese in
     *    der UI um. Dabei werden Nachrichten und Abstimmungen in der richtigen Reihenfolge in den Chatverlauf
     *    geladen
    */
    public void initialize(URL location, ResourceBundle resources) {

        System.out.println("chatinit");

        // adds all constants to the list
        filterSelector.getItems().addAll(KEIN_FILTER, LAUFENDE_ABSTIMMUNGEN, ABGESCHLOSSENE_ABSTIMMUNGEN,
                NACHRICHTEN_MIT_DATEIANHANG, NACHRICHT_MIT_BILDANHANG, BENUTZER, SYSTEMNACHRICHTEN, DATUM);

        // selects the item  0 = index
        filterSelector.getSelectionModel().selectFirst();
        listView.setItems(chatBoxList);

        // registration to interact with the client controller
        ClientController.controller.registerViewController(this);

        // gets the current group ...
        assignedGroup = ClientController.controller.getWorkingGroup();

        // and the information regarding to the group (messages, polls, roles at this group etc.)
        GroupInformation groupInformation = ClientController.controller.getKnownTeamMap().get(assignedGroup);

        // These are cursors into the message list and the poll list. Their sum is the number of
        // items merged so far.
        int pollListIndex = 0;
        int messageListIndex = 0;

        LinkedList<Message> messageList = groupInformation.getMessagesInChatRoom();
        LinkedList<Poll> pollList = groupInformation.getPolls();

        Poll currPoll = null;
        Message m = null;

        Timestamp messageTimestamp = null;
        Timestamp pollTimestamp = null;

        // as long as i have not reached the end of both lists
        while(pollListIndex + messageListIndex < messageList.size()+pollList.size()) {

            // if i have not reached the end of the list take the poll at index, otherwise set a
            // dummy position since in then i do not want to add the poll
            if (pollListIndex < pollList.size()) {
                // The poll at the current index is the candidate from the poll list for this pass.
                currPoll = pollList.get(pollListIndex);
            } else {
                // Once all polls are used, this placeholder poll carries the largest possible
                // timestamp. It can never be earlier than a real message, so the remaining
                // messages are taken first.
                currPoll = new Poll(Integer.MAX_VALUE, "", new Timestamp(Long.MAX_VALUE), new Timestamp(Long.MAX_VALUE));
            }

            // The message at the current index is the candidate from the message list for this
            // pass.
            if (messageListIndex < messageList.size()) {
                m = messageList.get(messageListIndex);
            } else {
                // This placeholder message plays the same role for an exhausted message list. Its
                // maximal date makes every remaining poll win the comparison.
                m = new Message(null, null, null, null, null);
                // Only the timestamp of the placeholder is read, so the other fields are left
                // null.
                m.setTimeStamp(new Date(Long.MAX_VALUE));
            }

            // new timestamps for the comparsion
            messageTimestamp = new Timestamp(m.getTimeStamp().getTime());
            // Both sides are compared as Timestamps. The message date is converted above so that
            // before() compares milliseconds.
            pollTimestamp = currPoll.getCreationDate();

            // if the current message was before the current poll, add the message
            if (messageTimestamp.before(pollTimestamp)) {
                // Only real messages reach this branch, because a placeholder message can never be
                // strictly earlier than a real poll.
                addMessage(m);
                messageListIndex++;
            } else {
                // otherwise add the poll; on equal timestamps too, or neither index would advance
                addPoll(currPoll);
                // Advancing only the index of the item that was added keeps the other head in
                // place for the next comparison.
                pollListIndex++;
            }
        }

        addUsersToRoleList();

        // there should be a enter your message here text field in the background
        messageField.setPromptText("Enter your message here...");

        // Get sending user
        User sendingUser = ClientController.controller.getSendingUser().removePassword();

        // Get Role Map of loged in group
        HashMap<User, PermissionRole> groupRoleMap = ClientController.controller.getKnownTeamMap().get(assignedGroup).getRoleMap();
        // The role lookup uses the sending user with the password removed as the key. Only users
        // with admin rights get the management button.
        if(groupRoleMap.get(sendingUser).hasAdminRights()) {
            includeAdminButton();
        }

        // adds the listener on the choicebox why a filter is selected
        choiceboxSelectionChangeListener();

        // sets the group id chosen
        groupIDLabel.setText(assignedGroup.getName());

        // adds the hours and minutes to chose, so that its able to create a poll
        setUpTimeChoiceBox();

        // set first message as poll
        setFirstMessageAsPoll();
    }

    /** Hours and minutes are shown as integer values in the choicebox*/
    private void setUpTimeChoiceBox() {
        // Hours are 0 through 23.
        hours.getItems().addAll(IntStream.range(0, 24).boxed().collect(Collectors.toList()));
        // Minutes are offered in ten-minute steps: 0, 10, 20, 30, 40, 50.
        minutes.getItems().addAll(IntStream.range(0, 6).boxed().map(n -> 10 * n).collect(Collectors.toList()));
    }


    /**
     * sobald eine Nachricht empfangen, wird diese Funktion
     * aufgerufen. Nachdem festgestellt wurde, dass die Nachricht
     * veränderbar eine neuen Inhalt enthält wird dessen Inhalt
     * hinzugefügt und die Nachricht sofort der Liste aller bereits
     * anwesender Nachrichten hinzugefügt
     */
    @Override
    public void reactToNewMessage(Message m) {
        // Only server status messages for the group shown here are handled. Everything else is
        // ignored by this view.
        if (m.getControlHeaderType().equals(ServerStatus.class) && m.getGroup().equals(assignedGroup)) {
            ServerStatus status = (ServerStatus) m.getControlHeader();
            switch(status) {
                case NEW_MESSAGE:
                    System.out.println("adding message...");
                    // The callback can arrive off the JavaFX thread, so UI changes are posted with
                    // runLater.
                    Platform.runLater(() -> addMessage(m));
                    break;
                case POLL_CREATED:
                    // ClientController has already put the poll into the group's model
                    Poll newPoll = (Poll) m.getExtension();
                    Platform.runLater(() -> addPoll(newPoll));
                    break;
                case VOTE_SUCCESSFUL:
                    Platform.runLater(() -> addVote(m.getSendingUser(), (Vote) m.getExtension()));
                    break;
                case POLL_FINISHED:
                    // display the result in the group
                    Message pollFinishedMessage = new Message(m.getGroup(), ServerStatus.NEW_MESSAGE, ServerController.SYSTEM, m.getContent(), m.getExtension());
                    Platform.runLater(() -> addMessage(pollFinishedMessage));
                    break;
                case TASK_ADDED: {
                    Task t = (Task) m.getExtension();
                    // display the string to know, what to do
                    Message taskAddedMessage = new Message(m.getGroup(), ServerStatus.TASK_ADDED, ServerController.SYSTEM, "Task with Title '"+t.getTitle() + "' added", null);
                    Platform.runLater(() -> addMessage(taskAddedMessage));
                    break;
                }
                case TASK_CHANGED: {
                    Task t = (Task) m.getExtension();
                    // display the string to know, what to do
                    Message taskChangedMessage = new Message(m.getGroup(), ServerStatus.TASK_CHANGED, ServerController.SYSTEM, "Task with Title '"+t.getTitle() + "' changed", null);
                    Platform.runLater(() -> addMessage(taskChangedMessage));
                    break;
                }
                case MEMBER_JOINED:
                    Platform.runLater(()->addMessage(m));
                    break;
                case ROLE_CHANGED:
                    Platform.runLater(()->addMessage(m));
                    break;
                case MEMBER_LEFT:
                    Platform.runLater(()->addMessage(m));
                    break;
            }
            // After any handled event, running polls are pinned to the top again. This is itself
            // deferred to the FX thread, so it runs after the additions posted above.
            setFirstMessageAsPoll();
        }
    }

    /** Lädt die Szene über den Dateinamen hinzu*/
    @Override
    public void changeScene(String changeToScene) {
        try {
            Stage stage = (Stage) sendButton.getScene().getWindow();
            Parent root = FXMLLoader.load(getClass().getResource("/new_build/client/view/sepboard/GUIview/resources/layout/" + changeToScene + ".fxml"));
            stage.setScene(new Scene(root));
            stage.show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /** Kontrollieren ob das Textfeld <code>messageField</code> gefüllt ist
     *  Erstellt eine Neue <code>Message</code> mit SENDMESSAGE, welche zusammen
     *  mit dem lokal gewählten File, sofern einer gewählt wurde, an den
     *  Client Conroller geschickt wird.
     * @throws IOException */
    public void sendButtonClicked() throws IOException {
        // Empty text sends nothing. An attachment that was already chosen stays selected.
        if(messageField.getText().equals("")) return;
        Message m = new Message(ClientController.controller.getWorkingGroup(),  Command.SENDMESSAGE, ClientController.controller.getSendingUser(), messageField.getText(), chosenFile);
        // The attachment is cleared so the next message does not carry it again.
        chosenFile = null;
        ClientController.controller.sendMessage(m);
        messageField.setText("");
    }


    /**
     * schickt wie sendButtonClicked den Text ab, hier als Frage einer Abstimmung
     * mit dem gewählten Datum und der gewählten Uhrzeit als Ende
     */
    public void pollButtonClicked() {
        // A poll needs a date, an hour and a minute. If any of them is missing, nothing is sent.
        if(hours.getValue() == null || minutes.getValue() == null || datePicker.getValue() == null) {
            return;
        }
        LocalTime time = LocalTime.of(hours.getValue(), minutes.getValue());
        LocalDate date = datePicker.getValue();
        // The end time is built from the local date and time in the default time zone. For
        // example, a picked date with 14 and 30 gives 14:30:00.0 on that day.
        Timestamp timestamp = Timestamp.valueOf(time.atDate(date));
        Poll p = new Poll(0, messageField.getText(), timestamp);
        Message m = new Message(assignedGroup, Command.ADDPOLL, ClientController.controller.getSendingUser(),"", p);
        ClientController.controller.sendMessage(m);
        messageField.setText("");
    }

    /** Öffnet den lokalen Filechooser, welcher Dateien jeglicher Art zulässt
     *  (kein TXT Filter etc.), und merkt sich die gewählte Datei als Anhang
     * @throws IOException */
    public void appendixButtonClicked() throws IOException {
        FileChooser fileChooser = new FileChooser();
        File fileWithPath = fileChooser.showOpenDialog(null);
        if(fileWithPath == null)
            return;
        // If the name has no dot, this is -1, and the substring below becomes the whole name. For
        // example, "a.b.png" gives "png". The comparison with the picture endings is
        // case-sensitive.
        int lastIndexBeforeFileEnding = fileWithPath.getName().lastIndexOf(".");
        System.out.println(lastIndexBeforeFileEnding + " laxt index before ending of selected file ...");

        String fileEnding = fileWithPath.getName().substring(lastIndexBeforeFileEnding+1);
        System.out.println("filending is: " + fileEnding);

        // if the file is a picture, set it
        SepFile tempFile = new SepFile(fileWithPath, fileWithPath.getName());
        for(PictureFileEnding ending : PictureFileEnding.values()) {
            if(fileEnding.equals(ending.getFileEnding())) {
                // Flagging the file as a picture makes addMessage show it inline instead of as a
                // download.
                makeFilePicture(tempFile);
            }
        }

        // Only a file whose bytes were read is kept as the attachment.
        if(tempFile.getByteData() != null) {
            chosenFile = tempFile;
            System.out.println("valid file is captured");
        }
    }


    /** Führt zum Dashboard zurück und aktualisiert den Lesecursor auf den
     * entsprechenen Wert für die aktuelle gruppe/den aktuellen Channel
     * @throws IOException */
    public void backToUserHubButtonClicked() throws IOException {
        // This runs on the FX thread. The read index is updated before the scene switch, so the
        // hub sees the current state.
        Platform.runLater(() -> {
            try {
                GroupInformation groupInformation = ClientController.controller.getKnownTeamMap().get(assignedGroup);
                groupInformation.updateReadIndex();
                changeScene("userhub");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * loads the message template, fills it with the content, the sender, the time and the attachment
     * of the message and adds it to the chat
     */
    public void addMessage(Message m) {
        try {
            FlowPane template = FXMLLoader.load(getClass().getResource("/new_build/client/view/sepboard/GUIview/resources/layout/message.fxml"));

            Scene templateScene = new Scene(template);
            Text contentField = (Text) templateScene.lookup("#contentField");
            Label nameField = (Label) templateScene.lookup("#nameField");
            Label timeField = (Label) templateScene.lookup("#timeField");
            ImageView picField = (ImageView) templateScene.lookup("#picField");
            Pane extensionPane = (Pane) templateScene.lookup("#extensionPane");

            contentField.setText(m.getContent());
            System.out.println(System.getProperty("user.dir"));
            Image image;
            // A sender without a profile picture gets the default icon.
            byte [] profilePic = m.getSendingUser().getProfilePic();
            if (profilePic == null) {
                image = new Image("/new_build/client/view/sepboard/GUIview/resources/image/Places-user-identity-icon.png");
            } else {
                ByteArrayInputStream in = new ByteArrayInputStream(m.getSendingUser().getProfilePic());
                image = new Image(in);
            }
            picField.setImage(image);
            User u = m.getSendingUser();
            nameField.setText(u.getUserName() + " (" + u.getFirstName() + " " + u.getLastName() + ")");
            // Senders whose first name is "SYSTEM" are shown in red.
            if(u.getFirstName().equals("SYSTEM")) {
                nameField.setTextFill(Color.web("#ff0000"));
            }
            // java.sql.Date prints only the date part (yyyy-mm-dd), so the time of day is not
            // displayed.
            timeField.setText(new Date(m.getTimeStamp().getTime()).toString());
            // Only SepFile extensions are rendered. Image files are shown inline, and all other
            // files get a download button.
            if(m.getExtension() != null && m.getExtension().getType() == SepFile.class) {
                System.out.println("found a file with message");
                SepFile sendedFile = (SepFile) m.getExtension();
                if(sendedFile.isImage()) {
                    addImageToMessage(sendedFile, extensionPane);
                } else {
                    addFileToMessage(sendedFile, extensionPane);
                }
            }else{
                System.out.println("message does not contain a file");
            }

            ChatBox messageBox = new ChatBox(template, m);

            // New messages are always appended to the end of the unfiltered list.
            chatBoxList.add(messageBox);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Wird über die PollBoxen direkt bei drücken des jeweiligen Vote Buttons
     * aufgerufen
     * @param id
     * @param value
     */
    public void addVote(int id, boolean value) {
        // The vote carries the user with the password removed.
        User votingUser = ClientController.getController().getSendingUser().removePassword();
        Vote v = new Vote(id, votingUser, value);
        Message voteMessage = new Message(assignedGroup, Command.VOTE_POLL, ClientController.controller.getSendingUser(),"", v);
        ClientController.controller.sendMessage(voteMessage);
    }

    /**
     * when the selection changes, the stage for a dialog is set up. Depending on the clicked value in the dropdown list,
     * new stages must be set up
     */
    public void choiceboxSelectionChangeListener() {
        // Each filter rebuilds orderedList from a snapshot of chatBoxList. Items that arrive later
        // do not appear until the filter is chosen again.
        filterSelector.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            System.out.println("ListView Selection Changed (selected: " + newValue.toString() + ")");
            if(newValue.toString().equals(KEIN_FILTER)) {
                listView.setItems(chatBoxList);
            } else if(newValue.toString().equals(LAUFENDE_ABSTIMMUNGEN)) {
                System.out.println(LAUFENDE_ABSTIMMUNGEN+" ausgewählt");
                orderedList.clear();
                for (int i = 0; i < chatBoxList.size(); i++) {
                    if (chatBoxList.get(i).isPoll())
                        orderedList.add(chatBoxList.get(i));
                }
                listView.setItems(orderedList);
            } else if(newValue.toString().equals(ABGESCHLOSSENE_ABSTIMMUNGEN)) {
                System.out.println(ABGESCHLOSSENE_ABSTIMMUNGEN+" ausgewählt");
                orderedList.clear();
                for (int i = 0; i < chatBoxList.size(); i++) {
                    if (chatBoxList.get(i).isClosedPoll())
                        orderedList.add(chatBoxList.get(i));
                }
                listView.setItems(orderedList);
            } else if(newValue.toString().equals(NACHRICHTEN_MIT_DATEIANHANG)) {
                System.out.println("Nachrichten mit Dateianhang");
                orderedList.clear();
                for (int i = 0; i < chatBoxList.size(); i++) {
                    if (chatBoxList.get(i).hasAttachement())
                        orderedList.add(chatBoxList.get(i));
                }
                listView.setItems(orderedList);
            } else if(newValue.toString().equals(NACHRICHT_MIT_BILDANHANG)) {
                this.currentFilter = new Filter() {
                    @Override public boolean passesFilter(MessagePane messageBox) {
                        return messageBox.hasPictureAttachement();
                    }
                };
                System.out.println("Nachrichten mit Bildanhang");
                orderedList.clear();
                for (int i = 0; i < chatBoxList.size(); i++) {
                    if (this.currentFilter.passesFilter(chatBoxList.get(i)))
                        orderedList.add(chatBoxList.get(i));
                }
                listView.setItems(orderedList);
            } else if(newValue.toString().equals(BENUTZER)) {
                System.out.println("Benutzer ausgewählt");
                this.dialogStage = new Stage();
                UserSearch controller = new UserSearch(this);
                FXMLLoader dialogLoader = new FXMLLoader(getClass().getResource("/new_build/client/view/sepboard/GUIview/resources/layout/" + "user_search" + ".fxml"));
                dialogLoader.setController(controller);
                Parent root = null;
                try {
                    root = dialogLoader.load();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Scene scene = new  Scene(root);
                dialogStage.setScene(scene);
                // showAndWait blocks until the search dialog closes. The dialog is expected to
                // call setFilter and applyFilter.
                dialogStage.showAndWait();
            } else if(newValue.toString().equals(SYSTEMNACHRICHTEN)) {

                // Hier wird das Filterkriterium überboschrieben
                this.currentFilter = new Filter() {
                    @Override public boolean passesFilter(MessagePane messageBox) {
                        return messageBox.isSystemMessage();
                    }
                };
                System.out.println(SYSTEMNACHRICHTEN+" ausgewählt");
                orderedList.clear();
                for (int i = 0; i < chatBoxList.size(); i++) {
                    if(this.currentFilter.passesFilter(chatBoxList.get(i))) {
                        orderedList.add(chatBoxList.get(i));
                    }
                }
                listView.setItems(orderedList);
            } else if(newValue.toString().equals(DATUM)) {
                System.out.println("Datum ausgewählt");
                this.dialogStage = new Stage();
                TimeSearch controller = new TimeSearch(this);
                FXMLLoader dialogLoader = new FXMLLoader(getClass().getResource("/new_build/client/view/sepboard/GUIview/resources/layout/" + "time_search" + ".fxml"));
                dialogLoader.setController(controller);
                Parent root = null;
                try {
                    root = dialogLoader.load();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Scene scene = new  Scene(root);
                dialogStage.setScene(scene);
                dialogStage.showAndWait();
            }
        });
    }

    /**
     * sets the current filter, used by the search dialogs
     * @param newFilter
     */
    public void setFilter(Filter newFilter) {
        this.currentFilter = newFilter;
    }


    /**
     * applies the filter on the clicked listview. Then it iterates over the lists contents and collects the elements
     * it goes over
     */
    public void applyFilter() {
        // currentFilter must be set before this call. The result replaces the shown list, and the
        // search dialog is closed.
        this.orderedList.clear();
        for(MessagePane pane : this.chatBoxList) {
            if(this.currentFilter.passesFilter(pane)) {
                this.orderedList.add(pane);
                System.out.println("applies to filter");
            }
        }
        if(this.dialogStage != null) {
            this.dialogStage.close();
        }
        this.dialogStage = null;
        this.listView.setItems(orderedList);
    }


    /**
     * When the user is an admin, a new button is added to switch to the user management
     */
    private void includeAdminButton() {
        Button adminButton = new Button("Benutzerverwaltung");
        adminButton.setOnAction(event -> {
            changeScene("clientManagement_general");
        });
        chatLabelBox.getChildren().addAll(adminButton);
    }


    /**
     * in this method, a poll is loaded ,the layout from the pollView is loaded. Then it sets the poll to the pollBox
     * Then, depending on the current status of the poll, it is added to the top or to the bottom of the list
     * @param poll
     */
    private void addPoll(Poll poll) {
        System.out.println("adding poll");
        FlowPane template = null;
        try {
            template = FXMLLoader.load(getClass().getResource("/new_build/client/view/sepboard/GUIview/resources/layout/" + "poll" + ".fxml"));

            PollBox box = new PollBox(template, poll, this);
            this.pollBoxList.add(box);

            // Running polls go to the top and finished polls go to the end. Of several running
            // polls, the one added last ends up first.
            if(poll.getIsRunning() == true) {
                this.chatBoxList.add(0, box);
            } else {
                this.chatBoxList.add(box);
            }
            // Adding a poll switches the view back to the unfiltered list.
            listView.setItems(chatBoxList);
       } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * a vote is added to the currently existing poll
     * @param votingUser
     * @param newVote
     */
    private void addVote(User votingUser, Vote newVote) {
        // ClientController has already added the vote to the poll of the group's model, the same
        // object the box shows, so the box is only refreshed.
        getPollBoxById(newVote.getPollVotedIn()).update();
    }

    /**
     * Adds the attached file to the message
     * @param sendedFile
     * @param extensionPane
     */
    private void addFileToMessage(SepFile sendedFile, Pane extensionPane) {
        System.out.println("file is no image");
        HBox fileselectionBox = new HBox();
        Label fileLabel = new Label(sendedFile.getName());
        DownloadButton downloadButton = new DownloadButton(sendedFile);
        fileselectionBox.getChildren().addAll(fileLabel, downloadButton);
        extensionPane.getChildren().add(fileselectionBox);
    }

    /** Fügt das erkannte Bild der Nachricht hinzu
     * @param sendedFile
     * @param extensionPane*/
    private void addImageToMessage(SepFile sendedFile, Pane extensionPane) {
        System.out.println("file is image");
        ImageView imageView = new ImageView();
        Image image = new Image(new ByteArrayInputStream(sendedFile.getByteData()));
        imageView.setImage(image);
        // The image is scaled to 250 pixels high, and the pane's heights are fixed to match.
        imageView.setFitHeight(250);
        extensionPane.getChildren().add(imageView);
        extensionPane.setPrefWidth(imageView.getFitWidth());
        extensionPane.setPrefHeight(imageView.getFitHeight());
        extensionPane.setMinHeight(imageView.getFitHeight());
        extensionPane.setMaxHeight(imageView.getFitHeight());
        extensionPane.autosize();
    }

    /**
     * adds the users which are currently in the group to the list
     * First, the role map of the group is fetched. Then, for each user role, a new label is created.
     * Then, the label is added to the listbox.
     */
    private void addUsersToRoleList() {
        HashMap<User, PermissionRole> userRoleMap =  ClientController.controller.getKnownTeamMap().get(ClientController.controller.getWorkingGroup()).getRoleMap();
        // HashMap order is unspecified, so the order of the role list may change between openings.
        for(User u : userRoleMap.keySet()) {
            System.out.println("adding a new label ...");
            Label l = new Label();
            l.setText(u.getUserName()+" - "+userRoleMap.get(u));
            userRoles.add(l);
        }
        userRoleList.setItems(userRoles);
    }


    /**
     * the pollbox is searched depending on a given id.
     * then it is searched in the overview.
     * Impotant is that it is a reference of the object and not a clone.
     * @param id
     * @return
     */
    private PollBox getPollBoxById(int id) {
        Optional<PollBox> foundBox = pollBoxList.stream().filter(b -> b.getAssignedPoll().getPollID() == id).findFirst();
        // get() throws NoSuchElementException if no box has this id.
        return foundBox.get();
    }

    /** Setzt den einen File zu einen Bild um ihn bei erneuten Chatkrieren direkt als BildView dazuzusetzen */
    private void makeFilePicture(SepFile pictureFile) {
        pictureFile.setImage(true);
    }

    /** Pins running polls to the top of the chat if the first entry is not already a poll */
    private void setFirstMessageAsPoll() {
        Platform.runLater(()->{
            if ((pollBoxList != null || chatBoxList != null) && (pollBoxList.size() != 0 || chatBoxList.size() != 0)) {
                if (chatBoxList.get(0) instanceof PollBox) {

                } else {
                    // Every running poll is inserted at index 0, so a poll later in pollBoxList
                    // ends up above earlier ones.
                    for (int i = 0; i < pollBoxList.size(); i++) {
                        if (pollBoxList.get(i).getAssignedPoll().getIsRunning() == true) {
                            chatBoxList.add(0, pollBoxList.get(i));
                            System.out.println("New poll pinned as first message!");
                        }
                    }
                }
            }
        });

    }

}
