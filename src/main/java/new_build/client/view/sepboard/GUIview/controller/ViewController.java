/*
 * Contract for JavaFX screen controllers that react to incoming messages and switch scenes by
 * name.
 */
package new_build.client.view.sepboard.GUIview.controller;

import javafx.fxml.Initializable;

import new_build.models.common.messages.Message;

public interface ViewController extends Initializable{

    void reactToNewMessage(Message m);
    void changeScene(String changeToScene);

}
