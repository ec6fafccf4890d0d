package new_build.client.view.sepboard.GUIview.controller;

import java.io.IOException;

import javafx.event.ActionEvent;

import new_build.client.controller.ClientController;
import new_build.client.view.sepboard.GUIview.Main;
import new_build.models.network_organisation.Group;

/**
 * Group button callbacks used by default: chat and task board switch the working group first, then
 * the scene; leave and notifications only print a notice.
 */
public class DefaultButtonHandleStrategy implements GroupButtonHandleStrategy
{
	/**
	 * the default functionality when clicking onto the chat button
	 */
	@Override
	public void chatButtonClicked(Group invokingGroup, ActionEvent e)
	{
		// The working group must be set before the scene loads, so the new view opens on this
		// group.
		ClientController.controller.changeWorkingGroup(invokingGroup.getName());
		try
		{
			Main.changeScene("chat");
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}
	}

	/**
	 * the default functionality when clicking onto the taskboard button
	 */
	@Override
	public void taskBoardButtonClicked(Group invokingGroup, ActionEvent e)
	{
		// Set before the role lookup and scene load, so the task board view belongs to this group.
		ClientController.controller.changeWorkingGroup(invokingGroup.getName());
		try
		{
			// team leaders get the admin variant of the task board
			if (ClientController.controller.getKnownTeamMap().get(invokingGroup)
					.getRoleMap().get(ClientController.controller.getSendingUser().removePassword()).hasTeamleaderRights())
				Main.changeScene("taskboardForAdmin");
			else
				Main.changeScene("taskboard");
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
			System.out.println("Error - can't change to TaskBoard view");
		}
	}

	/**
	 * leaving the group of the calling group pane; not implemented yet.
	 */
	@Override
	public void leaveButtonClicked(Group invokingGroup, ActionEvent e)
	{
		// Prints only; the group membership is left as it is.
		System.out.println("not yet implemented");
	}

	/**
	 * switching the notifications for the group of the calling group pane; not implemented yet.
	 */
	@Override
	public void notificationsSwitched(Group invokingGroup, ActionEvent e)
	{
		System.out.println("not yet implemented");
	}

}
