/*
 * An anchor pane that wraps a given template pane by adding it as a child.
 */
package new_build.client.view.sepboard.GUIview.controller;

import javafx.scene.layout.AnchorPane;

public class GroupBox extends AnchorPane
{
	public GroupBox(AnchorPane groupBoxTemplate){
		super();
		this.getChildren().add(groupBoxTemplate);
	}
}
