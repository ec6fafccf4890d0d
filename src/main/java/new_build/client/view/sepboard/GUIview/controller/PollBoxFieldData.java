/*
 * Holds references to the expiry, vote and text nodes of a poll template, resolved by id from the
 * template scene.
 */
package new_build.client.view.sepboard.GUIview.controller;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.text.Text;

class PollBoxFieldData
{
	private Scene templateScene;
	private Label expireDate;
	private Label voteField;
	private Text pollText;

	public PollBoxFieldData(Scene templateScene)
	{
		this.templateScene = templateScene;
	}

	public Label getExpireDate()
	{
		return expireDate;
	}

	public Label getVoteField()
	{
		return voteField;
	}

	public Text getPollText()
	{
		return pollText;
	}




	/**
	 * Until this is called, every getter returns null. It returns this so construction and lookup
	 * can be chained.
	 */
	public PollBoxFieldData fillData(){
		this.expireDate = (Label)templateScene.lookup("#expireDate");
		this.voteField =  (Label)templateScene.lookup("#voteField");
		this.pollText =  (Text) templateScene.lookup("#pollText");
		return this;
	}
}
