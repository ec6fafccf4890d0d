/*
 * Callbacks for the chat, task board, leave and notification controls of a group pane. Each
 * callback receives the group the control belongs to and the triggering event.
 */
package new_build.client.view.sepboard.GUIview.controller;

import javafx.event.ActionEvent;

import new_build.models.network_organisation.Group;

public interface GroupButtonHandleStrategy
{
	void chatButtonClicked(Group invokingGroup, ActionEvent e);

	void taskBoardButtonClicked(Group invokingGroup, ActionEvent e);

	void leaveButtonClicked(Group invokingGroup, ActionEvent e);

	void notificationsSwitched(Group invokingGroup, ActionEvent e);
}
