/*
 * Turns two picked days into a time range and hands the chat controller a filter that keeps
 * messages within it, then has it applied at once.
 */
package new_build.client.view.sepboard.GUIview.controller;

import java.sql.Timestamp;
import java.time.LocalDate;

import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;

/**
 * Dialog of the date filter: shows the messages from the first day to the last day chosen.
 */
public class TimeSearch {

    @FXML private DatePicker fromDatePicker;
    @FXML private DatePicker toDatePicker;

    private ChatController controller;

    public TimeSearch(ChatController controller) {
        this.controller = controller;
    }

    @FXML
    public void searchButtonClicked() {
        LocalDate from = fromDatePicker.getValue();
        LocalDate to = toDatePicker.getValue();
        // With either picker empty no filter is set and the chat stays as it is.
        if (from == null || to == null) return;
        Timestamp start = Timestamp.valueOf(from.atStartOfDay());
        // The end is the start of the day after the last day, so that day counts in full; from day
        // D to day D gives D 00:00 up to D+1 00:00.
        Timestamp end = Timestamp.valueOf(to.plusDays(1).atStartOfDay());
        controller.setFilter(pane -> pane.isInDate(start, end));
        controller.applyFilter();
    }
}
