package new_build.client.view.sepboard.GUIview.controller;

import java.util.Date;

import javafx.scene.layout.FlowPane;

import new_build.models.network_organisation.User;

/**
 *
 * Ensures a small interface layer between a pane that represents a single message and the filter functionality.
 */
public abstract class MessagePane extends FlowPane
{

	public abstract boolean isPoll();

	public abstract boolean isClosedPoll();

	public abstract Date getDate();

	public abstract User getUser();

	public abstract boolean isSystemMessage();

	public abstract boolean hasAttachement();

	public abstract boolean hasPictureAttachement();

	public abstract boolean isInDate(Date start, Date end);

	public abstract boolean writtenByUser(String filteredUserName);
}
