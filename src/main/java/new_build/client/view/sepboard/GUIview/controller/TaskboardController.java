/*
 * Shows the working group's tasks in a list and turns the add, take and set-state buttons into
 * ADDTASK and CHANGETASK messages to the server, without changing the list itself. initialize
 * registers the view with ClientController, keeps the working group and fills the list from the
 * client's known team map. reactToNewMessage reloads the list on the JavaFX thread when TASK_ADDED
 * or TASK_CHANGED arrives, so the list shows whatever the team map holds at that moment.
 */
package new_build.client.view.sepboard.GUIview.controller;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import new_build.client.controller.ClientController;
import new_build.client.view.sepboard.GUIview.Main;
import new_build.models.common.messages.Command;
import new_build.models.common.messages.Message;
import new_build.models.common.messages.ServerStatus;
import new_build.models.network_organisation.Group;
import new_build.models.taskboard.EditTask;
import new_build.models.taskboard.State;
import new_build.models.taskboard.Task;

/**
 * Task board of the working group, for members and (in taskboardForAdmin) team leaders alike:
 * lists the tasks, adds one, takes one and sets its state.
 */
public class TaskboardController implements ViewController {

    @FXML private ListView<Task> taskList;
    @FXML private TextField titleField;
    @FXML private TextField contentField;
    @FXML private ChoiceBox<State> stateSelector;

    /**
     * Read once in initialize, so every task sent and every list shown belongs to the group that
     * was the working group at that time.
     */
    private Group assignedGroup;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        ClientController.controller.registerViewController(this);
        assignedGroup = ClientController.controller.getWorkingGroup();
        stateSelector.getItems().addAll(State.values());
        // Each row reads "title - content - state - user name", with "niemand" when no one has
        // taken the task, e.g. "Docs - intro - CREATED - niemand".
        taskList.setCellFactory(list -> new ListCell<Task>() {
            @Override
            protected void updateItem(Task task, boolean empty) {
                super.updateItem(task, empty);
                setText(empty || task == null ? null : task.getTitle() + " - " + task.getContent() + " - " + task.getState()
                        + " - " + (task.getUser() == null ? "niemand" : task.getUser().getUserName()));
            }
        });
        showTasks();
    }

    private void showTasks() {
        // setAll replaces every item, so reloading after each server notice never shows a task
        // twice.
        taskList.getItems().setAll(ClientController.controller.getKnownTeamMap().get(assignedGroup).getTasks());
    }

    /** A new task of the working group: created today, no user, no finishing date */
    @FXML
    public void addTaskButtonClicked() {
        // An empty title sends nothing; an empty content is allowed.
        if (titleField.getText().isEmpty()) return;
        // The id is 0 here; the task only appears in the list after TASK_ADDED arrives and the
        // list is read again from the team map.
        Task task = new Task(0, null, assignedGroup, titleField.getText(), contentField.getText(),
                java.sql.Date.valueOf(LocalDate.now()), null, State.CREATED);
        send(Command.ADDTASK, task);
        titleField.setText("");
        contentField.setText("");
    }

    @FXML
    public void takeTaskButtonClicked() {
        Task task = taskList.getSelectionModel().getSelectedItem();
        if (task == null) return;
        // No state and the sending user without its password makes this request mean "give the
        // task to me".
        send(Command.CHANGETASK, new EditTask(task.getTaskID(), null, ClientController.controller.getSendingUser().removePassword()));
    }

    @FXML
    public void setStateButtonClicked() {
        Task task = taskList.getSelectionModel().getSelectedItem();
        if (task == null || stateSelector.getValue() == null) return;
        // A state with no user makes this request a state change only; nothing is sent until both
        // a task and a state are chosen.
        send(Command.CHANGETASK, new EditTask(task.getTaskID(), stateSelector.getValue(), null));
    }

    private void send(Command command, new_build.models.common.data.Sendable extension) {
        // Every request goes to the working group with the sending user and an empty text, with
        // the task data as extension.
        ClientController.controller.sendMessage(new Message(assignedGroup, command,
                ClientController.controller.getSendingUser(), "", extension));
    }

    @FXML
    public void backButtonClicked() {
        changeScene("userhub");
    }

    @Override
    public void reactToNewMessage(Message m) {
        if (m.getControlHeader() == ServerStatus.TASK_ADDED || m.getControlHeader() == ServerStatus.TASK_CHANGED) {
            // The message may arrive off the JavaFX application thread, so the list refresh is
            // queued onto it.
            Platform.runLater(this::showTasks);
        }
    }

    @Override
    public void changeScene(String changeToScene) {
        try {
            Main.changeScene(changeToScene);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
