/*
 * A chat pane that shows one poll, built from a layout template. The constructor finds the vote
 * buttons and text fields by id, wires the buttons to the chat controller's addVote, fills the
 * texts from the poll, and finally moves the template's children into this pane. Calling update
 * later refreshes the texts from the same poll object. For filtering, the pane reports itself as a
 * running or closed poll, and all other filter checks return false.
 */
package new_build.client.view.sepboard.GUIview.controller;

import java.util.Date;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.FlowPane;

import new_build.models.common.polls.Poll;
import new_build.models.network_organisation.User;

public class PollBox extends MessagePane
{

	private Poll assignedPoll;
	private final PollBoxFieldData fieldData;

	public void update()
	{
		this.updatePollText();
	}


	public Poll getAssignedPoll()
	{
		return assignedPoll;
	}

	public PollBox(FlowPane layout, Poll assignedPoll, ChatController controller)
	{
		this.assignedPoll = assignedPoll;
		// Wrapping the layout as the root of a scene lets lookup find the nodes by id before they
		// are moved into this pane.
		Scene templateScene = new Scene(layout);
		Button voteForButton = (Button) templateScene.lookup("#VoteForButton");
		Button voteAgainstButton = (Button) templateScene.lookup("#voteAgainstButton");
		fieldData = new PollBoxFieldData(templateScene).fillData();

		// A vote for sends true and a vote against sends false, each with the poll's id.
		voteForButton.setOnAction(event -> controller.addVote(assignedPoll.getPollID(),true));
		voteAgainstButton.setOnAction(event -> controller.addVote(assignedPoll.getPollID(),false));
		updatePollText();
		// Adding nodes to this pane detaches them from the layout, so the ids were looked up
		// before this step.
		this.getChildren().addAll(layout.getChildren());
	}


	private void updatePollText()
	{
		System.out.println("updateing poll data");
		fieldData.getExpireDate().setText(assignedPoll.getExpiringDate().toString());
		// The vote text reads as for:against(abstentions); for example, 5 for, 2 against and 1
		// abstention gives "5:2(1)".
		fieldData.getVoteField().setText(assignedPoll.getVotesFor().size() + ":" + assignedPoll.getVotesAgainst().size() + "(" + assignedPoll.getVotesAbstensions().size() + ")");
		fieldData.getPollText().setText(assignedPoll.getPollText());
		System.out.println(fieldData.getExpireDate().getText() + " " + fieldData.getVoteField().getText() + " " + fieldData.getPollText().getText());
	}





	@Override
	public boolean isPoll()
	{
		// A poll counts as a poll only while it is running; isClosedPoll returns the opposite.
		if(assignedPoll.getIsRunning())
			return true;
		return false;
	}

	@Override
	public boolean isClosedPoll()
	{
		if(!assignedPoll.getIsRunning())
			return true;
		return false;
	}

	@Override
	public Date getDate()
	{
		return assignedPoll.getCreationDate();
	}

	/**
	 * A poll pane has no author, so user-based filters get null here.
	 */
	@Override
	public User getUser()
	{
		return null;
	}

	@Override
	public boolean isSystemMessage()
	{
		return false;
	}

	@Override
	public boolean hasAttachement()
	{
		return false;
	}

	@Override
	public boolean hasPictureAttachement()
	{
		return false;
	}

	/**
	 * False for any range, so date filters never match a poll pane.
	 */
	@Override
	public boolean isInDate(Date start, Date end)
	{
		return false;
	}

	@Override
	public boolean writtenByUser(String filteredUserName)
	{
		return false;
	}
}
