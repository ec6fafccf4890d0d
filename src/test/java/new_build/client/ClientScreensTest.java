/*
 * Clicks through the JavaFX client with TestFX against the server that ScreenTest starts.
 * ChatClient instances logged in directly act as other users: they create groups, add members, and
 * send messages, polls and votes. Most tests first build data through those clients and await the
 * server's replies, so the data is stored before the window logs in. They then check what the
 * screens show and what the other client receives. Nodes are found by fx:id or visible text, and
 * chat items are read through ScreenTest.shown.
 */
package new_build.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;

import new_build.client.view.sepboard.GUIview.controller.ChatController;
import new_build.client.view.sepboard.GUIview.controller.DownloadButton;
import new_build.client.view.sepboard.GUIview.controller.PollBox;
import new_build.client.view.sepboard.GUIview.controller.UserLabel;
import new_build.models.common.data.SepFile;
import new_build.models.common.messages.Command;
import new_build.models.common.messages.ServerStatus;
import new_build.models.common.polls.Poll;
import new_build.models.common.polls.Vote;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.GroupInformation;
import new_build.server.ChatClient;
import new_build.server.constants.PermissionRole;

/**
 * Each screen's jobs, clicked through as a user would.
 */
class ClientScreensTest extends ScreenTest {

    /** A group of the admin's with the member in it. */
    private static Group groupWith(ChatClient admin, String name, ChatClient member) throws Exception {
        // The group name travels as the content of an ADDGROUP sent on the default group, and the
        // new group comes back inside GROUP_CREATED's GroupInformation.
        admin.send(Group.DEFAULT_GROUP, Command.ADDGROUP, name, null);
        Group group = ((GroupInformation) admin.await(ServerStatus.GROUP_CREATED).getExtension()).getGroup();
        admin.send(group, Command.ADDUSER, "", member.user.removePassword());
        // Awaiting MEMBER_JOINED makes sure the member belongs to the group before the caller goes
        // on.
        admin.await(ServerStatus.MEMBER_JOINED);
        return group;
    }

    private void openChat(String groupName) throws Exception {
        // Groups reach the hub asynchronously, so the wait lasts until a label with this name
        // exists before its chat button is clicked.
        waitFor(() -> lookup("#groupNameLabel").queryAll().stream().anyMatch(l -> ((Label) l).getText().equals(groupName)));
        clickOn(groupBox(groupName).lookup("#chatButton"));
        waitFor(() -> lookup("#listView").tryQuery().isPresent());
    }

    private List<String> chat() {
        ListView<Node> list = lookup("#listView").queryListView();
        // Each chat item is turned into the text it shows, so tests can assert order and content
        // as plain strings.
        return list.getItems().stream().map(ScreenTest::shown).collect(Collectors.toList());
    }

    @Test
    void wrongPasswordShowsTheLabelAndEnterLogsIn() throws Exception {
        // Logging lisa in once through a ChatClient and closing it right away leaves an account
        // for the window's login.
        ChatClient.loggedIn("lisa").close();
        clickOn("#usernameField").write("lisa");
        clickOn("#passwordField").write("falsch");
        clickOn("#loginButton");
        waitFor(() -> lookup("#passwordIsFalse").query().isVisible());

        // eraseText(6) removes the six characters of the wrong password, and ENTER instead of the
        // button must log in too.
        clickOn("#passwordField").eraseText(6).write("pwlisa").type(javafx.scene.input.KeyCode.ENTER);
        waitFor(() -> lookup("#groupList").tryQuery().isPresent());
        assertEquals("lisa", lookup("#userLabel").queryLabeled().getText());
    }

    @Test
    void registrationReturnsToLoginAndTheNewUserLogsIn() throws Exception {
        try (ChatClient paul = ChatClient.loggedIn("paul")) {
            clickOn("#registerButton");
            waitFor(() -> lookup("#surnameField").tryQuery().isPresent());
            clickOn("#surnameField").write("Rolf");
            clickOn("#lastnameField").write("Neu");
            clickOn("#usernameField").write("rolf");
            clickOn("#passwordField").write("geheim");
            clickOn("#registerButton");
            waitFor(() -> lookup("#loginButton").tryQuery().isPresent());
            // a member writes in default between registration and login
            paul.send(Group.DEFAULT_GROUP, Command.SENDMESSAGE, "vorher", null);
            // Awaiting the echo makes sure the message is stored before rolf logs in.
            paul.await(ServerStatus.NEW_MESSAGE);
            login("rolf", "geheim");
        }
    }

    @Test
    void passwordForgottenOpensAndBackReturns() throws Exception {
        clickOn("Passwort vergessen?");
        waitFor(() -> lookup("Passwort zurücksetzen").tryQuery().isPresent());
        clickOn("#backButton");
        waitFor(() -> lookup("#loginButton").tryQuery().isPresent());
    }

    @Test
    void hubCountsUnreadMessagesAndCreatesGroups() throws Exception {
        try (ChatClient otto = ChatClient.loggedIn("otto"); ChatClient hugo = ChatClient.loggedIn("hugo")) {
            groupWith(otto, "Ottos", hugo);
            login("hugo", "pwhugo");
            // Two boxes: the default group and Ottos.
            waitFor(() -> lookup("#groupNameLabel").queryAll().size() == 2);
            // Hugo has never opened Ottos, so the hub counts one unread item.
            assertEquals("1 ungelesen", ((Label) groupBox("Ottos").lookup("#unreadLabel")).getText());

            openChat("Ottos");
            clickOn("#backToUserHubButton");
            waitFor(() -> lookup("#groupList").tryQuery().isPresent());
            // Opening the chat and going back resets the counter.
            assertEquals("0 ungelesen", ((Label) groupBox("Ottos").lookup("#unreadLabel")).getText());

            Group ottos = hugoGroup("Ottos");
            otto.send(ottos, Command.SENDMESSAGE, "neu", null);
            // A message that arrives while the hub is shown raises the counter without a reload.
            waitFor(() -> ((Label) groupBox("Ottos").lookup("#unreadLabel")).getText().equals("1 ungelesen"));

            clickOn("#groupNameField").write("Hugos");
            clickOn("Gruppe erstellen");
            // The new group adds a third box.
            waitFor(() -> lookup("#groupNameLabel").queryAll().size() == 3);
        }
    }

    private Group hugoGroup(String name) {
        // Reads the group as hugo's own client holds it, through the client's static controller.
        return new_build.client.controller.ClientController.controller.getGroupByName(name);
    }

    @Test
    void chatShowsMessagesAndPollsInOrderAndSends(@TempDir File folder) throws Exception {
        File picture = new File(folder, "bild.png");
        // The client's own icon is copied so that the test sends real image bytes.
        Files.write(picture.toPath(), Files.readAllBytes(new File("src/main/resources/new_build/client/view/sepboard/GUIview/resources/image/icon.png").toPath()));
        File text = new File(folder, "text.txt");
        Files.writeString(text.toPath(), "Text");
        try (ChatClient anja = ChatClient.loggedIn("anja"); ChatClient bert = ChatClient.loggedIn("bert")) {
            Group group = groupWith(anja, "Reihe", bert);
            anja.send(group, Command.SENDMESSAGE, "eins", null);
            anja.await(ServerStatus.NEW_MESSAGE);
            // The poll expires one second later; awaiting POLL_FINISHED orders its end before the
            // attachments.
            anja.send(group, Command.ADDPOLL, "", new Poll(0, "kurz", new Timestamp(System.currentTimeMillis() + 1000)));
            anja.await(ServerStatus.POLL_FINISHED);
            SepFile image = new SepFile(picture, "bild.png");
            image.setImage(true);
            anja.send(group, Command.SENDMESSAGE, "Bild", image);
            anja.send(group, Command.SENDMESSAGE, "Datei", new SepFile(text, "text.txt"));
            // One await for each of the two messages sent.
            anja.await(ServerStatus.NEW_MESSAGE);
            anja.await(ServerStatus.NEW_MESSAGE);
            anja.send(group, Command.SENDMESSAGE, "zwei", null);
            anja.await(ServerStatus.NEW_MESSAGE);

            login("bert", "pwbert");
            openChat("Reihe");
            List<String> shown = chat();
            // The poll stays between the messages it was sent between.
            assertTrue(shown.indexOf("eins") < shown.indexOf("kurz"));
            assertTrue(shown.indexOf("kurz") < shown.indexOf("zwei"));
            assertEquals("zwei", shown.get(shown.size() - 1), "the newest item is shown");
            ListView<Node> items = lookup("#listView").queryListView();
            // An image attachment is shown as an ImageView, and any other file as an HBox whose
            // second child is a DownloadButton.
            assertTrue(extension(items, "Bild") instanceof ImageView);
            assertTrue(((javafx.scene.layout.HBox) extension(items, "Datei")).getChildren().get(1) instanceof DownloadButton);

            ListView<Label> members = lookup("#userRoleList").queryListView();
            assertTrue(members.getItems().stream().anyMatch(l -> l.getText().equals("anja - ADMIN")));
            assertTrue(members.getItems().stream().anyMatch(l -> l.getText().equals("bert - USER")));
            // bert is a plain USER, so the member-management button is not shown.
            assertFalse(lookup("Benutzerverwaltung").tryQuery().isPresent());

            clickOn("#messageField").write("drei");
            clickOn("#sendButton");
            waitFor(() -> chat().contains("drei"));
            // A message sent from the window reaches the other client too.
            assertEquals("drei", anja.await(ServerStatus.NEW_MESSAGE).getContent());
        }
    }

    /** The first view in the extension pane of the message with the text. */
    private static Node extension(ListView<Node> items, String text) {
        Node message = items.getItems().stream().filter(n -> shown(n).equals(text)).findFirst().get();
        // The attachment's view is the first child of the message's extension pane.
        return ((javafx.scene.layout.Pane) message.lookup("#extensionPane")).getChildren().get(0);
    }

    @Test
    void pollsAreCreatedAndTheTallyFollowsEveryVote() throws Exception {
        try (ChatClient carl = ChatClient.loggedIn("carl"); ChatClient dana = ChatClient.loggedIn("dana")) {
            Group group = groupWith(carl, "Umfrage", dana);
            login("dana", "pwdana");
            // while dana is on the hub: a poll that ends before any chat is opened, one that runs
            carl.send(group, Command.ADDPOLL, "", new Poll(0, "vorbei", new Timestamp(System.currentTimeMillis() + 1000)));
            carl.await(ServerStatus.POLL_FINISHED);
            // 86400000 ms is one day, so this poll is still running when the chat opens.
            carl.send(group, Command.ADDPOLL, "", new Poll(0, "Frage", new Timestamp(System.currentTimeMillis() + 86400000)));
            Poll running = (Poll) carl.await(ServerStatus.POLL_CREATED).getExtension();
            // Carl votes against the running poll before dana opens the chat.
            carl.send(group, Command.VOTE_POLL, "", new Vote(running.getPollID(), false));
            carl.await(ServerStatus.VOTE_SUCCESSFUL);

            openChat("Umfrage");
            waitFor(() -> chat().contains("Frage") && chat().contains("vorbei"));
            // Carl's single vote against shows as 0:1(0): the first count is votes for, the second
            // votes against.
            assertEquals("0:1(0)", voteField("Frage"));

            clickOn("#messageField").write("Neu?");
            // The date and time controls are set inside interact, so the change runs on the JavaFX
            // thread; the poll then ends tomorrow at 12:30.
            interact(() -> {
                lookup("#datePicker").query().getClass();
                ((DatePicker) lookup("#datePicker").query()).setValue(LocalDate.now().plusDays(1));
                ((ChoiceBox<Integer>) lookup("#hours").query()).setValue(12);
                ((ChoiceBox<Integer>) lookup("#minutes").query()).setValue(30);
            });
            clickOn("Abstimmung starten");
            waitFor(() -> chat().contains("Neu?"));
            clickOn(pollBox("Neu?").lookup("#VoteForButton"));
            // Dana's click raises the first count to 1:0(0).
            waitFor(() -> voteField("Neu?").equals("1:0(0)"));
            // Carl gets the window's poll as POLL_CREATED and votes against it, which must move
            // the tally to 1:1(0).
            Poll created = (Poll) carl.await(ServerStatus.POLL_CREATED).getExtension();
            carl.send(group, Command.VOTE_POLL, "", new Vote(created.getPollID(), false));
            waitFor(() -> voteField("Neu?").equals("1:1(0)"));
        }
    }

    private Node pollBox(String text) {
        ListView<Node> list = lookup("#listView").queryListView();
        // Only PollBox items count, so a message with the same text is skipped.
        return list.getItems().stream().filter(n -> n instanceof PollBox && shown(n).equals(text)).findFirst().get();
    }

    private String voteField(String text) {
        return ((Label) pollBox(text).lookup("#voteField")).getText();
    }

    @Test
    void everyFilterShowsItsMessages() throws Exception {
        try (ChatClient emma = ChatClient.loggedIn("emma"); ChatClient finn = ChatClient.loggedIn("finn")) {
            Group group = groupWith(emma, "Filter", finn);
            emma.send(group, Command.ADDPOLL, "", new Poll(0, "alt", new Timestamp(System.currentTimeMillis() + 1000)));
            emma.await(ServerStatus.POLL_FINISHED);
            emma.send(group, Command.ADDPOLL, "", new Poll(0, "offen", new Timestamp(System.currentTimeMillis() + 86400000)));
            emma.await(ServerStatus.POLL_CREATED);
            // An empty byte array is enough, because the image filter checks the attachment's
            // flag.
            SepFile image = new SepFile("b.png", new byte[0]);
            image.setImage(true);
            emma.send(group, Command.SENDMESSAGE, "Bild", image);
            emma.send(group, Command.SENDMESSAGE, "Datei", new SepFile("d.txt", new byte[]{1}));
            finn.send(group, Command.SENDMESSAGE, "von finn", null);
            emma.await(ServerStatus.NEW_MESSAGE);
            emma.await(ServerStatus.NEW_MESSAGE);
            // Three awaits for the three messages, so all are stored before emma logs in.
            emma.await(ServerStatus.NEW_MESSAGE);

            login("emma", "pwemma");
            openChat("Filter");
            // The unfiltered count is compared with the user and date filters further down.
            int all = chat().size();
            // Each filter must leave only its matching items.
            assertEquals(List.of("offen"), filtered(ChatController.LAUFENDE_ABSTIMMUNGEN));
            assertEquals(List.of("alt"), filtered(ChatController.ABGESCHLOSSENE_ABSTIMMUNGEN));
            assertEquals(List.of("Datei"), filtered(ChatController.NACHRICHTEN_MIT_DATEIANHANG));
            assertEquals(List.of("Bild"), filtered(ChatController.NACHRICHT_MIT_BILDANHANG));
            // The poll notices must be among the system messages, whatever else that filter shows.
            assertTrue(filtered(ChatController.SYSTEMNACHRICHTEN).containsAll(List.of("Poll created", "Poll finish")));
            // No filter brings back every item.
            assertEquals(all, filtered(ChatController.KEIN_FILTER).size());

            // The user filter opens a dialog that asks for a user name before it filters.
            select(ChatController.BENUTZER);
            clickOn("#userNameField").write("finn");
            clickOn("Suchen");
            waitFor(() -> chat().equals(List.of("von finn")));

            select(ChatController.DATUM);
            interact(() -> {
                ((DatePicker) lookup("#fromDatePicker").query()).setValue(LocalDate.now());
                ((DatePicker) lookup("#toDatePicker").query()).setValue(LocalDate.now());
            });
            clickOn("Suchen");
            // every message is from today; polls are not dated messages
            waitFor(() -> chat().size() == all - 2);
        }
    }

    @SuppressWarnings("unchecked")
    private void select(String filter) {
        // posted, not awaited: the user and date filters wait in their dialogs
        javafx.application.Platform.runLater(() -> ((ChoiceBox<String>) lookup("#filterSelector").query()).setValue(filter));
        // Lets the posted change and the events it triggers run before the caller reads the chat.
        WaitForAsyncUtils.waitForFxEvents();
    }

    private List<String> filtered(String filter) throws Exception {
        select(filter);
        return chat();
    }

    @Test
    void adminManagesTheMembersOfTheGroup() throws Exception {
        try (ChatClient gabi = ChatClient.loggedIn("gabi"); ChatClient jonas = ChatClient.loggedIn("jonas")) {
            login("gabi", "pwgabi");
            clickOn("#groupNameField").write("Team");
            clickOn("Gruppe erstellen");
            openChat("Team");
            clickOn("Benutzerverwaltung");
            waitFor(() -> userLabel("jonas") != null);
            // jonas is not a member yet, so he is listed with NONE.
            assertTrue(userLabel("jonas").getText().endsWith("NONE"));
            assertTrue(userLabel("gabi").getText().endsWith("ADMIN"));

            // Each role button acts on the selected label, and each step waits until the label
            // shows the new role.
            clickOn(userLabel("jonas"));
            clickOn("#addButton");
            waitFor(() -> userLabel("jonas") != null && userLabel("jonas").getText().endsWith(PermissionRole.USER.toString()));
            clickOn(userLabel("jonas"));
            clickOn("#teamleaderButton");
            waitFor(() -> userLabel("jonas") != null && userLabel("jonas").getText().endsWith(PermissionRole.TEAMLEADER.toString()));
            clickOn(userLabel("jonas"));
            clickOn("#removeButton");
            waitFor(() -> userLabel("jonas") != null && userLabel("jonas").getText().endsWith("NONE"));
            // the team leader button sends one role change
            assertEquals(1, server.awaitOutput("Command: REMOVEUSER").stream().filter(l -> l.contains("Command: CHANGEROLE")).count());

            // Closing the management view goes back to the chat.
            clickOn("#goBackButton");
            waitFor(() -> lookup("#listView").tryQuery().isPresent());
        }
    }

    private UserLabel userLabel(String userName) throws Exception {
        // Returns null when no label matches, so waitFor conditions can test for its presence.
        return onFx(() -> lookup(n -> n instanceof UserLabel && ((UserLabel) n).getDisplayedUser().getUserName().equals(userName))
                .tryQuery().map(n -> (UserLabel) n).orElse(null));
    }

    @Test
    void profileChangesShowOnTheNextMessageAndTheNewPasswordLogsIn() throws Exception {
        ChatClient.loggedIn("ina").close();
        login("ina", "pwina");
        clickOn("Profil");
        waitFor(() -> lookup("#abortButton").tryQuery().isPresent());
        clickOn("#abortButton");
        waitFor(() -> lookup("#groupList").tryQuery().isPresent());

        clickOn("Profil");
        waitFor(() -> lookup("#surnameField").tryQuery().isPresent());
        assertEquals("Vorina", lookup("#surnameField").queryTextInputControl().getText());
        // eraseText(6) removes the six characters of the stored first name before the new one is
        // typed.
        clickOn("#surnameField").eraseText(6).write("Inge");
        clickOn("#passwordField").write("neu");
        // The repeated password differs on purpose.
        clickOn("#approvedPasswordField").write("nue");
        clickOn("Ändern");
        // a mistyped repetition is refused on the screen
        waitFor(() -> !lookup("#passwordWrongLabel").queryLabeled().getText().isEmpty());
        // With matching passwords the change is accepted.
        clickOn("#approvedPasswordField").eraseText(3).write("neu");
        clickOn("Ändern");
        openChat("default");
        clickOn("#messageField").write("Hallo");
        clickOn("#sendButton");
        // The next message shows the changed first name in its sender line.
        waitFor(() -> lookup("#nameField").queryAll().stream().anyMatch(l -> ((Label) l).getText().equals("ina (Inge Nachina)")));

        // A fresh client on the login screen must accept the new password.
        startClient();
        login("ina", "neu");
    }
}
