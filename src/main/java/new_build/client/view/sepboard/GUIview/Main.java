/*
 * JavaFX entry point. start keeps the primary stage in a static field, creates the shared
 * ClientController on a background daemon thread, waits until it exists, and then shows the login
 * layout. changeScene later swaps whole layouts on that same stage, so it only works after start
 * has run.
 */
package new_build.client.view.sepboard.GUIview;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import new_build.client.controller.ClientController;
import new_build.client.view.sepboard.GUIview.controller.ViewController;

/**
 * This class is for launching the GUI and taking care of it right.
 * Important: implements the basic methods and has beside these methods an important instance of a stage.
 * This helps to handle and interact with the GUI.
 * @see Application
 * @see Stage
 */

public class Main extends Application{

    private static Stage mainStage;
    @SuppressWarnings("unused")
    private ViewController currentViewController;

    @Override
    public void start(Stage primaryStage)throws Exception{
        mainStage = primaryStage;
        // The controller is built off the FX thread; after a 200 ms pause the same thread goes on
        // to call listenToMessages. Because it is a daemon thread, it does not keep the JVM alive
        // once the application ends.
        Thread t = new Thread(() -> {
            ClientController.controller = new ClientController(ClientController.IP, ClientController.PORT);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ClientController.controller.listenToMessages();
        });
        t.setDaemon(true);
        t.start();
        // Polls every 40 ms on the FX thread, so the login scene is only loaded once
        // ClientController.controller has been set by the background thread.
        while(ClientController.controller==null){
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            // Relative path, resolved against this class's package folder; changeScene reaches the
            // same folder through an absolute path.
            Parent login = FXMLLoader.load(getClass().getResource("resources/layout/login.fxml"));

            Scene scene = new Scene(login,800,600);
            primaryStage.setTitle("SEPboard");
            primaryStage.getIcons().add(new Image("new_build/client/view/sepboard/GUIview/resources/image/icon.png"));
            primaryStage.setScene(scene);
            primaryStage.setMinWidth(800);
            primaryStage.setMinHeight(600);
            primaryStage.show();
        }catch (IOException e){
            System.out.println("couldn't load login scene");
            e.printStackTrace();
        }
    }

    public static void main(String[] args)
    {
        launch(args);
    }

    public static void changeScene(String changeToScene) throws IOException{


        // For example, changeScene("chat") loads .../layout/chat.fxml; the new Scene gets no fixed
        // size, so it takes the root's preferred size.
        Parent root = FXMLLoader.load(Main.class.getResource(
                "/new_build/client/view/sepboard/GUIview/resources/layout/" + changeToScene + ".fxml"));
        mainStage.setScene(new Scene(root));
        mainStage.show();
    }

}
