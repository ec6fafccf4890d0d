/*
 * Table cell factory for a Button column. Each cell it makes owns one button labelled with the
 * fixed text. Clicking the button makes the row's group the working group on the shared
 * ClientController and switches the user hub to the chat scene.
 */
package new_build.client.view.sepboard.GUIview.controller;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import new_build.client.controller.ClientController;

/**
 * A cell factory which displays a simple button with a custom name
 */

public class ButtonCell implements Callback<TableColumn<Table,Button>, TableCell<Table,Button>> {

    private String buttonText;
    private UserhubController controller;

    public ButtonCell(String buttonText, UserhubController controller){
        this.buttonText = buttonText;
        this.controller = controller;
    }

    @Override
    public TableCell<Table,Button> call(TableColumn<Table,Button> param){
        return new TableCell<Table,Button>(){

            // Created once per cell and reused as the cell is recycled across rows.
            final Button btn = new Button(buttonText);

            @Override
            public void updateItem(Button item, boolean empty){
                super.updateItem(item,empty);
                // Empty rows, including recycled cells past the end of the data, must show
                // nothing.
                if(empty){
                    setGraphic(null);
                    setText(null);
                }else {
                    // The handler is replaced on each update so it always refers to the cell's
                    // current item; any exception from the group change or the scene switch is
                    // only printed.
                    btn.setOnAction(event -> {
                        try{
                            // The row's own button item names the row's group.
                            ClientController.controller.changeWorkingGroup(item.getText());
                            controller.changeScene("chat");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    });

                    setGraphic(btn);
                    setText(null);
                }
            }
        };
    }
}
