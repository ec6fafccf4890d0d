package new_build.client.view.sepboard.GUIview.controller;

/**
 * Row type of a table whose cells ButtonCell fills with a button.
 */
public class Table {
}
