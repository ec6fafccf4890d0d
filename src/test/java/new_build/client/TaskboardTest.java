/*
 * Moves one task across the board with a member and a team leader, who use the window in turn.
 * Between turns startClient resets the window to a fresh login screen. The lead's ChatClient
 * creates the group, adds the member and sends the task whose notices must appear in the chat.
 * Afterwards the server process commits twice, and the test reads the tasks table directly: it
 * must hold exactly one row for the task, finished, dated today and assigned.
 */
package new_build.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListView;

import new_build.models.common.messages.Command;
import new_build.models.common.messages.ServerStatus;
import new_build.models.network_organisation.Group;
import new_build.models.network_organisation.GroupInformation;
import new_build.models.taskboard.EditTask;
import new_build.models.taskboard.State;
import new_build.models.taskboard.Task;
import new_build.server.ChatClient;
import new_build.server.database.SQLConnection;

/**
 * A member and its team leader move a task over the board, and commit stores it once.
 */
class TaskboardTest extends ScreenTest {

    private void openBoard() throws Exception {
        // Waits for the hub before pressing the Arbeit group's board button.
        waitFor(() -> lookup("Aufgaben").tryQuery().isPresent());
        clickOn(groupBox("Arbeit").lookup("#taskBoardButton"));
        waitFor(() -> lookup("#taskList").tryQuery().isPresent());
    }

    /**
     * Returns null while the task is not listed, so waitFor conditions can poll it.
     */
    private Task task() throws Exception {
        return onFx(() -> {
            ListView<Task> list = lookup("#taskList").queryListView();
            return list.getItems().stream().filter(t -> t.getTitle().equals("Einkauf")).findFirst().orElse(null);
        });
    }

    private void select() throws Exception {
        // The ListView holds Task objects, so the cell is found by the start of its text and
        // clicked to select the task.
        clickOn(onFx(() -> lookup(".list-cell").lookup((javafx.scene.control.ListCell<?> c) -> c.getText() != null && c.getText().startsWith("Einkauf"))
                .queryAs(Node.class)));
    }

    @SuppressWarnings("unchecked")
    private void setState(State state) throws Exception {
        select();
        // The state is chosen inside interact so that the value is set on the JavaFX thread.
        interact(() -> ((ChoiceBox<State>) lookup("#stateSelector").query()).setValue(state));
        clickOn("Status setzen");
    }

    @Test
    void memberAndTeamLeaderMoveATaskToItsEnd() throws Exception {
        try (ChatClient lead = ChatClient.loggedIn("lead"); ChatClient mia = ChatClient.loggedIn("mia")) {
            lead.send(Group.DEFAULT_GROUP, Command.ADDGROUP, "Arbeit", null);
            Group group = ((GroupInformation) lead.await(ServerStatus.GROUP_CREATED).getExtension()).getGroup();
            lead.send(group, Command.ADDUSER, "", mia.user.removePassword());
            lead.await(ServerStatus.MEMBER_JOINED);

            login("mia", "pwmia");
            // the chat shows a notice for each task added and changed
            waitFor(() -> lookup("#groupNameLabel").queryAll().size() == 2);
            clickOn(groupBox("Arbeit").lookup("#chatButton"));
            waitFor(() -> lookup("#listView").tryQuery().isPresent());
            // The lead adds a task and moves it on while mia has the chat open, so both notices
            // must arrive live.
            lead.send(group, Command.ADDTASK, "", new Task(0, null, group, "Notiz", "", java.sql.Date.valueOf(LocalDate.now()), null, State.CREATED));
            Task note = (Task) lead.await(ServerStatus.TASK_ADDED).getExtension();
            lead.send(group, Command.CHANGETASK, "", new EditTask(note.getTaskID(), State.IN_PROGRESS, null));
            waitFor(() -> lookup("Task with Title 'Notiz' added").tryQuery().isPresent()
                    && lookup("Task with Title 'Notiz' changed").tryQuery().isPresent());
            clickOn("#backToUserHubButton");
            openBoard();
            // mia is a plain member, so the team-leader section is not shown.
            assertFalse(lookup("Teamleitung").tryQuery().isPresent());
            clickOn("#titleField").write("Einkauf");
            clickOn("#contentField").write("Milch");
            clickOn("Aufgabe hinzufügen");
            waitFor(() -> task() != null);
            // A task added in the window reaches the lead as TASK_ADDED.
            assertEquals("Einkauf", ((Task) lead.await(ServerStatus.TASK_ADDED).getExtension()).getTitle());
            assertEquals(State.CREATED, task().getState());
            // the member cannot move the CREATED task on
            setState(State.IN_PROGRESS);
            // Nothing changes that could be waited for, so a fixed pause gives a refused change
            // time to show before the state is checked again.
            Thread.sleep(1000);
            assertEquals(State.CREATED, task().getState());

            startClient();
            login("lead", "pwlead");
            openBoard();
            // The lead sees the team-leader section and can move the CREATED task on.
            assertTrue(lookup("Teamleitung").tryQuery().isPresent());
            assertEquals("Einkauf", task().getTitle());
            setState(State.IN_PROGRESS);
            waitFor(() -> task().getState() == State.IN_PROGRESS);

            startClient();
            login("mia", "pwmia");
            openBoard();
            select();
            // Taking the task assigns it to mia, which the waitFor checks through its user.
            clickOn("Übernehmen");
            waitFor(() -> task().getUser() != null && task().getUser().getUserName().equals("mia"));
            setState(State.FINISHED);
            waitFor(() -> task().getState() == State.FINISHED);
            clickOn("Zurück");
            waitFor(() -> lookup("#groupList").tryQuery().isPresent());
        }
        // The second commit checks that storing again does not add another row.
        server.command("commit");
        server.command("commit");
        try (Connection connection = new SQLConnection().getConnection()) {
            ResultSet tasks = connection.createStatement().executeQuery("SELECT state, finishingDate, userID FROM tasks WHERE title = 'Einkauf'");
            tasks.next();
            assertEquals("FINISHED", tasks.getString("state"));
            // Finishing the task stores today's date as finishingDate.
            assertEquals(LocalDate.now(), tasks.getDate("finishingDate").toLocalDate());
            // A positive userID shows that the assigned user was stored.
            assertTrue(tasks.getInt("userID") > 0);
            assertFalse(tasks.next(), "a second commit writes no second row");
        }
    }
}
